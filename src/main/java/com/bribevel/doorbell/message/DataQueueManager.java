package com.bribevel.doorbell.message;

import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.ReceivedN2NEvent;
import com.ypy.eventbus.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * The LAN side of the message layer: one UDP socket that sends the app's broadcasts and direct
 * messages, and a thread that posts every frame a device sends back as a {@link ReceivedN2NEvent}.
 * Direct messages go to the device that answered last.
 */
public class DataQueueManager {
    private static final String TAG = "DataQueueManager";
    /** Where broadcasts go: the LAN's broadcast address and the devices' port. */
    public static String broadcastHost = "255.255.255.255";
    public static int devicePort = 9520;
    private static DataQueueManager instance;
    private DatagramSocket socket;
    private Thread thread;
    private volatile InetSocketAddress device;

    public static synchronized DataQueueManager getInstance() {
        if (instance == null) {
            instance = new DataQueueManager();
        }
        return instance;
    }

    /** Opens the socket and starts the receiving thread, unless they run already. */
    public synchronized void startDataProcessMessage() {
        if (thread != null) {
            return;
        }
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "no LAN socket: " + e);
            return;
        }
        DatagramSocket receiving = socket;
        thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!receiving.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    receiving.receive(packet);
                    byte[] frame = Arrays.copyOf(packet.getData(), packet.getLength());
                    if (frame.length < MessageType.HEADER_LENGTH || MessageType.HEADER_LENGTH
                            + DataConversion.bytesToInt2(frame, MessageType.PAYLOAD_LENGTH_OFFSET) != frame.length) {
                        LogUtils.LOGW(TAG, "dropped a frame of " + frame.length + " bytes");
                        continue;
                    }
                    device = (InetSocketAddress) packet.getSocketAddress();
                    EventBus.getDefault().post(new ReceivedN2NEvent(new ReceivedMessageType(frame)));
                } catch (IOException e) {
                    LogUtils.LOGI(TAG, "LAN receive ended: " + e.getMessage());
                }
            }
        }, TAG);
        thread.start();
    }

    public synchronized void stopDataMessageQueueThread() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        thread = null;
        device = null;
    }

    /** Sends a frame as a broadcast, or to the device that answered last. */
    void send(byte[] frame, boolean broadcast) throws IOException {
        DatagramSocket s = socket;
        InetSocketAddress to = broadcast || device == null
                ? new InetSocketAddress(InetAddress.getByName(broadcastHost), devicePort) : device;
        if (s == null) {
            throw new IOException("LAN socket is not open");
        }
        s.send(new DatagramPacket(frame, frame.length, to));
    }
}
