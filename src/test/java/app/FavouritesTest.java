package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import standin.Peer;

/** Favourite rooms (state 11). */
public class FavouritesTest extends ChatTestBase {

    /** Save sends the five rooms; the server's answer updates them and the room list shows them. */
    @Test
    public void saveFiveRoomsAndTheRoomListShowsThem() throws Exception {
        pointAtStandIn();
        signIn("user3", "pass3");
        closePopup();
        pressAction(Canvas.RIGHT);
        waitForState(6);
        waitFor("the room list", () -> AppState.roomList.startsWith("[0/40] Lobby;"));
        menu(1, -1);                                 // Favourite rooms
        waitForState(11);
        assertEquals("Lobby", AppState.contentStrings[17]);
        String[] rooms = {"Travel", "Poetry", "Jokes", "News", "Tech"};
        for (int i = 0; i < 5; i++)
            type(i, rooms[i]);
        select(5);                                   // Save
        waitFor("the answer", () -> AppState.popupOpen == 1
                && "Your favourite rooms have been updated successfully".equals(AppState.popupText));
        waitFor("the new room list", () -> AppState.roomList.startsWith("[0/30] Travel;[0/30] Poetry;[0/30] Jokes;"
                + "[0/30] News;[0/30] Tech;[0/40] Lobby;"));
        closePopup();
        rightSoft();
        waitForState(6);
        select(5);                                   // Favourite rooms: Tech
        waitFor("the Tech tab", () -> tab("Tech") >= 0 && AppState.getState() == 7);
        // favourites are per user: another user's list still starts with the first chat rooms
        Peer peer = peer("user2", "pass2");
        peer.send(102, 1);
        assertTrue(peer.await(Frames.ROOM_LIST)[1].startsWith("[0/40] Lobby;"));
        peer.close();
    }
}
