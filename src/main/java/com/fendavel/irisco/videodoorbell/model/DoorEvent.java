/*
 * Parses a door event record from a JSON object into mutable fields, exposes them through plain
 * getters and setters, and maps an integer event code to a localized label. A caller creates an
 * instance, calls from() with the JSON, then reads the fields. getLabel is static and needs only
 * an Android Context and a code, such as the one from getEventType(). Nothing is set at
 * construction, so fields whose keys never arrive stay null or zero.
 */
package com.fendavel.irisco.videodoorbell.model;

import android.content.Context;

import com.fendavel.irisco.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorEvent {
    /**
     * Codes carried in the JSON "event" key and matched by getLabel; the values are not
     * contiguous, and any code without a constant falls to getLabel's default.
     */
    public static final int EVENT_TYPE_SNAPSHOT_TAKEN = 0;
    public static final int EVENT_TYPE_VIDEO_RECORDED = 1;
    public static final int EVENT_TYPE_MOTION = 2;
    public static final int EVENT_TYPE_PIR = 4;
    public static final int EVENT_TYPE_ANSWERED = 5;
    public static final int EVENT_TYPE_MISSED_CALL = 6;
    public static final int EVENT_TYPE_MISSED_CALL_NO_VIDEO = 10;
    public static final int EVENT_TYPE_ANSWERED_NO_VIDEO = 11;
    public static final int EVENT_TYPE_MOTION_ALARM_NO_VIDEO = 12;
    public static final int EVENT_TYPE_PIR_ALARM_NO_VIDEO = 13;

    private String camAccount;
    private String camDomain;
    private String camName;
    private int eventType;
    private long eventTime;
    private String message;
    private String sessionId;
    private int subEvent;
    /**
     * Stays null until from() sees a non-null "thumb_url" array; an empty array yields an empty
     * list, not null.
     */
    private ArrayList<String> thumbUrls;
    private String triggerAccount;
    private String triggerBranch;
    private String triggerDomain;
    private String triggerName;
    private int videoStatus;
    /**
     * This field and the next are filled from the nested "videoinfo" object, not from top-level
     * keys.
     */
    private int videoInfoDuration;
    private long videoInfoTimestamp;

    /**
     * Copies each present, non-null key into its field. isNull is true for both missing keys and
     * JSON null, so such fields keep whatever they already held, which matters if one instance is
     * reused for a second event.
     */
    public void from(JSONObject eventJson)
    {
        // One JSONException ends parsing at that key: with "event":"abc", getInt throws, so the
        // cam_* fields stay set while message, session_id and every later field remain unset. The
        // exception is only printed, not rethrown, so the caller cannot tell a partial parse from
        // a full one.
        try
        {
            if(!eventJson.isNull("cam_account")) setCamAccount(eventJson.getString("cam_account"));
            if(!eventJson.isNull("cam_domain")) setCamDomain(eventJson.getString("cam_domain"));
            if(!eventJson.isNull("cam_name")) setCamName(eventJson.getString("cam_name"));
            if(!eventJson.isNull("event")) setEventType(eventJson.getInt("event"));
            if(!eventJson.isNull("event_time")) setEventTime(eventJson.getLong("event_time"));
            if(!eventJson.isNull("message")) setMessage(eventJson.getString("message"));
            if(!eventJson.isNull("session_id")) setSessionId(eventJson.getString("session_id"));
            if(!eventJson.isNull("subevent")) setSubEvent(eventJson.getInt("subevent"));

            if(!eventJson.isNull("thumb_url"))
            {
                // The list is built completely before setThumbUrls, so a non-string element throws
                // before the field changes and any earlier list is kept.
                JSONArray thumbUrlsJson = eventJson.getJSONArray("thumb_url");
                ArrayList<String> thumbUrls = new ArrayList<>();
                for(int i = 0; i < thumbUrlsJson.length(); i++)
                    thumbUrls.add(thumbUrlsJson.getString(i));
                setThumbUrls(thumbUrls);
            }
            if(!eventJson.isNull("trigger_account")) setTriggerAccount(eventJson.getString("trigger_account"));
            if(!eventJson.isNull("trigger_branch")) setTriggerBranch(eventJson.getString("trigger_branch"));
            if(!eventJson.isNull("trigger_domain")) setTriggerDomain(eventJson.getString("trigger_domain"));
            if(!eventJson.isNull("trigger_name")) setTriggerName(eventJson.getString("trigger_name"));
            if(!eventJson.isNull("video_status")) setVideoStatus(eventJson.getInt("video_status"));
            if(!eventJson.isNull("videoinfo"))
            {
                // Either inner key may be absent on its own; a missing duration leaves
                // videoInfoDuration at 0 on a new instance.
                JSONObject videoInfo = eventJson.getJSONObject("videoinfo");
                if(!videoInfo.isNull("duration"))setVideoInfoDuration(videoInfo.getInt("duration"));
                if(!videoInfo.isNull("timestamp"))setVideoInfoTimestamp(videoInfo.getLong("timestamp"));
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getCamAccount()
    {
        return camAccount;
    }

    public void setCamAccount(String camAccount)
    {
        this.camAccount = camAccount;
    }

    public String getCamDomain()
    {
        return camDomain;
    }

    public void setCamDomain(String camDomain)
    {
        this.camDomain = camDomain;
    }

    public String getCamName()
    {
        return camName;
    }

    public void setCamName(String camName)
    {
        this.camName = camName;
    }

    public int getEventType()
    {
        return eventType;
    }

    public void setEventType(int eventType)
    {
        this.eventType = eventType;
    }

    public long getEventTime()
    {
        return eventTime;
    }

    public void setEventTime(long eventTime)
    {
        this.eventTime = eventTime;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public int getSubEvent()
    {
        return subEvent;
    }

    public void setSubEvent(int subEvent)
    {
        this.subEvent = subEvent;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are seen by this object.
     */
    public ArrayList<String> getThumbUrls()
    {
        return thumbUrls;
    }

    public void setThumbUrls(ArrayList<String> thumbUrls)
    {
        this.thumbUrls = thumbUrls;
    }

    public String getTriggerAccount()
    {
        return triggerAccount;
    }

    public void setTriggerAccount(String triggerAccount)
    {
        this.triggerAccount = triggerAccount;
    }

    public String getTriggerBranch()
    {
        return triggerBranch;
    }

    public void setTriggerBranch(String triggerBranch)
    {
        this.triggerBranch = triggerBranch;
    }

    public String getTriggerDomain()
    {
        return triggerDomain;
    }

    public void setTriggerDomain(String triggerDomain)
    {
        this.triggerDomain = triggerDomain;
    }

    public String getTriggerName()
    {
        return triggerName;
    }

    public void setTriggerName(String triggerName)
    {
        this.triggerName = triggerName;
    }

    public int getVideoStatus()
    {
        return videoStatus;
    }

    public void setVideoStatus(int videoStatus)
    {
        this.videoStatus = videoStatus;
    }

    public int getVideoInfoDuration()
    {
        return videoInfoDuration;
    }

    public void setVideoInfoDuration(int videoInfoDuration)
    {
        this.videoInfoDuration = videoInfoDuration;
    }

    public long getVideoInfoTimestamp()
    {
        return videoInfoTimestamp;
    }

    public void setVideoInfoTimestamp(long videoInfoTimestamp)
    {
        this.videoInfoTimestamp = videoInfoTimestamp;
    }

    /**
     * Resolves the label through the Context's string resources. Answered, missed and PIR codes
     * share one label with their NO_VIDEO counterparts, while the motion alarm without video gets
     * its own motion_detection string. Any code without a case returns an empty string rather than
     * throwing.
     */
    public static String getLabel(Context context, int eventType)
    {
        switch (eventType)
        {
            case EVENT_TYPE_SNAPSHOT_TAKEN:
                return context.getString(R.string.snapshot_taken);
            case EVENT_TYPE_ANSWERED:
                return context.getString(R.string.answered_call);
            case EVENT_TYPE_MISSED_CALL:
                return context.getString(R.string.missed_call);
            case EVENT_TYPE_VIDEO_RECORDED:
                return context.getString(R.string.video_recorded);
            case EVENT_TYPE_MOTION:
                return context.getString(R.string.motion);
            case EVENT_TYPE_MOTION_ALARM_NO_VIDEO:
                return context.getString(R.string.motion_detection);
            case EVENT_TYPE_PIR_ALARM_NO_VIDEO:
            case EVENT_TYPE_PIR:
                return context.getString(R.string.pir);
            case EVENT_TYPE_ANSWERED_NO_VIDEO:
                return context.getString(R.string.answered_call);
            case EVENT_TYPE_MISSED_CALL_NO_VIDEO:
                return context.getString(R.string.missed_call);
            default:
                return "";
        }
    }



    /**
     * Lists every field for logging; string values are quoted, so an unset one prints as 'null'.
     */
    @Override
    public String toString() {
        return "DoorEvent{" +
                "camAccount='" + camAccount + '\'' +
                ", camDomain='" + camDomain + '\'' +
                ", camName='" + camName + '\'' +
                ", eventType=" + eventType +
                ", eventTime=" + eventTime +
                ", message='" + message + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", subEvent=" + subEvent +
                ", thumbUrls=" + thumbUrls +
                ", triggerAccount='" + triggerAccount + '\'' +
                ", triggerBranch='" + triggerBranch + '\'' +
                ", triggerDomain='" + triggerDomain + '\'' +
                ", triggerName='" + triggerName + '\'' +
                ", videoStatus=" + videoStatus +
                ", videoInfoDuration=" + videoInfoDuration +
                ", videoInfoTimestamp=" + videoInfoTimestamp +
                '}';
    }
}
