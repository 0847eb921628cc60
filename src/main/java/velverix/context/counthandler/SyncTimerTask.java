/*
 * A timer job that cancels SyncTask's timer and then fetches the profile.
 */
package velverix.context.counthandler;

import java.util.TimerTask;

/**
 * One profile download, run by SyncTask's timer.
 */
class SyncTimerTask extends TimerTask {
    private final SyncTask syncTask;

    SyncTimerTask(SyncTask syncTask) {
        this.syncTask = syncTask;
    }

    @Override
    public void run() {
        syncTask.cancelTimer();
        syncTask.fetchProfile();
    }
}
