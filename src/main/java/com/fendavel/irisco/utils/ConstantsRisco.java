/*
 * Collects the app's shared constants: JSON field names, relative REST paths with format
 * placeholders, HTTP header and media-type strings, preference keys, request codes and date
 * patterns. It also holds a few small static helpers that are independent of one another, with one
 * exception: STR_P2P_LoginUrl maps an integer family code to a boolean and passes it to
 * getIPAddress. getAuthorizationHeader builds its value from STR_Basic, STR_BLANK and
 * STR_symbol_colon. Mutable shared state is limited to three lazily filled typeface fields, two
 * weak references behind static accessors, and the non-final API_KEY_authType. ProductType pairs
 * each device kind with a 1-based code and a localized display name.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.model.NotificationListItemViewModel;
import com.fendavel.irisco.wuws.model.Follower;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so callers reach everything through the class name. The static final
 * String fields are compile-time constants, which javac copies into each class that reads them;
 * after changing a value, recompile the callers too, or they keep the old text.
 */
public class ConstantsRisco {
    /**
     * The fully qualified class name, used as the log tag for the LogDebug call in
     * STR_P2P_LoginUrl.
     */
    public static final String TAG = ConstantsRisco.class.getCanonicalName();

    /**
     * STR_EMPTY has length zero, while STR_BLANK below is a single space; they are not
     * interchangeable.
     */
    public final static String STR_EMPTY = "";
    public final static String STR_true = "true";
    public final static String STR_DESIGN = "DESIGN";
    public final static String STR_BLANK = " ";
    /**
     * These are HTTP header names. getAuthorizationHeader builds the value that goes with an
     * Authorization header, in the form "Basic <token>".
     */
    public final static String STR_Authorization = "Authorization";
    public final static String STR_Accept = "Accept";

    // Key-Value key words
    public final static String API_KEY_CountryId = "CountryId";
    /**
     * This block uses capitalized field names. Several of them differ from later lowercase
     * constants only in letter case (for example Password versus password, Phone versus phone). To
     * String.equals and to a case-sensitive JSON lookup these are different keys, so pick the
     * constant whose spelling matches the payload being read or written.
     */
    public final static String API_KEY_Name = "Name";
    public final static String API_KEY_DevicePlatform = "DevicePlatform";
    public final static String API_KEY_UserName = "UserName";
    public final static String API_KEY_Password = "Password";
    public final static String API_KEY_PassCode = "PassCode";
    public final static String API_KEY_Phone = "Phone";
    public final static String API_KEY_SiteName = "SiteName";
    public final static String API_KEY_SiteId = "SiteId";
    public final static String API_KEY_Address = "Address";
    public final static String API_KEY_City = "City";
    public final static String API_KEY_State = "State";
    public final static String API_KEY_ZipCode = "ZipCode";
    public final static String API_KEY_TimeZoneId = "TimeZoneId";
    public final static String API_KEY_Pin = "Pin";
    public final static String API_KEY_PlatformSpecificFeatures = "PlatformSpecificFeatures";
    public final static String API_KEY_Key = "Key";
    public final static String API_KEY_Val = "Val";
    public final static String API_KEY_AgreeToMarketinInfo = "agreeToReceiveMarketingInformation";
    public final static String API_KEY_NewEmail = "NewEmail";
    public final static String API_KEY_NGRuleTriggerEntry = "NGRuleTriggerEntry";
    /**
     * This value is the same "nvrs" string held by API_KEY_nvrs in the VDB block. The two are
     * separate constants, so editing one leaves the other unchanged.
     */
    public final static String API_KEY_NVRS = "nvrs";

    // Available RT Rule trigger types
    public final static String API_KEY_zoneID = "zoneID"; // Pre-set zone id
    public final static String API_KEY_zoneName = "zoneName"; // Pre-set zone name
    public final static String API_KEY_zoneType = "zoneType"; // Zone type

    public final static String API_KEY_cpKey = "cpKey";

    /**
     * These four are identifier field names. userId here and userID further down differ only in
     * case, and both differ from uId and uid.
     */
    public final static String API_KEY_userId = "userId";
    public final static String API_KEY_isRiscoAdmin = "isRiscoAdmin";
    public final static String API_KEY_dbId = "dbId";
    public final static String API_KEY_uId = "uId";

    public final static String API_KEY_email = "email";

    public final static String API_KEY_errorText = "errorText";
    public final static String API_KEY_errorTextCodeID = "errorTextCodeID";
    public final static String API_KEY_groupName = "groupName";
    public final static String API_KEY_roleName = "roleName";
    public final static String API_KEY_cameraParameters = "cameraParameters";
    public final static String API_KEY_fileType = "fileType";
    public final static String API_KEY_bSkip1stFrame = "bSkip1stFrame";
    public final static String API_KEY_ipCameras = "ipCameras";
    public final static String API_KEY_deviceID = "deviceID";
    public final static String API_KEY_regDevSN = "regDevSN";
    public final static String API_KEY_msd = "msd";
    public final static String API_KEY_msdTag = "msdTag";
    public final static String API_KEY_groups = "groups";
    public final static String API_KEY_list = "list";
    public final static String API_KEY_type = "type";
    public final static String API_KEY_mac = "mac";
    public final static String API_KEY_users = "users";
    public final static String API_KEY_contact = "contact";
    public final static String API_KEY_gps = "gps";
    public final static String API_KEY_roleId = "roleId";
    public final static String API_KEY_imgCnt = "imgCnt";
    public final static String API_KEY_imgPreCnt = "imgPreCnt";
    public final static String API_KEY_bellOn = "bellOn";
    public final static String API_KEY_channels = "channels";
    public final static String API_KEY_channelNo = "channelNo";
    public final static String API_KEY_key = "key";
    public final static String API_KEY_compression = "compression";
    /**
     * These are seven weekday keys, one per day, Saturday first. Together with the
     * hourFrom/minuteFrom/hourTo/minuteTo keys that follow, they describe a schedule by day flags
     * plus a start and end time split into hour and minute fields.
     */
    public final static String API_KEY_sat = "sat";
    public final static String API_KEY_sun = "sun";
    public final static String API_KEY_mon = "mon";
    public final static String API_KEY_tue = "tue";
    public final static String API_KEY_wed = "wed";
    public final static String API_KEY_thu = "thu";
    public final static String API_KEY_fri = "fri";
    /**
     * Start and end times are stored as separate hour and minute fields, not as a single time
     * string, so each one is read and written on its own.
     */
    public final static String API_KEY_hourFrom = "hourFrom";
    public final static String API_KEY_minuteFrom = "minuteFrom";
    public final static String API_KEY_hourTo = "hourTo";
    public final static String API_KEY_minuteTo = "minuteTo";
    public final static String API_KEY_clipDur = "clipDur";
    public final static String API_KEY_clipPreDur = "clipPreDur";
    public final static String API_KEY_resolution = "resolution";
    public final static String API_KEY_sendUpdates = "sendUpdates";
    public final static String API_KEY_cpid = "cpid";
    public final static String API_KEY_reportStatus = "reportStatus";
    public final static String API_KEY_mute = "mute";
    public final static String API_KEY_expectedPattern = "expectedPattern";
    public final static String API_KEY_num = "num";
    public final static String API_KEY_quickbuttons = "quickbuttons";
    public final static String API_KEY_iconId = "iconId";
    public final static String API_KEY_delaySeconds = "delaySeconds";
    public final static String API_KEY_controlPanelPin = "controlPanelPin";
    public final static String API_KEY_userInvitationState = "userInvitationState";
    public final static String API_KEY_actionType = "actionType";
    public final static String API_KEY_resetKey = "resetKey";
    public final static String API_KEY_newPassword = "newPassword";
    public final static String API_KEY_password = "password";
    public final static String API_KEY_newEmail = "newEmail";
    public final static String API_KEY_status = "status";
    public final static String API_KEY_createdAt = "createdAt";
    public final static String API_KEY_modifiedAt = "modifiedAt";
    public final static String API_KEY_mode = "mode";
    public final static String API_KEY_part = "part";
    public final static String API_KEY_alarmState = "alarmState";
    public final static String API_KEY_permissions = "permissions";
    public final static String API_KEY_name = "name";
    public final static String API_KEY_phones = "phones";
    public final static String API_KEY_devices = "devices";
    /**
     * These keys use snake_case, unlike the camelCase keys around them; the value text must match
     * the wire field exactly. Note that session_id here and sessionId further down are different
     * strings.
     */
    public final static String API_KEY_event_cnt = "event_cnt";
    public final static String API_KEY_event_time = "event_time";
    public final static String API_KEY_video_url = "video_url";
    public final static String API_KEY_thumb_url = "thumb_url";
    public final static String API_KEY_source = "source";
    public final static String API_KEY_event = "event";
    public final static String API_KEY_video_status = "video_status";
    public final static String API_KEY_video_time = "video_time";
    public final static String API_KEY_page_count = "page_count";
    public final static String API_KEY_session_id = "session_id";
    public final static String API_KEY_cam_account = "cam_account";
    public final static String API_KEY_offset = "offset";
    public final static String API_KEY_rows = "rows";
    public final static String API_KEY_lastConnectedTime = "lastConnectedTime";
    public final static String API_KEY_lastCommand = "lastCommand";
    public final static String API_KEY_isOnline = "isOnline";
    public final static String API_KEY_sourceType = "sourceType";
    public final static String API_KEY_deviceName = "deviceName";
    public final static String API_KEY_deviceType = "deviceType";
    public final static String API_KEY_sourceID = "sourceID";
    public final static String API_KEY_size = "size";
    public final static String API_KEY_data = "data";
    public final static String API_KEY_isProprietor = "isProprietor";
    public final static String API_KEY_id = "id";
    public final static String API_KEY_state = "state";
    public final static String API_KEY_requirePin = "requirePin";
    public final static String API_KEY_devType = "devType";
    public final static String API_KEY_partMask = "partMask";
    public final static String API_KEY_devList = "devList";
    public final static String API_KEY_sourceName = "sourceName";
    public final static String API_KEY_subevent = "subevent";
    public final static String API_KEY_eventElasDateTime = "eventElasDateTime";
    public final static String API_KEY_eventName = "eventName";
    public final static String API_KEY_eventCPDateTime = "eventCPDateTime";

