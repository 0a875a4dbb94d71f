package com.fendavel.irisco.videodoorbell.media;

import com.norvevia.c2c.BaseAudioFrame;
import com.norvevia.c2c.BaseVideoFrame;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CListener;

/**
 * The call state of one doorbell session on a C2C line: it follows the line's events and hands
 * its pictures and sound to the subclass, and answers or rejects an incoming ring. A monitor
 * (outgoing) session counts as answered from the start.
 */
public abstract class DoorProcess {
    private final C2CHandle c2c;
    private volatile Session session;
    private volatile boolean answered;

    /** One session: the line, the doorbell's peer id, and for a ring its session code. */
    public static class Session {
        final int line;
        final String peerId;
        final boolean incoming;
        final int sessionCode;

        public Session(int line, String peerId, boolean incoming, int sessionCode) {
            this.line = line;
            this.peerId = peerId;
            this.incoming = incoming;
            this.sessionCode = sessionCode;
        }

        public Session(int line, String peerId) {
            this(line, peerId, false, -1);
        }
    }

    /** An operation that needs a session was asked for while there is none. */
    public static class OperationInvalidException extends Exception {
        public OperationInvalidException(String message) {
            super(message);
        }
    }

    private final C2CListener listener = new C2CListener() {
        @Override
        public void receiveMessage(C2CEvent event) {
            Session s = session;
            if (event == null || s == null || event.getLine() != s.line) {
                return;
            }
            switch (event.intValue()) {
                case C2CHandle.Message.C2C_INCOMING_STATE:
                    onIncomingState(s.line, 0);
                    break;
                case C2CHandle.Message.C2C_REQ_CANCELED:
                case C2CHandle.Message.C2C_CALL_TERMINATED:
                    if (s.incoming && !answered) {
                        onIncomingCancelled(s.line, event.intValue(), 0);
                    } else {
                        onTerminated(event.intValue());
                    }
                    break;
                case C2CHandle.Message.C2C_CONNECT_P2P:
                case C2CHandle.Message.C2C_CONNECT_RELAY:
                    onMediaConnection(s.line, event.intValue());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void receiveVideo(BaseVideoFrame frame) {
            Session s = session;
            if (s != null && frame.getLine() == s.line) {
                onReceiveVideo(s.line, frame);
            }
        }

        @Override
        public void receiveAudio(BaseAudioFrame frame) {
            Session s = session;
            if (s != null && frame.getLine() == s.line) {
                // Sound of a ring that is not answered yet is not played.
                onReceiveAudio(s.line, frame, !answered);
            }
        }
    };

    protected DoorProcess(C2CHandle c2c) {
        this.c2c = c2c;
    }

    /** Follows session's line from now on. */
    public void start(Session session) {
        this.session = session;
        answered = !session.incoming;
        c2c.addListener(listener);
    }

    /** Moves to another session (a new ring) without leaving the line listener. */
    public void reset(Session session) {
        this.session = session;
        answered = !session.incoming;
        c2c.addListener(listener);
    }

    /** Stops following the line. */
    public void stop() {
        c2c.removeListener(listener);
        session = null;
    }

    /** Answers the ring: the doorbell starts its picture and sound. Returns the C2C result. */
    public int answer() {
        Session s = session;
        if (s == null || !s.incoming) {
            return -1;
        }
        int ret = c2c.acceptCurrentRequest(s.line);
        answered = ret >= 0;
        onAnswerResponse(answered, s.line, 0, false, ret);
        onAnsewrTaskDone();
        return ret;
    }

    /** Declines the ring. Returns the C2C result. */
    public int reject() {
        Session s = session;
        if (s == null) {
            return -1;
        }
        int ret = c2c.rejectCurrentRequest(s.line);
        onRejectResponse(s.line, 0, ret);
        return ret;
    }

    public int getSessionLineId() throws OperationInvalidException {
        Session s = session;
        if (s == null) {
            throw new OperationInvalidException("no doorbell session");
        }
        return s.line;
    }

    public abstract void onRejectResponse(int callId, int code, int result);

    public abstract void onAudioPlayResponse(int callId, boolean hasData, boolean enable);

    public abstract void onIncomingState(int callId, int result);

    public abstract void onIncomingCancelled(int lineId, int result, int callPayloadDataIvdCallType);

    public abstract void onMediaConnection(int callId, int result);

    public abstract void onReceiveVideo(int callId, BaseVideoFrame frame);

    public abstract void onReceiveAudio(int callId, BaseAudioFrame frame, boolean playNow);

    public abstract void onTerminated(int result);

    public abstract void onUnlockResponse(boolean success, int lineId, int audioOn, int videoOn);

    public abstract void onAnswerResponse(boolean success, int lineId, int iFarmIndex, boolean isConference, int result);

    public abstract void onAnsewrTaskDone();
}
