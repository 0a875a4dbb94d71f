/*
 * Builds outgoing doorbell protocol requests and passes received protocol packets on to the app.
 * The send methods turn a message ID plus values into a RequestMessageType and add it to the
 * shared MessageQueueManager queue. Requests that carry a DoorAccInfo attach the peer's account
 * and use type 3. Requests without one use type 2, or type 1 for the broadcast search IDs.
 * Incoming ByteArrayCommands on a ProtocolChannel are length-checked against their header, wrapped
 * in a ReceivedP2PEvent and posted on the default EventBus. initCommand starts the queues and
 * registers the listener, and deInitCommand undoes each step.
 */
package com.bribevel.doorbell;

import android.util.Log;

import com.norvevia.c2c.ByteArrayCommand;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.ProtocolChannel;
import com.bribevel.doorbell.message.DataConversion;
import com.bribevel.doorbell.message.DataQueueManager;
import com.bribevel.doorbell.message.MessageQueueManager;
import com.bribevel.doorbell.message.MessageType;
import com.bribevel.doorbell.message.ReceivedMessageType;
import com.bribevel.doorbell.message.RequestMessageType;
import com.ypy.eventbus.EventBus;

/**
 * Process-wide singleton. Its send methods are synchronized on the instance, so at most one
 * request is being built and queued at a time.
 */
public class TcSendCommandHandle {
    private String TAG = "TcSendCommandHandle";

    // 加密方式（密码）
    private byte encryptType = 2;
    /**
     * Encryption byte for the broadcast-style requests; the other requests use encryptType. Both
     * hold 2 here, so every request gets the same byte, but either field can be changed without
     * touching the other.
     */
    private byte encryptBroadcase = 2;  //广播

    /**
     * Marked volatile so double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed object.
     */
    private volatile static TcSendCommandHandle instance;

    /**
     * Private so getInstance is the only way to obtain an object.
     */
    private TcSendCommandHandle() {
    }

