/*
 * Plain value holder for one contact entry, with a bracketed text form.
 */
package app;

public final class ReportRecord {

    public String userName;
    public String statusText;
    public String presence;
    public String groupName;
    public String groupType;

    /**
     * Presence code is the second argument and status the third; each is stored in its own
     * matching field.
     */
    public ReportRecord(String userName, String presenceCode, String status, String group, String groupField) {
        this.userName = userName;
        statusText = status;
        presence = presenceCode;
        groupName = group;
        groupType = groupField;
    }

    /**
     * Leaves out groupType, giving [name -- status -- presence -- group ].
     */
    public final String toString() {
        return "[" + userName + " -- " + statusText + " -- " + presence + " -- " + groupName + " ]";
    }
}
