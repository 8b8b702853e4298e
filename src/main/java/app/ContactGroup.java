package app;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One contact group: the ids of its online contacts (members) and of its offline ones
 * (subgroups), with the counts shown as [online/total].
 */
public final class ContactGroup {

    public String name;

    public Vector members = new Vector();

    public Vector subgroups = new Vector();

    public int onlineCount = 0;

    public int totalCount = 0;

    public ContactGroup(String groupName) {
        name = groupName;
    }

    /**
     * Puts the contact in members or subgroups by its presence ("2" = offline), moving it if it
     * is already in the group.
     */
    public void add(ReportRecord rec) {
        members.removeElement(rec.userName);
        subgroups.removeElement(rec.userName);
        if (rec.presence.equals("2")) {
            subgroups.addElement(rec.userName);
        } else {
            members.addElement(rec.userName);
        }
        onlineCount = members.size();
        totalCount = members.size() + subgroups.size();
    }

    public void remove(ReportRecord rec) {
        members.removeElement(rec.userName);
        subgroups.removeElement(rec.userName);
        onlineCount = members.size();
        totalCount = members.size() + subgroups.size();
    }

    /**
     * The online contacts of every group.
     */
    public static String[] getOnlineNames() {
        Vector names = new Vector();
        Enumeration groups = AppState.contactGroups.elements();
        while (groups.hasMoreElements()) {
            Vector online = ((ContactGroup) groups.nextElement()).members;
            for (int i = 0; i < online.size(); i++) {
                names.addElement(online.elementAt(i));
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }
}
