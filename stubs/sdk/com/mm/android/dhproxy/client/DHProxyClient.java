// Stand-in for the Dahua P2P proxy client (com.mm.android.dhproxy.client.DHProxyClient).
package com.mm.android.dhproxy.client;

import com.company.NetSDK.StandInDevice;

import java.util.HashSet;
import java.util.Set;

/**
 * Maps a device reached through the P2P cloud (by its P2P id) to a port on this machine, which the NetSDK then
 * logs in to at 127.0.0.1. Here the mapping is kept by the stand-in devices ({@link StandInDevice}); no socket
 * is opened.
 */
public class DHProxyClient {

    private boolean up;
    private final Set<Integer> ports = new HashSet<>();

    /** Joins the P2P server; false without a server address or secret. */
    public boolean initWithName(String server, int port, String secret, String user) {
        up = server != null && !server.isEmpty() && port > 0 && secret != null && !secret.isEmpty();
        return up;
    }

    /** Opens a local port for the device's port; returns it, or 0 when the client is not up. */
    public int addPort(String deviceId, int devicePort, int localPort) {
        if (!up) return 0;
        int port = StandInDevice.mapPort(deviceId);
        ports.add(port);
        return port;
    }

    /** 1 connected, 2 refused (no such device), -1 not a port of this client. */
    public int portStatus(int localPort) {
        return ports.contains(localPort) ? StandInDevice.portState(localPort) : -1;
    }

    /** 1 while the client is up. */
    public int status() {
        return up ? 1 : 0;
    }

    /** 0 when the port was closed. */
    public int delPort(int localPort) {
        return ports.remove(localPort) && StandInDevice.unmapPort(localPort) ? 0 : -1;
    }

    /** Closes every port and leaves the P2P server; 0 = done. */
    public int exit() {
        for (int port : ports) StandInDevice.unmapPort(port);
        ports.clear();
        up = false;
        return 0;
    }
}
