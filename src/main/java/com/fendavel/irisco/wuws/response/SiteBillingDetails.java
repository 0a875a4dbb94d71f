/*
 * Billing details for a site: a class version number and a BasicAccess part. The object is built
 * from JSON through the JSON constructor, or rebuilt from a Parcel. Parceling writes the version
 * and then the BasicAccess, and the Parcel constructor reads them back in the same order.
 */
package com.fendavel.irisco.wuws.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteBillingDetails implements Parcelable {

	private String TAG = SiteBillingDetails.class.getSimpleName();
	private int classVersion;
	private BasicAccess basicAccess;

	public SiteBillingDetails(){
		basicAccess = new BasicAccess();
	}

	protected SiteBillingDetails(Parcel in) {
		classVersion = in.readInt();
		basicAccess = in.readParcelable(BasicAccess.class.getClassLoader());
	}

	public static final Creator<SiteBillingDetails> CREATOR = new Creator<SiteBillingDetails>() {
		@Override
		public SiteBillingDetails createFromParcel(Parcel in) {
			return new SiteBillingDetails(in);
		}

		@Override
		public SiteBillingDetails[] newArray(int size) {
			return new SiteBillingDetails[size];
		}
	};

	/**
	 * Unlike the no-argument constructor, this one leaves basicAccess null when the JSON has no
	 * basicAccess key.
	 */
	public SiteBillingDetails(JSONObject json){
		fromJson(json);
	}

	public int getClassVersion() {
		return classVersion;
	}

	public void setClassVersion(int classVersion) {
		this.classVersion = classVersion;
	}

	public BasicAccess getBasicAccess() {
		return basicAccess;
	}

	public void setBasicAccess(BasicAccess basicAccess) {
		this.basicAccess = basicAccess;
	}

	private void fromJson(JSONObject json) {
		try {

			if (!json.isNull("classVersion")) {
				setClassVersion(json.getInt("classVersion"));
			}
			if (!json.isNull("basicAccess")) {
				// BasicAccess parses its own object in its constructor; the setter call then
				// assigns the same reference again.
				basicAccess = new BasicAccess(json.getJSONObject("basicAccess"));
				setBasicAccess(basicAccess);
			}
			
		} catch (JSONException e) {
			// Failures are only logged at info level, and fields set before the exception are
			// kept.
			Log.i(TAG, "fromJson: " + e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must match the read order in the Parcel constructor: the version int first, then the
		// BasicAccess.
		dest.writeInt(classVersion);
		dest.writeParcelable(basicAccess, flags);
	}

	@Override
	public String toString() {
		return "SiteBillingDetails{" +
				", classVersion=" + classVersion +
				", basicAccess=" + basicAccess +
				'}';
	}
}
