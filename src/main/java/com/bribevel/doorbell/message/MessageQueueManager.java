package com.bribevel.doorbell.message;

import com.bribevel.doorbell.LogUtils;
import com.norvevia.c2c.C2CHandle;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends the app's messages one at a time from its own thread: type 3 over P2P to the peer the
 * message names, types 1 and 2 over the LAN through {@link DataQueueManager}.
 */
public class MessageQueueManager {
    private static final String TAG = "MessageQueueManager";
    private static MessageQueueManager instance;
    private final LinkedBlockingQueue<RequestMessageType> queue = new LinkedBlockingQueue<>();
    private Thread thread;

    public static synchronized MessageQueueManager getInstance() {
        if (instance == null) {
            instance = new MessageQueueManager();
        }
        return instance;
    }

    /** Starts the sending thread, unless it runs already. */
    public synchronized void startProcessMessage() {
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    send(queue.take());
                }
            } catch (InterruptedException e) {
                LogUtils.LOGI(TAG, "message queue stopped");
            }
        }, TAG);
        thread.start();
    }

    public synchronized void stopProcessMessageQueueThread() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        queue.clear();
    }

    /** Queues a message built by one of the update methods of {@link RequestMessageType}. */
    public void addMessage(RequestMessageType message) {
        if (message.getFrame() != null) {
            queue.offer(message);
        }
    }

    private void send(RequestMessageType message) {
        byte[] frame = message.getFrame();
        try {
            if (message.getType() == 3) {
                MessageType.C2CAccountInfo peer = message.getPeerAccountInfo();
                int ret = C2CHandle.getInstance().sendByteCommand(peer.peerId, peer.loginAccount,
                        peer.loginPassword, frame, frame.length);
                LogUtils.LOGI(TAG, "sent P2P message to " + peer.peerId + ", ret = " + ret);
            } else {
                DataQueueManager.getInstance().send(frame, message.getType() == 1);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "could not send message: " + e);
        }
    }
}