    // End of Key-Value key words

    public static final String API_KEY_accessToken = "accessToken";
    /**
     * Subscription and billing field names, kept together so the purchase and expiry fields sit
     * next to each other.
     */
    public static final String API_KEY_autoRenewProductId = "autoRenewProductId";
    public static final String API_KEY_subscriptionPurchaseDate = "subscriptionPurchaseDate";
    public static final String API_KEY_subscriptionExpireDate = "subscriptionExpireDate";
    public static final String API_KEY_tokenType = "tokenType";
    /**
     * "refreshToken" is also the literal query-parameter name inside ICAPI_AuthLoginTokenRefresh.
     * That path spells it out directly instead of using this constant.
     */
    public static final String API_KEY_refreshToken = "refreshToken";
    public static final String API_KEY_location = "location";
    public static final String API_KEY_expiresAt = "expiresAt";
    public static final String API_KEY_classVersion = "classVersion";
    public static final String API_KEY_stateEndsAt = "stateEndsAt";
    public static final String API_KEY_stateEnteredAt = "stateEnteredAt";
    public static final String API_KEY_logTime = "logTime";
    public static final String API_KEY_userName = "userName";
    public static final String API_KEY_rawEvent = "rawEvent";
    public static final String API_KEY_rawDescriptors = "rawDescriptors";
    public static final String API_KEY_sessionId = "sessionId";
    public static final String API_KEY_cameraPort = "cameraPort";
    public static final String API_KEY_cameraId = "cameraId";
    public static final String API_KEY_cameraIp = "cameraIp";
    /**
     * API_KEY_authenticationP2PUID below holds the same "p2pUid" text. Either name produces the
     * same key.
     */
    public static final String API_KEY_p2pUid = "p2pUid";
    public static final String API_KEY_domain = "domain";
    public static final String API_KEY_result = "result";
    public static final String API_KEY_token = "token";
    public static final String API_KEY_authenticationToken = "authenticationToken";
    public static final String API_KEY_appSettings = "appSettings";
    public static final String API_KEY_cancellationToken = "cancellationToken";
    public static final String API_KEY_totalCount = "totalCount";
    public static final String API_KEY_userID = "userID";
    public static final String API_KEY_isNewUser = "isNewUser";
    public static final String API_KEY_endUserBillingContext = "endUserBillingContext";
    public static final String API_KEY_isAcomEnabled = "isAcomEnabled";
    public static final String API_KEY_basicAccess = "basicAccess";
    public static final String API_KEY_profileFeatures = "profileFeatures";
    public static final String API_KEY_companyName = "companyName";
    public static final String API_KEY_phone = "phone";
    public static final String API_KEY_phone1 = "phone1";
    public static final String API_KEY_phone2 = "phone2";
    public static final String API_KEY_timeZoneId = "timeZoneId";
    public static final String API_KEY_companyOwnerUserId = "companyOwnerUserId";
    public static final String API_KEY_controlPanel = "controlPanel";
    public static final String API_KEY_lastLogUpdate = "lastLogUpdate";
    public static final String API_KEY_sitePin = "sitePin";
    public static final String API_KEY_companyId = "companyId";
    public static final String API_KEY_siteName = "siteName";
    public static final String API_KEY_sitePhone = "sitePhone";
    public static final String API_KEY_deviceToken = "deviceToken";
    public static final String API_KEY_applicationId = "applicationId";
    public static final String API_KEY_baseUrl = "baseUrl";
    public static final String API_KEY_packageName = "packageName";
    public static final String API_KEY_passwordLastChangedAt = "passwordLastChangedAt";

    /**
     * Control-panel state field names. part1Ready, part2Ready and partFullReady are three distinct
     * keys that are read independently.
     */
    public static final String API_KEY_assignedRegions = "assignedRegions";
    public static final String API_KEY_assignedMS = "assignedMS";
    public static final String API_KEY_controlPanelEventsList = "controlPanelEventsList";
    public static final String API_KEY_cpEventIds = "cpEventIds";
    public static final String API_KEY_part1Ready = "part1Ready";
    public static final String API_KEY_part2Ready = "part2Ready";
    public static final String API_KEY_partFullReady = "partFullReady";
    public static final String API_KEY_alarmPending = "alarmPending";
    public static final String API_KEY_acLost = "acLost";
    public static final String API_KEY_trouble = "trouble";
    public static final String API_KEY_lastArmFailReasons = "lastArmFailReasons";
    public static final String API_KEY_reasonCodes = "reasonCodes";
    public static final String API_KEY_armNotAllowed = "armNotAllowed";
    public static final String API_KEY_lastEvReported = "lastEvReported";
    public static final String API_KEY_timestamp = "timestamp";
    public static final String API_KEY_maxLoginAttempts = "maxLoginAttempts";
    public static final String API_KEY_passwordInfo = "passwordInfo";
    public static final String API_KEY_mustAcceptMessage = "mustAcceptMessage";
    public static final String API_KEY_message = "message";
    public static final String API_KEY_siteId = "siteId";
    public static final String API_KEY_readyState = "readyState";
    public static final String API_KEY_tcRevision = "tcRevision";
    public static final String API_KEY_p2pSessionTimeOut = "p2pSessionTimeOut";
    public static final String API_KEY_newerThan = "newerThan";
    public static final String API_KEY_onlyViaNvr = "onlyViaNvr";
    public static final String API_KEY_vuPointEnabled = "vuPointEnabled";
    public static final String API_KEY_t = "t";
    public static final String API_KEY_smsAllowed = "smsAllowed";
    public static final String API_KEY_gracePeriodEndDate = "gracePeriodEndDate";
    public static final String API_KEY_subscriptionPlatform = "subscriptionPlatform";
    public static final String API_KEY_countryCode = "countryCode";
    public static final String API_KEY_passCode = "passCode";
    public static final String API_KEY_uid = "uid";
    public static final String API_KEY_siteAddress = "siteAddress";
    public static final String API_KEY_address = "address";
    public static final String API_KEY_siteBillingDetails = "siteBillingDetails";
    public static final String API_KEY_zipCode = "zipCode";
    public static final String API_KEY_siteLocationDetails = "siteLocationDetails";
    public static final String API_KEY_partitionId = "partitionId";
    public static final String API_KEY_zoneId = "zoneId";
    public static final String API_KEY_userContactDetails = "userContactDetails";
    public static final String API_KEY_emailVerified = "emailVerified";
    public static final String API_KEY_response = "response";
    public static final String API_KEY_partAssociationCSV = "partAssociationCSV";
    public static final String API_KEY_username = "username";

