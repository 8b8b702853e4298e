package app;

public final class AudioSettings {

    // Player volume, 0..10 (the audio player screen steps it by one and draws it as a bar)
    public static int volume = 5;
}
