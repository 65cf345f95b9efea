package app;

final class Shutdown {
    /** Stops the tick thread and the music. */
    static void shutdown() {
        Overlay overlay = App.instance.overlay;
        overlay.stop();
        overlay.stopSound();
    }
}