    public static final String API_KEY_aboveCompanyAccess = "aboveCompanyAccess";
    public static final String API_KEY_account = "account";
    public static final String API_KEY_address1 = "address1";
    public static final String API_KEY_address2 = "address2";
    public static final String API_KEY_appId = "appId";
    public static final String API_KEY_armedState = "armedState";
    /**
     * This field is not final, so it is not inlined into other classes. Every read fetches the
     * current value, and any assignment at runtime changes the key that all later readers see.
     */
    public static String API_KEY_authType = "authType";
    /**
     * The constant's name differs from its value; the value is "p2pUid", the same string as
     * API_KEY_p2pUid.
     */
    public static final String API_KEY_authenticationP2PUID = "p2pUid";
    public static final String API_KEY_batteryLow = "batteryLow";
    public static final String API_KEY_camId = "camId";
    public static final String API_KEY_cam_domain = "cam_domain";
    public static final String API_KEY_cam_name = "cam_name";
    public static final String API_KEY_city = "city";
    public static final String API_KEY_color = "color";
    public static final String API_KEY_company = "company";
    public static final String API_KEY_count = "count";
    public static final String API_KEY_countryId = "countryId";
    public static final String API_KEY_countryPhoneCode = "countryPhoneCode";
    public static final String API_KEY_countryState = "countryState";
    public static final String API_KEY_cpTime = "cpTime";
    public static final String API_KEY_createResult = "createResult";
    public static final String API_KEY_desc = "desc";
    public static final String API_KEY_disableFlash = "disableFlash";
    public static final String API_KEY_disarmNotAllowed = "disarmNotAllowed";
    public static final String API_KEY_displayPopup = "displayPopup";
    public static final String API_KEY_duration = "duration";
    public static final String API_KEY_emailAllowed = "emailAllowed";
    public static final String API_KEY_enabled = "enabled";
    public static final String API_KEY_equipmentId = "equipmentId";
    public static final String API_KEY_equipmentType = "equipmentType";
    public static final String API_KEY_eventDescription = "eventDescription";
    public static final String API_KEY_eventDescriptorHint = "eventDescriptorHint";
    public static final String API_KEY_eventGroup = "eventGroup";
    public static final String API_KEY_eventGroupsAlertTypes = "eventGroupsAlertTypes";
    public static final String API_KEY_eventId = "eventId";
    public static final String API_KEY_eventText = "eventText";
    public static final String API_KEY_extra = "extra";
    public static final String API_KEY_field = "field";
    public static final String API_KEY_follower = "follower";
    public static final String API_KEY_followerId = "followerId";
    public static final String API_KEY_fromControlPanel = "fromControlPanel";
    public static final String API_KEY_gpsCoordinates = "gpsCoordinates";
    public static final String API_KEY_group = "group";
    public static final String API_KEY_haDeviceUid = "haDeviceUid";
    public static final String API_KEY_haDevices = "haDevices";
    public static final String API_KEY_haEnabled = "haEnabled";
    public static final String API_KEY_invitationIdentifier = "invitationIdentifier";
    public static final String API_KEY_isoAlpha2 = "isoAlpha2";
    public static final String API_KEY_isoAlpha3 = "isoAlpha3";
    public static final String API_KEY_isoCode = "isoCode";
    public static final String API_KEY_isoNumeric = "isoNumeric";
    public static final String API_KEY_itemsPath = "itemsPath";
    public static final String API_KEY_label = "label";
    public static final String API_KEY_langId = "langId";
    public static final String API_KEY_languageId = "languageId";
    public static final String API_KEY_lastModified = "lastModified";
    public static final String API_KEY_lastStatusUpdate = "lastStatusUpdate";
    public static final String API_KEY_lineNumber = "lineNumber";
    public static final String API_KEY_masterUserId = "masterUserId";
    public static final String API_KEY_media = "media";
    public static final String API_KEY_msdTTL = "msdTTL";
    public static final String API_KEY_ngRuleTriggerEntry = "ngRuleTriggerEntry";
    public static final String API_KEY_notificationSound = "notificationSound";
    public static final String API_KEY_notificationType = "notificationType";
    public static final String API_KEY_onDemand = "onDemand";
    public static final String API_KEY_ownerUserId = "ownerUserId";
    public static final String API_KEY_paidBySiteOwnerCompany = "paidBySiteOwnerCompany";
    public static final String API_KEY_panicButtonUserPermission = "panicButtonUserPermission";
    public static final String API_KEY_partAssocMask = "partAssocMask";
    public static final String API_KEY_phoneCode = "phoneCode";
    public static final String API_KEY_photoId = "photoId";
    public static final String API_KEY_pinCode = "pinCode";
    public static final String API_KEY_pirCam = "pirCam";
    public static final String API_KEY_pirSkip1stImage = "pirSkip1stImage";
    public static final String API_KEY_postRegistrationBaseUrl = "postRegistrationBaseUrl";
    public static final String API_KEY_presenceMuted = "presenceMuted";
    public static final String API_KEY_priority = "priority";
    public static final String API_KEY_profilePhotoUri = "profilePhotoUri";
    public static final String API_KEY_relativeUrl = "relativeUrl";
    public static final String API_KEY_ruleId = "ruleId";
    public static final String API_KEY_ruleUid = "ruleUid";
    public static final String API_KEY_runtime = "runtime";
    public static final String API_KEY_schedEnd = "schedEnd";
    public static final String API_KEY_schedStart = "schedStart";
    public static final String API_KEY_scheduling = "scheduling";
    public static final String API_KEY_serviceState = "serviceState";
    public static final String API_KEY_sessionToken = "sessionToken";
    public static final String API_KEY_settings = "settings";
    public static final String API_KEY_siteDetailsMissing = "siteDetailsMissing";
    public static final String API_KEY_siteSubscriptionState = "siteSubscriptionState";
    public static final String API_KEY_siteUUID = "siteUUID";
    public static final String API_KEY_sites = "sites";
    public static final String API_KEY_smartDevice = "smartDevice";
    public static final String API_KEY_smartHome = "smartHome";
    public static final String API_KEY_snapshotDelay = "snapshotDelay";
    public static final String API_KEY_snapshotInfo = "snapshotInfo";
    public static final String API_KEY_streams = "streams";
    public static final String API_KEY_subscriptionId = "subscriptionId";
    public static final String API_KEY_systemReady = "systemReady";
    public static final String API_KEY_systemStatus = "systemStatus";
    public static final String API_KEY_tecomUrl = "tecomUrl";
    public static final String API_KEY_termsAndConditions = "termsAndConditions";
    public static final String API_KEY_totalRows = "totalRows";
    public static final String API_KEY_town = "town";
    public static final String API_KEY_trigger_account = "trigger_account";
    public static final String API_KEY_trigger_branch = "trigger_branch";
    public static final String API_KEY_trigger_domain = "trigger_domain";
    public static final String API_KEY_trigger_name = "trigger_name";
    /**
     * Unlike the neighbouring constants, these five hold numeric codes written as strings rather
     * than field names. Being strings, they compare with equals, and "14" does not equal "014".
     */
    public static final String API_KEY_typeAccountVerification = "14";
    public static final String API_KEY_typeAccountVerificationFromWebUI = "12";
    public static final String API_KEY_typePasswordReset = "6";
    public static final String API_KEY_typeinvitation4Owner = "4";
    public static final String API_KEY_typeinvitation4SubUser = "5";
    public static final String API_KEY_udid = "udid";
    public static final String API_KEY_unifiedDesign = "unifiedDesign";
    public static final String API_KEY_unverifiedUserAllowedUntil = "unverfiedUserAllowedUntil";
    public static final String API_KEY_userType = "userType";
    public static final String API_KEY_userVerificationPending = "userVerificationPending";
    public static final String API_KEY_useranme = "useranme";
    public static final String API_KEY_utcOffsetMinutes = "utcOffsetMinutes";
    /**
     * The value is the short form "uoDeviceId", which does not match the constant's name. Search
     * for the value, not the name, when tracing this key in payloads.
     */
    public static final String API_KEY_utitlityOutputDeviceId = "uoDeviceId";
    public static final String API_KEY_v = "v";
    public static final String API_KEY_val = "val";
    public static final String API_KEY_validationErrors = "validationErrors";
    public static final String API_KEY_validationFailed = "validationFailed";
    public static final String API_KEY_validationKey = "validationKey";
    public static final String API_KEY_vdBs = "vdBs";
    public static final String API_KEY_version = "version";
    public static final String API_KEY_videoEvents = "videoEvents";
    public static final String API_KEY_videoinfo = "videoinfo";
    /**
     * These two keys differ only in the case of one letter (Name versus name) and are distinct
     * strings.
     */
    public static final String API_KEY_windowsTzName = "windowsTzName";
    public static final String API_KEY_windowsTzname = "windowsTzname";
    public static final String API_KEY_zip = "zip";
    public static final String API_KEY_zoneIds = "zoneIds";

