/*
 * Exposes one lazily created instance that loads a native library and forwards registration,
 * connection, notification, command and media calls to native methods, often after argument checks
 * and optional logging. Results flow back in two styles: four single-slot callback fields that
 * receive Bundles or raw frames, and a set of C2CListener objects that receive typed event,
 * command and frame objects. enableVersion2 switches the two protocol-command send paths to the
 * native version-2 methods. Binary commands travel as text: a four-byte little-endian type is
 * prefixed to the data, the result is Base64-encoded and tagged with B64MSG, and incoming text
 * carrying that tag is decoded back to bytes.
 */
package com.norvevia.c2c;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@link C2CHandle} 類表示 C2C 事件操作的入口，獲取 {@link C2CHandle}
 * 實例物件，必須使用 {@link #getInstance()} 方法，重複調用會獲取相同的實例。
 */
public final class C2CHandle {

  /**
   * C2C SDK 目前版本
   */
  public static final String VERSION = "2.3.9.2";
  /**
   * Logged with VERSION and DEV_CODE on the first getInstance call; nothing else in this class
   * reads it.
   */
  public static final int BUILD = 2390002;

  public static final int DEV_CODE = 1910051;

  /**
   * These deprecated payload codes repeat the values in the nested PayloadType interface. JPEG and
   * JPG both map to 26, so a code of 26 cannot tell them apart.
   */
  @Deprecated
  public static final int G711_U = 0;
  @Deprecated
  public static final int PCM_8K = 4;
  @Deprecated
  public static final int ADPCM = 5;
  @Deprecated
  public static final int PCM_11K = 6;
  @Deprecated
  public static final int PCM_16K = 7;
  @Deprecated
  public static final int G711_A = 8;
  @Deprecated
  public static final int G711_16 = 9;
  @Deprecated
  public static final int ADPCM_11K = 10;
  @Deprecated
  public static final int ADPCM_16K = 11;
  @Deprecated
  public static final int G729 = 18;
  @Deprecated
  public static final int JPEG = 26;
  @Deprecated
  public static final int JPG = 26;
  @Deprecated
  public static final int MPEG4 = 30;
  @Deprecated
  public static final int H263 = 34;
  @Deprecated
  public static final int H264 = 35;
  @Deprecated
  public static final int AAC = 96;

  /**
   * QoS strictness levels, numbered from 0 for the strictest to 4 for the loosest.
   */
  public static final int QOS_STRICTEST = 0;
  public static final int QOS_STRICT = 1;
  public static final int QOS_DEFAULT = 2;
  public static final int QOS_LOOSE = 3;
  public static final int QOS_LOOSEST = 4;

  public static final int NETWORK_MODE_UDP = 0;
  public static final int NETWORK_MODE_TCP = 1;
  public static final int NETWORK_MODE_UDP_RELAY = 2;

  /**
   * NONE is -1, which keeps it apart from the zero-based P2P, relay, LAN and UDP-relay codes.
   */
  public static final int TRANS_MODE_NONE = -1;
  public static final int TRANS_MODE_P2P = 0;
  public static final int TRANS_MODE_RELAY = 1;
  public static final int TRANS_MODE_LAN = 2;
  public static final int TRANS_MODE_UDP_RELAY = 3;

  public static final int RECV_BY_RTP = 0;
  public static final int RECV_BY_PROTOCOL = 1;

  public static final int ALERT_TYPE_MOTION = 1;
  public static final int ALERT_TYPE_AUDIO = 2;

  /**
   * The same frame-type codes are repeated in MediaStreamCallback so that implementers can use
   * them unqualified.
   */
  public static final int FRAME_TYPE_P = 0;
  public static final int FRAME_TYPE_I = 1;
  public static final int FRAME_TYPE_IDR = 2;

  /**
   * These match the codes in StreamCommandCallback. getExtraBundle decodes Base64 payloads only
   * for MESSAGE (128) and ACK (129), never for ERROR or TIMEOUT.
   */
  public static final int RTP_COMMAND_MESSAGE = 128;
  public static final int RTP_COMMAND_ACK = 129;
  public static final int RTP_COMMAND_ERROR = 130;
  public static final int RTP_COMMAND_TIMEOUT = 131;

  private static final String LOG_TAG = C2CHandle.class.getSimpleName();
  /**
   * The single shared instance. getInstance creates it on its first call, and it is never
   * reassigned after that.
   */
  private static C2CHandle c2cHandle;
  /**
   * Marks a text command as Base64-encoded binary. generateTypeCommand writes it as a prefix
   * before a semicolon, and the receive paths search for it anywhere in the text.
   */
  private static final String BASE64_COMMAND_TAG = "B64MSG";
  /**
   * Version-1 callback slots. Each holds at most one receiver, and setting a new one replaces the
   * old. While a slot is null, its forwarding method delivers nothing.
   */
  private MediaStreamCallback mMediaStreamCallback;
  private ProtocolMessageCallback mProtocolMessageCallback;
  private StreamCommandCallback mStreamCommandCallback;
  private StreamStateCallback mStreamStateCallback;
  /**
   * Version-2 receivers. CopyOnWriteArraySet ignores duplicate adds, and dispatch loops iterate
   * over a snapshot, so a listener added or removed during a callback does not change the loop
   * already running.
   */
  private CopyOnWriteArraySet<C2CListener> listenerSet = new CopyOnWriteArraySet<>();
  /**
   * Gates the d/i/w/e helpers. It is false by default, so nothing is logged through them until
   * setLogEnabled(true).
   */
  private boolean mLogEnabled;
  /**
   * Holds the last value passed to setLocalAuthenticationEnabled; it is not read back from native
   * code.
   */
  private boolean mLocalAuthenticationEnabled;
  /**
   * Set only by enableVersion2 and never cleared. It picks the native method used by
   * sendCommandByProtocol and sendCommandByProtocolViaConnection.
   */
  private boolean mUseVersion2 = false;

  static {
    // Runs when the class is initialised, before any native method can be called. If the library
    // cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be
    // used.
    System.loadLibrary("ntil-android-c2c");
  }

  /**
   * Private, so getInstance is the only way to obtain an instance.
   */
  private C2CHandle() {
  }

  /**
   * Media payload codes. Inside this class this nested name hides the package-level PayloadType
   * type, which is why onAudioFrame and onVideoStreamProcess spell that type with its full package
   * name.
   */
  public interface PayloadType {
    int G711_U = 0;
    int ADPCM = 5;
    int PCM_8K = 4;
    int PCM_11K = 6;
    int PCM_16K = 7;
    int G711_A = 8;
    int G711_16 = 9;
    int ADPCM_11K = 10;
    int ADPCM_16K = 11;
    int G729 = 18;
    int H263 = 34;
    int H264 = 35;
    int MPEG4 = 30;
    int JPEG = 26;
    int JPG = 26;
    int AAC = 96;
  }

  /**
   * Values of the byeCode entry that ProtocolMessageCallback adds for terminated and cancelled
   * calls. A missing value becomes 0, which is C2C_WITHOUT_EXPLANATION.
   */
  public interface ByeCode {
    int C2C_WITHOUT_EXPLANATION = 0;
    int C2C_LENS_COVER_CLOSED = 161; // 鏡頭蓋關閉
    int C2C_SD_CARD_UNAVAILABLE = 162; // SD卡不可用
  }

  /**
   * Values stored under the bundle key type by processCommandAckOrMsg and getExtraBundle. They
   * record whether a command arrived as plain text or as decoded bytes.
   */
  public interface CommandType {
    /**
     * 表示傳遞的指令結構為字符串
     */
    int STRING_TYPE = 0;

    /**
     * 表示傳遞的指令結構為字節數組
     */
    int BYTE_TYPE = 1;
  }

  /**
   * 主事件，表明接收到的是一般的事件訊息
   *
   */
  public interface Message {
    /**
     * 正在註冊到 NTIL 伺服器，為 {@link C2CEvent} 的事件碼
     */
    int C2C_REGISTERING = 0x0001;
    /**
     * 需要再次註冊到 NTIL 伺服器，為 {@link C2CEvent} 的事件碼
     */
    int C2C_REGISTER_AGAIN = 0x0002;
    /**
     * 註冊到 NTIL 伺服器成功，為 {@link C2CEvent} 的事件碼
     */
    int C2C_REGISTER_DONE = 0x0003;
    /**
     * 註冊到 NTIL 伺服器失敗，為 {@link C2CEvent} 的事件碼
     */
    int C2C_REGISTER_FAIL = 0x0004;
    /**
     * 發起呼叫時，已經連線到 NTIL 伺服器，為 {@link C2CEvent} 的事件碼
     */
    int C2C_OUTGOING_STATE = 0x0005;
    /**
     * 發起呼叫錯誤，為 {@link C2CEvent} 的事件碼
     */
    int C2C_OUTGOING_ERROR = 0x0006;
    /**
     * 有呼叫進入，為 {@link C2CEvent} 的事件碼
     */
    int C2C_INCOMING_STATE = 0x0007;
    /**
     * 呼叫過程發生錯誤，為 {@link C2CEvent} 的事件碼。 <br>
     * 此事件發生時，應透過 {@link C2CEvent#getSubEvent()} 取得次事件，再透過 {@link SubEvent}
     * 判斷錯誤訊息，並給用戶提示
     */
    int C2C_INCOMING_ERROR = 0x0008;
    /**
     * 對端已有回應，為 {@link C2CEvent} 的事件碼
     */
    int C2C_REMOTE_RSP = 0x0009;
    /**
     * 當前是P2P模式，為 {@link C2CEvent} 的事件碼
     */
    int C2C_P2P_MODE = 0x000A;
    /**
     * 當前是Relay模式，為 {@link C2CEvent} 的事件碼
     */
    int C2C_RELAY_MODE = 0x000B;
    /**
     * 對端沒有回應，為 {@link C2CEvent} 的事件碼
     */
    int C2C_RECV_404 = 0x000C;
    /**
     * 對端忙線中，為 {@link C2CEvent} 的事件碼
     */
    int C2C_RECV_BUSY = 0x000D;
    /**
     * 等待回應錯誤，為 {@link C2CEvent} 的事件碼
     */
    int C2C_NOANSWER = 0x000E;
    /**
     * 封包遺失，或者是封包品質不足，為 {@link C2CEvent} 的事件碼
     */
    int C2C_PACKET_LOSS = 0x000F;
    /**
     * 連線終止，為 {@link C2CEvent} 的事件碼
     */
    int C2C_CALL_TERMINATED = 0x0010;
    /**
     * 連線逾時，為 {@link C2CEvent} 的事件碼
     */
    int C2C_CONNECT_TIMEOUT = 0x0011;
    /**
     * LAN查找Camera失敗，為 {@link C2CEvent} 的事件碼
     */
    int C2C_LAN_SCAN_ERROR = 0x0013;
    /**
     * LAN查找Camera逾時，為 {@link C2CEvent} 的事件碼
     */
    int C2C_LAN_SCAN_TIMEOUT = 0x0012;
    /**
     * 離開信令伺服器，為 {@link C2CEvent} 的事件碼
     */
    int C2C_LOGOUT_BY_SVR = 0x0019;
    /**
     * 停止執行後，釋放阻塞內容成功，為 {@link C2CEvent} 的事件碼
     */
    int C2C_RELEASE_DONE = 0x001A;
    /**
     * 停止執行後，釋放阻塞內容失敗，為 {@link C2CEvent} 的事件碼
     */
    int C2C_RELEASE_FAIL = 0x001B;
    /**
     * 需要透過指定頻道發送指令，但指令傳送失敗，為 {@link C2CEvent} 的事件碼
     */
    int C2C_COMMAND_ERROR = 0x0015;
    /**
     * 透過指定頻道收到指令訊息，為 {@link C2CEvent} 的事件碼
     */
    int C2C_COMMAND_MESSAGE = 0x0014;
    /**
     * 需要透過指定頻道發送指令，並且對端有指令回應，為 {@link C2CEvent} 的事件碼
     */
    int C2C_COMMAND_ACK = 0x0016;
    /**
     * 當前網路連線狀態為最差，不建議透過 C2C 傳輸資料，為 {@link C2CEvent} 的事件碼
     */
    int C2C_QOS_LEVEL_DOWN = 0x0017;
    /**
     * 當前網路連線狀態正常，可正常透過 C2C 傳輸資料，為 {@link C2CEvent} 的事件碼
     */
    int C2C_QOS_LEVEL_UP = 0x0018;
    /**
     * 設定成功，為 {@link C2CEvent} 的事件碼
     */
    int C2C_SETUP_DONE = 0x001D;
    /**
     * 設定失敗，為 {@link C2CEvent} 的事件碼
     */
    int C2C_SETUP_ERROR = 0x001E;
    /**
     * 遠端資源連接成功，為 {@link C2CEvent} 的事件碼
     */
    int C2C_ARDT_DONE = 0x0020;
    /**
     * 遠端資源連接失敗，為 {@link C2CEvent} 的事件碼
     */
    int C2C_ARDT_FAIL = 0x0021;
    /**
     * 嘗試再次遠端資源連接，為 {@link C2CEvent} 的事件碼
     */
    int C2C_ARDT_REQ = 0x0023;
    /**
     * 嘗試釋放連線，為 {@link C2CEvent} 的事件碼
     */
    int C2C_RELEASE_REQ = 0x0022;
    /**
     * 取消連線，為 {@link C2CEvent} 的事件碼
     */
    int C2C_REQ_CANCELED = 0x0024;
    /**
     * 透過 C2C 連線回傳訊息，為 {@link C2CEvent} 的事件碼
     */
    int C2C_INFO_MSG = 0x0025;
    /**
     * 對C2C連線回傳訊息回應確認，為 {@link C2CEvent} 的事件碼
     */
    int C2C_INFO_ACK = 0x0026;
    /**
     * 透過C2C連線收到二進制訊息，為 {@link C2CEvent} 的事件碼
     */
    int C2C_BYTE_MESSAGE = 0x0027;
    /**
     * 傳送的二進制訊息收到對端回覆，為 {@link C2CEvent} 的事件碼
     */
    int C2C_BYTE_ACK = 0x0029;
    /**
     * 二進制訊息傳送錯誤，為 {@link C2CEvent} 的事件碼
     */
    int C2C_BYTE_ERROR = 0x0028;
    /**
     * 連線狀態查詢，為 {@link C2CEvent} 的事件碼
     */
    int C2C_CONNECT_STATE = 0x002A;
    /**
     * 連線狀態錯誤，為 {@link C2CEvent} 的事件碼
     */
    int C2C_CONNECT_ERROR = 0x002B;
    /**
     * P2P連線狀態，為 {@link C2CEvent} 的事件碼
     */
    int C2C_CONNECT_P2P = 0x002C;
    /**
     * Relay連線狀態，為 {@link C2CEvent} 的事件碼
     */
    int C2C_CONNECT_RELAY = 0x002D;
    /**
     * NotifyCall事件，為 {@link C2CEvent} 的事件碼
     */
    int C2C_NOTIFY_DONE = 0x002E;
    /**
     * NotifyCall錯誤，為 {@link C2CEvent} 的事件碼
     */
    int C2C_NOTIFY_ERROR = 0x002F;
    /**
     * 平台已準備就緒，為 {@link C2CEvent} 的事件碼
     */
    int C2C_SERVICE_READY = 0x0030;
    /**
     * 指令發送中，為 {@link C2CEvent} 的事件碼
     */
    int C2C_COMMAND_PROCESS = 0x0031;
    /**
     * 二進制資料發送中，為 {@link C2CEvent} 的事件碼
     */
    int C2C_BYTE_PROCESS = 0x0032;

    /**
     * 登出完成，為 {@link C2CEvent} 的事件碼
     */
    int C2C_LOGOUT_DONE = 0x0033;
    /**
     * 登出失敗，為 {@link C2CEvent} 的事件碼
     */
    int C2C_LOGOUT_FAIL = 0x0034;
    /**
     * ProtocolMessageCallback has no branch for this code, so receivers get an empty Bundle for
     * it.
     */
    int C2C_INFO_ERROR = 0x0035;
    /**
     * 檢查是否收到遠端方單方面取消呼叫，為 {@link C2CEvent} 的事件碼
     */
    int C2C_INCOMING_DETECTED = 0x0036;
    /**
     * Relay 連線切換為 P2P 成功，為 {@link C2CEvent} 的事件碼
     */
    int C2C_RELAY_TO_P2P_DONE = 0x0037;
    /**
     * Relay 連線切換為 P2P 失敗，為 {@link C2CEvent} 的事件碼
     */
    int C2C_RELAY_TO_P2P_FAIL = 0x0038;
    /**
     * The ARTP and SP_INFO codes have no branch in ProtocolMessageCallback either, so their
     * bundles carry no entries.
     */
    int C2C_ARTP_DONE = 0x0039;
    int C2C_ARTP_FAIL = 0x003A;
    int C2C_ARTP_END = 0x003B;
    int C2C_SP_INFO_DONE = 0x003C;
    int C2C_SP_INFO_UPDATE = 0x003D;
    /**
     * IoT 控制指令發送成功，為 {@link C2CEvent} 的事件碼
     */
    int C2C_SEND_IOT_DONE = 0x003E;
    /**
     * For SEND_IOT_DONE and SEND_IOT_FAIL, the bundle holds msg exactly as passed, which may be
     * null, and code, which is Integer.MIN_VALUE when absent.
     */
    int C2C_SEND_IOT_FAIL = 0x003F;
    int C2C_SEND_ALERT_DONE = 0x0040;
    int C2C_SEND_ALERT_FAIL = 0x0041;
    /**
     * Its value 0x001C is lower than the codes listed around it. ProtocolMessageNotification also
     * raises this event for listeners, with a NotificationPacket attached.
     */
    int C2C_RECV_ALERT = 0x001C;
    /**
     * Its bundle carries remainTime and remainTraffic. Each defaults to 0, not Integer.MIN_VALUE,
     * when the value is absent.
     */
    int C2C_RELAY_ALERT = 0x0042;
    /**
     * Codes 0x43 to 0x49 also have no bundle branch, so they reach the version-1 receiver with
     * only lineID and subCode.
     */
    int C2C_MAIN_TASK_BLOCKING = 0x0043;
    int C2C_RUNNING_CHECK = 0x0044;
    int C2C_AUDIO_QOS_DOWN = 0x0045;
    int C2C_AUDIO_QOS_UP = 0x0046;
    int C2C_IOT_ACK_RECYCLED = 0x0047;
    int C2C_CMD_ACK_RECYCLED = 0x0048;
    int C2C_P2P_MODE_CHANGING = 0x0049;
  }

  /**
   * Result qualifiers sent alongside a Message code. Zero means success, and onMessage looks up a
   * matching C2CSubEvent only when the code is nonzero.
   */
  public interface SubEvent {
    int C2C_SUCCESS = 0x0;
    int C2C_ERROR_OCCUR = 0x01;
    int C2C_UNAUTHORIZED = 0x02;
    int C2C_INVALID_ACCOUNT = 0x03;
    int C2C_SRV_DISCONNECT = 0x04; // 與NTIL伺服器斷線
    int C2C_SRV_NO_RESP = 0x05; // 與NTIL伺服器沒有回應
    int C2C_NEED_AUTH = 0x06; // 需要鑑權
    int C2C_PROCESSING = 0x07; // 任務進行中
    int C2C_REMOTE_BUSY = 0x08; // 對端忙碌
    int C2C_REMOTE_UNREACHED = 0x09; // 對端無法到達
    int C2C_REMOTE_NO_RESP = 0x0A; // 對端沒有回應
    int C2C_LOCAL_BUSY = 0x0B; // 本端忙碌
    int C2C_MESSAGE_TOO_LARGE = 0x0C; // 數據包過大
    int C2C_FORBIDDEN = 0x0D; // 禁止呼叫
    int C2C_TIMEOUT = 0x0E; // 請求逾時
    int C2C_RELAY_FAIL = 0x0F; // 透過Relay取得連線失敗
    int C2C_RELAY_NO_RESP = 0x10; // 透過Relay取得連線，但超時沒有接收到資料
    int C2C_UNAVAILABLE = 0x11; // 服務器暫時不可用
    int C2C_INVALID_ARGS = 0x12; // 無效的引數
    int C2C_INVALID_STATE = 0x13; // 非法狀態，請求操作與當前狀態不匹配
    int C2C_SOCKET_ERROR = 0x14; // Socket操作錯誤
    int C2C_STARTUP_FAIL = 0x15; // 初始化錯誤
    int C2C_GET_INFO_FAIL = 0x16; // 取得參數失敗
    int C2C_NOT_ALLOWED = 0x17; // 未經允許的操作
    int C2C_BAD_FORMAT = 0x18; // 錯誤的格式
    int C2C_OUT_OF_MEMORY = 0x19; // 內存不足
    int C2C_INVALID_FRAME = 0x1A; // 無效的媒體幀
    int C2C_BUFFER_OVERFLOW = 0x1B; // 緩衝區溢出
    int C2C_REDIRECT = 0x1C; // 重新導向
    int C2C_OP_DENIED = 0x1D; // 拒絕該操作
    int C2C_SVR_FAIL = 0x1F; // NTIL服務器返回錯誤
    /**
     * Numbered 0x1E although it is listed after 0x1F. Lookups compare values, so the listing order
     * does not matter.
     */
    int C2C_NO_RESOURCE = 0x1E;
    int C2C_TRYING = 0x20;
    int C2C_OP_PENDING = 0x21; // 操作等待中
    int C2C_PENDING_TIMEOUT = 0x22; // 操作等待超時
    int C2C_TCP_SENDER_TRY = 0x23; // TCP Sender 啟動
    int C2C_TCP_SENDER_BUSY = 0x24; // TCP Sender 佔用中
  }

  /**
   * Extends Message and SubEvent so an implementation can compare messageCode and subCode with
   * those constants without qualifying them. ProtocolMessageCallback builds a new Bundle for each
   * call and returns the implementation's Object unchanged.
   */
  public interface ProtocolMessageCallback extends Message, SubEvent {
    Object receiveProtocolMessage(int lineID, int messageCode, int subCode, Bundle bundle);
  }

  /**
   * Receives RTP commands through StreamCommandCallback; the String it returns is passed back
   * unchanged.
   */
  public interface StreamCommandCallback {
    int RTP_COMMAND_MESSAGE = 128;
    int RTP_COMMAND_ACK = 129;
    int RTP_COMMAND_ERROR = 130;
    int RTP_COMMAND_TIMEOUT = 131;

    String receiveCommandStream(int lineID, int commandCode, String commandTag, String receiveMessage,
        Bundle bundle);
  }

  /**
   * Start and stop notices for each line. Setting this callback also registers the native
   * streaming callback.
   */
  public interface StreamStateCallback {
    void onStreamStart(int lineID);

    void onStreamStop(int lineID);
  }

  /**
   * Extends PayloadType so codeType values can be compared directly with the payload constants.
   */
  public interface MediaStreamCallback extends PayloadType {
    int FRAME_TYPE_P = 0;
    int FRAME_TYPE_I = 1;
    int FRAME_TYPE_IDR = 2;

    void receiveAudioStream(int lineID, byte[] audioData, int dataSize, int codeType, int timeStamp,
        int seqNo);

    void receiveVideoStream(int lineID, byte[] videoData, int dataSize, int codeType, int keyFrame,
        int keyNo, int timeStamp, int payloadType);
  }

  /**
   * Each log helper writes under LOG_TAG only while mLogEnabled is true. The message string is
   * still built by the caller even when nothing is printed.
   */
  private void d(String msg) {
    if (mLogEnabled) {
      Log.d(LOG_TAG, msg);
    }
  }

  private void i(String msg) {
    if (mLogEnabled) {
      Log.i(LOG_TAG, msg);
    }
  }

  private void w(String msg) {
    if (mLogEnabled) {
      Log.w(LOG_TAG, msg);
    }
  }

  private void e(String msg) {
    if (mLogEnabled) {
      Log.e(LOG_TAG, msg);
    }
  }

  /**
   * 將 C2C 切換到 version 2，其版本與版本 1 的差異為: <br>
   * - 版本 1 的接口實現操作很單純，當有訊息結果時只會回傳給訊息結果當下指定的物件用途 <br>
   * - 版本 2 則會回傳給所有已加入的 C2C 事件監聽訊息類別 C2CListener <br>
   *
   */
  public void enableVersion2() {
    // Sets the Java-side flag and then the native mode. Neither can be undone later, because
    // nothing resets mUseVersion2.
    mUseVersion2 = true;
    _enableVersion2();
  }

  /**
   * 設定由 C2C 回調的接口
   *
   * @param callback 接收 C2C 事件回調的接口
   */
  public void setProtocolMessageCallback(ProtocolMessageCallback callback) {
    // Passing null turns forwarding off: ProtocolMessageCallback then returns null without
    // building a bundle.
    mProtocolMessageCallback = callback;
  }

  public void setStreamCommandCallback(StreamCommandCallback callback) {
    mStreamCommandCallback = callback;
  }

  public void setStreamStateCallback(StreamStateCallback callback) {
    // The field is assigned before the native registration below. StreamStartCallback and
    // StreamCloseCallback read it and skip delivery while it is null.
    mStreamStateCallback = callback;
    // 透過 native 設定接收串流狀態的回調接口
    _streamingCallback();
  }

  public void setMediaStreamCallback(MediaStreamCallback mediaStreamCallback) {
    mMediaStreamCallback = mediaStreamCallback;
  }

  /**
   * 當透過 C2C 對某物件做事件的通知或詢問的時候，做為回報接收事件結果的回調方法
   *
   * @param lineID     會議標識號
   * @param type       事件類型
   * @param subEvent   事件結果
   * @param extras     附加訊息
   * @return 回調接口回傳的結果，未設定回調接口時為 null
   */
  private Object ProtocolMessageCallback(int lineID, int type, int subEvent, Object... extras) {
    // A fresh Bundle is built for each call and filled only for the message types matched below.
    // Any other type, or null extras, reaches the receiver with an empty Bundle. Extras are read
    // by position, so the sender must supply them in the order each branch expects.
    if (mProtocolMessageCallback != null) {
      Bundle protocolMessageBundle = new Bundle();

      if (extras != null) {
        // Missing strings are stored as empty strings and missing ints as Integer.MIN_VALUE, so a
        // receiver can tell an absent int from a real 0. Example: extras {"cam1", null} for
        // C2C_REGISTER_DONE give peerId=cam1 and token="".
        if (Message.C2C_REGISTER_DONE == type) {
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);
          protocolMessageBundle
              .putString("token", extras[1] == null ? "" : (String) extras[1]);

        } else if (Message.C2C_OUTGOING_STATE == type && SubEvent.C2C_PROCESSING == subEvent) {
          // Only the PROCESSING stage of an outgoing call carries peer details. Any other subEvent
          // for this type gets an empty Bundle.
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);
          protocolMessageBundle
              .putString("localId", extras[1] == null ? "" : (String) extras[1]);
          protocolMessageBundle
              .putInt("authLevel", extras[2] == null ? Integer.MIN_VALUE : (int) extras[2]);
          protocolMessageBundle
              .putString("customInfo", extras[3] == null ? "" : (String) extras[3]);

        } else if (Message.C2C_INCOMING_STATE == type) {
          // Same four-entry layout as the outgoing case, but it is filled for every subEvent.
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);
          protocolMessageBundle
              .putString("localId", extras[1] == null ? "" : (String) extras[1]);
          protocolMessageBundle
              .putInt("authLevel", extras[2] == null ? Integer.MIN_VALUE : (int) extras[2]);
          protocolMessageBundle
              .putString("customInfo", extras[3] == null ? "" : (String) extras[3]);

        } else if (Message.C2C_RELEASE_DONE == type) {
          // Six positional values: ints at indexes 0 to 3, the peer IP as a string at index 4, and
          // the peer port at index 5.
          protocolMessageBundle.putInt("socket", extras[0] == null ? Integer.MIN_VALUE : (int) extras[0]);
          protocolMessageBundle.putInt("mode", extras[1] == null ? Integer.MIN_VALUE : (int) extras[1]);
          protocolMessageBundle.putInt("relayCalleePort",
              extras[2] == null ? Integer.MIN_VALUE : (int) extras[2]);
          protocolMessageBundle.putInt("relayCallerPort",
              extras[3] == null ? Integer.MIN_VALUE : (int) extras[3]);
          protocolMessageBundle.putString("peerIPAddr", extras[4] == null ? "" : (String) extras[4]);
          protocolMessageBundle
              .putInt("peerPort", extras[5] == null ? Integer.MIN_VALUE : (int) extras[5]);

        } else if (Message.C2C_COMMAND_MESSAGE == type) {
          // Command messages and acks both go through processCommandAckOrMsg, which also decodes
          // tagged Base64 payloads.
          protocolMessageBundle = processCommandAckOrMsg(protocolMessageBundle, extras);

        } else if (Message.C2C_COMMAND_ERROR == type) {
          // The first extra is stored as code when it is an Integer; otherwise it is cast to
          // String and stored as peerId. A null first extra takes the string branch and becomes an
          // empty peerId.
          if (!(extras[0] instanceof Integer)) {
            protocolMessageBundle
                .putString("peerId", (String) extras[0] == null ? "" : (String) extras[0]);
          } else {
            protocolMessageBundle
                .putInt("code", extras[0] == null ? Integer.MIN_VALUE : (int) extras[0]);
          }

        } else if (Message.C2C_COMMAND_ACK == type) {
          protocolMessageBundle = processCommandAckOrMsg(protocolMessageBundle, extras);

        } else if (Message.C2C_SEND_IOT_DONE == type) {
          // msg is stored without empty-string substitution, so getString may return null for it.
          protocolMessageBundle.putString("msg", (String) extras[0]);
          protocolMessageBundle.putInt("code",
              extras[1] == null ? Integer.MIN_VALUE : (int) extras[1]);

        } else if (Message.C2C_SEND_IOT_FAIL == type) {
          protocolMessageBundle.putString("msg", (String) extras[0]);
          protocolMessageBundle.putInt("code",
              extras[1] == null ? Integer.MIN_VALUE : (int) extras[1]);

        } else if (Message.C2C_RECV_ALERT == type) {
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);
          protocolMessageBundle.putString("msg", extras[1] == null ? "" : (String) extras[1]);
          protocolMessageBundle
              .putString("appendix", extras[2] == null ? "" : (String) extras[2]);

        } else if (Message.C2C_BYTE_ERROR == type) {
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);

        } else if (Message.C2C_BYTE_MESSAGE == type) {
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);
          // The byte array is stored as given; a null extra leaves the key mapped to null.
          protocolMessageBundle.putByteArray("msg", (byte[]) extras[1]);

        } else if (Message.C2C_BYTE_ACK == type) {
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);
          protocolMessageBundle.putByteArray("msg", (byte[]) extras[1]);

        } else if (Message.C2C_SETUP_DONE == type) {
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);
          protocolMessageBundle
              .putInt("type", extras[1] == null ? Integer.MIN_VALUE : (int) extras[1]);

        } else if (Message.C2C_SETUP_ERROR == type) {
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);
          // error is added only when the sub-event is C2C_ERROR_OCCUR; for any other sub-event,
          // extras[1] is not read.
          if (SubEvent.C2C_ERROR_OCCUR == subEvent) {
            protocolMessageBundle
                .putInt("error", extras[1] == null ? Integer.MIN_VALUE : (int) extras[1]);
          }

        } else if (Message.C2C_CALL_TERMINATED == type || Message.C2C_REQ_CANCELED == type) {
          // Terminated and cancelled calls share one layout: the four call fields plus byeCode at
          // index 4. byeCode defaults to 0 (ByeCode.C2C_WITHOUT_EXPLANATION), not
          // Integer.MIN_VALUE.
          protocolMessageBundle
              .putString("peerId", extras[0] == null ? "" : (String) extras[0]);
          protocolMessageBundle
              .putString("localId", extras[1] == null ? "" : (String) extras[1]);
          protocolMessageBundle
              .putInt("authLevel", extras[2] == null ? Integer.MIN_VALUE : (int) extras[2]);
          protocolMessageBundle
              .putString("customInfo", extras[3] == null ? "" : (String) extras[3]);
          protocolMessageBundle
              .putInt("byeCode", extras[4] == null ? 0 : (int) extras[4]);

        } else if (Message.C2C_RELAY_ALERT == type) {
          protocolMessageBundle
              .putInt("remainTime", extras[0] == null ? 0 : (int) extras[0]);
          protocolMessageBundle
              .putInt("remainTraffic", extras[1] == null ? 0 : (int) extras[1]);
        }
      }

      d("[ProtocolMessageCallback] callback to 'receiveProtocolMessage' method");
      // The receiver's return value goes back unchanged to whatever invoked this method.
      return mProtocolMessageCallback
          .receiveProtocolMessage(lineID, type, subEvent, protocolMessageBundle);
    }
    return null;
  }

  /**
   * Fills peerId, then classifies extras[1]. Text containing B64MSG is treated as binary and
   * anything else as a string. Example: B64MSG;AQID gives type BYTE_TYPE, msg equal to the whole
   * text, and data decoded from AQID; hello gives type STRING_TYPE and msg hello.
   */
  private Bundle processCommandAckOrMsg(Bundle b, Object... extras) {
    if (extras == null) {
      return b;
    }
    b.putString("peerId", extras[0] == null ? "" : (String) extras[0]);
    // The cast has no type check, so extras[1] must be a String or null.
    String receiveMessage = (String) extras[1];

    if (!TextUtils.isEmpty(receiveMessage) && receiveMessage.contains(BASE64_COMMAND_TAG)) {
      byte[] bytes;
      // Strips everything up to and including the first semicolon before decoding.
      String message = parseParamMessage(extras[1]);

      // Text ending in = is decoded as padded Base64; anything else is decoded without padding.
      if (message.endsWith("=")) {
        bytes = Base64.decode(message, Base64.DEFAULT);
      } else {
        bytes = Base64.decode(message, Base64.NO_PADDING);
      }

      // Unlike getExtraBundle, msg here keeps the full text, including the B64MSG prefix.
      b.putString("msg", receiveMessage);
      b.putInt("type", (CommandType.BYTE_TYPE));
      b.putByteArray("data", bytes);
    } else {
      b.putInt("type", (CommandType.STRING_TYPE));
      b.putString("msg", (extras[1] == null ? "" : (String) extras[1]));
    }
    return b;
  }

  /**
   * Returns the text after the first semicolon, or the whole text when there is no semicolon,
   * because indexOf then returns -1 and the substring starts at 0. Example: B64MSG;AQID gives
   * AQID. A null or non-String first argument logs an error and yields an empty string.
   */
  private String parseParamMessage(Object... params) {
    if (params[0] == null) {
      e("parseParamMessage param is null.");
      return "";
    } else if (!(params[0] instanceof String)) {
      e("parseParamMessage param is not message.");
      return "";
    }

    String strMsg = "";
    String sourceMsg = (String) params[0];
    try {
      // The catch keeps a failed substring from propagating; strMsg then stays empty.
      strMsg = sourceMsg.substring(sourceMsg.indexOf(";") + 1, sourceMsg.length());
    } catch (Exception e) {
      e("parseParamMessage failed e = " + e);
    }
    d("parseParamMessage msg = " + strMsg);
    return strMsg;
  }

  /**
   * Reads the first four bytes as a little-endian int. The array must be longer than four bytes;
   * null, or four bytes or fewer, gives Integer.MIN_VALUE. Example: 02 00 00 00 FF gives 2.
   */
  private int parseType(byte[] bytes) {
    byte[] originTypeArray = new byte[4];

    if (bytes != null && bytes.length > 4) {
      System.arraycopy(bytes, 0, originTypeArray, 0, 4);
      return byteArrayToInteger(originTypeArray);
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Returns everything after the four-byte type header, the counterpart of parseType. Null, or an
   * array of four bytes or fewer, gives an empty array rather than null.
   */
  private byte[] parseMessageByteArray(byte[] bytes) {
    byte[] originArray = new byte[]{};

    if (bytes != null && bytes.length > 4) {
      originArray = new byte[bytes.length - 4];
      System.arraycopy(bytes, 4, originArray, 0, originArray.length);
    }
    return originArray;
  }

  /**
   * Forwards an RTP command to the version-1 receiver. The raw bytes are turned into text with the
   * platform default charset, and tagged messages also get a bundle holding the decoded bytes.
   * Returns the receiver's reply, or null when no receiver is set.
   */
  private String StreamCommandCallback(int lineID, int commandType, String tag, byte[] allMessage) {
    if (mStreamCommandCallback != null) {
      d("[StreamCommandCallback] callback to 'receiveCommandStream' method");

      Bundle bundle = getExtraBundle(commandType, tag, allMessage);

      String receiveMessage = new String(allMessage);
      return mStreamCommandCallback
          .receiveCommandStream(lineID, commandType, tag, receiveMessage, bundle);
    }
    return null;
  }

  /**
   * Only MESSAGE and ACK commands whose text contains B64MSG get entries: msg holds the Base64
   * part after the semicolon, type is BYTE_TYPE, and data holds the decoded bytes. Every other
   * command, and plain text, yields an empty Bundle. The marker is searched for in the payload;
   * the tag argument is not consulted.
   */
  private Bundle getExtraBundle(int commandType, String tag, byte[] allMessage) {
    Bundle bundle = new Bundle();
    String receiveMessage = new String(allMessage);
    switch (commandType) {
      case (StreamCommandCallback.RTP_COMMAND_MESSAGE):
      case (StreamCommandCallback.RTP_COMMAND_ACK): {
        if (!TextUtils.isEmpty(receiveMessage) && receiveMessage.contains(BASE64_COMMAND_TAG)) {
          byte[] originMessage;
          String base64Message = parseParamMessage(receiveMessage);

          if (base64Message.endsWith("=")) {
            originMessage = Base64.decode(base64Message, Base64.DEFAULT);
          } else {
            originMessage = Base64.decode(base64Message, Base64.NO_PADDING);
          }

          bundle.putString("msg", base64Message);
          bundle.putInt("type", (CommandType.BYTE_TYPE));
          bundle.putByteArray("data", originMessage);
        }
        break;
      }
    }
    return bundle;
  }

  /**
   * Forwarded only when a StreamStateCallback is set; otherwise the notice is dropped.
   */
  private void StreamStartCallback(int lineID) {
    if (mStreamStateCallback != null) {
      d("[StreamStartCallback] callback to 'onStreamStart' method");
      mStreamStateCallback.onStreamStart(lineID);
    }
  }

  /**
   * Same null check as StreamStartCallback, but it calls onStreamStop.
   */
  private void StreamCloseCallback(int lineID) {
    if (mStreamStateCallback != null) {
      d("[StreamCloseCallback] callback to 'onStopStart' method");
      mStreamStateCallback.onStreamStop(lineID);
    }
  }

  /**
   * Passes its eight arguments to receiveVideoStream in the order received, with no checks or
   * copying here.
   */
  private void VideoStreamCallback(int lineID, byte[] data, int dataSize, int dataType, int timestamp,
      int seqNo, int frameType, int streamType) {
    if (mMediaStreamCallback != null) {
      d("[VideoStreamCallback] callback to 'receiveVideoStream' method");
      mMediaStreamCallback.receiveVideoStream(lineID, data, dataSize, dataType, timestamp, seqNo,
          frameType, streamType);
    }
  }

  /**
   * Drops the frame when no MediaStreamCallback is set; otherwise the data array is handed over as
   * received.
   */
  private void AudioStreamCallback(int lineID, byte[] data, int dataSize, int dataType,
      int timeStamp, int seqNo) {
    if (mMediaStreamCallback != null) {
      d("[VideoStreamCallback] callback to 'receiveAudioStream' method");
      mMediaStreamCallback.receiveAudioStream(lineID, data, dataSize, dataType, timeStamp, seqNo);
    }
  }

  /**
   * 獲取 {@link C2CHandle} 類型的實例，必須使用此方法獲取 C2CHandle 類型的實例
   *
   * @return 返回 {@link C2CHandle} 類型的實例
   */
  public static C2CHandle getInstance() {
    // Created lazily on the first call. The version lines are written with Log.i directly, so they
    // appear even while mLogEnabled is false. getSDKVersion makes a native call during this first
    // construction.
    if (c2cHandle == null) {
      Log.i(LOG_TAG, "Version is " + C2CHandle.VERSION + ", Build " + C2CHandle.BUILD + ", DEV_CODE " + C2CHandle.DEV_CODE);
      c2cHandle = new C2CHandle();
      Log.i(LOG_TAG, "Native c2c library version is " + c2cHandle.getSDKVersion());
    }
    return c2cHandle;
  }

  /**
   * 返回是否會輸出內部 LOG
   *
   * @return <br>> boolean 如果為true 表示會輸出內部Log</br><br>>
   * boolean 如果為false，表示不會輸出內部Log</br>
   */
  public boolean isLogEnabled() {
    return mLogEnabled;
  }

  /**
   * 決定是否要讓內部 LOG 輸出
   *
   * @param logEnabled 如果為true，會將LOG輸出到Logcat中
   */
  public void setLogEnabled(boolean logEnabled) {
    // The flag is set before logging. Turning logging on prints the enabled line; turning it off
    // prints nothing, because i() already sees false.
    mLogEnabled = logEnabled;
    if (logEnabled) {
      i("enabled the log to print.");
    } else {
      i("disabled the log to print");
    }
  }

  // C2C

  /**
   * 初始化匯流排，不給予任何參數
   * <br><font color=red>註：在操作任何 C2C 相關動作前，必須先執行 initialize()</font>
   *
   * @return 初始化結果
   */
  public int initialize() {
    // Passes empty strings for server, account and password to the native initializer.
    int ret = _initialize("", "", "");
    i(String.format("initialize without parameters, return = %d", ret));
    return ret;
  }

  /**
   * 初始化 NTIL 信令伺服器，給予初始位置與預設帳號認證 <br>
   * <font color=red>註：在操作任何 C2C 相關動作前，必須先執行 initialize()</font>
   *
   * @param serverAddr 初始位置
   * @param account    預設帳號
   * @param password   預設密碼
   * @return 初始化結果
   */
  public int initialize(@NonNull String serverAddr, @NonNull String account,
      @NonNull String password) {
    int ret = _initialize(serverAddr, account, password);
    // The log line records the server and account but not the password.
    i(String.format("initialize, return = %d, server = %s, account = %s", ret, serverAddr, account));
    return ret;
  }

  /**
   * 初始化 NTIL 信令伺服器，給予 {@link C2CInitInfo} 物件 <br>
   * <font color=red>註：在操作任何 C2C 相關動作前，必須先執行 initialize()</font>
   *
   * @param c2cInitInfo 註冊資訊管理物件
   * @return 初始化結果
   * @throws NullPointerException c2cInitInfo 或其 avBufferSetup 為 null
   */
  public int initialize(@NonNull C2CInitInfo c2cInitInfo) throws NullPointerException {
    // Null is checked by hand because @NonNull is only an annotation and does not block null at
    // run time. Either check throws before the native call is made.
    if (c2cInitInfo == null) {
      throw new NullPointerException("C2CInitInfo could not is null");
    }
    C2CAVBufferSetup avBufferSetup = c2cInitInfo.avBufferSetup;
    if (avBufferSetup == null) {
      throw new NullPointerException("C2CAVBufferSetup could not is null");
    }
    int ret = _initialize2(c2cInitInfo);
    // The log reads the line and buffer limits back from the setup objects after the native call
    // has returned.
    String logInfo = ", return = " + ret + "\n>> max line = " + c2cInitInfo.getMaxLine() +
        "\n>> server = " + c2cInitInfo.serverAddr + "\n>> account = " +
        c2cInitInfo.regAccount + "\n>> max video frames = " + avBufferSetup.getMaxVideoFrames() +
        ", max video size = " + avBufferSetup.getMaxVideoSize() +
        "\n>> max audio frames = " + avBufferSetup.getMaxAudioFrames() + ", max audio size = " +
        avBufferSetup.getMaxAudioSize();
    i("initialized" + logInfo);
    return ret;
  }

  /**
   * 初始化 NTIL 信令伺服器，給予 {@link C2CInitInfo} 物件 <br>
   * <font color=red>註：在操作任何 C2C 相關動作前，必須先執行 initialize()</font>
   *
   * @param c2cInitInfo 註冊資訊管理物件
   * @return 初始化結果
   * @deprecated 已被 {@link #initialize(C2CInitInfo)} 取代
   */
  @Deprecated
  public int initialize2(@NonNull C2CInitInfo c2cInitInfo) {
    // Gives the same checks and the same result as initialize(C2CInitInfo).
    return initialize(c2cInitInfo);
  }

  /**
   * 解除 C2C 元件 <br>
   * <font color=red>註：當有關 C2C 協議的功能已完成，應當呼叫此方法釋放資源</font>
   *
   * @return 結果訊息
   */
  public int deInitialize() {
    int ret = _deInitialize();
    i("deInitialized, return = " + ret);
    return ret;
  }

  /**
   * 設定本地憑證
   *
   * @param serialNO 帳號
   * @param modelId  認證資訊
   * @param lineID   識別號
   * @return 結果訊息
   */
  public int setLocalAuthentication(@NonNull String serialNO, @NonNull String modelId,
      int lineID) {
    // Logs the serial number and line ID but not the model ID.
    int ret = _setLocalAuthentication(serialNO, modelId, lineID);

    i("set local authentication, return = " + ret + ", account = " + serialNO +
        ", id = " + lineID);
    return ret;
  }

  /**
   * 設定媒體加密
   *
   * @param flag 加密設定
   * @return 結果訊息
   */
  public int setMediaEncryption(int flag) {
    int ret = _setMediaEncryption(flag);
    i("set media encryption, return = " + ret);
    return ret;
  }

  /**
   * 返回是否已啟用本地身分驗證
   *
   * @return 狀態結果，若為true，表示已啟用；若為false，表示未啟用
   */
  public boolean isLocalAuthenticationEnabled() {
    return mLocalAuthenticationEnabled;
  }

  /**
   * 透過此方法，指定是否啟用本地身分驗證
   *
   * @param applied 若為true，將會啟用；若為false，將不啟用
   */
  public void setLocalAuthenticationEnabled(boolean applied) {
    // The native switch is applied first and the cached flag second, so
    // isLocalAuthenticationEnabled reports the last value requested through this method.
    _enableLocalAuthentication(applied);
    mLocalAuthenticationEnabled = applied;
    i("set local authentication enabled is " + applied);
  }

  /**
   * 指定是否啟用本地身分驗證
   *
   * @param applied 若為true，將會啟用；若為false，將不啟用
   * @deprecated 已被 {@link #setLocalAuthenticationEnabled(boolean)} 取代
   */
  @Deprecated
  public void enableLocalAuthentication(boolean applied) {
    setLocalAuthenticationEnabled(applied);
  }

  /**
   * 透過給定的 NTIL 伺服器位置、帳號、密碼訊息，進行註冊到 NTIL 伺服器 <br>
   * <font color=red>註：進行 C2C 連線前，必須先向 NTIL 伺服器註冊帳號</font>
   *
   * @param server   NTIL 伺服器位置
   * @param account  註冊帳號
   * @param password 註冊密碼
   * @return 結果訊息
   */
  public int startRegisterProcess(@NonNull String server, @NonNull String account,
      @NonNull String password) {
    // Returns the native result directly; the log records only the server and account.
    int ret = _startRegisterProcess(server, account, password);
    i("start register process, server = " + server +
        ", account = " + account);
    return ret;
  }

  /**
   * 透過給定的 NTIL 伺服器位置、帳號、密碼和驗證碼，進行註冊到伺服器
   *
   * @param server   NTIL伺服器位置
   * @param account  註冊帳號
   * @param password 註冊密碼
   * @param token    驗證碼
   * @return 結果訊息
   */
  public int startRegisterProcess(@NonNull String server, @NonNull String account,
      @NonNull String password, @NonNull String token) {
    int ret = _startRegisterProcess2(server, account, password, token);
    i("start register process, server = " + server + ", account = " + account);
    return ret;
  }

  /**
   * 從 NTIL 伺服器中註銷
   *
   * @return 結果訊息
   */
  public int startLogoutProcess() {
    int ret = _startLogoutProcess();
    i("startLogoutProcess");
    return ret;
  }

  /**
   * 中斷呼叫或連線 <br>
   * <font color=red>註：在連線期間，可透過此方法強制中斷呼叫或連線，退出 C2C 通訊</font>
   *
   * @param lineID 會議ID
   * @return 結果訊息
   */
  public int terminateConnection(int lineID) {
    int ret = _terminateConnection(lineID);
    i("terminate connection, return = " + ret + ", lineId = " + lineID);
    return ret;
  }

  public int startConnection(@NonNull String peerId, @NonNull String account,
      @NonNull String password) {
    // Shortcut that uses an empty assistant message and the normal, non-forced connection path.
    return startConnection(peerId, account, password, "", false);
  }

  /**
   * 發起 C2C 連線動作，可帶入介接內容，用以傳遞給收訊端
   *
   * @param peerId       設備序號
   * @param account      認證帳號
   * @param password     認證密碼
   * @param assistantMsg 介接內容
   * @return 結果訊息
   */
  public int startConnection(@NonNull String peerId, @NonNull String account,
      @NonNull String password, @NonNull String assistantMsg) {
    return startConnection(peerId, account, password, assistantMsg, false);
  }

  /**
   * 透過給定的資訊，產生 UID
   *
   * @param suffix 子碼
   * @param serial 序號
   * @return 產生的 UID
   */
  public String generateBundleUID(@NonNull String suffix, @NonNull String serial) {
    return _generateBundleUID(suffix, serial);
  }

  public void setLanModeCommunication(int mode) {
    _setLanModeCommunication(mode);
  }

  /**
   * 發起 C2C 連線動作，可帶入介接內容，用以傳遞給收訊端
   *
   * @param peerId         設備序號
   * @param account        認證帳號
   * @param password       認證密碼
   * @param people         附帶資訊
   * @param forcedRelayMod 連線方式，true 強制透過 Relay 連線，false 一般連線
   * @return 結果訊息
   */
  public int startConnection(@NonNull String peerId,
      @NonNull String account,
      @NonNull String password,
      @NonNull String people,
      boolean forcedRelayMod) {
    int ret;
    // forcedRelayMod chooses between two native entry points. Both receive the same four strings,
    // and their result is returned as is.
    if (forcedRelayMod) {
      ret = _startConnectionEnforceRelay(peerId, account, password, people);
      String relay = "\n>> return = " + ret +
          "\n>> peerId = " + peerId + "\n>> account = " + account +
          "\n>> message = " + people;
      i("start connection enforce relay" + relay);
    } else {
      ret = _startConnection(peerId, account, password, people);
      String logInfo = "\n>> return = " + ret +
          "\n>> peerId = " + peerId + "\n>> authAccount = " + account +
          "\n>> callMsg = " + people;
      i("start connection" + logInfo);
    }
    return ret;
  }

  /**
   * 進行透過 Relay 連線置換為 p2p 連線
   *
   * @param lineId 會議號碼
   * @return 結果訊息
   */
  public int enforceRelaySwitchToP2P(int lineId) {
    return _enforceRelaySwitchToP2P(lineId);
  }

  public String getRegistrationUID(@NonNull String serial, @NonNull String username) {
    String uid = _getRegistrationUID(serial, username);
    // Logs serial under the label suffix and username under the label domain, matching the native
    // parameter names.
    i("get registration uid = " + uid + ", suffix = " + serial +
        ", domain = " + username);
    return uid;
  }

  public String getRegistrationPassword(@NonNull String uid) {
    String password = _getRegistrationPassword(uid);
    i("get registration password, uid = " + uid);
    return password;
  }

  public int getAuthLevel(int lineID) {
    return _getAuthLevel(lineID);
  }

  /**
   * 重新進行註冊
   *
   * @return 結果訊息
   */
  public int refreshRegisterProcess() {
    return _refreshRegisterProcess();
  }

  /**
   * 設定由服務提供者處理的通知
   *
   * @param notificationId 通知識別碼，不可為 null
   * @param exceedingCount 通知代碼
   * @return 結果訊息
   */
  public int setNotificationByProvider(@NonNull String notificationId, int exceedingCount) {
    // An explicit check, because the annotation alone does not reject null; a null id throws
    // before any native call.
    if (notificationId == null) {
      throw new NullPointerException("obj is null");
    } else {
      return _setNotificationByProvider(notificationId, exceedingCount);
    }
  }

  /**
   * 向指定用戶發送通知
   *
   * @param peerId         對方識別碼
   * @param notificationId 通知識別碼
   * @param exceedingCount 通知代碼
   * @param detail         詳細內容
   * @return 結果訊息
   */
  public int sendNotification2DesignatedUser(@NonNull String peerId,
      @NonNull String notificationId,
      int exceedingCount,
      @NonNull String detail) {
    return _sendNotification2DesignatedUser(peerId, notificationId, exceedingCount, detail);
  }

  public String generatePasswordMD5(@NonNull String uid, @NonNull String originalPassword) {
    return _generatePasswordMD5(uid, originalPassword);
  }

  /**
   * Example: a timestamp of 5,250 ms becomes 5 s, because long division drops the fraction before
   * the int cast.
   */
  public String createHubSignature(@NonNull String uid, @NonNull String password, @NonNull long timestamp) {
    // 毫秒轉換為秒，再截斷為 int
    long seconds = timestamp / (long) 1000;
    return _createHubSignature(uid, password, (int) seconds);
  }

  public String createCameraSignature(@NonNull String uid, @NonNull String password, @NonNull long timestamp) {
    // Uses the same millisecond-to-second conversion as createHubSignature before the native
    // signing call.
    return _createCameraSignature(uid, password, (int) (timestamp / (long) 1000));
  }

  public String createCameraWithHubSignature(@NonNull String uidCamera, @NonNull String password ,@NonNull String uidHub ,@NonNull long timestamp) {
    return _createCameraWithHubSignature(uidCamera, password, uidHub, (int) (timestamp / (long) 1000));
  }

  /**
   * 向指定設備發送二進制(byte array)指令
   *
   * @param peerId         設備ID
   * @param authAccount    認證帳號，為 null 時視為空字串
   * @param authPassword   認證密碼，為 null 時視為空字串
   * @param commandMessage 二進制指令
   * @param dataSize       二進制指令實際大小
   * @return 結果訊息
   * @throws NullPointerException     peerId or message byte array is null
   * @throws IllegalArgumentException Data size is negative
   * @throws IndexOutOfBoundsException Data size over byte array size
   */
  public int sendByteCommand(@NonNull String peerId,
      @NonNull String authAccount,
      @NonNull String authPassword,
      byte[] commandMessage,
      int dataSize) throws NullPointerException {
    // Checks run in order. A null peerId throws. A null account or password becomes an empty
    // string with a warning. The array must be non-null, and dataSize must lie between 0 and the
    // array length inclusive. Example: a 10-byte array accepts dataSize 10 but throws
    // IndexOutOfBoundsException for 11.
    if (peerId == null) {
      e("sendByteCommand : peerId is null");
      throw new NullPointerException("sendByteCommand : peerId is null");
    } else if (authAccount == null) {
      authAccount = "";
      w("sendByteCommand : account is null");
    }
    if (authPassword == null) {
      authPassword = "";
      w("sendByteCommand : password is null");
    }
    if (commandMessage == null) {
      e("sendByteCommand : cmdMsg is null");
      throw new NullPointerException("sendByteCommand : cmdMsg is null");
    } else if (dataSize < 0) {
      String msg = "sendByteCommand : cmdSize is negative, cmdSize = " + dataSize;
      e(msg);
      throw new IllegalArgumentException(msg);
    } else if (dataSize > commandMessage.length) {
      String msg = "sendByteCommand : cmdMsg size over cmdMsg array, array length = " +
          commandMessage.length + ", cmdSize = " + dataSize;
      e(msg);
      throw new IndexOutOfBoundsException(msg);
    }
    // The whole array is passed together with dataSize. The log records the size but not the
    // content or the password.
    int ret = _sendByteCommand(peerId, authAccount, authPassword, commandMessage, dataSize);
    d("send byte command, return = " + ret + ", peerId = " + peerId + ", account = "
        + authAccount + ", cmdSize = " + dataSize);
    return ret;
  }

  /**
   * 透過當前 C2C 連線發送二進制(byte array)指令
   *
   * @param line           連線ID
   * @param commandMessage 二進制指令
   * @param dataSize       二進制指令實際大小
   * @return 結果訊息
   */
  public int sendByteCommandViaConnection(int line, @NonNull byte[] commandMessage, int dataSize) {
    // Unlike sendByteCommand, no arguments are checked here before the native call.
    int ret = _sendByteCommandViaConnection(line, commandMessage, dataSize);
    d("send byte command via connection, return = " + ret + ", line = " + line +
        ", cmdSize = " + dataSize);
    return ret;
  }

  @Deprecated
  public int setNotification(@NonNull String peerId, @NonNull String people, int exceedingCount) {
    // Only the id and code are checked: a null id or a negative code throws before native code
    // runs.
    validateNotificationParams(peerId, exceedingCount);
    return _setNotification(peerId, people, exceedingCount);
  }

  /**
   * 設置通知內容
   *
   * @param accessUid 通知識別碼
   * @param peerId    對方識別碼
   * @param code      通知代碼
   * @return 結果訊息
   * @deprecated replace by
   *      {@link #setC2CNotification(String, String, String, String, int, String)}
   */
  @Deprecated
  public int setC2CNotification(@NonNull String accessUid, @NonNull String peerId, int code) {
    validateNotificationParams(accessUid, code);
    return _setC2CNotification(accessUid, peerId, code);
  }

  /**
   * @deprecated replace by
   *      {@link #setNotification(String, String, String, String, int, String)}
   */
  @Deprecated
  public int setNotification(@NonNull String peerId, @NonNull String people, int exceedingCount,
      @NonNull String detail) {
    validateNotificationParams(peerId, exceedingCount);
    return _setNotification2(peerId, people, exceedingCount, detail);
  }

  /**
   * @deprecated replace by
   * {@link #setC2CNotification(String, String, String, String, int, String)}
   */
  @Deprecated
  public int setC2CNotification(@NonNull String accessUid, @NonNull String peerId, int exceedingCount,
      @NonNull String detail) {
    validateNotificationParams(accessUid, exceedingCount);
    return _setC2CNotification2(accessUid, peerId, exceedingCount, detail);
  }

  public int setNotification(@NonNull String destUid, @NonNull String account,
      @NonNull String password, @NonNull String serial,
      int exceedingCount, @NonNull String detail) {
    validateNotificationParams(destUid, exceedingCount);
    return _setNotification3(destUid, account, password, serial, exceedingCount, detail);
  }

  /**
   * Shared guard for the setNotification and setC2CNotification overloads. A null id throws
   * NullPointerException and a negative code throws IllegalArgumentException; 0 and above are
   * accepted.
   */
  private void validateNotificationParams(String notifyId, int code) {
    if (notifyId == null) {
      throw new NullPointerException("'notifyId' can not be null");
    }
    if (code < 0) {
      throw new IllegalArgumentException("'code' can not be negative value");
    }
  }

  public int setC2CNotification(@NonNull String destUid, @NonNull String account,
      @NonNull String password, @NonNull String serial, int exceedingCount,
      @NonNull String detail) {
    validateNotificationParams(destUid, exceedingCount);
    return _setC2CNotification3(destUid, account, password, serial, exceedingCount, detail);
  }

  public int queryNotification(@NonNull String notificationId, @NonNull String details) {
    return _queryNotification(notificationId, details);
  }

  public int resetAllNotification() {
    return _resetAllNotification();
  }

  public int sendCommandByRtp(int lineId, @NonNull String messageKey, @NonNull String messageValue,
      boolean enableSeqNumber) {
    return _sendCommandByRtp(lineId, messageKey, messageValue, enableSeqNumber);
  }

  @Deprecated
  public int sendCommandByRtp(int lineId, @NonNull String messageKey, @NonNull String messageValue) {
    // The deprecated path stays on the older native method, which has no sequence-number option.
    return sendCommandByRtp_StringArgs(lineId, messageKey, messageValue);
  }

  @Deprecated
  public int sendCommandByRtp(int lineId, int dataType, @NonNull byte[] bytes, int messageSize) {
    return sendCommandByRtp_ByteArgs(lineId, dataType, bytes, messageSize);
  }

  /**
   * Wraps the bytes as typed binary text and sends it under the B64MSG tag. Example: msgType 2
   * with 3 data bytes gives the 7-byte buffer 02 00 00 00 plus the data, which is Base64-encoded
   * and prefixed with B64MSG;.
   */
  public int sendCommandByRtpWithType(int lineId, int msgType, @NonNull byte[] bytes, int messageSize,
      boolean enableSeqNumber) {
    return sendCommandByRtp(lineId, BASE64_COMMAND_TAG,
        generateTypeCommand(msgType, bytes, messageSize),
        enableSeqNumber);
  }

  public int sendCommandByProtocol(@NonNull String peerId,
      @NonNull String account,
      @NonNull String password,
      @NonNull String message) {
    // The choice depends only on whether enableVersion2 has been called: version 2 uses its own
    // native method, otherwise the string-argument native method is used.
    if (mUseVersion2) {
      return _sendCommandByProtocol(peerId, account, password, message);
    }
    return sendCommandByProtocol_StringArgs(peerId, account, password, message);
  }

  @Deprecated
  public int sendCommandByProtocol(@NonNull String peerId,
      @NonNull String account,
      @NonNull String passwod,
      int dataType,
      @NonNull byte[] bytes,
      int messageSize) {
    return sendCommandByProtocol_ByteArgs(peerId, account, passwod, dataType, bytes, messageSize);
  }

  public int sendCommandByProtocolWithType(@NonNull String peerId, @NonNull String account,
      @NonNull String password, int msgType, @NonNull byte[] bytes, int messageSize) {
    // Builds the same tagged Base64 text as sendCommandByRtpWithType and sends it through
    // sendCommandByProtocol, so the version-2 switch applies here too.
    return sendCommandByProtocol(peerId, account, password,
        generateTypeCommand(msgType, bytes, messageSize));
  }

  // 前 4 bytes 為 little-endian 的類型值，其後接資料內容
  private byte[] generateByteArray(int msgType, byte[] bytes, int messageSize) {
    // Allocates messageSize plus four bytes. messageSize must not exceed bytes.length, or
    // arraycopy throws IndexOutOfBoundsException. With null bytes the payload stays zero-filled;
    // for example, null bytes with messageSize 3 give 7 bytes, the last three zero.
    byte[] originByteArray = new byte[messageSize + 4];

    System.arraycopy(integerToByteArray(msgType), 0, originByteArray, 0, 4);
    if (bytes != null) {
      System.arraycopy(bytes, 0, originByteArray, 4, messageSize);
    }
    return originByteArray;
  }

  private byte[] integerToByteArray(int data) {
    // Little-endian, so 258 becomes 02 01 00 00.
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data).array();
  }

  private int byteArrayToInteger(byte[] data) {
    // Inverse of integerToByteArray. It reads the first four bytes of the array, so 02 01 00 00
    // gives 258.
    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  private String generateTypeCommand(int msgType, byte[] bytes, int messageSize) {
    byte[] originArray = generateByteArray(msgType, bytes, messageSize);

    // Base64.DEFAULT inserts line breaks into long output. The encoded text is placed after the
    // marker and a semicolon exactly as produced.
    String base64Message = Base64.encodeToString(originArray, Base64.DEFAULT);
    return BASE64_COMMAND_TAG + ";" + base64Message;
  }

  /**
   * Null counts as length 0.
   */
  private int getByteArrayLength(byte[] array) {
    if (array == null) {
      return 0;
    }
    return array.length;
  }

  public int sendCommandByProtocolViaConnection(int line, @NonNull String message) {
    // Same version switch as sendCommandByProtocol, but it addresses an existing connection's line
    // instead of a peer with credentials.
    if (mUseVersion2) {
      return _sendCommandByProtocolViaConnection(line, message);
    }
    return sendCommandByProtocolViaConnection_StringArgs(line, message);
  }

  @Deprecated
  public int sendCommandByProtocolViaConnection(int line, int dataType, @NonNull byte[] bytes,
      int messageSize) {
    return sendCommandByProtocolViaConnection_ByteArgs(line, dataType, bytes, messageSize);
  }

  @Deprecated
  public int sendCommandByProtocolWithTypeViaConnection(int line, int dataType, @NonNull byte[] bytes,
      int messageSize) {
    return sendCommandByProtocolViaConnection(line, generateTypeCommand(dataType, bytes, messageSize));
  }

  @Deprecated
  public int sendCommand(@NonNull C2CChannel channel, C2CCommand commandObj) throws RuntimeException {

    // Resolves the concrete channel and command types first. Any other type throws
    // ClassCastException before the numeric codes are read.
    RTPChannel rtpChannel = null;
    ProtocolChannel protocolChannel = null;

    if (channel instanceof RTPChannel) {
      rtpChannel = (RTPChannel) channel;

    } else if (channel instanceof ProtocolChannel) {
      protocolChannel = (ProtocolChannel) channel;

    } else {
      throw new ClassCastException(
          "Could not find \"Channel\" class, you must implement the \"Channel\" class.");
    }

    StringCommand strCommand = null;
    ByteArrayCommand byteCommand = null;
    if (commandObj instanceof StringCommand) {
      strCommand = (StringCommand) commandObj;

    } else if (commandObj instanceof ByteArrayCommand) {
      byteCommand = (ByteArrayCommand) commandObj;

    } else {
      throw new ClassCastException(
          "Could not find \"Command\" class, you must implement the \"Channel\" class.");
    }

    // The concrete type and the numeric code must agree. For instance, an RTPChannel whose
    // getChannel returns 2 falls through to the final IllegalArgumentException.
    int channelType = channel.getChannel();
    int command = commandObj.getCommandStructure();

    // 頻道類型：1 = RTP，2 = Protocol，3 = 連線；指令結構：1 = 字串，2 = 字節數組
    if (rtpChannel != null && 1 == channelType) {
      if (strCommand != null && 1 == command) {
        return sendCommandByRtp(rtpChannel.getLine(), strCommand.getTag(), strCommand.getCommand());

      } else if (byteCommand != null && 2 == command) {
        return sendCommandByRtp(rtpChannel.getLine(), byteCommand.getDataType(),
            byteCommand.getData(), byteCommand.getLength());

      } else {
        throw new IllegalArgumentException(
            "Could not find the command identification, you must define the command type");
      }

    } else if (protocolChannel != null && 2 == channelType) {
      if (strCommand != null && 1 == command) {
        return sendCommandByProtocol(protocolChannel.getPeerId(), protocolChannel
                .getLoginAccount(),
            protocolChannel.getLoginPassword(), strCommand.getCommand());

      } else if (byteCommand != null && 2 == command) {
        return sendCommandByProtocol(protocolChannel.getPeerId(), protocolChannel
                .getLoginAccount(),
            protocolChannel.getLoginPassword(), byteCommand.getDataType(), byteCommand.getData(),
            byteCommand.getLength());

      } else {
        throw new IllegalArgumentException(
            "Could not find the command identification, you must define the command type");
      }

    } else if (protocolChannel != null && 3 == channelType) {
      if (strCommand != null && 1 == command) {
        // Channel type 3 also uses ProtocolChannel, but it sends through the channel's line
        // instead of the peer ID and credentials.
        return sendCommandByProtocolViaConnection(protocolChannel.getLine(),
            strCommand.getCommand());

      } else if (byteCommand != null && 2 == command) {
        return sendCommandByProtocolViaConnection(protocolChannel.getLine(),
            byteCommand.getDataType(), byteCommand.getData(), byteCommand.getLength());

      } else {
        throw new IllegalArgumentException(
            "Could not find the command identification, you must define the command type");
      }

    } else {
      throw new IllegalArgumentException(
          "Could not find the channel identification, you must define the channel type");
    }
  }

  @Deprecated
  public int prepareGetResource(String peerId, String account, String password) {
    // Opens a connection on the normal path with a fixed assistant message.
    return startConnection(peerId, account, password, "p=2;");
  }

  @Deprecated
  public int startGetResource(int pnsLineMain, String json) {
    return sendCommandByProtocolViaConnection(pnsLineMain, json);
  }

  /**
   * Private overload that every public IoT method reaches in the end; all of them pass an empty
   * peerId and an id of 0.
   */
  private int sendIoTControlDesired(String peerId, @NonNull String peerUid,
      String account, @NonNull String verifyCode, @NonNull int id) {
    return _sendIoTCtrlDesired(peerId, peerUid, account, verifyCode, id);
  }

  public int sendIoTControlDesired(@NonNull String peerUid, String verifyCode,
      @NonNull String token) {
    // Arguments shift by position: verifyCode fills the account slot and token fills the
    // verify-code slot of the private overload.
    return sendIoTControlDesired("", peerUid, verifyCode, token, 0);
  }

  public int setWaitIoTAckExtendTimeout(@NonNull int tmoinMs) {
    return _setWaitIoTAckExtendTimeout(tmoinMs);
  }

  public int sendIoTControlDesired(@NonNull String peerUid, @NonNull String notificationId) {
    // Passes an empty verify code, so notificationId ends up as the token.
    return sendIoTControlDesired(peerUid, "", notificationId);
  }

  public int sendIoTControlDesiredWithHub(@NonNull String ediNo, @NonNull String serialNo,
      @NonNull String notificationId) {
    return sendIoTControlDesiredWithHub(ediNo, serialNo, "", notificationId);
  }

  public int sendIoTControlDesiredWithHub(@NonNull String ediNo, @NonNull String serialNo,
      String verifyCode, @NonNull String notificationId) {
    // Builds the peer UID from ediNo and serialNo with generateBundleUID, a native call, before
    // sending.
    return sendIoTControlDesired("", generateBundleUID(ediNo, serialNo), verifyCode, notificationId, 0);
  }

  /**
   * 取得 C2C 函式庫目前版本
   * @return native 函式庫的版本字串
   */
  public String getSDKVersion() {
    return getVersionString();
  }

  /**
   * 新增事件監聽器
   */
  public synchronized void addListener(C2CListener listener) {
    // Adding a listener that is already present has no effect; dispatch methods iterate this same
    // set.
    listenerSet.add(listener);
  }

  /**
   * 移除事件監聽器
   */
  public synchronized void removeListener(C2CListener listener) {
    listenerSet.remove(listener);
  }

  /**
   * 查詢特定事件監聽器是否存在
   */
  public synchronized boolean isAddedListener(C2CListener listener) {
    return listenerSet.contains(listener);
  }

  public long getLastServerTimestamps() {
    return _getLastServerTimestamps();
  }

  /**
   * Maps the native codes to C2CEvent and C2CSubEvent constants by value, and each loop keeps the
   * last match. An unknown eventCode leaves getEvent null, and that null is still delivered to
   * every listener. A subCode of 0 leaves the event's sub-event untouched, while an unknown
   * nonzero subCode sets it to null.
   */
  private synchronized void onMessage(int line, int eventCode, int subCode) {
    C2CEvent[] c2cEvents = C2CEvent.values();

    C2CEvent getEvent = null;

    for (C2CEvent c2cs : c2cEvents) {
      if (c2cs.intValue() == eventCode) {
        getEvent = c2cs;
      }
    }

    if (getEvent != null) {
      getEvent.setLine(line);
    }

    // sub event code
    if (subCode != 0) {
      C2CSubEvent c2cSubEvent = null;
      for (C2CSubEvent c2cSubEvents : C2CSubEvent.values()) {
        if (c2cSubEvents.code == subCode) {
          c2cSubEvent = c2cSubEvents;
        }
      }

      if (getEvent != null) {
        getEvent.setSubEvent(c2cSubEvent);
      }
    }

    callbackEvent(getEvent);
  }

  /**
   * Looks up the payload type by code, falling back to UNKNOWN, then builds one frame object and
   * hands that same object to every listener.
   */
  private void onAudioFrame(int line, byte[] bytes, int dataSize, int dataType, int timestamp, int seqNo) {

    com.norvevia.c2c.PayloadType[] payloadTypeArray = com.norvevia.c2c.PayloadType.values();
    com.norvevia.c2c.PayloadType getType = com.norvevia.c2c.PayloadType.UNKNOWN;

    for (com.norvevia.c2c.PayloadType payType : payloadTypeArray) {
      if (payType.code == dataType) {
        getType = payType;
      }
    }

    BaseAudioFrame frame = new BaseAudioFrame(line, bytes, dataSize, getType, timestamp, seqNo);
    for (C2CListener listener : listenerSet) {
      listener.receiveAudio(frame);
    }
  }

  private void onVideoStreamProcess(int line, byte[] bytes, int dataSize, int dataType, int timestamp,
      int seqNo, int frameType, int streamType) {

    com.norvevia.c2c.PayloadType[] payloadTypeArray = com.norvevia.c2c.PayloadType.values();
    // Unlike the audio path, there is no UNKNOWN fallback here: an unmatched code leaves the
    // frame's payload type null.
    com.norvevia.c2c.PayloadType getType = null;

    for (com.norvevia.c2c.PayloadType payType : payloadTypeArray) {
      if (payType.code == dataType) {
        getType = payType;
      }
    }
    BaseVideoFrame frame = new BaseVideoFrame(line, bytes, dataSize, frameType, getType, timestamp,
        streamType, seqNo);

    for (C2CListener listener : listenerSet) {
      listener.receiveVideo(frame);
    }
  }

  /**
   * RTP string commands carry a string tag, and the channel records only the line.
   */
  private void onRecvRtpStringCommand(int line, int cmdType, String tag, String cmdText) {
    RTPChannel channel = new RTPChannel(line);

    StringCommand command = new StringCommand(tag, cmdText);
    command.setComandType(cmdType);

    callbackCommand(channel, command);
  }

  /**
   * Binary RTP commands come with an int tag and an explicit length, both passed to
   * ByteArrayCommand.
   */
  private void onRecvRtpByteCommand(int line, int cmdType, int tag, byte[] data, int length) {

    RTPChannel channel = new RTPChannel(line);

    ByteArrayCommand command =
        new ByteArrayCommand(cmdType, tag, data, length);

    callbackCommand(channel, command);
  }

  /**
   * Protocol commands carry the sending peer's ID in the channel and have no tag.
   */
  private void onRecvProtocolStringCommand(int line, int cmdType, String peerId, String cmdText) {
    ProtocolChannel channel = new ProtocolChannel(line, peerId);

    StringCommand command = new StringCommand(cmdText);
    command.setComandType(cmdType);

    callbackCommand(channel, command);
  }

  private void onRecvProtocolByteCommand(int line, int cmdType, String peerId, int tag,
      byte[] data, int length) {
    ProtocolChannel channel = new ProtocolChannel(line, peerId);

    ByteArrayCommand command =
        new ByteArrayCommand(cmdType, tag, data, length);

    callbackCommand(channel, command);
  }

  /**
   * Always raised as C2C_RECV_ALERT; the line and a NotificationPacket are set on that constant
   * before dispatch.
   */
  private void ProtocolMessageNotification(int lineID, String peerUid, String detail) {
    NotificationPacket notificationObj = new NotificationPacket(lineID, peerUid, detail);

    C2CEvent event = C2CEvent.C2C_RECV_ALERT;
    event.setLine(lineID);
    event.setNotificationPacket(notificationObj);

    callbackEvent(event);
  }

  /**
   * Dispatches on the runtime type of getObj. Call info goes to the event matching messageCode,
   * resource info is always reported as C2C_RELEASE_DONE, and extra info as C2C_REGISTER_DONE. Any
   * other object, including null, is dropped without a callback.
   */
  private synchronized void callback_C2CObject(int line, Object getObj, int messageCode, int subEvent) {

    if (getObj instanceof C2CCallInfo) {
      C2CCallInfo callInfo = (C2CCallInfo) getObj;

      C2CEvent getEvent = null;

      for (C2CEvent c2cs : C2CEvent.values()) {
        if (messageCode == c2cs.intValue()) {
          getEvent = c2cs;
        }
      }

      if (getEvent != null) {
        getEvent.setLine(line);

        // Only the PROCESSING sub-event is applied; other subEvent values are not set on the
        // event.
        if (C2CSubEvent.C2C_PROCESSING.code == subEvent) {
          getEvent.setSubEvent(C2CSubEvent.C2C_PROCESSING);
        }

        getEvent.setCallInfo(callInfo);
      }

      // Runs even when no event matched, in which case listeners receive null.
      callbackEvent(getEvent);

    } else if (getObj instanceof C2CResourceInfo) {
      C2CResourceInfo resInfo = (C2CResourceInfo) getObj;

      C2CEvent event = C2CEvent.C2C_RELEASE_DONE;
      event.setLine(line);
      event.setResourceInfo(resInfo);

      callbackEvent(event);

    } else if (getObj instanceof C2CExtraInfo) {
      C2CExtraInfo extraInfo = (C2CExtraInfo) getObj;

      C2CEvent event = C2CEvent.C2C_REGISTER_DONE;
      event.setLine(line);
      event.setExtraInfo(extraInfo);

      callbackEvent(event);
    }
  }

  /**
   * Every listener receives the same event object in the set's iteration order. An exception
   * thrown by one listener stops delivery to the rest.
   */
  private synchronized void callbackEvent(C2CEvent evt) {
    for (C2CListener listener : listenerSet) {
      listener.receiveMessage(evt);
    }
  }

  /**
   * Same loop as callbackEvent, but for commands.
   */
  private synchronized void callbackCommand(C2CChannel channel, C2CCommand command) {
    for (C2CListener listener : listenerSet) {
      listener.receiveCommand(channel, command);
    }
  }

  /**
   * The native methods from here on have no Java body. The public ones are called directly by
   * users of this class, without the checks or logging that the wrappers above add.
   */
  public native int acceptCurrentRequest(int lineID);

  public native int getMaxRtpCommandSize();

  public native int getMaxByteCommandSize();

  public native void enableExtension();

  private native int _setNotificationByProvider(String notifyId, int code);

  private native int _sendNotification2DesignatedUser(String peerId, String notifyId,
      int code, String detail);

  public native int getMaxSupportedMediaLine();

  @Deprecated
  public native int releaseSocketControl(int socket);

  public native int setDefaultSocketBufferSize(int size);

  public native int setTcpRelayFirst(boolean flag);

  public native int getReferenceRandomString(int lineID, String seed, int length);

  public native void mediaBufferReset(int lineID);

  public native int redoRegistration();

  public native int videoPutInData(
      int lineID, byte[] videoData, int dataSize, int dataType,
      int keyFrameInfo, int keyNo, int timestamp, int payloadType,
      int width, int height);

  public native int audioPutInData(
      int lineID, byte[] audioData, int dataSize, int dataType,
      int code, int level, int flag);

  public native int setStrictnessOfQoS(int lineID, int qos);

  public native int setLowBandwidthMode(int lineID, boolean flag);

  public native void stopMediaSession(int lineID);

  public native void stopAllMediaSession();

  public native boolean isMediaSessionAlive(int lineID);

  public native boolean isAnyMediaSessionAlive();

  public native int setPacketLossEventTriggerDuration(int duration);

  public native int queryTransmissionMode(int lineID);

  // core C2C

  public native boolean showDebugMessage(boolean enabled);

  public native int setRegistrationPollingMode(int mode);

  /**
   * Called only from enableVersion2, which also sets mUseVersion2.
   */
  private native void _enableVersion2();

  /**
   * Called only from setStreamStateCallback, after the callback field has been assigned.
   */
  private native void _streamingCallback();

  @Deprecated
  public String getModuleVersion() {
    // Returns the Java-side VERSION constant, whereas getSDKVersion asks the native library.
    return VERSION;
  }

  public native int rejectCurrentRequest(int lineID);

  private native int _setLocalAuthentication(String account_str, String pwd_str, int ch);

  private native void _enableLocalAuthentication(boolean enabled);

  private native int _setMediaEncryption(int flag);

  public native int sendAlert(String srcDomain, int alertType, String checksum);

  /**
   * Reached only from the deprecated sendCommandByRtp overloads, directly or through sendCommand.
   */
  @Deprecated
  private native int sendCommandByRtp_StringArgs(int lineID, String tag,
      String cmdMessage);

  @Deprecated
  private native int sendCommandByRtp_ByteArgs(int lineID, int flag, byte[] bytes,
      int length);

  /**
   * The variant with a sequence-number switch, reached from sendCommandByRtp and
   * sendCommandByRtpWithType.
   */
  private native int _sendCommandByRtp(int lineID, String tag, String message, boolean enableSeqNumber);

  private native int _initialize(String server, String account, String pwd);

  private native int _initialize2(C2CInitInfo initInfo);

  private native int _deInitialize();

  private native int _startRegisterProcess(String server, String account, String password);

  private native int _startRegisterProcess2(
      String server, String reg_account, String pwd_str, String token_str);

  private native int _startLogoutProcess();

  private native int _terminateConnection(int lineID);

  private native int _startConnection(String peerId, String account, String password,
      String assistantMsg);

  private native int _startConnectionEnforceRelay(String peerId, String account,
      String password,
      String assistantMsg);

  public native int getMaxValidFeedbackSize();

  private native int _enforceRelaySwitchToP2P(int lineID);

  /**
   * Used by sendCommandByProtocol while version 2 is off.
   */
  private native int sendCommandByProtocol_StringArgs(String peerUid,
      String account_str, String password_str,
      String message);

  private native int sendCommandByProtocol_ByteArgs(String peerId, String account,
      String password,
      int command, byte[] bytes,
      int length);

  /**
   * Used by sendCommandByProtocol once enableVersion2 has been called.
   */
  private native int _sendCommandByProtocol(String peerUid,
      String account_str,
      String password_str,
      String message);

  /**
   * Used by sendCommandByProtocolViaConnection while version 2 is off.
   */
  private native int sendCommandByProtocolViaConnection_StringArgs(int lineID,
      String message);

  private native int sendCommandByProtocolViaConnection_ByteArgs(int lineID, int command,
      byte[] data,
      int length);

  /**
   * Used by sendCommandByProtocolViaConnection once enableVersion2 has been called.
   */
  private native int _sendCommandByProtocolViaConnection(int lineID,
      String message);

  public native int getDefaultSocketBufferSize();

  public native int setFastConnection(boolean flag);

  private native String _generateBundleUID(String suffix, String serial);

  private native void _setLanModeCommunication(int mode);

  /**
   * 回傳是否已完成向 NTIL 伺服器的註冊
   *
   * @return 若註冊完成則回傳 true，否則回傳 false
   */
  public native boolean isRegistrationDone();

  private native int _getAuthLevel(int ch);

  private native int _refreshRegisterProcess();

  private native int _setNotification(String notifyId, String peerId, int code);

  private native int _setC2CNotification(String notifyId, String peerId, int code);

  private native int _setNotification2(String notifyId, String peerId, int code, String detail);

  private native int _setNotification3(String notifyId, String account, String password, String serial,
      int code, String detail);

  private native int _setC2CNotification2(String notifyId, String peerId, int code, String detail);

  private native int _setC2CNotification3(String notifyId, String account, String password, String serial, int code,
      String detail);

  private native int _queryNotification(String obj, String filter);

  private native int _resetAllNotification();

  private native int _sendByteCommand(String peerId, String account, String password, byte[] cmdMsg, int cmdSize);

  private native int _sendByteCommandViaConnection(int lineID, byte[] channelData, int total);

  private native String _getRegistrationUID(String suffix, String domain);

  private native String _getRegistrationPassword(String uid);

  private native int _sendIoTCtrlDesired(String peerId, String uid,
      String account_str, String pwd_str, int id);

  private native int _setWaitIoTAckExtendTimeout(int timeout);

  private native String _generatePasswordMD5(String uid, String password);

  /**
   * Receives seconds as an int, already divided down from milliseconds by the public create
   * methods.
   */
  private native String _createHubSignature(String uid, String password, int timestampSec);

  private native String _createCameraSignature(String uid, String password, int timestampSec);

  private native String _createCameraWithHubSignature(String cameraUid, String password, String hubUid, int timestampSec);

  /**
   * Read by getSDKVersion, including during the first construction in getInstance.
   */
  private native String getVersionString();

  public native long getCurrentTimestamps();

  private native long _getLastServerTimestamps();

}
