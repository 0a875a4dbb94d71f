/*
 * Holds a device's numeric id, an optional uid string and a version string read from JSON, and
 * splits the version into numeric parts on demand. The major part is the text before the first
 * dot. Minor, patch and build need a version with four numeric parts and come from regex groups.
 * Each of these getters returns -1 when the version is null, has the wrong shape or fails to
 * parse. Equality and hashing use all three fields.
 */
package com.fendavel.irisco.wuws.model;

import androidx.annotation.Nullable;

import com.fendavel.irisco.utils.LogDebug;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartHome {
    public static final int VERSION_MAJOR_1 = 1;
    public static final int VERSION_MAJOR_2 = 2;
    private int id;
    @Nullable
    private String uid;
    private String version;

    /**
     * As in the other models, a missing or null key keeps the field's current value, and the first
     * JSONException stops parsing with a printed trace.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("id")) {
                setId(jsonObject.getInt("id"));
            }
            if (!jsonObject.isNull("uid")) {
                setUid(jsonObject.getString("uid"));
            }
            if (!jsonObject.isNull("version")) {
                setVersion(jsonObject.getString("version"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Nullable
    public String getUid() {
        return uid;
    }

    public void setUid(@Nullable String uid) {
        this.uid = uid;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionMajor() {
        if (version == null) return -1;
        int dotIndex = version.indexOf('.');
        if (dotIndex == -1) return -1;
        try {
            return Integer.parseInt(version.substring(0, dotIndex));
        } catch (Throwable t) {
            return -1;
        }
    }

    public int getVersionMinor() {
        int versionMinor = -1;
        try {
            if (version != null) {
                Pattern pattern = Pattern.compile("(\\d+).(\\d+).(\\d)+.(\\d+)");
                Matcher matcher = pattern.matcher(version);
                if (matcher.find() && matcher.groupCount() > 1) {
                    versionMinor = Integer.parseInt(matcher.group(2));
                }
            }
        } catch (Exception e) {
            // The trace is printed only when LogDebug.isDebug() is true; the caller gets -1 either
            // way.
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return versionMinor;
    }

    public int getVersionPatch() {
        int versionPatch = -1;
        try {
            if (version != null) {
                Pattern pattern = Pattern.compile("(\\d+).(\\d+).(\\d+).(\\d+)");
                Matcher matcher = pattern.matcher(version);
                if (matcher.find() && matcher.groupCount() > 2) {
                    versionPatch = Integer.parseInt(matcher.group(3));
                }
            }
        } catch (Exception e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return versionPatch;
    }

    public int getVersionBuild() {
        int versionBuild = -1;
        try {
            if (version != null) {
                Pattern pattern = Pattern.compile("(\\d+).(\\d+).(\\d)+.(\\d+)");
                Matcher matcher = pattern.matcher(version);
                if (matcher.find() && matcher.groupCount() > 3) {
                    versionBuild = Integer.parseInt(matcher.group(4));
                }
            }
        } catch (Exception e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return versionBuild;
    }

    public void setVersion(@Nullable String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SmartHome smartHome = (SmartHome) o;

        if (id != smartHome.id) return false;
        if (!Objects.equals(uid, smartHome.uid))
            return false;
        return Objects.equals(version, smartHome.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uid, version);
    }

    @Override
    public String toString() {
        return "SmartHome{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
