/*
 * Runs one polling round for a StatusPoller on its timer thread. Button status and counter are
 * each read from the session's channel at most once, and only when a watched key needs them.
 * Nonzero results are passed to the poller's listeners. If the session is no longer connected, the
 * poller is disabled instead.
 */
package com.dalvolix.connection;

import com.dalvolix.transport.session.AbortException;
import com.dalvolix.transport.session.TimeoutException;
import com.dalvolix.util.Log2;

import java.util.TimerTask;

public class PollTask extends TimerTask {

    final StatusPoller poller;

    public PollTask(StatusPoller owner) {
        poller = owner;
    }

    @Override
    public void run() {
        int buttonStatus = 0;
        byte counter = 0;

        // bit 0: button status read, bit 1: counter read
        int flag = 0;
        if (!poller.session.isConnected()) {
            // Disabling stops the timer, so no further rounds run after a disconnect.
            poller.setEnabled(false);
            return;
        }

        String keys[] = poller.getActiveKeys();
        // null means no keys are currently watched.
        if (keys == null) {
            return;
        }

        for (String key : keys) {

            // Button and ACT keys share one button status read. The flag bit stops several watched
            // buttons from repeating the read within a round.
            if (key.startsWith("BUTTON") || key.startsWith("ACT")) {
                if ((flag & 0x1) == 0x0) {
                    try {
                        buttonStatus = poller.session.getChannel().readButtonStatus();
                        if (buttonStatus != 0) {
                            Log2.log(poller.TAG, "We got btn status = " + buttonStatus);
                        }
                        flag |= 0x1;
                    } catch (TimeoutException ex) {
                        // A timeout moves to the next key with the bit still clear, so a later
                        // button key in the same round retries the read.
                        continue;
                    } catch (AbortException ex) {
                        // An abort is logged and also leaves the bit clear.
                        Log2.logError(poller.TAG, ex);
                    }
                }

            }

            if (key.startsWith("COUNTER")) {
                if ((flag & 0x2) == 0x0) {
                    try {
                        // The result is cast to byte, so a value such as 200 becomes -56 and fails
                        // the counter > 0 test below.
                        counter = (byte) poller.session.getChannel().readCounter((byte)0, (byte)1);
                        flag |= 0x2;
                    } catch (TimeoutException ex) {
                        continue;
                    } catch (AbortException ex) {
                        Log2.logError(poller.TAG, ex);
                    }
                }
            }
        }

        // Zero results send nothing; listeners hear only of nonzero button status or counter
        // values.
        if (buttonStatus > 0) {
            // event type 2: button status
            StatusEvent evt = new StatusEvent(2, poller.session.deviceInfo.id, buttonStatus);
            poller.notifyListeners(evt);
        }

        if (counter > 0) {
            // event type 3: counter
            StatusEvent evt = new StatusEvent(3, poller.session.deviceInfo.id, counter);
            poller.notifyListeners(evt);
        }

    }

}
