package app;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One contact group: the ids of its online contacts (onlineMembers) and of its offline ones
 * (offlineMembers), with the counts shown as [online/total].
 */
public final class ContactGroup {

    public String name;

    public Vector onlineMembers = new Vector();

    public Vector offlineMembers = new Vector();

    public int onlineCount = 0;

    public int totalCount = 0;

    public ContactGroup(String groupName) {
        name = groupName;
    }

    /**
     * Puts the contact in onlineMembers or offlineMembers by its presence ("2" = offline), moving it if it
     * is already in the group.
     */
    public void add(ReportRecord rec) {
        onlineMembers.removeElement(rec.userName);
        offlineMembers.removeElement(rec.userName);
        if (rec.presence.equals("2")) {
            offlineMembers.addElement(rec.userName);
        } else {
            onlineMembers.addElement(rec.userName);
        }
        onlineCount = onlineMembers.size();
        totalCount = onlineMembers.size() + offlineMembers.size();
    }

    public void remove(ReportRecord rec) {
        onlineMembers.removeElement(rec.userName);
        offlineMembers.removeElement(rec.userName);
        onlineCount = onlineMembers.size();
        totalCount = onlineMembers.size() + offlineMembers.size();
    }

    /**
     * The online contacts of every group.
     */
    public static String[] getOnlineNames() {
        Vector names = new Vector();
        Enumeration groups = AppState.contactGroups.elements();
        while (groups.hasMoreElements()) {
            Vector online = ((ContactGroup) groups.nextElement()).onlineMembers;
            for (int i = 0; i < online.size(); i++) {
                names.addElement(online.elementAt(i));
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }
}