    // VDB
    public final static String API_KEY_devCollection = "devCollection";
    /**
     * These are keys for a nested video-device structure; the indented comments mark where each
     * nested level ends. API_KEY_nvrs duplicates the value of API_KEY_NVRS.
     */
    public final static String API_KEY_nvrs = "nvrs";
    //channels (have API_KEY_channels)
    public final static String API_KEY_nvrId = "nvrId";
    /**
     * The value "channels" equals API_KEY_channels, as the comment above notes, so both names
     * address the same field.
     */
    public final static String API_KEY_nvrchannels = "channels";
    public final static String API_KEY_nvrChannelNo = "nvrChannelNo";
    //end of channels
    public final static String API_KEY_vdbUid = "vdbUid";
    //end of NVRs
    //end of devCollection
    //end of VDB

    public final static String API_KEY_features = "features";
    public final static String API_KEY_diffPictures = "diffPictures";
    public final static String API_KEY_totalPictures = "totalPictures";

    /**
     * exitDelayTO and exitDelayTimeout are two different keys, not abbreviations of each other.
     */
    public final static String API_KEY_exitDelayTO = "exitDelayTO";

    public final static String API_KEY_exitDelayTimeout = "exitDelayTimeout";
    public final static String API_KEY_partitions = "partitions";
    public final static String API_KEY_partReadySupported = "partReadySupported";
    public final static String API_KEY_zones = "zones";

    public final static String API_KEY_newSystemStatus = "newSystemStatus";
    public final static String API_KEY_bellStatus = "bellStatus";
    public final static String API_KEY_currentUsername = "currentUsername";
    public final static String API_KEY_currentLoginAttempt = "currentLoginAttempt";
    public final static String API_KEY_activeGroupsPerEmail = "activeGroupsPerEmail";
    public final static String API_KEY_activeGroupsPerSMS = "activeGroupsPerSMS";
    public final static String API_KEY_productId = "productId";
    public final static String API_KEY_rcTcRevision = "rcTcRevision";
    public final static String API_KEY_viUID = "viUID";
    public final static String API_KEY_rcConfigurationParameters = "rcConfigurationParameters";

    public final static String API_KEY_currentNGRuleIDs = "currentNGRuleIDs";

    /**
     * The next constant also holds a comma, not a quote character, despite its name.
     */
    public final static String STR_symbol_comma = ",";
    public final static String STR_symbol_single_quama = ",";
    public final static String STR_symbol_single_quote = "'";
    public final static String STR_symbol_closing_braket = ")";
    public final static String STR_symbol_opening_braket = "(";
    public final static String STR_symbol_dot = ".";
    public final static String STR_symbol_underscore = "_";
    public final static String STR_symbol_forwardslash = "/";
    /**
     * STR_symbol_newline is a single line-feed character. STR_BLANK_TAB is four space characters,
     * not a tab character.
     */
    public final static String STR_symbol_newline = "\n";
    public final static String STR_BLANK_TAB = "    ";
    public final static String STR_symbol_percent = "%";
    public final static String STR_symbol_questionmark = "?";
    public final static String STR_symbol_colon = ":";

    /**
     * Scheme names and HTTP method names. The method strings are upper case, as HTTP method tokens
     * are case-sensitive.
     */
    public final static String STR_http = "http";
    public final static String STR_https = "https";
    public final static String STR_POST = "POST";
    public final static String STR_GET = "GET";
    public final static String STR_PUT = "PUT";
    public final static String STR_DELETE = "DELETE";
    /**
     * This media type includes the charset parameter, so the value is meant for a full
     * Content-Type header, not a bare media type.
     */
    public final static String STR_application_json_charset = "application/json; charset=utf-8";
    public final static String STR_application_x_protobuf = "application/x-protobuf";
    public final static String STR_message_rfc822 = "message/rfc822";
    public final static String STR_MimeType_Image = "image/*";
    public final static String STR_Content_Length = "Content-Length";
    public final static String STR_Content_Type = "Content-Type";
    /**
     * "UTF-8" is a charset every Java platform must support. getBytes with this name therefore
     * does not throw in practice, even though its signature declares UnsupportedEncodingException.
     */
    public final static String STR_UTF_8 = "UTF-8";
    public final static String STR_jpg = "jpg";
    /**
     * Each push-token prefix ends with a colon, so adding a prefix to a token gives "prefix:token"
     * with no further separator needed.
     */
    public final static String STR_PushToken_Prefix_JP = "jp:";
    public final static String STR_PushToken_Prefix_GCM = "gcm:";
    public final static String STR_PushToken_Prefix_PushWoosh = "pw:";

    /**
     * This is the URI scheme prefix for app resources. A full URI adds a package name, a slash and
     * a resource id or type/name after it.
     */
    public static final String STR_android_resource = "android.resource://";
    /**
     * This is the exact text of a failure message. It is compared as a whole string, so any change
     * in wording or spacing stops it from matching.
     */
    public static final String STR_http_request_failed_http_status_500 = "HTTP request failed, HTTP status: 500";
    public static final String STR_tel = "tel";
    public static final String STR_Basic = "Basic";
    public static final String STR_Bearer = "Bearer";
    public static final String STR_symbol_hashtag = "#";

    public static final String KEY_UNCAUGHT_EXCEPTION_STACK = "uncaughtexstack";

    /**
     * The numeric HTTP status for Unprocessable Entity, kept as an int so it can be compared with
     * a response code directly.
     */
    public static final int HttpStatusCode_422_Unprocessable_Entity = 422;

