/*
 * Keeps one doorbell account record: identity fields, account and password, token, expiresAt,
 * tecomUrl and domain. fromJson and toJson move those fields to and from JSON, skipping absent
 * values; site is left out of both. equals and hashCode rest only on id, name, mac and vdbUid. The
 * login methods hand this record to DoorbellUtils. fetchSettings pushes credentials into the SDK's
 * input data, starts a P2P login and runs an account login presenter whose callback runs the
 * caller's completion.
 */
package com.fendavel.irisco.videodoorbell.model;

import androidx.annotation.NonNull;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.iriscomodulelib.RGUser;
import com.bribevel.doorbell.TcP2PHandle;
import com.bribevel.doorbell.cloud.TcEACLoginPresener;
import com.bribevel.doorbell.cloud.TcInputDataSaver;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RiscoDoorbell implements Serializable {
    /**
     * -1 marks an id not yet known; toJson leaves the id out while it holds -1.
     */
    private int id = -1;
    private String name;
    private String mac;
    private String vdbUid;
    private String account;
    private String password;
    private String site;
    private String token;
    private String expiresAt;
    private String tecomUrl;
    private String domain;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Keys that are missing or JSON null keep the current value. getInt throws JSONException when
     * "id" isn't numeric; parsing then stops and the remaining fields stay as they were. The stack
     * trace prints only when LogDebug.isDebug() is true, and site is never read here.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            if(!jsonObject.isNull("id")){
                this.id = jsonObject.getInt("id");
            }

            if(!jsonObject.isNull("name")){
                this.name = jsonObject.getString("name");
            }
            if(!jsonObject.isNull("mac")){
                this.mac = jsonObject.getString("mac");
            }
            if(!jsonObject.isNull("vdbUid")){
                this.vdbUid = jsonObject.getString("vdbUid");
            }
            if(!jsonObject.isNull("account")){
                this.account = jsonObject.getString("account");
            }
            if(!jsonObject.isNull("password")){
                this.password = jsonObject.getString("password");
            }
            if(!jsonObject.isNull("token")){
                this.token = jsonObject.getString("token");
            }
            if(!jsonObject.isNull("expiresAt")){
                this.expiresAt = jsonObject.getString("expiresAt");
            }
            if(!jsonObject.isNull("tecomUrl")){
                this.tecomUrl = jsonObject.getString("tecomUrl");
            }
            if(!jsonObject.isNull("domain")){
                this.domain = jsonObject.getString("domain");
            }

        } catch (JSONException e) {
            if(LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes only fields that are set: the id unless it is -1, and each string unless it is null,
     * so a fresh record gives an empty object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if(this.id!=-1) {
            jsonObject.put("id", id);
        }
        if(this.name !=null) {
            jsonObject.put("name", name);
        }
        if(this.mac !=null) {
            jsonObject.put("mac", mac);
        }
        if(this.vdbUid !=null) {
            jsonObject.put("vdbUid", vdbUid);
        }
        if(this.account !=null) {
            jsonObject.put("account", account);
        }
        if(this.password !=null) {
            jsonObject.put("password", password);
        }
        if(this.token !=null) {
            jsonObject.put("token", token);
        }
        if(this.expiresAt !=null) {
            jsonObject.put("expiresAt", expiresAt);
        }
        if(this.tecomUrl !=null) {
            jsonObject.put("tecomUrl", tecomUrl);
        }

        if(this.domain !=null) {
            jsonObject.put("domain", domain);
        }

        return jsonObject;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getVdbUid() {
        return vdbUid;
    }

    public void setVdbUid(String vdbUid) {
        this.vdbUid = vdbUid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getTecomUrl() {
        return tecomUrl;
    }

    public void setTecomUrl(String tecomUrl) {
        this.tecomUrl = tecomUrl;
    }


    /**
     * Password and token are masked as ***, so printing this record doesn't show them; other
     * fields appear as stored, with null shown as null.
     */
    @Override
    public String toString() {
        return "RiscoDoorbell{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", vdbUid='" + vdbUid + '\'' +
                ", account='" + account + '\'' +
                ", password='***'" +
                ", token='***'" +
                ", expiresAt='" + expiresAt + '\'' +
                ", tecomUrl='" + tecomUrl + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }

    /**
     * Two records are equal when id, name, mac and vdbUid match; account, password, token, site
     * and the rest are ignored. hashCode uses the same four fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RiscoDoorbell that = (RiscoDoorbell) o;
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(mac, that.mac) && Objects.equals(vdbUid, that.vdbUid);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, mac, vdbUid);
    }

    /**
     * Builds vdbUid + "@" + domain and compares it with peerId ignoring case, e.g. vdbUid "U1" and
     * domain "D" match "u1@d". A null field becomes the text null, and a null peerId gives false.
     */
    public boolean isSamePeerID(String peerId){
        return (getVdbUid() + "@" +getDomain()).equalsIgnoreCase(peerId);
    }

    /**
     * The two overloads differ only in forceLogin, which is passed through to DoorbellUtils.
     */
    public void login(@NonNull RiscoDoorbellLoginCompletion completion){
        DoorbellUtils.login(this, completion);
    }

    public void login(boolean forceLogin, @NonNull RiscoDoorbellLoginCompletion completion){
        DoorbellUtils.login(this, forceLogin, completion);
    }

    /**
     * Runs the login sequence for this record, and when its presenter calls back, runs it a second
     * time with the caller's completion. Completion therefore runs only after the second round
     * reports. If no activity is available, a round returns early and completion never runs.
     */
    public void fetchSettings(@NonNull  Runnable completion){
        RiscoDoorbell self = this;
        fetchSettings(this, () -> {
            self.fetchSettings(self,completion);
        });
    }

    /**
     * The current activity is cast to MainScreen, so it must be one; with no activity the method
     * returns at once without calling completion. Credentials come from doorAccInfo, not from this
     * object.
     */
    public void fetchSettings(RiscoDoorbell doorAccInfo, Runnable completion){
        if (ConstantsRisco.getActivity() == null)
            return;
        DoorbellUtils.initializeSDK();
        TcInputDataSaver tcInputDataSaver = ((MainScreen)ConstantsRisco.getActivity()).getTcData();
        String account = doorAccInfo.getAccount();
        String password = doorAccInfo.getPassword();
        tcInputDataSaver.setUserAccount(account);
        tcInputDataSaver.setUserPassword(password);
        // The MainScreen's input data receives the account and password before this object is
        // handed to the P2P login.
        TcP2PHandle.getInstance().startCtoCLogin(tcInputDataSaver);
        String acc = doorAccInfo.getAccount();
        String pswd = doorAccInfo.getPassword();

        TcInputDataSaver inputData = RiscoApplication.getCurrentInstance().getInputData();
        // The application's stored input data, when present, gets the same credentials and is
        // saved again; when it is null this step is skipped.
        if (inputData != null) {
            inputData.setUserAccount(acc);
            inputData.setUserPassword(pswd);
            RiscoApplication.getCurrentInstance().saveObject(inputData);
        }
        TcInputDataSaver data = new TcInputDataSaver();
        data.setUserAccount(acc);
        data.setUserPassword(pswd);
        // A fresh input object carries the credentials and RGUser's registration id to the account
        // login presenter.
        data.setmFCMToken(RGUser.getInstance().getRegistrationIdForSending());

        TcEACLoginPresener presenter = new TcEACLoginPresener();
        // The observer ignores the result object and runs completion whatever it reports; a null
        // completion is skipped.
        presenter.setObserver((object) -> {
            if(completion != null)
                completion.run();
        });
        presenter.doExcute(data);
    }


    /**
     * Callback that reports a login result as a success flag together with an Error.
     */
    public interface RiscoDoorbellLoginCompletion{
        void onLoginCompletion(boolean success, Error error);
    }
}
