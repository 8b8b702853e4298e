package unnamed;

public final class KeyHolder {

    // Hash of the user name and session id, set on the login challenge
    public static String key = "";
}