    //region ICAPI
    public static final String ICAPI_METHOD_UserUPDInfo = "/api/ic/user";
    public static final String ICAPI_METHOD_UserVerify = "/api/ic/user/verify";
    public static final String ICAPI_UserInfo = "/api/ic/user/info";
    /**
     * This holds the same path as ICAPI_UserInfo. ICAPI_UserVerify on the next line likewise
     * repeats ICAPI_METHOD_UserVerify.
     */
    public static final String ICAPI_PasswordLastChangedAt = "/api/ic/user/info";
    public static final String ICAPI_UserVerify = "/api/ic/user/verify";
    /**
     * String.format inserts the argument as it is, with no URL encoding. Any encoding the key
     * needs has to be done before formatting.
     */
    public static final String ICAPI_UserVerify_validationKey = "/api/ic/user/verify?validationKey=%s";
    public static final String ICAPI_UserInvatation_Submit = "/api/ic/invitation";
    public static final String ICAPI_UserInvatationInfo = "/api/ic/invitation/info";
    public static final String ICAPI_UserInvatationInfo_invatationKey = "/api/ic/invitation/info?invitationIdentifier=%s";
    /**
     * %d requires an integer argument. Passing a String makes String.format throw
     * IllegalFormatConversionException.
     */
    public static final String ICAPI_Country = "/api/ic/country/%d";
    /**
     * The placeholders are positional: argument 1 fills take and argument 2 fills skip. For
     * example, (50, 100) gives "...Index?take=50&skip=100".
     */
    public static final String ICAPI_CountryIndex = "/api/ic/country/Index?take=%1$d&skip=%2$d";
    public static final String ICAPI_StateIndex = "/api/ic/country/%d/states";
    /**
     * There are no placeholders here; the page size is fixed in the path at 500 rows from offset
     * 0.
     */
    public static final String ICAPI_TimezoneIndex = "/api/ic/timezone/Index?take=500&skip=0";
    public static final String ICAPI_site = "/api/ic/site/%s";
    /**
     * The Register/UnRegister paths without a site segment take no arguments. The two paths that
     * follow them insert a site id through %s.
     */
    public static final String ICAPI_NotificationRegisterAll = "/api/wuws/Notification/Register";
    public static final String ICAPI_NotificationUnRegisterAll = "/api/wuws/Notification/UnRegister";
    public static final String ICAPI_NotificationRegister = "/api/wuws/site/%s/Notification/Register";
    public static final String ICAPI_NotificationUnregister = "/api/wuws/site/%s/Notification/Unregister";
    public static final String ICAPI_QueryLastUpdate = "/api/wuws/site/%s/ControlPanel/QueryLastUpdate";
    public static final String ICAPI_ControlPanelMSDSetup = "/api/wuws/site/%s/ControlPanel/MSDSetup";
    public static final String ICAPI_ControlPanelMSDHandle = "/api/wuws/site/%s/ControlPanel/MSDHandle";
    public static final String ICAPI_ControlPanelGetState = "/api/wuws/site/%s/ControlPanel/GetState";
    public static final String ICAPI_ControlPanelGetEventLog = "/api/wuws/site/%s/ControlPanel/GetEventLog";
    public static final String ICAPI_ControlPanelArm = "/api/wuws/site/%s/ControlPanel/Arm";
    public static final String ICAPI_ControlPanelPartArm = "/api/wuws/site/%s/ControlPanel/PartArm";
    public static final String ICAPI_ControlPanelSetOutputStatus = "/api/wuws/site/%s/ControlPanel/SetOutputStatus";
    public static final String ICAPI_ControlPanelSetZoneBypassStatus = "/api/wuws/site/%s/ControlPanel/SetZoneBypassStatus";
    public static final String ICAPI_ControlPanelSetZonePresenceMute = "/api/wuws/site/%s/ControlPanel/SetZonePresenceMute";
    public static final String ICAPI_ControlPanelTriggerZoneCamera = "/api/wuws/site/%s/ControlPanel/TriggerZoneCamera";
    public static final String ICAPI_CancelPanicReport = "/api/wuws/site/%s/ControlPanel/CancelPanicReport";
    public static final String ICAPI_PanicReport = "/api/wuws/site/%s/ControlPanel/PanicReport";
    public static final String ICAPI_Register_createNewSite = "/api/wuws/Register/createNewSite";
    public static final String ICAPI_Register_enroll = "/api/wuws/Register/enroll";
    public static final String ICAPI_Register_enroll2 = "/api/wuws/Register/enroll2";
    public static final String ICAPI_Register_verifyUser = "/api/wuws/Register/verify";
    /**
     * The email goes into the query string unencoded. Characters such as '+' or '&' must be
     * encoded by the caller before this template is formatted.
     */
    public static final String ICAPI_Register_checkEmail = "/api/wuws/register/checkEmail?email=%s";

    public static final String ICAPI_PasswordReset = "/api/ic/user/PasswordReset";
    /**
     * Takes one %s for the resetKey query value; the same rule about encoding applies.
     */
    public static final String ICAPI_PasswordReset_Info = "/api/ic/user/PasswordReset/info?resetKey=%s";
    public static final String ICAPI_PostponePasswordChange = "/api/ic/user/PostponePasswordChange";
    public static final String ICAPI_SetUserPassword = "/api/ic/user/Password";

    // Start Site Controller
    public final static String ICAPI_SiteGetAll = "/api/wuws/site/GetAll";
    /**
     * GetAll/v2 is a different path from GetAll above; the two are separate endpoints.
     */
    public final static String ICAPI_SiteGetAllV2 = "/api/wuws/site/GetAll/v2";
    public final static String ICAPI_GetAllForUnverifiedUser = "/api/wuws/site/GetAllForUnverifiedUser";
    public final static String ICAPI_GetSiteForUnverifiedUser = "/api/wuws/site/GetSiteForUnverifiedUser";
    public final static String ICAPI_SiteGetDetails = "/api/wuws/site/%s/GetDetails";
    public final static String ICAPI_SiteUpdateDetails = "/api/wuws/site/%s/UpdateDetails";
    public final static String ICAPI_SiteLogin = "/api/wuws/site/%s/Login";
    public final static String ICAPI_SiteLogout = "/api/wuws/site/%s/Logout";
    public final static String ICAPI_SiteSettingsGet = "/api/wuws/site/%s/settings/get";
    public final static String ICAPI_SiteSettingsSet = "/api/wuws/site/%s/settings/set";
    /**
     * This path uses %d, so the site id must be passed as an integer. Most of its neighbours take
     * the site id as %s.
     */
    public final static String ICAPI_SiteResign = "/api/wuws/site/%d/resign";
    public final static String ICAPI_Follower = "/api/wuws/site/%s/Follower";
    /**
     * Positional placeholders: argument 1 is the site id as a string, argument 2 is the follower
     * id as an integer. For example, ("12", 3) gives "/api/wuws/site/12/Follower/3".
     */
    public final static String ICAPI_FollowerId = "/api/wuws/site/%1$s/Follower/%2$d";
    public final static String ICAPI_AppSettings_GetAll = "/api/wuws/AppSettings/GetAll";
    public final static String ICAPI_AppSettings_Set = "/api/wuws/AppSettings/Set";
    /**
     * Both redirector paths are identical and, unlike the rest, start with an "/ICAPI" segment.
     * This suggests they are joined to a different base than the /api paths.
     */
    public final static String ICAPI_PATH_invitation_redirector = "/ICAPI/api/ic/invitation/redirector";
    public final static String ICAPI_URL_path_userVerify = "/ICAPI/api/ic/invitation/redirector";
    public static final String ICAPI_termsAndConditionsAccept = "/api/ic/user/termsAndConditionsAccept";
    public static final String ICAPI_AuthLogin = "/api/auth/login";
    /**
     * The refresh token is placed raw into the query string by %s.
     */
    public static final String ICAPI_AuthLoginTokenRefresh = "/api/auth/tokenrefresh?refreshToken=%s";
    public static final String ICAPI_ExistingUserAcknowledgeFreeTrial = "/api/wuws/user/ExistingUserAcknowledgeFreeTrial";
    public static final String ICAPI_verifyGooglePurchase = "/api/wuws/billing/verifyGooglePurchase";
    /**
     * Two positional %s arguments: the site id, then the event UID.
     */
    public final static String ICAPI_SiteGetVideoEventByUID = "/api/wuws/site/%1$s/GetVideoEventByUID/%2$s";

