/*
 * Status part shared by the server answers: the other response types embed one and delegate to it.
 * fromJson reads the result, validation errors, error code and text, status, and the raw response
 * value. The error text passes through CommonUtils together with the error code, so the code has
 * to be read first. Parceling carries result, validation errors, error text, code and status.
 * exception and responseJSON are not written, so a parceled copy has them null.
 */
package com.fendavel.irisco.wuws.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.wuws.model.ValidationError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseState implements Parcelable{
	private int result;
	private ArrayList<ValidationError> validationErrors;
	private String errorText;
	private String errorTextCodeID;
	private int status;
	/**
	 * Set only through setException; fromJson never fills it.
	 */
	private Exception exception;
	/**
	 * Typed as Object because the response value may be an object, an array or a scalar, and it is
	 * stored as json.get returns it.
	 */
	private Object responseJSON;

	public ResponseState() {
	}

	public void fromJson(JSONObject json) {
		try {
			////////////////////////////////////////////////////////////////////////////////////
			// Result status
			////////////////////////////////////////////////////////////////////////////////////
			if (!json.isNull("result"))
				setResult(json.getInt("result"));
			////////////////////////////////////////////////////////////////////////////////////
			// ValidationErrors
			////////////////////////////////////////////////////////////////////////////////////
			if (!json.isNull("validationErrors")) {
				// Replaced with a new list only when the key is present; otherwise the previous
				// list, or null, remains.
				validationErrors = new ArrayList<ValidationError>();
				JSONArray JSONArrValidationErrors = json.getJSONArray("validationErrors");
				int length = JSONArrValidationErrors.length();

				for (int i = 0; i < length; i++) {
					JSONObject JSONvalidationErrors = JSONArrValidationErrors.getJSONObject(i);
					ValidationError validationError = new ValidationError();
					validationError.fromJson(JSONvalidationErrors);
					validationErrors.add(validationError);
				}
			}
			// Read before errorText so that processServerErrorMsg receives this answer's code.
			// Swapping the two steps would pass an earlier or null code.
			if (!json.isNull("errorTextCodeID"))
				setErrorTextCodeID(json.getString("errorTextCodeID"));
			
			if (!json.isNull("errorText")) {
				String rawErrorText = json.getString("errorText");
				setErrorText(CommonUtils.getInstance().processServerErrorMsg(rawErrorText,errorTextCodeID));
			}
			if (!json.isNull("status"))
				setStatus(json.getInt("status"));
			
			if(!json.isNull("response")) {
				setResponseJSON(json.get("response"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	
	public ArrayList<ValidationError> getValidationErrors() {
		return validationErrors;
	}
	public void setValidationErrors(ArrayList<ValidationError> validationErrors) {
		this.validationErrors = validationErrors;
	}

	public String getErrorText() {
		return errorText;
	}
	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public String getErrorTextCodeID() {
		return errorTextCodeID;
	}

	public void setErrorTextCodeID(String errorTextCodeID) {
		this.errorTextCodeID = errorTextCodeID;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
	public Exception getException() {
		return exception;
	}

	public void setResponseJSON(Object responseJSON){
		this.responseJSON = responseJSON;
	}

	public Object getResponseJSON(){
		return this.responseJSON;
	}

	@Override
	public String toString() {
		return "ResponseState{" +
				"result=" + result +
				", validationErrors=" + validationErrors +
				", errorText='" + errorText + '\'' +
				", errorTextCodeID='" + errorTextCodeID + '\'' +
				", status=" + status +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.result);
		// The order of writes must match the reads in the Parcel constructor exactly: int, list,
		// string, string, int.
		dest.writeList(this.validationErrors);
		dest.writeString(this.errorText);
		dest.writeString(this.errorTextCodeID);
		dest.writeInt(this.status);
	}

	protected ResponseState(Parcel in) {
		this.result = in.readInt();
		// Always a non-null list after unparceling, unlike a newly constructed state, whose list
		// starts as null.
		this.validationErrors = new ArrayList<ValidationError>();
		in.readList(this.validationErrors, ValidationError.class.getClassLoader());
		this.errorText = in.readString();
		this.errorTextCodeID = in.readString();
		this.status = in.readInt();
	}

	/**
	 * Lets Android rebuild ResponseState objects and arrays from a Parcel through the protected
	 * constructor.
	 */
	public static final Parcelable.Creator<ResponseState> CREATOR = new Parcelable.Creator<ResponseState>() {
		@Override
		public ResponseState createFromParcel(Parcel source) {
			return new ResponseState(source);
		}

		@Override
		public ResponseState[] newArray(int size) {
			return new ResponseState[size];
		}
	};
}
