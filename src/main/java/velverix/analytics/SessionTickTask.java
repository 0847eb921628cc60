package velverix.analytics;

import java.util.TimerTask;

/**
 * EventSender's session timer tick: reports the time since the last tick.
 */
class SessionTickTask extends TimerTask {
    private final EventSender sender;

    SessionTickTask(EventSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        sender.flushSessionTime();
    }
}