    // NVR
    public static final String ICAPI_NVR_index = "/api/wuws/site/%s/nvr/Index";
    /**
     * Both arguments are %s strings, so ids of any type are turned into text with String.valueOf.
     */
    public static final String ICAPI_NvrP2PSession = "/api/wuws/site/%1$s/nvr/%2$s/p2pSession";
    /**
     * Argument order is site id (%s), then NVR id (%d); an NVR id that is not an integer makes
     * formatting throw.
     */
    public static final String ICAPI_NVR_changeAdminPassword = "/api/wuws/site/%s/nvr/%d/ChangeAdminPassword"; //siteid / nvrid
    public static final String ICAPI_NVR_details = "/api/wuws/site/%s/nvr/%d"; //siteid / nvrid
    /**
     * Three arguments in order: site id (%s), NVR id (%d) and channel number (%d).
     */
    public static final String ICAPI_NVR_channel_p2pSession = "/api/wuws/site/%s/nvr/%d/channel/%d/p2pSession"; //siteid / nvrid / channelNo
    public static final String ICAPI_NewP2PSession = "/api/wuws/site/%1$s/camera/%2$s/NewP2PSession";
    public static final String ICAPI_NVR_p2pSession = "/api/wuws/site/%s/nvr/%d/p2pSession";


    //region "SmartHome '

    public final static String ICAPI_SmartHomeGetRuleTriggers = "/api/wuws/site/%s/SmartHome/GetRuleTriggers";
    public final static String ICAPI_SmartHomeSetRuleTrigger = "/api/wuws/site/%s/SmartHome/SetRuleTrigger";
    /**
     * This template ends in a slash and has a single %s, so formatting produces a prefix ending in
     * "/".
     */
    public final static String ICAPI_SmartHome = "/api/wuws/site/%s/SmartHome/cmd/risco/";

    //endregion

    public static final String APPLICATION_ID_irisco = "com.homeguard";
    public static final String APPLICATION_ID_free_control = "com.homeguardapp";
    public static final String APPLICATION_ID_plana_fabrega = "com.fendavel.planafabrega.v2";
    public static final String APPLICATION_ID_feenstra_veilig = "com.fendavel.feenstra";
    public static final String APPLICATION_ID_stanley_safe = "com.fendavel.stanleysecurity.stanleysafe";
    public static final String APPLICATION_ID_falck_alarmdk = "com.falckalarmdk";
    public static final String APPLICATION_ID_falck_alarmno = "com.falckalarmno";
    public static final String APPLICATION_ID_falck_larm = "com.fendavel.falc.falclarm";
    public static final String APPLICATION_ID_g4s_denmark = "com.fendavel.g4sdenmark";
    public static final String APPLICATION_ID_network_security = "com.fendavel.networksecurity";
    public static final String APPLICATION_ID_free4control = "com.fendavel.free4controller";
    public static final String APPLICATION_ID_myelas = "com.myelas";
    public static final String APPLICATION_ID_securitas = "com.fendavel.securitas.als";

    /**
     * The class [4,5] accepts any one of '4', ',' or '5', and \.* accepts zero or more literal
     * dots. With find(), this matches text such as "Status Code: 5"; with matches(), the whole
     * input has to fit the pattern.
     */
    public final static String REGEX_HTTP_ERROR = "Status Code:\\s[4,5]\\.*";
    public final static String REGEX_HTTP_ERROR2 = "?\\<=\\\\<(h2)\\\\>)(\\\\s*.*\\\\s*)(?=\\\\<\\\\/(h2)\\\\>";
    /**
     * Group 1 captures "s" or nothing. The optional non-capturing group accepts one letters-only
     * label followed by a dot. Then a run of letters, digits and dots follows, and group 2
     * captures an optional ":port". For an https host ending in ":8443", group 1 is "s" and group
     * 2 is ":8443"; any path after the port is outside the match.
     */
    public final static String REGEX_http_domain_port = "http(s?)://(?:[a-zA-Z]+\\.){0,1}(?:[a-zA-Z0-9\\.]+)(:\\d+)?";

    //endregion

    // Control Panel Specials
    public static final int VALUE_NOT_REPORTED_YET = -1914;


    // Date formats
    public final static String DATE_FORMAT_dd_MM_yy_HH_mm = "dd/MM/yy HH:mm";
    public final static String DATE_FORMAT_MMM_dd_YYYY = "MMM, dd yyyy";
    public final static String DATE_FORMAT_dd_MMM_YYYY = "dd MMM yyyy";
    public final static String DATE_FORMAT_MMMM_dd_YYYY = "MMMM,dd yyyy";
    public final static String DATE_FORMAT_dd_M_yyyy = "dd\\M\\yyyy";
    /**
     * The quoted 'T' is a literal separator. This layout has no time-zone or offset field, so the
     * parser's default zone is used.
     */
    public final static String DATE_FORMAT_yyyy_MM_dd_T_HH_mm_ss = "yyyy-MM-dd'T'HH:mm:ss";
    public final static String DATE_FORMAT_yyyy_MM_dd_HH_mm_ss = "yyyy-MM-dd_HH:mm:ss";
    public final static String DATE_FORMAT_mmmm_dd_yyyy = "mmmm dd yyyy";
    /**
     * API_DATE_FORMAT is an alias, so changing the pattern above also changes the format used for
     * API dates.
     */
    public final static String API_DATE_FORMAT = DATE_FORMAT_yyyy_MM_dd_T_HH_mm_ss;

    /**
     * Design-name strings. Note that DESIGN_g4sdenmark and FLAVOR_g4s_denmark hold the same text.
     */
    public final static String DESIGN_default = "default";
    public final static String DESIGN_g4sdenmark = "g4s_denmark";
    public final static String DESIGN_unified = "unified";
    public final static String DESIGN_falck = "falck";
    public final static String DESIGN_unifiedV5 = "unifiedv5";

    // Applications Ids flavors
    public static final String FLAVOR_irisco = "irisco";
    public static final String FLAVOR_free_control = "free_control";
    public static final String FLAVOR_plana_fabrega = "plana_fabrega";
    public static final String FLAVOR_feenstra_veilig = "feenstra_veilig";
    public static final String FLAVOR_stanley_safe = "stanley_safe";
    public static final String FLAVOR_falck_alarmdk = "falck_alarmdk";
    public static final String FLAVOR_falck_alarmno = "falck_alarmno";
    public static final String FLAVOR_falck_larm = "falck_larm";
    public static final String FLAVOR_g4s_denmark = "g4s_denmark";
    public static final String FLAVOR_myelas = "myelas";

    //shared preference
    public static final String PREF_HAS_SHOWN_RETRIEVESITES = "has_shown_retrievesites";
    public static final String PREF_NOTIFICATION_SOUND = "prefnotificationsound";
    public static final String PREF_EMERGENCY_NUMBER = "emergencynumber";
    public static final String PREF_EMERGENCY_CHECKBOX = "checkbox_check";
    public static final String PREF_NOTIFICATION_SOUND_FILE = "prefnotificationsoundfile";
    public static final String PREF_UserInfo = "PrefUserInfo";
    public static final String PREF_SiteDetails = "PrefSiteDetails";
    /**
     * These two values are identical to their names and serve as string keys of the same kind as
     * the PREF_ entries.
     */
    public static final String USER_VERIFY_PARCABLE = "USER_VERIFY_PARCABLE";
    public static final String USER_INFO_PARCABLE = "USER_INFO_PARCABLE";
    public static final String PREF_NotificationRegistration = "PrefNotificationRegistration";
    public static final String PREF_ACTIONBAR_TITLE_STRING = "prefactionbartitlestring";
    public static final String PREF_ACTIONBAR_TITLESTRINGRESOURCEID_PREVIOUS = "prefactionbartitlestringresourceprevious";

    public static final String PREF_FollowerGet = "PrefFollowerGet";

    public static final String PREF_controlPanelGetState = "prefpanelgetstate";
    public static final String PREF_pinCodeErrorAttempts = "pincodeerrorattempts";
    public static final String PREF_siteGetAll = "prefsitegetall";
    public static final String PREF_nvrCameraOrder = "nvrcameraorder";
    public static final String PREF_doorbells = "doorbells";

