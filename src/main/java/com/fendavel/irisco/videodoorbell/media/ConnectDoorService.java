package com.fendavel.irisco.videodoorbell.media;

import android.util.Log;

import com.fendavel.irisco.videodoorbell.incoming.RingEvent;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Waits, as the registered doorbell account, for the call of the doorbell that rang: when the
 * doorbell's call comes in, the ring gets its line and {@link RingEventProcess} is told; a call
 * the doorbell gives up is reported as cancelled, and a failed call as an error.
 */
public class ConnectDoorService {
    private static final String TAG = RingEventProcess.TAG;
    private final C2CHandle c2c = C2CHandle.getInstance();
    private C2CListener listener;

    /**
     * Starts waiting for event's call. onOk runs once the account is registered, onFail when the
     * registration is refused.
     */
    public void login(RingEvent event, Runnable onOk, Runnable onFail) {
        logout();
        AtomicBoolean reported = new AtomicBoolean();
        listener = new C2CListener() {
            @Override
            public void receiveMessage(C2CEvent c2cEvent) {
                if (c2cEvent == null) {
                    return;
                }
                switch (c2cEvent.intValue()) {
                    case C2CHandle.Message.C2C_REGISTER_DONE:
                        report(true);
                        break;
                    case C2CHandle.Message.C2C_REGISTER_FAIL:
                        report(false);
                        RingEventProcess.getInstance().setError(c2cEvent);
                        break;
                    case C2CHandle.Message.C2C_INCOMING_STATE:
                        if (c2cEvent.getCallInfo() != null
                                && c2cEvent.getCallInfo().getPeerId().equalsIgnoreCase(event.getPeerId())) {
                            event.setLineId(c2cEvent.getLine());
                            Log.d(TAG, "incoming call of " + event);
                            RingEventProcess.getInstance().set(event);
                        }
                        break;
                    case C2CHandle.Message.C2C_REQ_CANCELED:
                        if (c2cEvent.getLine() == event.getLineId()) {
                            RingEventProcess.getInstance().cancel(event);
                        }
                        break;
                    case C2CHandle.Message.C2C_INCOMING_ERROR:
                        if (c2cEvent.getLine() == event.getLineId()) {
                            RingEventProcess.getInstance().setError(c2cEvent);
                        }
                        break;
                    default:
                        break;
                }
            }

            private void report(boolean ok) {
                if (reported.compareAndSet(false, true)) {
                    (ok ? onOk : onFail).run();
                }
            }
        };
        c2c.addListener(listener);
        if (c2c.isRegistrationDone() && reported.compareAndSet(false, true)) {
            onOk.run();
        }
    }

    /** Stops waiting. */
    public void logout() {
        if (listener != null) {
            c2c.removeListener(listener);
            listener = null;
        }
    }
}
