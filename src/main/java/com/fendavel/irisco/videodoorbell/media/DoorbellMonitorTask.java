/*
 * Starts a C2C connection and blocks the calling thread until one of three things happens: an
 * event for its line ends the attempt, the deadline passes, or the thread is interrupted. This
 * makes it a call for a background thread. A listener feeds every C2C event into a queue that this
 * thread drains, and resultOf decides which events are final.
 */
package com.fendavel.irisco.videodoorbell.media;

import android.util.Log;

import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Opens a C2C connection to a doorbell and waits (blocking, at most
 * {@link DoorbellMonitor#CONNECT_TIME_OUT} seconds) until it is up or refused.
 */
public class DoorbellMonitorTask {
    private static final String TAG = "DoorbellMonitor";

    /** How a connection attempt ended; a connected result carries its line. */
    public enum Result {
        CONNECTED_P2P, CONNECTED_RELAY, FAIL_CLOUD_LOGIN_FAIL, FAIL_NOT_FOUND, FAIL_BUSY, FAIL_NO_ANSWER,
        FAIL_CONNECT, FAIL_TIMEOUT, USER_DISCONNECT;

        /**
         * Kept on the shared enum constant, so it holds the line of the latest connect that ended
         * with this result through an event. Results returned without a final event, such as a
         * refused start, an expired deadline or an interrupt, do not set it.
         */
        private int lineId = -1;
        private Exception error;

        public int getLineId() {
            return lineId;
        }

        public Exception getError() {
            return error;
        }

        public void setError(Exception error) {
            this.error = error;
        }
    }

    /** Connects to peerId with the doorbell's local account; assistantMsg names the session. */
    public Result connect(String peerId, String localAcc, String localPwd, String assistantMsg) {
        C2CHandle c2c = C2CHandle.getInstance();
        LinkedBlockingQueue<C2CEvent> events = new LinkedBlockingQueue<>();
        C2CListener listener = new C2CListener() {
            @Override
            public void receiveMessage(C2CEvent event) {
                if (event != null) {
                    events.offer(event);
                }
            }
        };
        // Registered before startConnection so events that arrive right after the start are
        // queued, not lost.
        c2c.addListener(listener);
        int line = -1;
        try {
            line = c2c.startConnection(peerId, localAcc == null ? "" : localAcc,
                    localPwd == null ? "" : localPwd, assistantMsg);
            // A negative line means the start was refused, so there is no line to end. The finally
            // block still removes the listener.
            if (line < 0) {
                return Result.FAIL_CONNECT;
            }
            // 1000L keeps the sum in long arithmetic; for example, a timeout of 20 would put the
            // deadline 20000 ms ahead.
            long end = System.currentTimeMillis() + DoorbellMonitor.CONNECT_TIME_OUT * 1000L;
            while (System.currentTimeMillis() < end) {
                // Waits only for the time left. A null result means the deadline passed. Events of
                // other lines, and events resultOf does not treat as final, are skipped while the
                // loop keeps waiting.
                C2CEvent event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (event == null || event.getLine() != line) {
                    continue;
                }
                Result result = resultOf(event.intValue());
                if (result != null) {
                    result.lineId = line;
                    Log.d(TAG, "connect " + peerId + " = " + result + ", line " + line);
                    return result;
                }
            }
            // The deadline passed with the line still open, so the line is ended before the
            // timeout is reported.
            c2c.terminateConnection(line);
            return Result.FAIL_TIMEOUT;
        } catch (InterruptedException e) {
            c2c.terminateConnection(line);
            // Restores the interrupt flag that poll cleared when it threw, so callers still see
            // the interrupt.
            Thread.currentThread().interrupt();
            return Result.USER_DISCONNECT;
        } finally {
            c2c.removeListener(listener);
        }
    }

    /**
     * Maps a C2C message to how the attempt ended; null means the event is not final. Both error
     * messages map to FAIL_CONNECT, and the library's own connect timeout maps to FAIL_TIMEOUT
     * without ending the line here.
     */
    private static Result resultOf(int code) {
        switch (code) {
            case C2CHandle.Message.C2C_CONNECT_P2P:
                return Result.CONNECTED_P2P;
            case C2CHandle.Message.C2C_CONNECT_RELAY:
                return Result.CONNECTED_RELAY;
            case C2CHandle.Message.C2C_RECV_404:
                return Result.FAIL_NOT_FOUND;
            case C2CHandle.Message.C2C_RECV_BUSY:
                return Result.FAIL_BUSY;
            case C2CHandle.Message.C2C_NOANSWER:
                return Result.FAIL_NO_ANSWER;
            case C2CHandle.Message.C2C_CONNECT_TIMEOUT:
                return Result.FAIL_TIMEOUT;
            case C2CHandle.Message.C2C_OUTGOING_ERROR:
            case C2CHandle.Message.C2C_CONNECT_ERROR:
                return Result.FAIL_CONNECT;
            default:
                return null;
        }
    }
}
