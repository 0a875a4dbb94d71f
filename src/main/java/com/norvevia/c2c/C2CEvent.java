/*
 * Gives each event code one enum constant, which also carries the details of the event: its line,
 * sub event, call, resource, extra and notification data. Each constant is a single shared
 * instance, so its mutable fields hold only what was last set for that kind of event. A listener
 * that keeps the constant sees those fields change when the next event of the same kind is filled
 * in.
 */
package com.norvevia.c2c;

/**
 * The C2C events {@link C2CHandle} hands to every {@link C2CListener}: one constant per code of
 * {@link C2CHandle.Message}. The handle fills in the line and the details of the latest event of
 * each kind before it calls the listeners.
 */
public enum C2CEvent {
    /**
     * Compare codes with intValue(), not ordinal(): the code of each constant is whatever
     * C2CHandle.Message defines.
     */
    C2C_REGISTERING(C2CHandle.Message.C2C_REGISTERING),
    C2C_REGISTER_AGAIN(C2CHandle.Message.C2C_REGISTER_AGAIN),
    C2C_REGISTER_DONE(C2CHandle.Message.C2C_REGISTER_DONE),
    C2C_REGISTER_FAIL(C2CHandle.Message.C2C_REGISTER_FAIL),
    C2C_OUTGOING_STATE(C2CHandle.Message.C2C_OUTGOING_STATE),
    C2C_OUTGOING_ERROR(C2CHandle.Message.C2C_OUTGOING_ERROR),
    C2C_INCOMING_STATE(C2CHandle.Message.C2C_INCOMING_STATE),
    C2C_INCOMING_ERROR(C2CHandle.Message.C2C_INCOMING_ERROR),
    C2C_REMOTE_RSP(C2CHandle.Message.C2C_REMOTE_RSP),
    C2C_P2P_MODE(C2CHandle.Message.C2C_P2P_MODE),
    C2C_RELAY_MODE(C2CHandle.Message.C2C_RELAY_MODE),
    C2C_RECV_404(C2CHandle.Message.C2C_RECV_404),
    C2C_RECV_BUSY(C2CHandle.Message.C2C_RECV_BUSY),
    C2C_NOANSWER(C2CHandle.Message.C2C_NOANSWER),
    C2C_PACKET_LOSS(C2CHandle.Message.C2C_PACKET_LOSS),
    C2C_CALL_TERMINATED(C2CHandle.Message.C2C_CALL_TERMINATED),
    C2C_CONNECT_TIMEOUT(C2CHandle.Message.C2C_CONNECT_TIMEOUT),
    C2C_LAN_SCAN_ERROR(C2CHandle.Message.C2C_LAN_SCAN_ERROR),
    C2C_LAN_SCAN_TIMEOUT(C2CHandle.Message.C2C_LAN_SCAN_TIMEOUT),
    C2C_LOGOUT_BY_SVR(C2CHandle.Message.C2C_LOGOUT_BY_SVR),
    C2C_RELEASE_DONE(C2CHandle.Message.C2C_RELEASE_DONE),
    C2C_RELEASE_FAIL(C2CHandle.Message.C2C_RELEASE_FAIL),
    C2C_COMMAND_ERROR(C2CHandle.Message.C2C_COMMAND_ERROR),
    C2C_COMMAND_MESSAGE(C2CHandle.Message.C2C_COMMAND_MESSAGE),
    C2C_COMMAND_ACK(C2CHandle.Message.C2C_COMMAND_ACK),
    C2C_QOS_LEVEL_DOWN(C2CHandle.Message.C2C_QOS_LEVEL_DOWN),
    C2C_QOS_LEVEL_UP(C2CHandle.Message.C2C_QOS_LEVEL_UP),
    C2C_SETUP_DONE(C2CHandle.Message.C2C_SETUP_DONE),
    C2C_SETUP_ERROR(C2CHandle.Message.C2C_SETUP_ERROR),
    C2C_ARDT_DONE(C2CHandle.Message.C2C_ARDT_DONE),
    C2C_ARDT_FAIL(C2CHandle.Message.C2C_ARDT_FAIL),
    C2C_ARDT_REQ(C2CHandle.Message.C2C_ARDT_REQ),
    C2C_RELEASE_REQ(C2CHandle.Message.C2C_RELEASE_REQ),
    C2C_REQ_CANCELED(C2CHandle.Message.C2C_REQ_CANCELED),
    C2C_INFO_MSG(C2CHandle.Message.C2C_INFO_MSG),
    C2C_INFO_ACK(C2CHandle.Message.C2C_INFO_ACK),
    C2C_BYTE_MESSAGE(C2CHandle.Message.C2C_BYTE_MESSAGE),
    C2C_BYTE_ACK(C2CHandle.Message.C2C_BYTE_ACK),
    C2C_BYTE_ERROR(C2CHandle.Message.C2C_BYTE_ERROR),
    C2C_CONNECT_STATE(C2CHandle.Message.C2C_CONNECT_STATE),
    C2C_CONNECT_ERROR(C2CHandle.Message.C2C_CONNECT_ERROR),
    C2C_CONNECT_P2P(C2CHandle.Message.C2C_CONNECT_P2P),
    C2C_CONNECT_RELAY(C2CHandle.Message.C2C_CONNECT_RELAY),
    C2C_NOTIFY_DONE(C2CHandle.Message.C2C_NOTIFY_DONE),
    C2C_NOTIFY_ERROR(C2CHandle.Message.C2C_NOTIFY_ERROR),
    C2C_SERVICE_READY(C2CHandle.Message.C2C_SERVICE_READY),
    C2C_COMMAND_PROCESS(C2CHandle.Message.C2C_COMMAND_PROCESS),
    C2C_BYTE_PROCESS(C2CHandle.Message.C2C_BYTE_PROCESS),
    C2C_LOGOUT_DONE(C2CHandle.Message.C2C_LOGOUT_DONE),
    C2C_LOGOUT_FAIL(C2CHandle.Message.C2C_LOGOUT_FAIL),
    C2C_INFO_ERROR(C2CHandle.Message.C2C_INFO_ERROR),
    C2C_INCOMING_DETECTED(C2CHandle.Message.C2C_INCOMING_DETECTED),
    C2C_RELAY_TO_P2P_DONE(C2CHandle.Message.C2C_RELAY_TO_P2P_DONE),
    C2C_RELAY_TO_P2P_FAIL(C2CHandle.Message.C2C_RELAY_TO_P2P_FAIL),
    C2C_ARTP_DONE(C2CHandle.Message.C2C_ARTP_DONE),
    C2C_ARTP_FAIL(C2CHandle.Message.C2C_ARTP_FAIL),
    C2C_ARTP_END(C2CHandle.Message.C2C_ARTP_END),
    C2C_SP_INFO_DONE(C2CHandle.Message.C2C_SP_INFO_DONE),
    C2C_SP_INFO_UPDATE(C2CHandle.Message.C2C_SP_INFO_UPDATE),
    C2C_SEND_IOT_DONE(C2CHandle.Message.C2C_SEND_IOT_DONE),
    C2C_SEND_IOT_FAIL(C2CHandle.Message.C2C_SEND_IOT_FAIL),
    C2C_SEND_ALERT_DONE(C2CHandle.Message.C2C_SEND_ALERT_DONE),
    C2C_SEND_ALERT_FAIL(C2CHandle.Message.C2C_SEND_ALERT_FAIL),
    C2C_RECV_ALERT(C2CHandle.Message.C2C_RECV_ALERT),
    C2C_RELAY_ALERT(C2CHandle.Message.C2C_RELAY_ALERT),
    C2C_MAIN_TASK_BLOCKING(C2CHandle.Message.C2C_MAIN_TASK_BLOCKING),
    C2C_RUNNING_CHECK(C2CHandle.Message.C2C_RUNNING_CHECK),
    C2C_AUDIO_QOS_DOWN(C2CHandle.Message.C2C_AUDIO_QOS_DOWN),
    C2C_AUDIO_QOS_UP(C2CHandle.Message.C2C_AUDIO_QOS_UP),
    C2C_IOT_ACK_RECYCLED(C2CHandle.Message.C2C_IOT_ACK_RECYCLED),
    C2C_CMD_ACK_RECYCLED(C2CHandle.Message.C2C_CMD_ACK_RECYCLED),
    C2C_P2P_MODE_CHANGING(C2CHandle.Message.C2C_P2P_MODE_CHANGING);