    // shared preferences
    public static final String PREF_dontShowNoHddDialog = "nohdddialog";
    public static final String PREF_BIOMETRICS_RECOGNITION = "biometrics_recognition_switch";
    public static final String PREF_siteLockExpiration = "sitelockexpiration";
    public static final String PREF_expireAlert = "expireAlert";


    public static final String APNAppId = "XXXXX-XXXXX";


    public static final String PROFILE_FEATURE_smsalerts = "smsalerts";

    //Request Panel Switch
    public static final int RUNNABLE_MULTIPANEL_SWITCH = 7;

    /**
     * This holds the same text as API_KEY_invitationIdentifier; the two constants are
     * interchangeable by value.
     */
    public static final String INVATATION_IDENTIFIER = "invitationIdentifier";

    // RISCO: Permissions Requests
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    public static final int PERMISSION_CALL_PHONE = 3;
    public static final int PERMISSION_CAMERA = 4;
    public static final int PERMISSION_FINGERPRINT = 6;
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_MAINSCREEN = 9;


    public static final int PERMISSION_RECORD_AUDIO = 5;
    public static final int PERMISSION_LOCATION = 8;

    // Groups
    public static final String STR_thermostat = "thermostat";
    public static final String STR_AIR_CONDITIONER = "air conditioner control";
    public static final String STR_roller_shutter = "roller shutter";
    public static final String STR_boiler = "boiler";

    /**
     * Plain string constants; STR_debug and STR_countdown are lowercase words, compared as-is.
     */
    public static final String STR_debug = "debug";

    // PTZ
    public static final String PREF_PTZ_HAS_SHOWN_INFO = "ptz_has_shown_info";
    // prefernece
    public static final String PREF_TIME_LASTLAUNCH = "timelastlaunch";

    // Countdown
    public static final String STR_countdown = "countdown";

    // Device Loading
    public static final String PREF_peerId = "peerId";

    public static final int INET_SDK_NETWORK_ERROR = -2147483646;

    /**
     * Each product kind has a fixed 1-based code in val. Its display text comes from a string
     * resource, so toString follows the device language and should not be stored or compared as an
     * identifier.
     */
    public enum ProductType {
        /**
         * toString reads the string through RiscoApplication.getCurrentInstance(), so the
         * application instance has to exist before any product type is shown as text.
         */
        ControlPanel (1) {
            @Override
            public String toString() {
                return RiscoApplication.getCurrentInstance().getString(R.string.control_panel);
            }
        },
        IPCamera (2) {
            @Override
            public String toString() {
                return RiscoApplication.getCurrentInstance().getString(R.string.IP_camera);
            }
        },
        SmarthomeGW (3) {
            @Override
            public String toString() {
                return RiscoApplication.getCurrentInstance().getString(R.string.smarthome_getway);
            }
        },
        AccessControl (4) {
            @Override
            public String toString() {
                return RiscoApplication.getCurrentInstance().getString(R.string.access_control);
            }
        },
        NVR (5) {
            @Override
            public String toString() {
                return RiscoApplication.getCurrentInstance().getString(R.string.menu_video_recorder);
            }
        },
        DOORBELL (6) {
            @Override
            public String toString() {
                return RiscoApplication.getCurrentInstance().getString(R.string.video_doorbell_header_title);
            }
        };

        /**
         * The 1-based code passed to each constant's constructor: ControlPanel is 1, DOORBELL is
         * 6.
         */
        private int val;

        public int getVal() {
            return val;
        }

        /**
         * Turns the 1-based code into a 0-based index: ControlPanel gives 0 and DOORBELL gives 5.
         * Because the codes are declared in order, this equals ordinal(); inserting a constant
         * with a code out of sequence would break that match.
         */
        public int getIndexVal() {
            return val-1;
        }

        /**
         * Enum constructors are implicitly private, so the six constants above are the only
         * instances.
         */
        ProductType(int val){
            this.val=val;
        }
    }

