package app;

public final class ReportRecord {

    public String title;
    public String statusText;
    public String presence;
    public String groupName;
    public String groupPresence;

    public ReportRecord(String firstValue, String ne, String st, String icq, String net) {
        title = firstValue;
        statusText = st;
        presence = ne;
        groupName = icq;
        groupPresence = net;
    }

    public final String toString() {
        return "[" + title + " -- " + statusText + " -- " + presence + " -- " + groupName + " ]";
    }
}