    // 单例模式
    public static TcSendCommandHandle getInstance() {
        // The outer check skips locking once the instance exists. The inner check, under the class
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (TcSendCommandHandle.class) {
                if (instance == null) {
                    instance = new TcSendCommandHandle();
                }
            }
        }
        return instance;
    }


    /**
     * Starts processing for the message queue and the data queue, then registers mP2PListener with
     * C2CHandle so incoming commands reach receiveCommand. Calling it twice without deInitCommand
     * registers the same listener again, and the effect of that depends on C2CHandle.
     */
    public void initCommand() {
        MessageQueueManager.getInstance().startProcessMessage();
        DataQueueManager.getInstance().startDataProcessMessage();
        C2CHandle.getInstance().addListener(mP2PListener);
    }

    /**
     * Reverses initCommand: stops both queue threads and unregisters the same listener instance,
     * so no further received packets are posted.
     */
    public void deInitCommand() {
        MessageQueueManager.getInstance().stopProcessMessageQueueThread();
        DataQueueManager.getInstance().stopDataMessageQueueThread();
        C2CHandle.getInstance().removeListener(mP2PListener);
    }

    /**
     * Field initialised in declaration order, before any call to initCommand, so the listener
     * already exists when it is registered.
     */
    private P2PListener mP2PListener = new P2PListener() {

        // Accepts only a ByteArrayCommand arriving on a ProtocolChannel. Any other pairing is
        // ignored without a log. It is synchronized on the listener, so packets are checked and
        // posted one at a time.
        @Override
        protected synchronized void receiveCommand(C2CChannel channel, C2CCommand command) {
            LogUtils.LOGW(TAG, "=========receive command===========");
            // Both instanceof tests must pass before the casts below. Otherwise a different
            // channel or command type would throw ClassCastException.
            if (channel instanceof ProtocolChannel && command instanceof ByteArrayCommand) {
                LogUtils.LOGW(TAG, "Command, ProtocolChannel, ByteArrayCommand");
                ProtocolChannel protocolChannel = (ProtocolChannel) channel;
                ByteArrayCommand byteArrayCommand = (ByteArrayCommand) command;
                // The channel's peer ID, account and password are forwarded in the event, so
                // subscribers know which device and login the packet came from.
                int line = protocolChannel.getLine();
                int chan = protocolChannel.getChannel();
                String szPeerID = protocolChannel.getPeerId();
                String loginAccount = protocolChannel.getLoginAccount();
                String loginPassword = protocolChannel.getLoginPassword();

                LogUtils.LOGI(TAG, "ProtocolChannel info: line:" + line + " chan: " + chan + " peerId: " + szPeerID + " account: " + loginAccount);

                // These fields are read for the log only. Validation and parsing below work on the
                // raw data bytes alone.
                int commandStructure = byteArrayCommand.getCommandStructure();
                int commandType = byteArrayCommand.getCommandType();
                int dataType = byteArrayCommand.getDataType();
                byte[] data = byteArrayCommand.getData();
                int datalength = byteArrayCommand.getLength();

                LogUtils.LOGI(TAG, "commandStructure:" + commandStructure +
                        " commandType:" + commandType +
                        " dataType:" + dataType +
                        " length:" + datalength + " data length:" + data.length);

                // The hex dump is skipped for a null array, but the log line above already reads
                // data.length.
                if (data != null) {
                    DataConversion.printHexString("Data info", data);
                }

                // Rejects packets shorter than the fixed header, so the payload-length field can
                // be read from its fixed position and ReceivedMessageType gets at least a full
                // header.
                if(data.length < MessageType.HEADER_LENGTH){
                    System.out.println(toString()+" == received data length error.");
                    return;
                }

                // 第 34~37 字节为负载长度
                byte[] bfPayloadLength = new byte[4];
                // The four length bytes are copied in wire order into their own array, so
                // bytesToInt2 can read them from offset 0.
                bfPayloadLength[0] = data[34];
                bfPayloadLength[1] = data[35];
                bfPayloadLength[2] = data[36];
                bfPayloadLength[3] = data[37];

                DataConversion.printHexString("received payload length:", bfPayloadLength);

                // The byte order used to assemble the integer is decided by
                // DataConversion.bytesToInt2.
                int payloadLength = DataConversion.bytesToInt2(bfPayloadLength,0);

                System.out.println(payloadLength);
                System.out.println(data.length);

                // The packet must be exactly header plus declared payload. With a payload length
                // of 20, the array must hold HEADER_LENGTH + 20 bytes. One byte more or less and
                // the packet is dropped with only a console message.
                if( (payloadLength + MessageType.HEADER_LENGTH) != data.length ){
                    System.out.println(toString()+" == received data length error 2.");
                    return;
                }

                // ReceivedMessageType parses the full validated packet, header included.
                ReceivedMessageType messageType = new ReceivedMessageType(data);
                // The event keeps both the raw bytes and the parsed message, so subscribers can
                // use either form.
                ReceivedP2PEvent obj = new ReceivedP2PEvent(szPeerID, loginAccount, loginPassword, data);
                obj.setMsg(messageType);
                // Delivery is up to EventBus: every registered subscriber for ReceivedP2PEvent
                // receives this object, and if there are none the event is dropped.
                EventBus.getDefault().post(obj);

            }
        }
    };

    /**
     * 发送数据
     * @param msgID
     * @param msgData
     */
    public synchronized void sendCommand(short msgID, byte msgData) {
        // Sends a single data byte with no peer account attached, so the request uses type 2 and
        // the queue manager decides where it goes.
        LogUtils.LOGI(TAG, "sendCommand:" + msgID);
        RequestMessageType name = new RequestMessageType(); // 构造以请求数据
        name.setType(2);
        // updateMessageData is the single-byte form. The String[] paths use updateMessage and the
        // byte[] paths use updateMessageDatas.
        name.updateMessageData(msgID, msgData, encryptType);
        MessageQueueManager.getInstance().addMessage(name);
    }

    /**
     * Same as the single-byte form, except the request is tied to a specific device. A null
     * doorAccInfo is logged and nothing is queued.
     */
    public synchronized void sendCommand(DoorAccInfo doorAccInfo, short msgID, byte msgData) {
        if(doorAccInfo == null){
            LogUtils.LOGE(TAG, "sendCommand error. the DoorAccInfo is null...");
            return;
        }
        // Copies the peer ID and local login from the DoorAccInfo into a fresh account record. The
        // request carries that record rather than the DoorAccInfo itself.
        MessageType.C2CAccountInfo loginAccount = new MessageType.C2CAccountInfo();
        loginAccount.peerId = doorAccInfo.getOdpAcc();          // 对方的ID
        loginAccount.loginAccount = doorAccInfo.getOdpLocalAcc();      // 本地登录用户名
        loginAccount.loginPassword = doorAccInfo.getOdpLocalPwd();  // 本地登录密码
        RequestMessageType name = new RequestMessageType(); // 构造以请求数据
        // Type 3 is used on every path that sets peer account info. The type 1 and type 2 paths
        // never set it.
        name.setType(3);
        name.setPeerAccountInfo(loginAccount);
        name.updateMessageData(msgID, msgData, encryptType);
        MessageQueueManager.getInstance().addMessage(name);
    }


    /**
     * Sends an ID-only request to one device: no data byte and no values.
     */
    public synchronized void sendCommand(DoorAccInfo doorAccInfo, short msgID) {
        if(doorAccInfo == null){
            LogUtils.LOGE(TAG, "sendCommand error. the DoorAccInfo is null...");
            return;
        }
        MessageType.C2CAccountInfo loginAccount = new MessageType.C2CAccountInfo();
        loginAccount.peerId = doorAccInfo.getOdpAcc();          // 对方的ID
        loginAccount.loginAccount = doorAccInfo.getOdpLocalAcc();      // 本地登录用户名
        loginAccount.loginPassword = doorAccInfo.getOdpLocalPwd();  // 本地登录密码
        RequestMessageType name = new RequestMessageType(); // 构造以请求数据
        name.setType(3);
        name.setPeerAccountInfo(loginAccount);
        // null is passed as the value list, so the request holds only the message ID. How an
        // absent list is encoded is up to RequestMessageType.updateMessage.
        name.updateMessage(msgID, null, encryptType);
        MessageQueueManager.getInstance().addMessage(name);
    }


    /**
     * Raw byte payload with no peer account. A null array is rejected before anything is built,
     * but an empty array is still queued.
     */
    public synchronized void sendCommand(short msgID, byte[] datas) {
        if(datas==null) {
            LogUtils.LOGE(TAG, "sendCommand: datas is null.");
            return;
        }

        LogUtils.LOGI(TAG, "sendCommand:" + msgID);
        RequestMessageType name = new RequestMessageType(); // 构造以请求数据
        // Type 2 with no peer account info, as in the single-byte variant above.
        name.setType(2);
        name.updateMessageDatas(msgID, datas, encryptType);
        MessageQueueManager.getInstance().addMessage(name);
    }

    /**
     * Checks doorAccInfo before datas, so if both are null only the DoorAccInfo error is logged.
     */
    public synchronized void sendCommand(DoorAccInfo doorAccInfo, short msgID, byte[] datas) {
        if(doorAccInfo == null){
            LogUtils.LOGE(TAG, "sendCommand error. the DoorAccInfo is null...");
            return;
        }
        if(datas==null) {
            LogUtils.LOGE(TAG, "sendCommand: datas is null.");
            return;
        }

        // Built only after both checks pass, so rejected calls allocate nothing.
        MessageType.C2CAccountInfo loginAccount = new MessageType.C2CAccountInfo();
        loginAccount.peerId = doorAccInfo.getOdpAcc();          // 对方的ID
        loginAccount.loginAccount = doorAccInfo.getOdpLocalAcc();      // 本地登录用户名
        loginAccount.loginPassword = doorAccInfo.getOdpLocalPwd();  // 本地登录密码

        LogUtils.LOGI(TAG, "sendCommand:" + msgID);
        RequestMessageType name = new RequestMessageType(); // 构造以请求数据
        name.setType(3);
        name.setPeerAccountInfo(loginAccount);
        name.updateMessageDatas(msgID, datas, encryptType);
        MessageQueueManager.getInstance().addMessage(name);
    }

    /**
     * Sends values exactly as given, without the KEY= prefixes that sendCommand adds. The caller
     * must supply any key=value text the receiver expects.
     */
    public synchronized void sendCommandOrignal(short msgID, String[] values) {
        if(values==null){
            LogUtils.LOGE(TAG, "sendCommandOrignal: parameters is null.");
            return;
        }
        LogUtils.LOGI(TAG, " send sendCommandOrignal :" + msgID);
        // Only IDs 0x0a01 and 0x0100 get type 1. Every other ID gets type 2.
        RequestMessageType name = new RequestMessageType();
        // 搜索类命令以广播方式发送
        if (msgID == 0x0a01 || msgID == 0x0100) {
            name.setType(1);
        } else {
            name.setType(2);
        }
        // Uses encryptBroadcase for every ID here, including the type 2 ones. The device-bound
        // sendCommandOrignal below uses encryptType.
        name.updateMessage(msgID, values, encryptBroadcase);
        MessageQueueManager.getInstance().addMessage(name);
    }

    /**
     * Maps positional values to named KEY=value strings for each known message ID and queues the
     * result without a peer account. An ID with no case falls through the switch, so nothing is
     * logged and nothing is queued. A null element in values becomes the text "null" after the
     * key.
     */
    public synchronized void sendCommand(short msgID, String[] values) {
        if(values==null){
            LogUtils.LOGE(TAG, "sendCommand: parameters is null.");
            return;
        }

        switch (msgID) {
            //BROADCAST
            case 0x0100:
                // The only case that demands an exact count. With one or three values it logs an
                // error and sends nothing, while the other cases accept extra values and ignore
                // them.
                if(values.length != 2){
                    LogUtils.LOGE(TAG, "sendCommand:256 parameters error...");
                }else {
                    LogUtils.LOGI(TAG, " send command SMP_SEARCH_ODP_IP");
                    RequestMessageType name = new RequestMessageType();
                    // Type 1 and encryptBroadcase are used together here, as in the 0x0a01 case.
                    // The log above names this as the ODP IP search.
                    name.setType(1);
                    // With values {"A","B"} the request carries "SMP_ID=A" and
                    // "SMP_LOCAL_ACCOUNT=B".
                    String[] values_name = {"SMP_ID="+values[0], "SMP_LOCAL_ACCOUNT="+values[1]};
                    name.updateMessage((short) 0x0100,
                            values_name, encryptBroadcase);
                    MessageQueueManager.getInstance().addMessage(name);
                }
                break;
            case 0x0102:
                // Needs three values, sent in order as local account, local password and system
                // password. A fourth or later value is ignored.
                if(values.length != 3){
                    LogUtils.LOGE(TAG, "sendCommand:258 parameters error...");
                }else{
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"ODP_local_account=" + values[0], "ODP_local_password="+ values[1], "ODP_system_password="+values[2]};
                    requestMessageType.updateMessage((short) 0x0102, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0104:
                // Extends the 0x0102 fields with Wi-Fi SSID and SSID password, so at least five
                // values are required.
                if(values.length < 5){
                    LogUtils.LOGE(TAG, "sendCommand:260 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"ODP_local_account=" + values[0], "ODP_local_password="+ values[1], "ODP_system_password="+values[2], "SSID="+values[3], "SSID_PSWD="+values[4]};
                    requestMessageType.updateMessage((short) 0x0104, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0201:
                // values[0] to values[3] are mandatory. values[4] and values[5] are optional and
                // only feed Time_Zone.
                if(values.length < 4){
                    LogUtils.LOGE(TAG, "sendCommand:513 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String ss = "";
                    // ss starts empty and takes the last non-null value among values[4] and
                    // values[5]. For {a,b,c,d,"X","Y"} it becomes "Y", for {a,b,c,d,"X"} it
                    // becomes "X", and with four values it stays "". DST_enable is always sent
                    // with an empty value.
                    if(values.length>4 && values[4] != null){ss = values[4];}
                    if(values.length>5 && values[5] != null){ss = values[5];}
                    String[] names = {"My_login_account=" + values[0], "My_login_password="+ values[1], "My_local_account="+values[2], "My_local_password="+values[3], "Time_Zone="+ss, "DST_enable=" + ""};
                    requestMessageType.updateMessage((short) 0x0201, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0203:
                // Five values, mapped in order to the other user's login account, login password,
                // local account, local password and the system password.
                if(values.length < 5){
                    LogUtils.LOGE(TAG, "sendCommand:515 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"Other_login_account=" + values[0], "Other_login_password="+ values[1], "Other_local_account="+values[2], "Other_local_password="+values[3], "ODP_system_password=" + values[4]};
                    requestMessageType.updateMessage((short) 0x0203, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0205:
                // Six values: three ODP fields followed by three MIDSMP fields, in that order.
                if(values.length < 6){
                    LogUtils.LOGE(TAG, "sendCommand:517 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"ODP_login_account=" + values[0], "ODP_local_account="+ values[1], "ODP_local_password="+values[2],"MIDSMP_login_account=" + values[3], "MIDSMP_local_account="+ values[4], "MIDSMP_local_password="+values[5]};
                    requestMessageType.updateMessage((short) 0x0205, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0206:
                // Two values: the add result followed by an ODP login account.
                if(values.length < 2){
                    LogUtils.LOGE(TAG, "sendCommand:518 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"ADD_other_result=" + values[0], "ODP_login_account="+ values[1]};
                    requestMessageType.updateMessage((short) 0x0206, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x020e:
                // Three values: login account, token and timestamp. This is the only case that
                // also writes an Android error-level log under the tag "tst" just before queuing.
                if(values.length < 3){
                    LogUtils.LOGE(TAG, "sendCommand:526 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names ={"My_login_account=" + values[0], "Token_info=" + values[1], "Timestamp="+ values[2]};
                    requestMessageType.updateMessage((short) 0x020e, names, encryptType);
                    Log.e("tst", "send SMP_TO_ODP_TOKEN_INFO");
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0305:
                // Two values: the old system password first, then the new one. Swapping them swaps
                // the roles in the request.
                if(values.length < 2){
                    LogUtils.LOGE(TAG, "sendCommand:773 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"ODP_OLD_system_password=" + values[0], "ODP_NEW_system_password="+ values[1]};
                    requestMessageType.updateMessage((short) 0x0305, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0307:
                // values.length < 1 rejects only an empty array. A single null element passes and
                // is sent as "SMP_account=null".
                if(values.length < 1){
                    LogUtils.LOGE(TAG, "sendCommand:775 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"SMP_account=" + values[0]};
                    requestMessageType.updateMessage((short) 0x0307, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0309:
                // Two values: the password value first, then the SMP account.
                if(values.length < 2){
                    LogUtils.LOGE(TAG, "sendCommand:777 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"BACKDOOR_password=" + values[0], "SMP_account="+ values[1]};
                    requestMessageType.updateMessage((short) 0x0309, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x030b:
                // One value, the new ODP password. Any extra values are ignored.
                if(values.length < 1){
                    LogUtils.LOGE(TAG, "sendCommand:779 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"ODP_new_password=" + values[0]};
                    requestMessageType.updateMessage((short) 0x030b, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0701:
                // One value, sent as the Time field. This code does not check its format.
                if(values.length < 1){
                    LogUtils.LOGE(TAG, "sendCommand:1793 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"Time=" + values[0]};
                    requestMessageType.updateMessage((short) 0x0701, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0705:
                // Three values for the syslog setting, server and port, in that order. The port is
                // sent as text, with no numeric check.
                if(values.length < 3){
                    LogUtils.LOGE(TAG, "sendCommand:1797 parameters error...");
                }else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] names = {"SYSLOG=" + values[0], "SYSLOG_server="+ values[1], "SYSLOG_port="+values[2]};
                    requestMessageType.updateMessage((short) 0x0705, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0a01:
                // Broadcast discovery keyed by one MAC value. It uses type 1 and encryptBroadcase,
                // as in 0x0100.
                if(values.length < 1){
                    LogUtils.LOGE(TAG, "sendCommand:2561 parameters error...");
                }else {
                    //send BC discovery
                    LogUtils.LOGI(TAG, " send command SMP_SEARCH_WIFI_CHIMEBOX");
                    RequestMessageType name = new RequestMessageType();
                    name.setType(1);
                    String[] values_name = {"ODP_MAC_ADDRES="+values[0]};
                    name.updateMessage((short) 0x0a01,
                            values_name, encryptBroadcase);
                    MessageQueueManager.getInstance().addMessage(name);
                }
                break;

            case 0x0a05:
                // Five values. Unlike the other broadcast-keyed cases it uses type 2, yet it still
                // passes encryptBroadcase.
                if(values.length < 5){
                    LogUtils.LOGE(TAG, "sendCommand:2565 parameters error...");
                }else {
                    LogUtils.LOGI(TAG, " send command SMP_TO_WIFI_CHIMEBOX_INFO");
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] values_name = {"ODP_MAC_ADDRES="+values[0], "SSID="+values[1], "SSID_PSWD="+values[2], "SMP_ID="+values[3], "ChimeBOX_name="+values[4]};
                    requestMessageType.updateMessage((short) 0x0a05,
                            values_name, encryptBroadcase);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0a19:
                // One MAC value. Type 2 with encryptBroadcase, as in 0x0a05. The device-bound
                // overload sends the same ID with type 3 and encryptType.
                if(values.length < 1){
                    LogUtils.LOGE(TAG, "sendCommand:2585 parameters error...");
                }else {
                    LogUtils.LOGI(TAG, " send command SMP_REQUEST_CHIMEBOX_PARING_OVER");
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(2);
                    String[] values_name = {"CHIMEBOX_MAC="+values[0]};
                    requestMessageType.updateMessage((short) 0x0a19,
                            values_name, encryptBroadcase);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
        }
    }

    /**
     * Device-bound form of sendCommandOrignal: the values go out unchanged with type 3, the peer
     * account and encryptType. Unlike the unbound form, no ID gets broadcast type 1.
     */
    public synchronized void sendCommandOrignal(DoorAccInfo doorAccInfo, short msgID, String[] values) {
        if(doorAccInfo == null){
            LogUtils.LOGE(TAG, "sendCommandOrignal error. the DoorAccInfo is null...");
            return;
        }
        // Checked after doorAccInfo, so a call with both null logs only the DoorAccInfo error.
        if(values==null){
            LogUtils.LOGE(TAG, "sendCommandOrignal: parameters is null.");
            return;
        }
        MessageType.C2CAccountInfo loginAccount = new MessageType.C2CAccountInfo();
        loginAccount.peerId = doorAccInfo.getOdpAcc();          // 对方的ID
        loginAccount.loginAccount = doorAccInfo.getOdpLocalAcc();      // 本地登录用户名
        loginAccount.loginPassword = doorAccInfo.getOdpLocalPwd();  // 本地登录密码
        RequestMessageType name = new RequestMessageType(); // 构造以请求数据
        name.setType(3);
        name.setPeerAccountInfo(loginAccount);
        name.updateMessage(msgID, values, encryptType);
        MessageQueueManager.getInstance().addMessage(name);
    }

    /**
     * Device-bound counterpart of sendCommand(short, String[]). Every case builds a type 3 request
     * that carries the peer account made below. An ID with no case here, 0x0100 among them, queues
     * nothing and logs nothing.
     */
    public synchronized void sendCommand(DoorAccInfo doorAccInfo, short msgID, String[] values) {
        if(doorAccInfo == null){
            LogUtils.LOGE(TAG, "sendCommand error. the DoorAccInfo is null...");
            return;
        }
        if(values==null){
            LogUtils.LOGE(TAG, "sendCommand: parameters is null.");
            return;
        }
        // The account record is built before the switch, so it is created even when the ID is
        // unknown or too few values are given and nothing is sent.
        MessageType.C2CAccountInfo loginAccount = new MessageType.C2CAccountInfo();
        loginAccount.peerId = doorAccInfo.getOdpAcc();          // 对方的ID
        loginAccount.loginAccount = doorAccInfo.getOdpLocalAcc();      // 本地登录用户名
        loginAccount.loginPassword = doorAccInfo.getOdpLocalPwd();  // 本地登录密码

        switch (msgID) {
            // Here at least three values are required, while the unbound 0x0102 case accepts only
            // exactly three.
            case 0x0102:
                if (values.length < 3) {
                    LogUtils.LOGE(TAG, "sendCommand:258 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"ODP_local_account=" + values[0], "ODP_local_password=" + values[1], "ODP_system_password=" + values[2]};
                    requestMessageType.updateMessage((short) 0x0102, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0203:
                // Same five-field mapping as the unbound 0x0203 case, but sent to the given
                // device.
                if (values.length < 5) {
                    LogUtils.LOGE(TAG, "sendCommand:515 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"Other_login_account=" + values[0], "Other_login_password=" + values[1], "Other_local_account=" + values[2], "Other_local_password=" + values[3], "ODP_system_password=" + values[4]};
                    requestMessageType.updateMessage((short) 0x0203, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0205:
                // Six values: three ODP fields, then three MIDSMP fields, in order.
                if (values.length < 6) {
                    LogUtils.LOGE(TAG, "sendCommand:517 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"ODP_login_account=" + values[0], "ODP_local_account=" + values[1], "ODP_local_password=" + values[2], "MIDSMP_login_account=" + values[3], "MIDSMP_local_account=" + values[4], "MIDSMP_local_password=" + values[5]};
                    requestMessageType.updateMessage((short) 0x0205, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0206:
                // Two values: the add result, then the ODP login account.
                if (values.length < 2) {
                    LogUtils.LOGE(TAG, "sendCommand:518 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"ADD_other_result=" + values[0], "ODP_login_account=" + values[1]};
                    requestMessageType.updateMessage((short) 0x0206, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0208:
                // A case found only in this overload. Two values: the added type, then the added
                // account.
                if (values.length < 2) {
                    LogUtils.LOGE(TAG, "sendCommand:520 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"Added_type=" + values[0], "Added_account=" + values[1]};
                    requestMessageType.updateMessage((short) 0x0208, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x020b:
                // Another device-only case: token then timestamp. Unlike 0x020e there is no login
                // account field.
                if (values.length < 2) {
                    LogUtils.LOGE(TAG, "sendCommand:523 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"Token_info=" + values[0], "Timestamp=" + values[1]};
                    requestMessageType.updateMessage((short) 0x020b, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x020d:
                // Device-only case with two values: a request result, then a device group ID.
                if (values.length < 2) {
                    LogUtils.LOGE(TAG, "sendCommand:525 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"RequestResult=" + values[0], "DeviceGroupID=" + values[1]};
                    requestMessageType.updateMessage((short) 0x020d, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x020e:
                // Same three fields as the unbound 0x020e case, but without the extra "tst" log
                // line.
                if (values.length < 3) {
                    LogUtils.LOGE(TAG, "sendCommand:526 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"My_login_account=" + values[0], "Token_info=" + values[1], "Timestamp=" + values[2]};
                    requestMessageType.updateMessage((short) 0x020e, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0305:
                // Old system password first, new one second, as in the unbound form.
                if (values.length < 2) {
                    LogUtils.LOGE(TAG, "sendCommand:773 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"ODP_OLD_system_password=" + values[0], "ODP_NEW_system_password=" + values[1]};
                    requestMessageType.updateMessage((short) 0x0305, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0307:
                // One value, sent as SMP_account. Only an empty array is rejected.
                if (values.length < 1) {
                    LogUtils.LOGE(TAG, "sendCommand:775 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"SMP_account=" + values[0]};
                    requestMessageType.updateMessage((short) 0x0307, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0309:
                // Two values in the same order as the unbound 0x0309 case.
                if (values.length < 2) {
                    LogUtils.LOGE(TAG, "sendCommand:777 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"BACKDOOR_password=" + values[0], "SMP_account=" + values[1]};
                    requestMessageType.updateMessage((short) 0x0309, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x030b:
                // One value, the new ODP password.
                if (values.length < 1) {
                    LogUtils.LOGE(TAG, "sendCommand:779 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"ODP_new_password=" + values[0]};
                    requestMessageType.updateMessage((short) 0x030b, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0401:
                // Device-only case with two values: the ODP local account, then the local
                // password.
                if (values.length < 2) {
                    LogUtils.LOGE(TAG, "sendCommand:1025 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"ODP_local_account=" + values[0], "ODP_local_password=" + values[1]};
                    requestMessageType.updateMessage((short) 0x0401, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0403:
                // Device-only case with two values: the SMP account, then the ODP system password.
                if (values.length < 2) {
                    LogUtils.LOGE(TAG, "sendCommand:1027 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"SMP_account=" + values[0], "ODP_system_password=" + values[1]};
                    requestMessageType.updateMessage((short) 0x0403, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0503:
                // Needs at least nineteen values. Each index from 0 to 18 maps to the key at the
                // same position in the array below, so callers must keep that exact order, for
                // example index 14 is Time_Zone and index 18 is Ring_time.
                if (values.length < 19) {
                    LogUtils.LOGE(TAG, "sendCommand:1283 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"RX_gain=" + values[0], "TX_gain=" + values[1], "V_Resolution=" + values[2],
                            "V_FrameRate=" + values[3], "V_Brightness=" + values[4], "V_Contras=" + values[5],
                            "V_Hue=" + values[6], "V_Saturation=" + values[7], "V_Sharpness=" + values[8],
                            "V_Flip=" + values[9], "V_Mirror=" + values[10], "V_Motion Detection=" + values[11],
                            "V_PIR=" + values[12], "V_AEtargetY=" + values[13], "Time_Zone=" + values[14],
                            "V_MotionSensitivity=" + values[15], "Quitetime_item=" + values[16], "DST_enable=" + values[17],
                            "Ring_time=" + values[18]};

                    // The only call here to the two-argument updateMessage. No encryption byte is
                    // passed, so the form applied is whatever that overload sets, not encryptType.
                    requestMessageType.updateMessage((short) 0x0503, names);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0511:
                // Four values, mapped in order to the call, motion, pre-record and post-event
                // lengths.
                if (values.length < 4) {
                    LogUtils.LOGE(TAG, "sendCommand:1297 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"Call_record_len=" + values[0], "Motion_record_len=" + values[1],
                            "Record_pre_len=" + values[2], "Post_event_len=" + values[3]};
                    requestMessageType.updateMessage((short) 0x0511, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0517:
                // One value, sent as Quitetime_item. The same key is also index 16 of the 0x0503
                // settings list.
                if (values.length < 1) {
                    LogUtils.LOGE(TAG, "sendCommand:1303 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"Quitetime_item=" + values[0]};

                    requestMessageType.updateMessage((short) 0x0517, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0701:
                // One value, sent as Time, as in the unbound 0x0701 case.
                if (values.length < 1) {
                    LogUtils.LOGE(TAG, "sendCommand:1793 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"Time=" + values[0]};
                    requestMessageType.updateMessage((short) 0x0701, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0705:
                // Three values: the syslog setting, server and port.
                if (values.length < 3) {
                    LogUtils.LOGE(TAG, "sendCommand:1797 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"SYSLOG=" + values[0], "SYSLOG_server=" + values[1], "SYSLOG_port=" + values[2]};
                    requestMessageType.updateMessage((short) 0x0705, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            //ChimeBox ======================================
            case 0x0a14:
                // Device-only case with two values: the chime box MAC, then the ODP system
                // password.
                if (values.length < 2) {
                    LogUtils.LOGE(TAG, "sendCommand:2580 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"CHIMEBOX_MAC=" + values[0], "ODP_system_password=" + values[1]};
                    requestMessageType.updateMessage((short) 0x0a14, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;

            case 0x0a19:
                // One MAC value. Here the request gets type 3 and encryptType, while the unbound
                // 0x0a19 case uses type 2 and encryptBroadcase.
                if (values.length < 1) {
                    LogUtils.LOGE(TAG, "sendCommand:2585 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"CHIMEBOX_MAC=" + values[0]};
                    requestMessageType.updateMessage((short) 0x0a19, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0a1c:
                // One MAC value, sent with the same single-field layout as 0x0a19 but under its
                // own message ID.
                if (values.length < 1) {
                    LogUtils.LOGE(TAG, "sendCommand:2588 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"CHIMEBOX_MAC=" + values[0]};
                    requestMessageType.updateMessage((short) 0x0a1c, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
            case 0x0a20:
                // One MAC value with the same layout again. This is the last case: any other ID
                // reaching this switch is dropped without a log.
                if (values.length < 1) {
                    LogUtils.LOGE(TAG, "sendCommand:2592 parameters error...");
                } else {
                    RequestMessageType requestMessageType = new RequestMessageType();
                    requestMessageType.setType(3);
                    requestMessageType.setPeerAccountInfo(loginAccount);
                    String[] names = {"CHIMEBOX_MAC=" + values[0]};
                    requestMessageType.updateMessage((short) 0x0a20, names, encryptType);
                    MessageQueueManager.getInstance().addMessage(requestMessageType);
                }
                break;
        }
    }
}
