package stub.doorbell;

import com.norvevia.c2c.C2CCallInfo;
import com.norvevia.c2c.C2CHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the native P2P library (libntil-android-c2c) behind {@link C2CHandle}: account
 * registration against the doorbell cloud's accounts, connections ("lines") to the
 * {@link DoorbellDevice} stand-ins, their messages and replies, incoming calls when a doorbell
 * rings, and the doorbell's picture and sound on an open line. Events go back through the
 * handle's own callback methods (onMessage, callback_C2CObject, onVideoStreamProcess,
 * onAudioFrame, onRecvProtocolByteCommand), called from a worker thread as the native side would.
 */
@Implements(C2CHandle.class)
public class ShadowC2CHandle {
    private static volatile C2CHandle handle;
    private static volatile String registered;
    private static final AtomicInteger nextLine = new AtomicInteger(1);
    private static final Map<Integer, Line> lines = new ConcurrentHashMap<>();
    private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "doorbell P2P events"));
    private static final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "doorbell P2P timers"));
    private static volatile Line ringing;

    @RealObject
    private C2CHandle real;

    /** One open line to a device: its peer id, whether it is a ring call, and its media thread. */
    static final class Line {
        final int id;
        final DoorbellDevice device;
        final String peerId;
        final boolean call;
        volatile Thread media;

        Line(int id, DoorbellDevice device, String peerId, boolean call) {
            this.id = id;
            this.device = device;
            this.peerId = peerId;
            this.call = call;
        }
    }

    /** Forgets the registration, the open lines and a ring (see {@link DoorbellCloud#reset()}). */
    static void reset() {
        registered = null;
        ringing = null;
        for (Line line : lines.values()) {
            if (line.media != null) {
                line.media.interrupt();
            }
        }
        lines.clear();
    }

    @Implementation
    protected static void __staticInitializer__() {
        DoorbellCloud.get().startLan();
    }

    @Implementation
    protected String getVersionString() {
        handle = real;
        return "stand-in";
    }

    @Implementation
    protected boolean showDebugMessage(boolean enabled) {
        return enabled;
    }

    @Implementation
    protected int _initialize(String server, String account, String pwd) {
        handle = real;
        return 0;
    }

    @Implementation
    protected int _setLocalAuthentication(String account, String pwd, int ch) {
        return account == null || pwd == null ? -1 : 0;
    }

    /** Registers account with the cloud's accounts; answers REGISTER_DONE or REGISTER_FAIL. */
    @Implementation
    protected int _startRegisterProcess(String server, String account, String password) {
        handle = real;
        boolean ok = DoorbellCloud.get().checkPassword(account, password);
        registered = ok ? DoorbellCloud.plainAccount(account) : null;
        message(0, ok ? C2CHandle.Message.C2C_REGISTER_DONE : C2CHandle.Message.C2C_REGISTER_FAIL, 0);
        Line call = ringing;
        if (ok && call != null && registered.equals(call.device.owner())) {
            // The doorbell learns of the new registration from its server a moment later.
            timers.schedule(() -> placeCall(call), 1, TimeUnit.SECONDS);
        }
        return 0;
    }

    @Implementation
    protected int _startLogoutProcess() {
        registered = null;
        return 0;
    }

    @Implementation
    protected boolean isRegistrationDone() {
        return registered != null;
    }

    /**
     * Opens a line to the device of peerId. The assistant message "i=<code>;" names the session;
     * a line for any other session than the ring is a monitor line, which streams at once.
     */
    @Implementation
    protected int _startConnection(String peerId, String account, String password, String assistantMsg) {
        DoorbellDevice device = DoorbellCloud.get().device(peerId);
        int id = nextLine.getAndIncrement();
        if (device == null || !device.online || account == null || password == null) {
            message(id, C2CHandle.Message.C2C_RECV_404, 0);
            return id;
        }
        Line line = new Line(id, device, peerId, false);
        lines.put(id, line);
        message(id, C2CHandle.Message.C2C_CONNECT_P2P, 0);
        startMedia(line);
        return id;
    }

    @Implementation
    protected int _startConnectionEnforceRelay(String peerId, String account, String password, String assistantMsg) {
        return _startConnection(peerId, account, password, assistantMsg);
    }

    /** The phone answers the ring on line: the doorbell stops ringing and starts its media. */
    @Implementation
    protected int acceptCurrentRequest(int lineID) {
        Line line = lines.get(lineID);
        if (line == null || !line.call) {
            return -1;
        }
        ringing = null;
        line.device.stopRinging();
        startMedia(line);
        return 0;
    }

    @Implementation
    protected int rejectCurrentRequest(int lineID) {
        Line line = lines.remove(lineID);
        if (line == null) {
            return -1;
        }
        ringing = null;
        line.device.stopRinging();
        return 0;
    }

    @Implementation
    protected int _terminateConnection(int lineID) {
        Line line = lines.remove(lineID);
        if (line != null && line.media != null) {
            line.media.interrupt();
        }
        return line == null ? -1 : 0;
    }

    @Implementation
    protected int queryTransmissionMode(int lineID) {
        return lines.containsKey(lineID) ? C2CHandle.TRANS_MODE_P2P : C2CHandle.TRANS_MODE_NONE;
    }

    @Implementation
    protected boolean isMediaSessionAlive(int lineID) {
        Line line = lines.get(lineID);
        return line != null && line.media != null;
    }

    /** Talk sound from the phone: the doorbell counts it. */
    @Implementation
    protected int audioPutInData(int lineID, byte[] audioData, int dataSize, int dataType, int code, int level, int flag) {
        Line line = lines.get(lineID);
        if (line == null) {
            return -1;
        }
        line.device.talkBytes += dataSize;
        return dataSize;
    }

    /** A message to the device of peerId; its replies come back as protocol byte commands. */
    @Implementation
    protected int _sendByteCommand(String peerId, String account, String password, byte[] cmdMsg, int cmdSize) {
        DoorbellDevice device = DoorbellCloud.get().device(peerId);
        if (device == null || account == null || password == null) {
            return -1;
        }
        byte[] frame = java.util.Arrays.copyOf(cmdMsg, cmdSize);
        events.execute(() -> {
            List<byte[]> replies = device.onP2P(frame);
            for (byte[] reply : replies) {
                call("onRecvProtocolByteCommand", ClassParameter.from(int.class, -1), ClassParameter.from(int.class, 1),
                        ClassParameter.from(String.class, peerId), ClassParameter.from(int.class, 0),
                        ClassParameter.from(byte[].class, reply), ClassParameter.from(int.class, reply.length));
            }
        });
        return 0;
    }

    @Implementation
    protected int _resetAllNotification() {
        return 0;
    }

    /** The doorbell rings: it calls its owner's phone now if registered, or when it registers. */
    static void ring(DoorbellDevice device, String peerId, int session, int seconds) {
        Line line = new Line(nextLine.getAndIncrement(), device, peerId, true);
        lines.put(line.id, line);
        ringing = line;
        if (device.owner().equals(registered)) {
            placeCall(line);
        }
        timers.schedule(() -> {
            if (ringing == line) {
                ringing = null;
                device.stopRinging();
                lines.remove(line.id);
                message(line.id, C2CHandle.Message.C2C_REQ_CANCELED, 0);
            }
        }, seconds, TimeUnit.SECONDS);
    }

    private static void placeCall(Line line) {
        C2CCallInfo info = new C2CCallInfo(line.peerId, registered, 1, "i=" + line.device.ringSession() + ";", 0);
        events.execute(() -> call("callback_C2CObject", ClassParameter.from(int.class, line.id),
                ClassParameter.from(Object.class, info), ClassParameter.from(int.class, C2CHandle.Message.C2C_INCOMING_STATE),
                ClassParameter.from(int.class, 0)));
    }

    /** The picture stream (frame index in the stream-type slot, fps in the sequence slot, as the
     * handle reads them) and 100 ms sound blocks, until the line closes. */
    private static void startMedia(Line line) {
        Thread media = new Thread(() -> {
            int fps = line.device.fps();
            long start = System.currentTimeMillis();
            for (int i = 0; lines.containsKey(line.id) && !Thread.currentThread().isInterrupted(); i++) {
                boolean key = i % fps == 0;
                byte[] unit = DoorbellDevice.accessUnit(i, key);
                int ts = (int) (System.currentTimeMillis() - start);
                call("onVideoStreamProcess", ClassParameter.from(int.class, line.id), ClassParameter.from(byte[].class, unit),
                        ClassParameter.from(int.class, unit.length), ClassParameter.from(int.class, 35),
                        ClassParameter.from(int.class, ts), ClassParameter.from(int.class, fps),
                        ClassParameter.from(int.class, key ? 2 : 0), ClassParameter.from(int.class, i));
                if (i % Math.max(1, fps / 10) == 0) {
                    byte[] pcm = DoorbellDevice.sound(i);
                    call("onAudioFrame", ClassParameter.from(int.class, line.id), ClassParameter.from(byte[].class, pcm),
                            ClassParameter.from(int.class, pcm.length), ClassParameter.from(int.class, 4),
                            ClassParameter.from(int.class, ts), ClassParameter.from(int.class, i));
                }
                try {
                    Thread.sleep(1000L / fps);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "doorbell media " + line.id);
        media.setDaemon(true);
        line.media = media;
        media.start();
    }

    private static void message(int line, int code, int sub) {
        events.execute(() -> call("onMessage", ClassParameter.from(int.class, line), ClassParameter.from(int.class, code),
                ClassParameter.from(int.class, sub)));
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void call(String method, ClassParameter<?>... args) {
        C2CHandle h = handle;
        if (h != null) {
            try {
                ReflectionHelpers.callInstanceMethod(h, method, args);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
