/*
 * Polls a session's device on a Timer while the poller is enabled and at least one button, counter
 * or ACT key is watched, delivering StatusEvents to registered listeners. The watch setters add
 * prefixed keys, which PollTask reads to decide what to fetch. The timer starts with the first
 * watched key and stops when the last key is removed, the last listener leaves or polling is
 * disabled. State changes run under the poller's monitor, the same lock notifyListeners takes on
 * the timer thread.
 */
package com.dalvolix.connection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

public class StatusPoller {

    final String TAG = getClass().getSimpleName();
    private List listeners = new ArrayList();

    private Set keys = new HashSet();

    private Timer timer = null;
    private PollTask task = null;

    /**
     * Used both as the first delay and as the interval between poll rounds, in milliseconds.
     */
    private long periodMillis = 50L;
    private boolean enabled = false;

    /**
     * Package-visible so PollTask can check the connection and reach the channel.
     */
    AuthSession session;

    public StatusPoller(AuthSession session) {
        this.session = session;
        if (session.isConnected()) {
            setEnabled(true);
        }
    }

    private void startTimer() {
        if (enabled) {
            // A non-null task means a timer is already scheduled, so repeated starts never create
            // a second timer.
            if (task == null) {
                timer = new Timer();
                task = new PollTask(this);
                timer.schedule(task, periodMillis, periodMillis);
            }
        }
    }

    synchronized void notifyListeners(StatusEvent evt) {
        for (Object object : listeners) {
            StatusListener sl = (StatusListener)object;
            if (sl != null) {
                sl.onStatus(evt);
            }
        }
    }

    private void stopTimer() {
        if (task != null) {
            // A cancelled Timer cannot be reused, so startTimer always builds a new one.
            timer.cancel();
            timer.purge();
            task = null;
        }
    }

    private synchronized void updateKey(String id, boolean watched) {
        if (watched) {
            // We lack an active timer
            if (keys.size() == 0) {
                startTimer();
            }
            keys.add(id);
        } else {
            keys.remove(id);
            if (keys.size() == 0) {
                stopTimer();
            }
        }
    }

    final synchronized String[] getActiveKeys() {
        String[] re = null;
        if (keys.size() > 0) {
            String[] t = new String[keys.size()];
            // The snapshot array lets PollTask iterate without holding the lock while keys change.
            re = (String[])keys.toArray(t);
        }
        return re;
    }

    public synchronized void addListener(StatusListener sl) {
        if (listeners.add(sl)) {
            // Restarts polling when keys exist, e.g. after removing the last listener had stopped
            // the timer.
            if (keys.size() > 0) {
                startTimer();
            }
        }
    }

    public synchronized void setButtonWatch(String button, boolean watched) {
        // Stored as "BUTTON" plus the given name, e.g. "BUTTON1", which PollTask matches by
        // prefix.
        updateKey("BUTTON" + button, watched);
    }

    public synchronized void setEnabled(boolean enable) {
        enabled = enable;
        if (enabled) {
            if (keys.size() > 0) {
                startTimer();
            }
        } else {
            stopTimer();
        }
    }

    public synchronized void removeListener(StatusListener listener) {
        if (listeners.remove(listener)) {
            // The removed listener receives a final event with status 0 through onDetached.
            StatusEvent evt = new StatusEvent(session.deviceInfo.id, 0);
            listener.onDetached(evt);
            if (listeners.size() == 0) {
                stopTimer();
            }
        }
    }

    public synchronized void setCounterWatch(String counter, boolean watched) {
        updateKey("COUNTER" + counter, watched);
    }

    public synchronized void setActWatch(boolean watched) {
        updateKey("ACT", watched);
    }

}
