/*
 * Holds one panel's login credentials, its ID and an image name, with checks for whether the
 * credentials are complete and whether they match another panel's.
 */
package com.fendavel.iriscomodulelib.utils;

import com.fendavel.iriscomodulelib.RGUser;

@SuppressWarnings("WeakerAccess")
public class ControlPanel {

    private String username;
    private String password;
    private String pincode;
    private String panelId;
    private String image;

    public ControlPanel() {

    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPanelId() {
        // Falls back to the current RGUser name and caches it, so a later change of user does not
        // alter this value.
        if (panelId == null) panelId = RGUser.getInstance().getUserName();
        return panelId;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public int getImageIndex() {
        if (image == null || image.isEmpty()) return -1;
        // Uses the numeric value of the last character, so "image3" gives 3; a letter gives 10 to
        // 35 and a character with no numeric value gives -1.
        return Character.getNumericValue(image.charAt(image.length() - 1));
    }

    public boolean isValidInfo() {
        // Only username, password and pincode count here; panelId and image may be empty.
        return (username != null && username.length() > 0) &&
                (password != null && password.length() > 0) &&
                (pincode != null && pincode.length() > 0);
    }

    public boolean isPanelInfoEquals(ControlPanel controlPanel) {
        boolean ret;
        try {
            // A null field on this object, or a null argument, throws NullPointerException, and
            // that is returned as false.
            ret = username.equals(controlPanel.getUsername()) &&
                    password.equals(controlPanel.getPassword()) &&
                    pincode.equals(controlPanel.getPincode());
        } catch (NullPointerException e) {
            return false;
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String newLine = "\n";
        // Null fields print as the text null.
        sb.append("Username: ").append(username).append(newLine)
                .append("Password: ").append(password).append(newLine)
                .append("Pincode: ").append(pincode).append(newLine)
                .append("Panel ID: ").append(panelId).append(newLine)
                .append("Image: ").append(image);

        return sb.toString();
    }
}
