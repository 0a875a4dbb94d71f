/*
 * Wraps the C2CHandle singleton behind its own lazily created singleton, forwarding registration,
 * connection, command, notification and listener calls, most with their arguments and return code
 * unchanged. The register calls first rewrite the account against the user domain from SDKConfig,
 * so SDKConfig.initialSDKDomains should have succeeded before them. startCtoCLogin bundles
 * initialize and register for an app user, and deInitialize logs out. Creating the instance also
 * turns logging off for both C2CHandle and LogUtils.
 */
package com.bribevel.doorbell;

import com.norvevia.c2c.C2CHandle;
import com.bribevel.doorbell.cloud.TcInputDataSaver;

public class TcP2PHandle {

    /**
     * Volatile for the double-checked locking in getInstance, so other threads never see a partly
     * built object.
     */
    private static volatile TcP2PHandle instance;

    private String TAG = "TcP2PHandle";

    public static TcP2PHandle getInstance() {
        if (instance == null) {
            synchronized (TcP2PHandle.class) {
                if (instance == null) {
                    instance = new TcP2PHandle();
                }
            }
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way in. Because setLogEnabled(false) runs here, the first
     * getInstance call silences LogUtils for the whole app until setLogEnabled(true) is called.
     */
    private TcP2PHandle() {
        //Default set this disable.
        setLogEnabled(false);
    }

    public int initialize() {

        return C2CHandle.getInstance().initialize();
    }

    public int initialize(String server, String acc) {
        //The server and account will be input after the startRegisterProcess.
        return C2CHandle.getInstance().initialize();
    }

    /**
     * Applies one flag to three places at once, C2CHandle logging, its debug messages and the
     * static LogUtils switch, so they stay in step.
     */
    public void setLogEnabled(boolean enable) {
        C2CHandle.getInstance().setLogEnabled(enable);
        //Set debug message enable or disable. For enable or disable android log function.
        C2CHandle.getInstance().showDebugMessage(enable);
        LogUtils.setDebug(enable);
    }

    /**
     * Message log
     *
     * @param enable true for enable the message. false:disable.
     */
    public void showDebugMessage(boolean enable) {
        // Unlike setLogEnabled, this changes only C2CHandle's debug output and leaves LogUtils as
        // it is.
        C2CHandle.getInstance().showDebugMessage(enable);
    }

    /**
     * Registers with empty server, account and password before logging out, then returns 0
     * whatever either call reports.
     */
    public int deInitialize() {

        C2CHandle.getInstance().startRegisterProcess("", "", "");
        C2CHandle.getInstance().startLogoutProcess();
        return 0;
    }

    public boolean isRegistrationDone() {
        return C2CHandle.getInstance().isRegistrationDone();
    }

    public int setLocalAuthentication(String account, String password, int group) {
        return C2CHandle.getInstance().setLocalAuthentication(account, password, group);
    }

    public void setLocalAuthenticationEnabled(boolean isEnable) {
        C2CHandle.getInstance().setLocalAuthenticationEnabled(isEnable);
    }

    public int startRegisterProcess(String server, String account, String password) {
        // The account is replaced by what LibUtils.processWebLoginAccount returns for it and
        // SDKConfig's user domain before it reaches C2CHandle.
        account = LibUtils.processWebLoginAccount(account, SDKConfig.getInstance().getmUserDomain());
        return C2CHandle.getInstance().startRegisterProcess(server, account, password);
    }

    public int startRegisterProcess(String account, String password) {
        account = LibUtils.processWebLoginAccount(account, SDKConfig.getInstance().getmUserDomain());
        // Uses SDKConfig's user domain both as the server and for the account rewrite.
        return C2CHandle.getInstance().startRegisterProcess(SDKConfig.getInstance().getmUserDomain(), account, password);
    }

    public int startRegisterProcess(String server, String account, String password, String DUID) {
        account = LibUtils.processWebLoginAccount(account, SDKConfig.getInstance().getmUserDomain());
        return C2CHandle.getInstance().startRegisterProcess(server, account, password, DUID);
    }

    public int startLogoutProcess() {
        return C2CHandle.getInstance().startLogoutProcess();
    }

    public int terminateConnection(int connectionID) {
        return C2CHandle.getInstance().terminateConnection(connectionID);
    }

    public int startConnection(String callType, String groupID, String targetID) {
        return C2CHandle.getInstance().startConnection(callType, groupID, targetID);
    }

    public int startConnection(String callType, String groupID, String targetID, String accessCode) {
        return C2CHandle.getInstance().startConnection(callType, groupID, targetID);
    }

    public int startConnection(String callType, String unused, String groupID, String targetID, boolean bUse) {
        return C2CHandle.getInstance().startConnection(callType, groupID, targetID);
    }

    public int sendByteCommand(String target, String groupID, String protocol, byte[] buffer, int size) throws NullPointerException {
        return C2CHandle.getInstance().sendByteCommand(target, groupID, protocol, buffer, size);
    }

    public int sendByteCommandViaConnection(int iConnection, byte[] buffer, int size) {
        return C2CHandle.getInstance().sendByteCommandViaConnection(iConnection, buffer, size);
    }

    public int resetAllNotification() {
        return C2CHandle.getInstance().resetAllNotification();
    }

    public int setNotification(String reference, String caller, int size, String sn) {
        return C2CHandle.getInstance().setNotification(reference, caller, size, sn);
    }

    public int sendCommandByProtocol(String target, String groupID, String protocol, String command) {
        return C2CHandle.getInstance().sendCommandByProtocol(target, groupID, protocol, command);
    }

    public int sendCommandByProtocol(String ref, String target, String groupID, int iEncrypyt, byte[] buffer, int size) {
        return C2CHandle.getInstance().sendCommandByProtocol(ref, target, groupID, iEncrypyt, buffer, size);
    }

    public int sendCommandByProtocolViaConnection(int iConnection, String comamnd) {
        return C2CHandle.getInstance().sendCommandByProtocolViaConnection(iConnection, comamnd);
    }

    /**
     * Synchronized on this handle, so adds and removes made through it do not interleave.
     */
    public synchronized void addListener(P2PListener listener) {
        C2CHandle.getInstance().addListener(listener);
    }

    public synchronized void removeListener(P2PListener listener) {
        C2CHandle.getInstance().removeListener(listener);
    }

    public void enableLocalAuthentication(boolean enable) {
        C2CHandle.getInstance().enableLocalAuthentication(enable);
    }

    public int rejectCurrentRequest(int requestID) {
        return C2CHandle.getInstance().rejectCurrentRequest(requestID);
    }

    /**
     * For App user login to C2C server.
     *
     * @param loginData : TcInputDataSaver
     */
    public void startCtoCLogin(TcInputDataSaver loginData) {
        // Initializes C2CHandle each time this runs, then registers; the domain comes from
        // SDKConfig and is stored into loginData before being read back.
        C2CHandle c2CHandle = C2CHandle.getInstance();

        // Init
        c2CHandle.initialize();

        // If initialSDKDomains has not returned 1, this domain is null.
        loginData.setUserDomain(SDKConfig.getInstance().getmUserDomain());

        String userDomain = loginData.getUserDomain();
        String acc = loginData.getUserAccount();
        String pwd = loginData.getUserPassword();

        //process the account from user input id.
        acc = Utils.processWebLoginAccount(acc, userDomain);

        // The account was rewritten by Utils.processWebLoginAccount: with domain dom, bob@home
        // becomes bob$home@dom and bob becomes bob@dom.
        int ret = c2CHandle.startRegisterProcess(userDomain, acc, pwd);

        // The result code is only logged, not returned, and the password is masked in the log
        // line.
        LogUtils.LOGI(TAG, " startRegisterProcess , ret=" + ret + "  server:" + userDomain + "  acc:" + acc + "  pwd:***");
    }
}
