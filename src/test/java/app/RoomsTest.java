package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Peer;

/** Rooms, room chat and room user actions; user2 is a raw-socket peer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest extends ChatTestBase {

    private static Peer peer;

    /** Join a room from the list and chat there both ways. */
    @Test
    public void a_joinFromTheListAndChat() throws Exception {
        pointAtStandIn();
        signIn("user1", "pass1");
        closePopup();
        pressAction(Canvas.RIGHT);
        waitForState(6);
        waitFor("the room list", () -> AppState.roomList.indexOf("] Lobby;") > 0);
        select(7);                                   // Chat rooms: Lobby
        waitFor("the Lobby tab", () -> tab("Lobby") >= 0 && AppState.getState() == 7);
        peer = peer("user2", "pass2");
        peer.send(103, 1, "lobby");
        waitFor("user2 joining", () -> lines("Lobby").contains("user2 has joined"));
        write("hello room");
        String[] line = peer.await(Frames.ROOM_MESSAGE);
        while (!line[3].equals("hello room"))
            line = peer.await(Frames.ROOM_MESSAGE);
        assertEquals("user1", line[1]);
        assertTrue(lines("Lobby").contains("user1: hello room"));
        peer.send(107, 1, "Lobby", "hi user1");
        waitFor("user2's line", () -> lines("Lobby").contains("user2: hi user1"));
    }

    /** The room's user lists: private chat, check profile, mute and kick; Add User. */
    @Test
    public void b_userListsKickAndMute() throws Exception {
        pressAction(Canvas.FIRE);
        command("editCommand");                      // Add User: the room's list (code 56)
        pick("user2");
        waitFor("the name in the box", () -> max99.curr == AppState.inputBox);
        assertEquals(" user2 ", AppState.inputBox.getString());
        command("clearCommand");
        menu(3, -1);                                 // Check profile (WebPagesTest tests the page)
        waitForState(20);
        assertEquals("Check profile", AppState.currentTitle);
        assertEquals("[user2]", java.util.Arrays.asList(AppState.listLabels).toString());
        rightSoft();
        waitForState(7);
        menu(1, -1);                                 // Private chat
        pick("user2");
        waitFor("the user2 tab", () -> "user2".equals(AppState.contactId) && AppState.getState() == 7);
        pressAction(Canvas.LEFT);
        waitFor("the Lobby tab", () -> "Lobby".equals(AppState.contactId));
        menu(2, -1);                                 // Mute user
        pick("user2");
        waitFor("the mute notice", () -> lines("Lobby").contains("user2 has been muted by user1"));
        peer.send(107, 1, "Lobby", "can you hear me");
        assertTrue(peer.await(Frames.ALERT)[3].startsWith("You are muted"));
        menu(0, -1);                                 // Kick
        pick("user2");
        waitFor("the kick notice", () -> lines("Lobby").contains("user2 has been kicked by user1"));
        assertEquals("Kicked", peer.await(Frames.ALERT)[2]);
        menu(0, -1);
        waitFor("the empty room alert", () -> AppState.popupOpen == 1);
        assertEquals("Nobody else is in Lobby", AppState.popupText);
        closePopup();
    }

    /** Left from the tabs until the Rooms screen. */
    private static void toRooms() throws Exception {
        for (int i = 0; i < 10 && AppState.getState() != 6; i++)
            pressAction(Canvas.LEFT);
        waitForState(6);
    }

    /** More rooms and More play rooms show the next pages; join a room by name, or fail to. */
    @Test
    public void c_morePagesAndJoinByName() throws Exception {
        pressAction(Canvas.LEFT);
        waitForState(6);
        select(17);                                  // More rooms
        waitFor("the next chat rooms", () -> AppState.roomList.split(";")[5].endsWith("] Tech"));
        select(24);                                  // More Play rooms
        waitFor("the next play rooms", () -> AppState.roomList.split(";")[15].endsWith("] Word play"));
        rightSoft();                                 // Refresh: the first pages again
        waitFor("the first chat rooms", () -> AppState.roomList.split(";")[5].endsWith("] Lobby"));
        menu(0, 0);                                  // Room options: Join
        waitForState(15);
        type(0, "nowhere");                          // error path: a room the server refuses
        select(1);
        waitFor("the refusal", () -> AppState.popupOpen == 1);
        assertEquals("There is no room nowhere", AppState.popupText);
        closePopup();
        waitForState(15);
        type(0, "music");
        select(1);
        waitFor("the Music tab", () -> tab("Music") >= 0 && AppState.getState() == 7);
    }

    /** Create a room; search and join from the results. */
    @Test
    public void d_createAndSearch() throws Exception {
        toRooms();
        menu(0, 1);                                  // Room options: Create
        waitForState(16);
        type(0, "Tea house");
        select(1);
        waitFor("the new room's tab", () -> tab("Tea house") >= 0 && AppState.getState() == 7);
        toRooms();
        menu(0, 2);                                  // Room options: Search
        waitForState(17);
        type(0, "ook");
        select(1);
        pick("[0/30] Cooking");
        waitFor("the Cooking tab", () -> tab("Cooking") >= 0);
    }

    /** Get help and Leave room. */
    @Test
    public void e_helpAndLeave() throws Exception {
        menu(4, 1);                                  // More: Get help
        waitFor("the help alert", () -> AppState.popupOpen == 1 && "Help".equals(AppState.popupTitle));
        closePopup();
        int before = AppState.itemHeaders.size();
        menu(5, -1);                                 // Leave room
        waitFor("the tab closed", () -> tab("Cooking") < 0 && AppState.popupOpen == 0);
        assertEquals(before - 1, AppState.itemHeaders.size());
    }

    /** With the fifth Setting checkbox on, the room list is asked for again every 60 ticks. */
    @Test
    public void f_autoRefresh() throws Exception {
        for (int i = 0; i < 10 && AppState.getState() != 5; i++)
            pressAction(Canvas.RIGHT);
        settings(4);
        assertEquals(1, AppState.checkboxStates[6]);
        peer.send(103, 1, "Sports");
        assertEquals("Sports", peer.await(Frames.OPEN_CHAT)[1]);
        TickTask.count = 58;
        waitFor("the refreshed room list", () -> AppState.roomList.indexOf("[1/40] Sports;") > 0);
    }
}
