/*
 * Maps each of the four icon constants to a drawable resource by comparing its iconName string.
 */
package com.fendavel.irisco.wuws.model;

import com.fendavel.irisco.R;

public enum SiteIcon {
    HOME("HOME"),
    HOUSE("HOUSE"),
    OFFICE("OFFICE"),
    STORE("STORE");

    String iconName;

    SiteIcon(String iconName) {
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }

    public int getIconResource() {
        // Every constant matches one of these branches; the final return is only a fallback.
        if (iconName.equals(HOME.iconName)) {
            return R.drawable.home_icon;
        } else if (iconName.equals(HOUSE.iconName)) {
            return R.drawable.house_icon;
        } else if (iconName.equals(OFFICE.iconName)) {
            return R.drawable.office_icon;
        } else if (iconName.equals(STORE.iconName)) {
            return R.drawable.store_icon;
        }
        return R.drawable.home_icon;
    }
}