    /**
     * Fixed per constant by the constructor. The fields below are mutable and shared by every use
     * of the constant.
     */
    private final int code;
    /**
     * Holds -1 until setLine is first called. It is never reset, so afterwards it keeps the last
     * line set.
     */
    private int line = -1;
    /**
     * Like the other detail fields, this is null until set and never cleared here. A value can
     * therefore be left over from an earlier event of the same kind.
     */
    private C2CSubEvent subEvent;
    private C2CCallInfo callInfo;
    private C2CResourceInfo resourceInfo;
    private C2CExtraInfo extraInfo;
    private NotificationPacket notificationPacket;

    /**
     * Enum constructors are private, so only the constants above call it.
     */
    C2CEvent(int code) {
        this.code = code;
    }

    /** The event code of {@link C2CHandle.Message}. */
    public int intValue() {
        return code;
    }

    /**
     * Reads the shared field, so the value reflects the latest setLine call for this kind. That
     * need not be the event a listener was first given.
     */
    public int getLine() {
        return line;
    }

    /**
     * Setting the line changes it for every holder of this constant, since there is one instance
     * per kind.
     */
    public void setLine(int line) {
        this.line = line;
    }

    public C2CSubEvent getSubEvent() {
        return subEvent;
    }

    public void setSubEvent(C2CSubEvent subEvent) {
        this.subEvent = subEvent;
    }

    /**
     * Returns the call details of the most recent event of this kind, or null if none were ever
     * set.
     */
    public C2CCallInfo getCallInfo() {
        return callInfo;
    }

    /**
     * Overwrites the call details left by the previous event of this kind.
     */
    public void setCallInfo(C2CCallInfo callInfo) {
        this.callInfo = callInfo;
    }

    public void setResourceInfo(C2CResourceInfo resourceInfo) {
        this.resourceInfo = resourceInfo;
    }

    public void setExtraInfo(C2CExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Stored on the shared constant like the other details, so a later event of this kind replaces
     * it.
     */
    public void setNotificationPacket(NotificationPacket notificationPacket) {
        this.notificationPacket = notificationPacket;
    }
}
