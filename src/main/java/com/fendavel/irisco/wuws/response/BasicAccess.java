/*
 * Carries a site's subscription details, filled from a JSON object or a Parcel and passed between
 * Android components as a Parcelable. The JSON constructor parses the known keys and then applies
 * detectPlatform, while the no-argument constructor only marks the state as not required.
 * isUserHaveSubscription joins the state code, the product id and the expiry check in isExpaired
 * into one answer. writeToParcel and the Parcel constructor share one fixed field order.
 */
package com.fendavel.irisco.wuws.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicAccess implements Parcelable {
    /**
     * Used only as the log tag and in toString; it is not written to the Parcel.
     */
    private String TAG = BasicAccess.class.getSimpleName();
    private int classVersion;
    private int siteSubscriptionState;
    private String subscriptionPurchaseDate;
    private String subscriptionExpireDate;
    private String gracePeriodEndDate;
    private boolean payedBySiteOwnerCompany;
    private int subscriptionPlatform;
    private String productId;
    private String subscriptionId;
    private String autoRenewProductId;

    public BasicAccess() {
        // Only this constructor sets NotRequired; an object built from JSON without a
        // siteSubscriptionState key keeps the int default 0.
        this.siteSubscriptionState = SubscriptionState.NotRequired.getKey();
    }


    public BasicAccess(JSONObject object) {
        // Order matters: detectPlatform must run after fromJson, since it checks the parsed
        // purchase date and overrides any subscriptionPlatform read from JSON.
        fromJson(object);
        detectPlatform();
    }

    public String getAutoRenewProductId() {
        return autoRenewProductId;
    }

    public void setAutoRenewProductId(String autoRenewProductId) {
        this.autoRenewProductId = autoRenewProductId;
    }

    private void detectPlatform() {
        // No purchase date means platform -1, even when the JSON gave a platform value.
        if (this.subscriptionPurchaseDate == null) {
            this.setSubscriptionPlatform(-1);
        }
    }

    public int getClassVersion() {
        return classVersion;
    }

    public void setClassVersion(int classVersion) {
        this.classVersion = classVersion;
    }

    public int getSiteSubscriptionState() {
        return siteSubscriptionState;
    }

    public void setSiteSubscriptionState(int siteSubscriptionState) {
        this.siteSubscriptionState = siteSubscriptionState;
    }

    public String getSubscriptionPurchaseDate() {
        return subscriptionPurchaseDate;
    }

    public void setSubscriptionPurchaseDate(String subscriptionPurchaseDate) {
        this.subscriptionPurchaseDate = subscriptionPurchaseDate;
    }

    public String getSubscriptionExpireDate() {
        return subscriptionExpireDate;
    }

    public void setSubscriptionExpireDate(String subscriptionExpireDate) {
        this.subscriptionExpireDate = subscriptionExpireDate;
    }

    public String getGracePeriodEndDate() {
        return gracePeriodEndDate;
    }

    public void setGracePeriodEndDate(String gracePeriodEndDate) {
        this.gracePeriodEndDate = gracePeriodEndDate;
    }

    public boolean isPayedBySiteOwnerCompany() {
        return payedBySiteOwnerCompany;
    }

    public void setPayedBySiteOwnerCompany(boolean payedBySiteOwnerCompany) {
        this.payedBySiteOwnerCompany = payedBySiteOwnerCompany;
    }

    public int getSubscriptionPlatform() {
        return subscriptionPlatform;
    }

    public void setSubscriptionPlatform(int subscriptionPlatform) {
        this.subscriptionPlatform = subscriptionPlatform;
    }

    /**
     * A null expire date counts as not expired. Any exception from RiscoPay.isExpired, such as a
     * date it cannot parse, is printed and also yields false.
     */
    public boolean isExpaired() {
        try {
            if (this.getSubscriptionExpireDate() != null) {
                return RiscoPay.isExpired(this.getSubscriptionExpireDate());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the state is Active, OnGrace, SubscriptionTierInsufficient or Canceled,
     * productId is non-null and isExpaired is false. For example, an Active state with a null
     * productId gives false, and a Canceled state with a product id and no expire date gives true.
     */
    public boolean isUserHaveSubscription() {
        return (this.getSiteSubscriptionState() == SubscriptionState.Active.getKey() ||
                this.getSiteSubscriptionState() == SubscriptionState.OnGrace.getKey() ||
                this.getSiteSubscriptionState() == SubscriptionState.SubscriptionTierInsufficient.getKey() ||
                this.getSiteSubscriptionState() == SubscriptionState.Canceled.getKey()
        ) && this.getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey() && productId != null && !isExpaired();
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Reads each key only when present and non-null; the JSON key is spelled
     * paidBySiteOwnerCompany though the field is payedBySiteOwnerCompany. A JSONException, such as
     * a wrong-typed value, is logged and ends parsing, so keys read before it keep their values.
     */
    private void fromJson(JSONObject object) {
        try {
            if (!object.isNull("classVersion")) {
                setClassVersion(object.getInt("classVersion"));
            }
            if (!object.isNull("siteSubscriptionState")) {
                setSiteSubscriptionState(object.getInt("siteSubscriptionState"));
            }
            if (!object.isNull("subscriptionPurchaseDate")) {
                setSubscriptionPurchaseDate(object.getString("subscriptionPurchaseDate"));
            }
            if (!object.isNull("subscriptionExpireDate")) {
                setSubscriptionExpireDate(object.getString("subscriptionExpireDate"));
            }
            if (!object.isNull("gracePeriodEndDate")) {
                setGracePeriodEndDate(object.getString("gracePeriodEndDate"));
            }
            if (!object.isNull("paidBySiteOwnerCompany")) {
                setPayedBySiteOwnerCompany(object.getBoolean("paidBySiteOwnerCompany"));
            }
            if (!object.isNull("paidBySiteOwnerCompany")) {
                setPayedBySiteOwnerCompany(object.getBoolean("paidBySiteOwnerCompany"));
            }
            if (!object.isNull("productId")) {
                setProductId(object.getString("productId"));
            }
            if (!object.isNull("subscriptionId")) {
                setSubscriptionId(object.getString("subscriptionId"));
            }
            if (!object.isNull("subscriptionPlatform")) {
                setSubscriptionPlatform(object.getInt("subscriptionPlatform"));
            }
            if (!object.isNull("autoRenewProductId")) {
                setAutoRenewProductId(object.getString("autoRenewProductId"));
            }
        } catch (JSONException ex) {
            Log.e(TAG, "fromJson: " + ex);
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field; adding, removing or moving a field in one place without the other shifts every
        // later read.
        dest.writeInt(this.classVersion);
        dest.writeInt(this.siteSubscriptionState);
        dest.writeString(this.subscriptionPurchaseDate);
        dest.writeString(this.subscriptionExpireDate);
        dest.writeString(this.gracePeriodEndDate);
        // The flag goes as one byte, 1 or 0, and is read back as true for any non-zero byte.
        dest.writeByte((byte) (this.payedBySiteOwnerCompany ? 1 : 0));
        dest.writeInt(this.subscriptionPlatform);
        dest.writeString(this.productId);
        dest.writeString(this.subscriptionId);
        dest.writeString(this.autoRenewProductId);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Unlike the JSON constructor,
     * it does not run detectPlatform, so the platform value comes back unchanged.
     */
    protected BasicAccess(Parcel in) {
        this.classVersion = in.readInt();
        this.siteSubscriptionState = in.readInt();
        this.subscriptionPurchaseDate = in.readString();
        this.subscriptionExpireDate = in.readString();
        this.gracePeriodEndDate = in.readString();
        this.payedBySiteOwnerCompany = in.readByte() != 0;
        this.subscriptionPlatform = in.readInt();
        this.productId = in.readString();
        this.subscriptionId = in.readString();
        this.autoRenewProductId = in.readString();
    }

    /**
     * Android looks up this public static CREATOR to rebuild instances from a Parcel and to
     * allocate typed arrays of them.
     */
    public static final Parcelable.Creator<BasicAccess> CREATOR = new Parcelable.Creator<BasicAccess>() {
        @Override
        public BasicAccess createFromParcel(Parcel source) {
            return new BasicAccess(source);
        }

        @Override
        public BasicAccess[] newArray(int size) {
            return new BasicAccess[size];
        }
    };

    @Override
    public String toString() {
        return "BasicAccess{" +
                "TAG='" + TAG + '\'' +
                ", classVersion=" + classVersion +
                ", siteSubscriptionState=" + siteSubscriptionState +
                ", subscriptionPurchaseDate='" + subscriptionPurchaseDate + '\'' +
                ", subscriptionExpireDate='" + subscriptionExpireDate + '\'' +
                ", gracePeriodEndDate='" + gracePeriodEndDate + '\'' +
                ", payedBySiteOwnerCompany=" + payedBySiteOwnerCompany +
                ", subscriptionPlatform=" + subscriptionPlatform +
                ", productId='" + productId + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", autoRenewProductId='" + autoRenewProductId + '\'' +
                '}';
    }
}
