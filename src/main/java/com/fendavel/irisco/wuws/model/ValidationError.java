/*
 * Holds one validation failure reported in JSON: the field name, a numeric failure code, error
 * text, a text code id and an expected pattern. fromJson copies each key that is present and not
 * JSON null. Other fields keep their previous values, which start as null or 0.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationError {
    private String field;
    /**
     * Integer code read with getInt; it stays 0 when the key is absent or null.
     */
    private int validationFailed;
    private String errorText;
    private String errorTextCodeID;
    private String expectedPattern;

    /**
     * A JSONException, such as a non-numeric validationFailed, is caught and printed. Keys after
     * it are not read, while field, parsed first, keeps its new value.
     */
    public void fromJson(JSONObject jsonObjectData) {
        try {
            if (!jsonObjectData.isNull("field")) {
                this.setField(jsonObjectData.getString("field"));
            }
            if (!jsonObjectData.isNull("validationFailed")) {
                this.setValidationFailed(jsonObjectData.getInt("validationFailed"));
            }
            if (!jsonObjectData.isNull("errorText")) {
                this.setErrorText(jsonObjectData.getString("errorText"));
            }
            if (!jsonObjectData.isNull("errorTextCodeID")) {
                this.setErrorTextCodeID(jsonObjectData.getString("errorTextCodeID"));
            }
            if (!jsonObjectData.isNull("expectedPattern")) {
                this.setExpectedPattern(jsonObjectData.getString("expectedPattern"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public int getValidationFailed() {
        return validationFailed;
    }

    public void setValidationFailed(int validationFailed) {
        this.validationFailed = validationFailed;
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

    public String getExpectedPattern() {
        return expectedPattern;
    }

    public void setExpectedPattern(String expectedPattern) {
        this.expectedPattern = expectedPattern;
    }

    /**
     * Puts each string field in single quotes and prints the failure code bare; null strings
     * appear as null.
     */
    @Override
    public String toString() {
        return "ValidationError{" +
                "field='" + field + '\'' +
                ", validationFailed=" + validationFailed +
                ", errorText='" + errorText + '\'' +
                ", errorTextCodeID='" + errorTextCodeID + '\'' +
                ", expectedPattern='" + expectedPattern + '\'' +
                '}';
    }
}