    /**
     * Returns true as soon as a running service's class name equals serviceClass.getName(), and
     * false if the list has no match. On newer Android releases the platform only returns the
     * caller's own services, so this finds services of this app.
     */
    public static boolean isServiceRunning(Context context,Class<?> serviceClass){
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no practical limit on the number of entries returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    public static String STR_P2P_LoginUrl(int family) {
        LogDebug.i(TAG, "STR_P2P_LoginUrl() called with: sockFamily = [" + family + "]");
        boolean isIpv4 = false;
        // The initial false is overwritten in every branch. The default case makes unlisted codes
        // behave like 1.
        switch (family) {
            case -1:
            case 0:
            case 2:
                isIpv4 = true;
                break;
            case 1:
                isIpv4 = false;
                break;
            default:
                isIpv4 = false;
                break;
        }
        // The string comes entirely from getIPAddress; no real interface address is looked up.
        return getIPAddress(isIpv4);
    }

    /**
     * These typeface caches are null until first requested. Each getter creates its font once and
     * returns the same object afterwards.
     */
    private static Typeface sTypefaceRobotoBold = null;
    private static Typeface sTypefaceLatoRegular = null;
    private static Typeface sTypefaceLatoBold = null;

    /**
     * On the first call the font is loaded from the given assets. Later calls ignore their assets
     * argument and return the cached typeface.
     */
    public static Typeface getTypefaceRobotoBold(AssetManager assets) {
        if(sTypefaceRobotoBold == null) {
            sTypefaceRobotoBold = Typeface.createFromAsset(assets, "fonts/roboto_bold.ttf");
        }
        return sTypefaceRobotoBold;
    }

    public static Typeface getTypefaceLatoRegular(AssetManager assets) {
        if(sTypefaceLatoRegular == null) {
            sTypefaceLatoRegular = Typeface.createFromAsset(assets, "fonts/lato_regular.ttf");
        }
        return sTypefaceLatoRegular;
    }

    public static Typeface getTypefaceLatoBold(AssetManager assets) {
        if(sTypefaceLatoBold == null) {
            sTypefaceLatoBold = Typeface.createFromAsset(assets, "fonts/lato_bold.ttf");
        }
        return sTypefaceLatoBold;
    }

    /**
     * Reads the theme's actionBarSize attribute and converts it to pixels. getDimension falls back
     * to 0 when the theme does not define the attribute, so 0 means no size was found.
     */
    public static int getActionBarSize(Context context){
        int actionBarHeight = 0;
        TypedArray actionbarSizeTypedArray = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // The cast truncates the float pixel value; for example, 56.7 becomes 56.
        actionBarHeight = (int) actionbarSizeTypedArray.getDimension(0, 0);
        // recycle hands the TypedArray back to the framework's pool. After this call it must not
        // be read, which is why the value is copied out first.
        actionbarSizeTypedArray.recycle();
        return actionBarHeight;
    }

    /**
     * Same lookup as the Context overload; a FragmentActivity is itself a Context, so both return
     * the same number for the same theme.
     */
    public static int getActionBarSize(FragmentActivity fragmentActivity){
        int actionBarHeight = 0;
        TypedArray actionbarSizeTypedArray = fragmentActivity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        actionBarHeight = (int) actionbarSizeTypedArray.getDimension(0, 0);
        actionbarSizeTypedArray.recycle();
        return actionBarHeight;
    }

    /**
     * Create an auth header to use in the request header.
     * The value is a combined of the type of authentication (Basic) a whitespace and a base-64 encoding of username:password
     */
    public static String getAuthorizationHeader(String username, String password) throws UnsupportedEncodingException {
        // The bytes of "username:password" are encoded as UTF-8, so non-ASCII characters become
        // multi-byte sequences before Base64.
        String encoding = "UTF-8";
        // Produces "Basic " plus the Base64 of username + ":" + password. For example, "u" and "p"
        // give "u:p", which encodes to "dTpw", giving "Basic dTpw". NO_WRAP keeps the output on
        // one line, because a line break would split the header value.
        String authorization = ConstantsRisco.STR_Basic + ConstantsRisco.STR_BLANK +
                Base64.encodeToString((username + ConstantsRisco.STR_symbol_colon +
                        password).getBytes(encoding), Base64.NO_WRAP);
        return authorization;
    }

    /**
     * Wraps each follower in a view model with the flag false, keeping input order, then appends
     * one extra entry built from null and true. The result therefore has one more entry than the
     * input; an empty list gives a single entry, and a null list throws NullPointerException in
     * the loop.
     */
    public static ArrayList<NotificationListItemViewModel> convertNotificationListData(ArrayList<Follower> followerArrayList) {
        ArrayList<NotificationListItemViewModel> notificationListItemViewModelArrayList = new ArrayList<>();
        for (Follower follower : followerArrayList) {
            NotificationListItemViewModel viewModel = new NotificationListItemViewModel(follower, false);
            notificationListItemViewModelArrayList.add(viewModel);
        }

        // This extra entry is added after the loop, so it is always the last element of the list.
        NotificationListItemViewModel viewModel = new NotificationListItemViewModel(null, true);
        notificationListItemViewModelArrayList.add(viewModel);

        return notificationListItemViewModelArrayList;
    }

    /**
     * A weak reference, so storing an Activity here does not keep it alive after it is destroyed.
     */
    private static WeakReference<Activity> sWeakActivity;

    /**
     * Returns null if setActivity was never called or if the stored activity has been
     * garbage-collected. Callers must handle null.
     */
    public static Activity getActivity() {
        return (sWeakActivity == null) ? null : sWeakActivity.get();
    }

    /**
     * Each call replaces the previous reference, so the last activity set wins. Passing null makes
     * getActivity return null.
     */
    public static void setActivity(Activity activity) {
        sWeakActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Also held weakly: if nothing else holds the listener, it may be collected and the getter
     * then returns null.
     */
    private static WeakReference<QuickButtonsEditListener> sWeakQuickButtonsEditListener;

    public static QuickButtonsEditListener getQuickButtonsEditListener() {
        return (sWeakQuickButtonsEditListener == null) ? null : sWeakQuickButtonsEditListener.get();
    }

    /**
     * Each call replaces the stored listener reference; it keeps only one listener, not a list.
     */
    public static void setQuickButtonsEditListener(QuickButtonsEditListener listener) {
        sWeakQuickButtonsEditListener = new WeakReference<QuickButtonsEditListener>(listener);
    }

    /**
     * Splits a count of seconds into whole minutes and the remainder, padding each part to two
     * digits. For example, 125 gives 2 and 5, shown as "02:05". Minutes are not capped at 59, so
     * 3725 gives "62:05".
     */
    public static String formatMinutesSeconds(int secondsInput) {
        int minutes = secondsInput / 60;
        int seconds = secondsInput - minutes * 60;
        String secondsStr = String.valueOf(seconds);
        String minutesStr = String.valueOf(minutes);
        // Padding adds one leading zero only when the value is below 10, so three-digit minutes
        // such as 100 stay "100".
        minutesStr = (minutes < 10) ? "0" + minutesStr : minutesStr;
        secondsStr = (seconds < 10) ? "0" + secondsStr : secondsStr;
        return (minutesStr + ":" + secondsStr);
    }

    /**
     * Splits seconds into hours, minutes within the hour, and seconds. For example, 3725 gives 62
     * total minutes, 1 hour, 2 remaining minutes and 5 seconds, shown as "01:02:05".
     */
    public static String formatHourMinutesSeconds(int secondsInput) {
        int minutes = secondsInput / 60;
        int hours = minutes / 60;
        int minutesAfterRemovingTheHourPortion = minutes - (hours * 60);
        // The seconds remainder is taken from total minutes, not hours, so it stays in the range
        // 0–59 for non-negative input.
        int seconds = secondsInput - minutes * 60;
        String secondsStr = String.valueOf(seconds);
        String minutesStr = String.valueOf(minutesAfterRemovingTheHourPortion);
        String hoursStr = String.valueOf(hours);
        hoursStr = (hours < 10) ? "0" + hoursStr : hoursStr;
        minutesStr = (minutesAfterRemovingTheHourPortion < 10) ? "0" + minutesStr : minutesStr;
        secondsStr = (seconds < 10) ? "0" + secondsStr : secondsStr;
        // Hours are not limited to 24 or two digits; 360000 seconds gives "100:00:00".
        return (hoursStr + ":" + minutesStr + ":" + secondsStr);
    }

    /**
     * Converts a drawable into a bitmap
     *
     * @param drawable drawable to draw
     * @param width required
     * @param height required
     * @return - Bitmap object
     */
    public static Bitmap convertToBitmap(Drawable drawable, int width, int height) {
        // ARGB_8888 uses 4 bytes per pixel, so 48 by 48 takes 9216 bytes. createBitmap throws
        // IllegalArgumentException if width or height is zero or negative.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds is needed because a drawable draws into its bounds. The call changes
        // the passed drawable's bounds, which stay at this size after the method returns.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // panel status

    public static String getPanelStatusError(Context context, String panelStatus) {

        // For null or empty input, the text is replaced by the offline message only when RGSystem
        // reports the panel offline. Otherwise the null or empty value is returned unchanged.
        if (panelStatus == null || panelStatus.equals("") || panelStatus.length() == 0) {
            if (!RGSystem.getInstance().isPanelOnline()) {
                panelStatus = context.getResources().getString(R.string.panel_offline_error);
            }
        } else if (panelStatus.equalsIgnoreCase(context.getResources().getString(R.string.unknown_error_message))) {
            // The case-insensitive equals check means that an unknown-error message in any letter
            // case is also replaced by the offline text, but only while the panel is offline.
            if (!RGSystem.getInstance().isPanelOnline()) {
                panelStatus = context.getResources().getString(R.string.panel_offline_error);
            }
        }
        // Any other status text, or a missing or unknown status while the panel is online, comes
        // back exactly as passed in.
        return panelStatus;
    }

    /**
     * Validates a password against password rules.
     * A password must contain at least 8 chars, with at least one digit, one capital letter, one small letter and one special chars.
     *
     * @param pwd - Password to validate
     */
    public static boolean validatePassword(String pwd) {
        // Null or fewer than 8 characters fails straight away. The regex checks that follow each
        // require one character class somewhere in the string, and they run only after this length
        // check passes.
        if (pwd == null || pwd.length() < 8) {
            return false;
        }

        // matches() must cover the whole string, so the leading and trailing .* let the single
        // required character appear anywhere. Because . does not match a line terminator by
        // default, a password containing a newline fails these checks.
        Pattern pattern =
                Pattern.compile(".*[A-Z]{1,}.*");
        Matcher matcher = pattern.matcher(pwd);
        if (!matcher.matches()) {
            return false;
        }

        pattern =
                Pattern.compile(".*[a-z]{1,}.*");
        matcher = pattern.matcher(pwd);
        if (!matcher.matches()) {
            return false;
        }

        pattern =
                Pattern.compile(".*[0-9]{1,}.*");
        matcher = pattern.matcher(pwd);
        if (!matcher.matches()) {
            return false;
        }

        // \W matches any character other than ASCII letters, digits and underscore. A space, "!"
        // or an accented letter therefore counts as the special character, but "_" does not. So
        // "Abcdefg1!" passes and "Abcdefg1_" fails.
        pattern =
                Pattern.compile(".*\\W{1,}.*");
        matcher = pattern.matcher(pwd);
        if (!matcher.matches()) {
            return false;
        }

        // Reached only when all four character-class checks match and the length is at least 8.
        return true;
    }

    /**
     * Returns a fixed loopback literal for the chosen family, IPv4 when true and IPv6 when false;
     * no network interface is inspected.
     */
    public static String getIPAddress(boolean useIPv4) {
        if (useIPv4) {
            return "127.0.0.1";
        } else {
            return "::1";
        }
    }
}
