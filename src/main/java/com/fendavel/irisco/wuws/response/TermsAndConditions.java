/*
 * Holds the terms-and-conditions flags and revision numbers read from a server JSON object, and
 * passes them between Android components as a Parcelable. fromJson fills the fields. writeToParcel
 * and the Parcel constructor must keep the same field order, because a Parcel is read back by
 * position.
 */
package com.fendavel.irisco.wuws.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terms and conditions information received from the server.
 */
public class TermsAndConditions implements Parcelable {

	   private boolean displayPopup;
	   private boolean mustAcceptMessage;
	   private int tcRevision;
	   private int rcTcRevision;

	public static final String TC_REVISION="tc_revision";
	public static final String RC_TC_REVISION="rc_tc_revision";

	public TermsAndConditions() {
	}
	
	/**
	 * Initialize Terms And Condition from json object.
	 * @param jSON json object built from string that was received from the server.
	 */
	public void fromJson(JSONObject jSON) {
		// Each key is read only when it is present and non-null, so a missing key keeps the
		// current value (false or 0 on a new object). A JSONException from a wrongly typed value
		// skips every key after it.
		try {
			if(!jSON.isNull("displayPopup")) {
				displayPopup = jSON.getBoolean("displayPopup");
			}
			if(!jSON.isNull("mustAcceptMessage")) {
				mustAcceptMessage = jSON.getBoolean("mustAcceptMessage");
			}
			if(!jSON.isNull("tcRevision")) {
				tcRevision = jSON.getInt("tcRevision");
			}
			if(!jSON.isNull("rcTcRevision")) {
				rcTcRevision = jSON.getInt("rcTcRevision");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isDisplayPopup() {
		return displayPopup;
	}

	public boolean isMustAcceptMessage() {
		return mustAcceptMessage;
	}

	public int getTcRevision() {
		return tcRevision;
	}

	public int getRcTcRevision() {
		return rcTcRevision;
	}

	@Override
	public String toString() {
		return "TermsAndConditions{" +
				"displayPopup=" + displayPopup +
				", mustAcceptMessage=" + mustAcceptMessage +
				", tcRevision=" + tcRevision +
				", rcTcRevision=" + rcTcRevision +
				'}';
	}

	/**
	 * createFromParcel hands the Parcel to the protected constructor, which reads the fields back.
	 */
	public static final Creator<TermsAndConditions> CREATOR = new Creator<TermsAndConditions>() {
		@Override
		public TermsAndConditions createFromParcel(Parcel in) {
			return new TermsAndConditions(in);
		}

		@Override
		public TermsAndConditions[] newArray(int size) {
			return new TermsAndConditions[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order the Parcel constructor reads them: the two booleans first, then the
		// two ints.
		dest.writeBoolean(displayPopup);
		dest.writeBoolean(mustAcceptMessage);
		dest.writeInt(tcRevision);
		dest.writeInt(rcTcRevision);
	}

	protected TermsAndConditions(Parcel in) {
		displayPopup = in.readBoolean();
		mustAcceptMessage = in.readBoolean();
		tcRevision = in.readInt();
		rcTcRevision = in.readInt();
	}
}
