/*
 * Builds event objects from a name: a static factory compares a string against fixed event names,
 * ignoring case, and returns a new event, or null when no name matches. Each event is a non-static
 * inner class that extends the outer type, so each one is created through one shared outer object
 * that is made lazily on first use. Some events carry no data. Others hold payload fields that
 * callers fill and read through plain accessors after the factory returns.
 */
package com.bribevel.doorbell.model;

public class TcSendEvent {
    /**
     * Private, so code outside this class cannot create the base type directly; the inner event
     * classes still reach it through their implicit super call.
     */
    private TcSendEvent() {
    }

    /**
     * Shared enclosing object that every inner event is bound to; it stays null until getInstance
     * first runs and is reused after that.
     */
    private static TcSendEvent mInstatnce = null;

    private static TcSendEvent getInstance() {
        // The first call creates the object and later calls return the same one, so all events
        // share one outer instance.
        if (null == mInstatnce) mInstatnce = new TcSendEvent();
        return mInstatnce;
    }

    /**
     * create sub event matching the given event name, or null if the name is unknown
     *
     * @param eventName event class name, compared ignoring case
     */
    public static TcSendEvent createSubEvent(String eventName) {
        // Stays null unless a branch below matches, so callers must check for null; a null
        // eventName throws NullPointerException because equalsIgnoreCase is called on it.
        TcSendEvent event = null;
        if (eventName.equalsIgnoreCase("ChimeBoxPnPSucEvent")) {
            // The qualified new binds the inner event to the shared outer object; for example
            // "chimeboxpnpsucevent" still lands here because case is ignored, and each call
            // returns a fresh event.
            event = getInstance().new ChimeBoxPnPSucEvent();
        } else if (eventName.equalsIgnoreCase("DoorPhoneListCloseDrawerEvent")) {
            event = getInstance().new DoorPhoneListCloseDrawerEvent();
        } else if (eventName.equalsIgnoreCase("PNPSuccessEvent")) {
            event = getInstance().new PNPSuccessEvent();
        } else if (eventName.equalsIgnoreCase("UpdateFirmwareEvent")) {
            event = getInstance().new UpdateFirmwareEvent();
        } else if (eventName.equalsIgnoreCase("ChimeVerListEvent")) {
            event = getInstance().new ChimeVerListEvent();
        } else if (eventName.equalsIgnoreCase("ChimeVerAckEvent")) {
            event = getInstance().new ChimeVerAckEvent();
        } else if (eventName.equalsIgnoreCase("ChimeVerLogEvent")) {
            event = getInstance().new ChimeVerLogEvent();
        } else if (eventName.equalsIgnoreCase("ChimeUpdateACK")) {
            event = getInstance().new ChimeUpdateACK();
        } else if (eventName.equalsIgnoreCase("ODBStatusUpEvent")) {
            event = getInstance().new ODBStatusUpEvent();
        } else if (eventName.equalsIgnoreCase("")) {

        }
        return event;
    }

    /**
     * Has no fields, so the event's type alone is the message, as with the other empty subclasses.
     */
    public class ChimeBoxPnPSucEvent extends TcSendEvent {
    }

    public class DoorPhoneListCloseDrawerEvent extends TcSendEvent {
    }

    public class PNPSuccessEvent extends TcSendEvent {
    }

    /**
     * deviceType is a primitive int, so it reads 0 until setDeviceType is called.
     */
    public class UpdateFirmwareEvent extends TcSendEvent {
        private int deviceType;

        public int getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(int deviceType) {
            this.deviceType = deviceType;
        }
    }

    /**
     * odpPeerId is null until setOdpPeerId is called.
     */
    public class ChimeVerListEvent extends TcSendEvent {
        private String odpPeerId;

        public String getOdpPeerId() {
            return odpPeerId;
        }

        public void setOdpPeerId(String odpPeerId) {
            this.odpPeerId = odpPeerId;
        }
    }

    /**
     * All six fields are strings, wifiSignal included, and each stays null until its own setter
     * runs, so a reader may see a partly filled event.
     */
    public class ChimeVerAckEvent extends TcSendEvent {
        private String chimeVersion;
        private String chimeIP;
        private String chimeMac;
        private String chimeSSID;
        private String wifiSignal;
        private String updateVersion;

        public String getChimeVersion() {
            return chimeVersion;
        }

        public String getChimeIP() {
            return chimeIP;
        }

        public String getChimeMac() {
            return chimeMac;
        }

        public String getChimeSSID() {
            return chimeSSID;
        }

        public String getWifiSignal() {
            return wifiSignal;
        }

        public String getUpdateVersion() {
            return updateVersion;
        }

        public void setChimeVersion(String chimeVersion) {
            this.chimeVersion = chimeVersion;
        }

        public void setChimeIP(String chimeIP) {
            this.chimeIP = chimeIP;
        }

        public void setChimeMac(String chimeMac) {
            this.chimeMac = chimeMac;
        }

        public void setChimeSSID(String chimeSSID) {
            this.chimeSSID = chimeSSID;
        }

        public void setWifiSignal(String wifiSignal) {
            this.wifiSignal = wifiSignal;
        }

        public void setUpdateVersion(String updateVersion) {
            this.updateVersion = updateVersion;
        }
    }


    /**
     * push and policy are primitive bytes that read 0 when unset, while version, date and
     * description are strings that read null until set.
     */
    public class ChimeVerLogEvent extends TcSendEvent {
        private String version;
        private String date;
        private String description;
        private byte push;
        private byte policy;

        public String getVersion() {
            return version;
        }

        public String getDate() {
            return date;
        }

        public String getDescription() {
            return description;
        }

        public byte getPush() {
            return push;
        }

        public byte getPolicy() {
            return policy;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setPush(byte push) {
            this.push = push;
        }

        public void setPolicy(byte policy) {
            this.policy = policy;
        }
    }

    /**
     * Holds a single primitive byte, which reads 0 until setData is called.
     */
    public class ChimeUpdateACK extends TcSendEvent {
        private byte data;

        public byte getData() {
            return data;
        }

        public void setData(byte data) {
            this.data = data;
        }
    }

    public class ODBStatusUpEvent extends TcSendEvent {
    }
}
