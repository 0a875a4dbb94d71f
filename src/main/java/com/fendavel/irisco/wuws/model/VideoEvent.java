/*
 * Represents one video event received as JSON: timestamps and descriptions as strings, a list of
 * raw descriptor strings and a list of Stream objects. fromJson fills fields from keys that are
 * present and not JSON null, and builds each Stream through Stream.fromJson. As a Parcelable it is
 * written by writeToParcel and rebuilt by the protected Parcel constructor through CREATOR. Those
 * two must handle the same fields in the same order.
 */
package com.fendavel.irisco.wuws.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoEvent implements Parcelable {
    private String uid;
    private String eventCPDateTime;
    private String eventElasDateTime;
    private String rawEvent;
    private String eventDescription;
    /**
     * Null until fromJson sees the key or a setter is called; the default constructor does not
     * create it.
     */
    private ArrayList<String> rawDescriptors;
    /**
     * Also null on a new object, but never null after unparcelling, since the Parcel constructor
     * always allocates it.
     */
    private ArrayList<Stream> streams;
    private boolean bSkip1stFrame;
    private String partMask;

    /**
     * Catches any JSONException, prints it and stops; keys before the failure keep their new
     * values.
     */
    public void fromJson(JSONObject jsonObjectData) {
        try {
            if (!jsonObjectData.isNull("uid")) {
                this.setUid(jsonObjectData.getString("uid"));
            }
            if (!jsonObjectData.isNull("eventCPDateTime")) {
                this.setEventCPDateTime(jsonObjectData.getString("eventCPDateTime"));
            }
            if (!jsonObjectData.isNull("eventElasDateTime")) {
                this.setEventElasDateTime(jsonObjectData.getString("eventElasDateTime"));
            }
            if (!jsonObjectData.isNull("rawEvent")) {
                this.setRawEvent(jsonObjectData.getString("rawEvent"));
            }
            if (!jsonObjectData.isNull("eventDescription")) {
                this.setEventDescription(jsonObjectData.getString("eventDescription"));
            }
            if (!jsonObjectData.isNull("rawDescriptors")) {
                // A fresh list replaces any earlier one, so a second call does not extend it; an
                // empty array gives an empty list, not null.
                this.rawDescriptors = new ArrayList<>();
                JSONArray jsonArray = jsonObjectData.getJSONArray("rawDescriptors");
                int size = jsonArray.length();
                for (int i=0; i<size; i++) {
                    this.rawDescriptors.add(jsonArray.getString(i));
                }
            }
            if (!jsonObjectData.isNull("streams")) {
                // The field is assigned before the loop. If element i is not a JSON object, the
                // list keeps the i Streams already parsed, so an array of one object then a number
                // leaves one Stream.
                this.streams = new ArrayList<>();
                JSONArray jsonArray = jsonObjectData.getJSONArray("streams");
                int size = jsonArray.length();
                for (int i=0; i<size; i++) {
                    Stream stream = new Stream();
                    stream.fromJson(jsonArray.getJSONObject(i));
                    this.streams.add(stream);
                }
            }
            if (!jsonObjectData.isNull("bSkip1stFrame")) {
                this.setbSkip1stFrame(jsonObjectData.getBoolean("bSkip1stFrame"));
            }
            if (!jsonObjectData.isNull("partMask")) {
                this.setPartMask(jsonObjectData.getString("partMask"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEventCPDateTime() {
        return eventCPDateTime;
    }

    public void setEventCPDateTime(String eventCPDateTime) {
        this.eventCPDateTime = eventCPDateTime;
    }

    public String getEventElasDateTime() {
        return eventElasDateTime;
    }

    public void setEventElasDateTime(String eventElasDateTime) {
        this.eventElasDateTime = eventElasDateTime;
    }

    public String getRawEvent() {
        return rawEvent;
    }

    public void setRawEvent(String rawEvent) {
        this.rawEvent = rawEvent;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public ArrayList<String> getRawDescriptors() {
        return rawDescriptors;
    }

    public void setRawDescriptors(ArrayList<String> rawDescriptors) {
        this.rawDescriptors = rawDescriptors;
    }

    public ArrayList<Stream> getStreams() {
        return streams;
    }

    public void setStreams(ArrayList<Stream> streams) {
        this.streams = streams;
    }

    public boolean isbSkip1stFrame() {
        return bSkip1stFrame;
    }

    public void setbSkip1stFrame(boolean bSkip1stFrame) {
        this.bSkip1stFrame = bSkip1stFrame;
    }

    public String getPartMask() {
        return partMask;
    }

    public void setPartMask(String partMask) {
        this.partMask = partMask;
    }

    /**
     * Zero: the parceled form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.eventCPDateTime);
        dest.writeString(this.eventElasDateTime);
        dest.writeString(this.rawEvent);
        dest.writeString(this.eventDescription);
        // Pairs with createStringArrayList on the read side, which turns a written null list back
        // into null.
        dest.writeStringList(this.rawDescriptors);
        // Streams go through writeList, which encodes each element by its runtime type; the reader
        // supplies Stream's class loader to resolve it.
        dest.writeList(this.streams);
        // The flag is sent as byte 1 or 0 and read back as true for any nonzero byte.
        dest.writeByte(this.bSkip1stFrame ? (byte) 1 : (byte) 0);
        dest.writeString(this.partMask);
    }

    /**
     * Leaves every field null or false until fromJson or the setters fill it.
     */
    public VideoEvent() {
    }

    /**
     * Reads fields in exactly writeToParcel's order. streams is allocated first because readList
     * appends into an existing list.
     */
    protected VideoEvent(Parcel in) {
        this.uid = in.readString();
        this.eventCPDateTime = in.readString();
        this.eventElasDateTime = in.readString();
        this.rawEvent = in.readString();
        this.eventDescription = in.readString();
        this.rawDescriptors = in.createStringArrayList();
        this.streams = new ArrayList<Stream>();
        in.readList(this.streams, Stream.class.getClassLoader());
        this.bSkip1stFrame = in.readByte() != 0;
        this.partMask = in.readString();
    }

    /**
     * Android reads this static field to rebuild VideoEvent objects from a Parcel; newArray only
     * allocates an empty array.
     */
    public static final Parcelable.Creator<VideoEvent> CREATOR = new Parcelable.Creator<VideoEvent>() {
        @Override
        public VideoEvent createFromParcel(Parcel source) {
            return new VideoEvent(source);
        }

        @Override
        public VideoEvent[] newArray(int size) {
            return new VideoEvent[size];
        }
    };
}
