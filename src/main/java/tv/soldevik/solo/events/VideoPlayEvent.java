/*
 * A play request carrying one immutable flag, restart, read through isRestart.
 */
package tv.soldevik.solo.events;

public class VideoPlayEvent {
    private final boolean restart;

    public VideoPlayEvent(boolean restart) {
        this.restart = restart;
    }

    public boolean isRestart() {
        return restart;
    }
}
