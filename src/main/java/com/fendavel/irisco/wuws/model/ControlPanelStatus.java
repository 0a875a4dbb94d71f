/*
 * Snapshot of a control panel's overall condition, parsed from JSON by fromJson: scalar flags and
 * counters plus lists of partitions, zones, utility outputs, users and device collections. Each
 * list element is built by creating the element type and calling its own fromJson on the matching
 * array entry, so this class only walks the arrays. Missing or null keys leave fields at their
 * current values, which are false, 0 or null on a new instance. ControlPanelState creates one of
 * these for its nested "status" object.
 */
package com.fendavel.irisco.wuws.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelStatus {

    /**
     * Null until a "partitions" key is parsed. The getter returns this same list object, so
     * callers that modify it change this status.
     */
    private ArrayList<Partition> partitions;
    private int systemStatus;
    private boolean systemReady;
    private boolean trouble;
    private int bellStatus;
    private boolean alarmPending;
    private boolean batteryLow;
    private boolean acLost;
    private boolean haEnabled;
    private boolean bellOn;
    private ArrayList<Zone> zones;
    private ArrayList<UtilityOutput> haDevices;
    private ArrayList<User> users;
    private ArrayList<DevCollection> devCollection;
    private int exitDelayTimeout;
    private boolean armNotAllowed;
    private boolean disarmNotAllowed;
    /**
     * Kept as the raw string from the JSON; nothing here parses it into a date or time.
     */
    private String cpTime;
    private boolean partReadySupported;
    private boolean partFullReady;
    private boolean part1Ready;
    private boolean part2Ready;
    /**
     * Parsed independently of the type in ControlPanelState; this code never compares or
     * synchronises the two.
     */
    private int type;

    /**
     * One try block covers all keys, so a JSONException stops parsing at the failing key and
     * leaves every later key unread. The exception is only printed, never rethrown, so callers
     * cannot tell a partial parse from a full one.
     */
    public void fromJson(JSONObject source) {
        try {
            if (!source.isNull("partitions")) {
                // The list field is assigned before the loop, so a failure part-way through is
                // visible. With a three-element array whose second entry is not an object,
                // partitions keeps one Partition and nothing from systemStatus onwards is read.
                partitions = new ArrayList<>();
                JSONArray partitionsSources = source.getJSONArray("partitions");
                // An empty array gives an empty, non-null list. An absent key instead leaves the
                // previous list or null.
                int count = partitionsSources.length();
                for (int i = 0; i < count; i++) {
                    JSONObject partitionSource = partitionsSources.getJSONObject(i);
                    Partition partition = new Partition();
                    partition.fromJson(partitionSource);
                    partitions.add(partition);
                }
            }
            // Integer and boolean keys use getInt and getBoolean, which throw JSONException for
            // values they cannot convert, ending the parse at that key.
            if (!source.isNull("systemStatus")) {
                setSystemStatus(source.getInt("systemStatus"));
            }
            if (!source.isNull("systemReady")) {
                setSystemReady(source.getBoolean("systemReady"));
            }
            if (!source.isNull("trouble")) {
                setTrouble(source.getBoolean("trouble"));
            }
            if (!source.isNull("bellStatus")) {
                setBellStatus(source.getInt("bellStatus"));
            }
            if (!source.isNull("alarmPending")) {
                setAlarmPending(source.getBoolean("alarmPending"));
            }
            if (!source.isNull("batteryLow")) {
                setBatteryLow(source.getBoolean("batteryLow"));
            }
            if (!source.isNull("acLost")) {
                setAcLost(source.getBoolean("acLost"));
            }
            if (!source.isNull("haEnabled")) {
                setHaEnabled(source.getBoolean("haEnabled"));
            }
            if (!source.isNull("bellOn")) {
                setBellOn(source.getBoolean("bellOn"));
            }
            if (!source.isNull("zones")) {
                // Same pattern as partitions: a fresh list replaces any earlier one whenever the
                // key is present, so repeated fromJson calls do not append to old zones.
                zones = new ArrayList<>();
                JSONArray zoneSources = source.getJSONArray("zones");
                int count = zoneSources.length();
                for (int i = 0; i < count; i++) {
                    JSONObject zoneSource = zoneSources.getJSONObject(i);
                    Zone zone = new Zone();
                    zone.fromJson(zoneSource);
                    zones.add(zone);
                }
            }
            if (!source.isNull("haDevices")) {
                // The JSON key is "haDevices" but the elements are parsed as UtilityOutput. This
                // list is read independently of the haEnabled flag.
                haDevices = new ArrayList<>();
                JSONArray haSources = source.getJSONArray("haDevices");
                int count = haSources.length();
                for (int i = 0; i < count; i++) {
                    JSONObject haSource = haSources.getJSONObject(i);
                    UtilityOutput utilityOutput = new UtilityOutput();
                    utilityOutput.fromJson(haSource);
                    haDevices.add(utilityOutput);
                }
            }
            if (!source.isNull("users")) {
                // users follows the same rebuild-on-presence rule. A missing key keeps the old
                // list, so a status object reused across parses can show users from an earlier
                // one.
                users = new ArrayList<>();
                JSONArray usersSources = source.getJSONArray("users");
                int count = usersSources.length();
                for (int i = 0; i < count; i++) {
                    JSONObject usersSource = usersSources.getJSONObject(i);
                    User user = new User();
                    user.fromJson(usersSource);
                    users.add(user);
                }
            }
            if (!source.isNull("devCollection")) {
                // Each DevCollection carries its own devType and nested devList, so this produces
                // a two-level list of devices grouped by type.
                devCollection = new ArrayList<>();
                JSONArray collectionSources = source.getJSONArray("devCollection");
                int count = collectionSources.length();
                for (int i = 0; i < count; i++) {
                    JSONObject collectionSource = collectionSources.getJSONObject(i);
                    DevCollection collection = new DevCollection();
                    collection.fromJson(collectionSource);
                    devCollection.add(collection);
                }
            }
            // Stored as the bare integer from the JSON; no unit is applied or converted here.
            if (!source.isNull("exitDelayTimeout")) {
                setExitDelayTimeout(source.getInt("exitDelayTimeout"));
            }
            if (!source.isNull("armNotAllowed")) {
                setArmNotAllowed(source.getBoolean("armNotAllowed"));
            }
            if (!source.isNull("disarmNotAllowed")) {
                setDisarmNotAllowed(source.getBoolean("disarmNotAllowed"));
            }
            if (!source.isNull("cpTime")) {
                setCpTime(source.getString("cpTime"));
            }
            // The four part*Ready flags are read as separate booleans. Nothing here derives one
            // from another or checks partReadySupported before setting the others.
            if (!source.isNull("partReadySupported")) {
                setPartReadySupported(source.getBoolean("partReadySupported"));
            }
            if (!source.isNull("partFullReady")) {
                setPartFullReady(source.getBoolean("partFullReady"));
            }
            if (!source.isNull("part1Ready")) {
                setPart1Ready(source.getBoolean("part1Ready"));
            }
            if (!source.isNull("part2Ready")) {
                setPart2Ready(source.getBoolean("part2Ready"));
            }
            // type is read last, so any earlier JSONException leaves it at its previous value even
            // when the JSON supplies it.
            if (!source.isNull("type")) {
                setType(source.getInt("type"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy, and may be null if the JSON had no partitions key.
     */
    public ArrayList<Partition> getPartitions() {
        return partitions;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getPartitions.
     */
    public void setPartitions(ArrayList<Partition> partitions) {
        this.partitions = partitions;
    }

    public int getSystemStatus() {
        return systemStatus;
    }

    public void setSystemStatus(int systemStatus) {
        this.systemStatus = systemStatus;
    }

    public boolean isSystemReady() {
        return systemReady;
    }

    public void setSystemReady(boolean systemReady) {
        this.systemReady = systemReady;
    }

    public boolean isTrouble() {
        return trouble;
    }

    public void setTrouble(boolean trouble) {
        this.trouble = trouble;
    }

    public int getBellStatus() {
        return bellStatus;
    }

    public void setBellStatus(int bellStatus) {
        this.bellStatus = bellStatus;
    }

    public boolean isAlarmPending() {
        return alarmPending;
    }

    public void setAlarmPending(boolean alarmPending) {
        this.alarmPending = alarmPending;
    }

    public boolean isBatteryLow() {
        return batteryLow;
    }

    public void setBatteryLow(boolean batteryLow) {
        this.batteryLow = batteryLow;
    }

    public boolean isAcLost() {
        return acLost;
    }

    public void setAcLost(boolean acLost) {
        this.acLost = acLost;
    }

    public boolean isHaEnabled() {
        return haEnabled;
    }

    public void setHaEnabled(boolean haEnabled) {
        this.haEnabled = haEnabled;
    }

    public boolean isBellOn() {
        return bellOn;
    }

    public void setBellOn(boolean bellOn) {
        this.bellOn = bellOn;
    }

    public ArrayList<Zone> getZones() {
        return zones;
    }

    public void setZones(ArrayList<Zone> zones) {
        this.zones = zones;
    }

    public ArrayList<UtilityOutput> getHaDevices() {
        return haDevices;
    }

    public void setHaDevices(ArrayList<UtilityOutput> haDevices) {
        this.haDevices = haDevices;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }

    public ArrayList<DevCollection> getDevCollection() {
        return devCollection;
    }

    public void setDevCollection(ArrayList<DevCollection> devCollection) {
        this.devCollection = devCollection;
    }

    public int getExitDelayTimeout() {
        return exitDelayTimeout;
    }

    public void setExitDelayTimeout(int exitDelayTimeout) {
        this.exitDelayTimeout = exitDelayTimeout;
    }

    public boolean isArmNotAllowed() {
        return armNotAllowed;
    }

    public void setArmNotAllowed(boolean armNotAllowed) {
        this.armNotAllowed = armNotAllowed;
    }

    public boolean isDisarmNotAllowed() {
        return disarmNotAllowed;
    }

    public void setDisarmNotAllowed(boolean disarmNotAllowed) {
        this.disarmNotAllowed = disarmNotAllowed;
    }

    public String getCpTime() {
        return cpTime;
    }

    public void setCpTime(String cpTime) {
        this.cpTime = cpTime;
    }

    public boolean isPartReadySupported() {
        return partReadySupported;
    }

    public void setPartReadySupported(boolean partReadySupported) {
        this.partReadySupported = partReadySupported;
    }

    public boolean isPartFullReady() {
        return partFullReady;
    }

    public void setPartFullReady(boolean partFullReady) {
        this.partFullReady = partFullReady;
    }

    public boolean isPart1Ready() {
        return part1Ready;
    }

    public void setPart1Ready(boolean part1Ready) {
        this.part1Ready = part1Ready;
    }

    public boolean isPart2Ready() {
        return part2Ready;
    }

    public void setPart2Ready(boolean part2Ready) {
        this.part2Ready = part2Ready;
    }

    /** {@link ControlPanelType} Alarm */
    public int getType() {
        return type;
    }

    /**
     * @see ControlPanelType
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Lists print through ArrayList.toString, which calls each element's toString. Output
        // length therefore grows with the number of zones, users and devices.
        return "ControlPanelStatus{" +
                "partitions=" + partitions +
                ", systemStatus=" + systemStatus +
                ", systemReady=" + systemReady +
                ", trouble=" + trouble +
                ", bellStatus=" + bellStatus +
                ", alarmPending=" + alarmPending +
                ", batteryLow=" + batteryLow +
                ", acLost=" + acLost +
                ", haEnabled=" + haEnabled +
                ", bellOn=" + bellOn +
                ", zones=" + zones +
                ", haDevices=" + haDevices +
                ", users=" + users +
                ", devCollection=" + devCollection +
                ", exitDelayTimeout=" + exitDelayTimeout +
                ", armNotAllowed=" + armNotAllowed +
                ", disarmNotAllowed=" + disarmNotAllowed +
                ", cpTime='" + cpTime + '\'' +
                ", partReadySupported=" + partReadySupported +
                ", partFullReady=" + partFullReady +
                ", part1Ready=" + part1Ready +
                ", part2Ready=" + part2Ready +
                ", type=" + type +
                '}';
    }
}
