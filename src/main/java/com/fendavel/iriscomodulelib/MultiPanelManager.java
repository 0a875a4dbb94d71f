/*
 * Keeps a local list of extra panel accounts beside the signed-in one, and lets the app add, edit,
 * remove and switch to them. Each account is stored under its user name as one string of four
 * Base64 fields joined by commas: image, password, PIN and panel id. savePanelDetails writes that
 * string and getPanelForUser parses it. The signed-in account lives in RGUser and RGSystem rather
 * than in the list; switchToPanel moves it into the list and takes the chosen account out.
 * addPanel validates the details, signs the account in on a background thread to learn its panel
 * id when they are new or changed, and reports to a listener on the main thread.
 */
package com.fendavel.iriscomodulelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.response.ControlPanelGetState;
import com.fendavel.irisco.wuws.response.SiteLogin;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ControlPanel;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MultiPanelManager {

    private final String TAG = "MultiPanelManager";

    /**
     * This count includes the signed-in account, so checkIfCanAddPanel refuses a new panel once 14
     * are stored.
     */
    public static final int RG_MAX_NUMBER_OF_PANELS = 15;

    private Context context;
    /**
     * Set by each addPanel or removePanel call and read when results arrive, so a later call
     * replaces the listener that a pending background task will report to.
     */
    private MultiPanelManagerListener listener;
    /**
     * The panel an addPanel or removePanel call works on; the background task in addPanel reads
     * this field when it runs.
     */
    private ControlPanel panelForAction;

    public interface MultiPanelManagerListener {

        void onMultiPanelActionDone();

        void onMultiPanelActionFailed(String title, Object data);
    }

    public MultiPanelManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null when storage gives no key list; records that don't parse are left out rather
     * than failing the whole list.
     */
    public ArrayList<ControlPanel> getAllPanels() {
        DataStorageManager db = new DataStorageManager(context);
        ArrayList<String> keys = db.getAllMultiPanelkeys();
        if(keys == null)
            return null;

        ArrayList<ControlPanel> panels = new ArrayList<>();
        for(String key : keys) {
            ControlPanel panel = getPanelForUser(key);
            if(panel != null)
                panels.add(panel);
        }
        return panels;
    }

    public ControlPanel getPanelForUser(String username) {
        DataStorageManager db = new DataStorageManager(context);
        String panelData = db.getMultiPanelData(username);
        // Base64 output contains no commas, so splitting yields the four fields. Any other count,
        // an empty record or no record gives null.
        if(panelData != null && panelData.length() > 0) {
            String[] panelDataArray = panelData.split(",");

            if(panelDataArray != null && panelDataArray.length == 4) {

                ControlPanel panel = new ControlPanel();
                panel.setUsername(username);

                panel.setImage(clearBase64String(panelDataArray[0]));
                panel.setPassword(clearBase64String(panelDataArray[1]));
                panel.setPincode(clearBase64String(panelDataArray[2]));
                panel.setPanelId(clearBase64String(panelDataArray[3]));

                return panel;
            }
        }
        return null;
    }

    public ControlPanel getPanelForPanelId(String panelId){
        // Compares against the decoded panel id of each stored account; an account held only in
        // RGUser is not searched.
        for(ControlPanel cp : getAllPanels()){
            String panal = cp.getPanelId();
            if(panal.equals(panelId)){
                return cp;
            }
        }
        return null;
    }

    /*
    * Don't save current user in the list of users
    * */
    public boolean savePanelDetails(ControlPanel panelDetails, boolean isEdit) {

        if(panelDetails == null || !panelDetails.isValidInfo()) {
            LogDebug.i(TAG, "Invalid panel information");
            return false;
        }

        // Editing the signed-in account only updates its image in RGUser; nothing is written to
        // the stored list.
        if(isEdit) {
            if(panelDetails.getUsername().equals(RGUser.getInstance().getUserName())) {
                RGUser.getInstance().setPanelImage(panelDetails.getImage());
                return true;
            }
        }

        DataStorageManager db = new DataStorageManager(context);

        // A null image becomes empty because encodeBase64String calls getBytes on its argument;
        // the other three fields are not defaulted.
        if(panelDetails.getImage() == null)
            panelDetails.setImage("");

        // Example: image "a", password "pw", PIN "1234" and id "7" become
        // "YQ==\n,cHc=\n,MTIzNA==\n,Nw==\n", since Base64.DEFAULT ends each field with a line
        // break; getPanelForUser splits this back into four fields.
        String data = encodeBase64String(panelDetails.getImage()) + "," + encodeBase64String(panelDetails.getPassword()) + "," + encodeBase64String(panelDetails.getPincode()) + "," + encodeBase64String(panelDetails.getPanelId());
        boolean savedSuccessfully = db.saveMultiPanelData(panelDetails.getUsername(), data);

        return savedSuccessfully;
    }

    public boolean deletePanelForUser(String username) {
        DataStorageManager db = new DataStorageManager(context);
        return db.deleteMultiPanelData(username);
    }

    /**
     * True means the details must be checked with the server: either there is no stored record, or
     * isPanelInfoEquals says the stored one differs. The signed-in account without a record counts
     * as unchanged, so editing it skips the server.
     */
    private boolean isPanelInfoChanged(ControlPanel otherPanel) {

        if(otherPanel == null) {
            LogDebug.i(TAG, "Cannot check if changed - given panel is null");
            return false;
        }
        ControlPanel currentPanel = getPanelForUser(otherPanel.getUsername());

        if(currentPanel == null && otherPanel.getUsername().equals(RGUser.getInstance().getUserName())) {
            return false;
        }

        return (currentPanel != null) ? !currentPanel.isPanelInfoEquals(otherPanel) : true;
    }

    /**
     * Only checks that a record exists, not that it parses; getPanelForUser may still return null
     * for it.
     */
    public boolean isPanelExist(String username) {

        DataStorageManager db = new DataStorageManager(context);
        String panelData = db.getMultiPanelData(username);
        return (panelData != null);
    }

    /**
     * Swaps the signed-in account with a stored one. The current credentials are stored first, and
     * only if that succeeds is the session logged out and the chosen account's details loaded into
     * RGUser and RGSystem. The chosen record is then deleted, so the list holds only the other
     * accounts. The result is false if the save failed, otherwise the result of the delete.
     */
    public boolean switchToPanel(String username) {
        ControlPanel currentPanel = new ControlPanel();
        currentPanel.setUsername(RGUser.getInstance().getUserName());
        currentPanel.setPassword(RGUser.getInstance().getPassword());
        currentPanel.setPincode(RGSystem.getInstance().getPinCode());
        currentPanel.setImage(RGUser.getInstance().getPanelImage());
        currentPanel.setPanelId((RGUser.getInstance().getPanelID()));

        boolean saveCurrentResult = savePanelDetails(currentPanel, false);
        boolean changedSuccessfully = saveCurrentResult;

        if(saveCurrentResult) {
            // The account's saved site stays with it (logout clears it), so switching back opens it.
            String siteId = RGUser.getInstance().getICAPISiteId(currentPanel.getUsername());
            RGSystem.getInstance().logout();
            RGUser.getInstance().logout();
            RGUser.getInstance().setICAPISiteId(siteId, currentPanel.getUsername());

            ControlPanel panelToLoad = getPanelForUser(username);
            RGUser.getInstance().setPassword(panelToLoad.getPassword());
            RGUser.getInstance().setUserName(panelToLoad.getUsername());
            RGUser.getInstance().setPanelImage(panelToLoad.getImage());
            RGSystem.getInstance().setPinCode(panelToLoad.getPincode());
            RGSystem.getInstance().updatePINCodeEnterTime();

            changedSuccessfully = deletePanelForUser(username);
        }

        return changedSuccessfully;
    }

    /**
     * Decodes the Base64 text and reads the bytes as UTF-8; it returns null only if UTF-8 is
     * reported unsupported.
     */
    private String clearBase64String(String key) {
        String retVal = null;
        byte[] decodedDigestData = Base64.decode(key, Base64.DEFAULT);
        try {
            retVal = new String(decodedDigestData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return  retVal;
    }

    /**
     * Reverse of clearBase64String. With Base64.DEFAULT the output ends in a line break and long
     * input wraps; neither adds a comma.
     */
    private String encodeBase64String(String key) {
        String retVal = null;
        byte[] data = null;
        try {
            data = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        retVal = Base64.encodeToString(data, Base64.DEFAULT);
        return retVal;
    }

    /**
     * For a new panel, it rejects once 14 others are stored (one slot is the signed-in account),
     * and it rejects a user name that is already stored or signed in. For an edit, the user name
     * must be stored or be the signed-in one.
     */
    private boolean checkIfCanAddPanel(ControlPanel newPanel, boolean isEdit) {

        if(newPanel == null || !newPanel.isValidInfo()) {
            LogDebug.i(TAG, "Invalid panel information");
            return false;
        }

        DataStorageManager db = new DataStorageManager(context);

        if(!isEdit) {
            ArrayList<String> allKeys = db.getAllMultiPanelkeys();
            // Example: with RG_MAX_NUMBER_OF_PANELS at 15, 13 stored keys pass and 14 fail.
            if(allKeys != null && allKeys.size() >= (RG_MAX_NUMBER_OF_PANELS - 1)) {
                LogDebug.i(TAG, "Number of panels exceed the maximum");
                return false;
            }

            if(db.getMultiPanelData(newPanel.getUsername()) != null || newPanel.getUsername().equals(RGUser.getInstance().getUserName())) {
                LogDebug.i(TAG, "This user is already exist");
                return false;
            }
        } else {
            if(db.getMultiPanelData(newPanel.getUsername()) == null && !newPanel.getUsername().equals(RGUser.getInstance().getUserName())) {
                LogDebug.i(TAG, "This user cannot be edited. user does not exist");
                return false;
            }
        }

        return true;
    }

    /**
     * A validation failure reports through announceOnSystemError with no title or data. Unchanged
     * details are saved at once and reported done on the calling thread. New or changed details go
     * through the server on ICAPI's executor and report on the main thread.
     */
    public void addPanel(ControlPanel newPanel, boolean isEdit, MultiPanelManagerListener listener) {

        this.listener = listener;

        if(!checkIfCanAddPanel(newPanel, isEdit)) {
            announceOnSystemError(null, null);
            return;
        }

        if(isPanelInfoChanged(newPanel)) {
            panelForAction = newPanel;

            ICAPI.execute(new Runnable() {
                @Override
                public void run() {
                    RGSystem system = RGSystem.getInstance();
                    RGUser user = RGUser.getInstance();
                    ICAPI icapi = new ICAPI();

                    // When no activity can take a response the task ends without any callback; a
                    // failed authentication reports failure.
                    if(!ICAPI.canReturnResponseToActivity())
                        return;

                    // The panel's own account signs in beside the active one (tokens are kept per
                    // user name), so its state and panel id are its own.
                    String userName = panelForAction.getUsername();
                    if(!icapi.authenticateApi(ConstantsRisco.getActivity(), userName, panelForAction.getPassword())) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                announceOnSystemError(null, null);
                            }
                        });
                        return;
                    }

                    // Its site is the one saved for it, else its only one. The site list is cached
                    // when read, so the active user's cached list is put back.
                    String siteId = user.getICAPISiteId(userName);
                    if(siteId == null) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        String cachedSites = sp.getString(ConstantsRisco.PREF_siteGetAll, null);
                        ArrayList<Site> sites = icapi.siteGetAll(system.getElasURL(), user.getAuthorizationTokenType(userName), user.getAuthorizationToken(userName)).getSites();
                        sp.edit().putString(ConstantsRisco.PREF_siteGetAll, cachedSites).apply();
                        // With several sites and none saved, siteId stays null and is passed on as
                        // it is.
                        if(sites != null && sites.size() == 1)
                            siteId = String.valueOf(sites.get(0).getId());
                    }
                    // Its own site session with the panel's PIN; the active user's session is left
                    // as it is.
                    SiteLogin siteLogin = icapi.siteLoginForEdit(system.getElasURL(), user.getAuthorizationTokenType(userName),
                            user.getAuthorizationToken(userName), siteId, panelForAction.getPincode(), user.getLanguageCode(), 0);

                    // fetch the panel state to obtain the panel id
                    final ControlPanelGetState stateResult = icapi.controlPanelGetState(system.getElasURL(),
                            user.getAuthorizationTokenType(userName),
                            user.getAuthorizationToken(userName),
                            siteLogin.getSessionId(),
                            siteId,
                            true);

                    if(!ICAPI.canReturnResponseToActivity())
                        return;

                    // isError decides both whether the panel id is stored and which listener
                    // callback runs.
                    final boolean isError = ICAPI.isError(ConstantsRisco.getActivity(), stateResult.getResponseState());

                    if(!isError) {
                        // The panel id is known only from the panel's own state, so the record is
                        // saved after the server round trip, not before.
                        panelForAction.setPanelId(stateResult.getCpid());
                        savePanelDetails(panelForAction, false);
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (MultiPanelManager.this.listener != null) {
                                if (isError) {
                                    MultiPanelManager.this.listener.onMultiPanelActionFailed(stateResult.getErrorText(), stateResult);
                                } else {
                                    MultiPanelManager.this.listener.onMultiPanelActionDone();
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // For unchanged details on the signed-in account with isEdit set, this only updates
            // the image in RGUser.
            savePanelDetails(newPanel, isEdit);

            if(this.listener != null)
                this.listener.onMultiPanelActionDone();
        }
    }

    /**
     * Uses the listener passed in for success, and the stored field (set to the same listener) for
     * failure.
     */
    public void removePanel(ControlPanel panelToRemove, MultiPanelManagerListener listener) {

        this.listener = listener;

        // A null panel or a username with no stored record reports failure; a delete that returns
        // false also reports failure.
        if(panelToRemove == null || !isPanelExist(panelToRemove.getUsername())) {
            announceOnSystemError(null, null);
            return;
        }

        panelForAction = panelToRemove;

        boolean areDeletedSuccessfully = deletePanelForUser(panelForAction.getUsername());
        if(areDeletedSuccessfully && listener != null) {
            listener.onMultiPanelActionDone();
        } else if(!areDeletedSuccessfully) {
            announceOnSystemError(null, null);
        }

    }

    /**
     * Does nothing without a listener; callers pass a null title and data for local failures.
     */
    private void announceOnSystemError(String title, Object data) {

        if(listener != null) {
            listener.onMultiPanelActionFailed(title, data);
        }
    }

}
