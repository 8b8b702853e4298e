package app;

public final class Account {

    // TickTask.count when the login completed
    public static int loginTime = 0;
}
