/*
 * Wraps a Site with a working-site flag and a check flag that starts false. clone is Object's
 * field copy, so a clone shares the same Site object. hashCode stays identity-based, matching the
 * inherited equals.
 */
package com.fendavel.irisco.model;

import androidx.annotation.NonNull;

import com.fendavel.irisco.wuws.model.Site;

public class SubsSite implements Cloneable {
private boolean workingSite;
    private Site site;
    private boolean check = false;

    public boolean isWorkingSite() {
        return workingSite;
    }

    public void setWorkingSite(boolean workingSite) {
        this.workingSite = workingSite;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Does the same as setSite.
     */
    public void fromSite(Site site) {
        this.site = site;
    }

    @Override
    public String toString() {
        return "SubsSite{" +
                "site=" + site +
                ", check=" + check +
                '}';
    }

    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
