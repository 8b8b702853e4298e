package app;

public final class ReportRecord {

    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;

    public ReportRecord(String firstValue, String ne, String st, String icq, String net) {
        first  = firstValue;
        second = st;
        third  = ne;
        fourth = icq;
        fifth  = net;
    }

    public final String toString() {
        return "[" + first + " -- " + second + " -- " + third + " -- " + fourth + " ]";
    }
}
