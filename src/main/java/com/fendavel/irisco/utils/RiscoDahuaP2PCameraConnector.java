/*
 * Opens a local P2P tunnel port to a camera or NVR through the inherited proxy client, then logs
 * into the device through that port with INetSDK. login calls init, which uses whichever device
 * the constructor set: it authenticates with ICAPI, requests a P2P session, records it in a static
 * table keyed by device id, and then initSession configures the proxy from system configuration
 * keys and polls addPort until the port is up. The auth type (19 or 30) selects the secret, the
 * proxy user name and the login user name. A failed login, or a logout, calls reset to delete the
 * port and possibly exit the proxy.
 */
package com.fendavel.irisco.utils;

import android.util.Log;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO_Ex;
import com.mm.android.dhproxy.client.DHProxyClient;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.KeyVal;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.irisco.wuws.response.NewP2PCameraSession;
import com.fendavel.irisco.wuws.response.NvrP2pSession;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RiscoDahuaP2PCameraConnector extends DHProxyClient {

    private static final String TAG = "RiscoDahuaConnector";

    /**
     * Shared by all instances and keyed by the device id as a string; a newer session for the same
     * id replaces the older one.
     */
    private static Hashtable<String, NewP2PCameraSession> camera_sessions = new Hashtable<String, NewP2PCameraSession>();
	private static Hashtable<String, NvrP2pSession> nvr_sessions = new Hashtable<String, NvrP2pSession>();
    
    /**
     * Only one of these is set by a successful init, and login and getAuthenticationToken check
     * which one is non-null to choose the camera or NVR path.
     */
    private NewP2PCameraSession camera_session = null;
    private NvrP2pSession nvr_session = null;
    
    /**
     * Zero means no tunnel port is held; reset only acts when this is non-zero.
     */
    private int mLocalPort;
    /**
     * Zero means not logged in; logout does nothing in that case.
     */
    private long loginHandle;
    private NVR nvr= null;
    private IpCamera camera= null; 
	
	/**
	 * 19 is also the fallback that getAuthType returns when no value can be read.
	 */
	private static final int OLD_ENCRYPTION_KEY  = 19;
	private static final int NEW_ENCRYPTION_KEY = 30;
    
	public RiscoDahuaP2PCameraConnector(RiscoCamera cam) {
		// The camera is looked up again by id, so a null result leaves this connector with no
		// device and init returns false.
		this.camera = RGSystem.getInstance().getCamera(cam.mCameraId);
		
	}
	public RiscoDahuaP2PCameraConnector(NVR nvr) {
		this.nvr = nvr;
	}
	
	/**
	 * A camera's type comes from the "authType" entry of its parameter list. A missing or
	 * non-numeric entry makes parseInt throw, and the catch returns 19, as happens when neither
	 * device is set.
	 */
	public int getAuthType() {
		try {
			if (camera!=null) {
				Map cmap = GeneralMethods.getMapFromKeyVal(camera.getCameraParameters());
				return Integer.parseInt((String) cmap.get("authType"));
			} else if (nvr != null) {
					return nvr.getAuthType();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return OLD_ENCRYPTION_KEY;
	}
	
    private boolean init() {
    	Log.i(TAG, "P2P Session connection line init");
		if (camera !=null) {
			Log.i(TAG, "P2P Session connection camera type");
			return initCameraSession();
		} else if (nvr != null) {
			Log.i(TAG, "P2P Session connection nvr type");
			return initNvrSession();
		} else {
			return false;
		}
    }
    
    // p2p device ip - localhost
    private static final String deviceip = "127.0.0.1";
    /**
     * Each call requests a fresh session, so any earlier session held by this instance is
     * discarded before the request.
     */
    public boolean initNvrSession() {
    	Log.i(TAG, "Init NVR connection!");
		nvr_session = null;
		
		if (nvr_session == null) {
			Log.i(TAG, "P2P Session NVR start request new");
			RGSystem system = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();
			ICAPI icapi = new ICAPI();
			if (!icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword())) {
				Log.i(TAG, "P2P Session NVR authenticate error");
				return false;
			}
			nvr_session = icapi.nvrP2pSession(
					system.getElasURL(), 
					user.getAuthorizationTokenType(user.getUserName()), 
					user.getAuthorizationToken(user.getUserName()),
					user.getICAPISessionId(user.getUserName()),
					user.getICAPISiteId(user.getUserName()), 
					nvr.getId());
			Log.i(TAG, "P2P Session NVR  "+nvr_session);
			// An error response and a missing P2P uid both count as failure. The field is cleared
			// so login and getAuthenticationToken never use a half-made session.
			if (nvr_session.isError() || nvr_session.getP2pUid() == null) {
				nvr_session = null;
				Log.i(TAG, "P2P Session NVR  create failed");
				return false;
			} else {
				synchronized (nvr_sessions) {
					nvr_sessions.put(nvr.getId()+"", nvr_session);
					nvr_session.updateTime();
					Log.i(TAG, "P2P Session NVR  created and registred!");
				}
			}
		}
		return initSession(nvr_session.getP2pUid());
	}
    
    private boolean initCameraSession() {
    		Log.i(TAG, "Init camera connection!");
    		camera_session = null;
    		
    		if (camera_session == null) {
				Log.i(TAG, "P2P Session camera start request new");
				RGSystem system = RGSystem.getInstance();
				RGUser user = RGUser.getInstance();
				ICAPI icapi = new ICAPI();
				if (!icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword())) {
					Log.i(TAG, "P2P Session camera authenticate error");
					return false;
				}
				camera_session = icapi.newP2PCameraSession(
						system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
						user.getICAPISessionId(user.getUserName()),
						user.getICAPISiteId(user.getUserName()), String.valueOf(camera.getId()));
				Log.i(TAG, "P2P Session camera  "+camera_session);
				// Same failure rule as the NVR path: an error or a missing uid clears the session
				// and returns false.
				if (camera_session.isError() || camera_session.getP2pUid() == null) {
					Log.i(TAG, "P2P Session camera  create failed");
					camera_session = null;
					return false;
				} else {
					synchronized (camera_sessions) {
						camera_sessions.put(camera.getId()+"", camera_session);
						camera_session.updateCreateTime();
						Log.i(TAG, "P2P Session camera  created and registred!");
					}
				}
			}
			return initSession(camera_session.getP2pUid());
    	}
    
    /**
     * Scans the configuration for a case-insensitive key match, and the first match wins. It
     * returns null when the key is absent or reading fails.
     */
    private String getDahuaServer() {
		try
		{
			List<KeyVal> configuration = RGSystem.getInstance().configuration();
			for (KeyVal c: configuration) {
			   if (c.getKey().equalsIgnoreCase("dahua.cloudurl")) {
				   return c.getVal();
			   }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
    }
    
    /**
     * Returns 0 when the key is absent or its value is not an integer.
     */
    private int getDahuaServerPort() {
		try
		{
			List<KeyVal> configuration = RGSystem.getInstance().configuration();
			for (KeyVal c: configuration) {
			   if (c.getKey().equalsIgnoreCase("dahua.serverport")) {
				    return Integer.parseInt(c.getVal());
			   }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
    }
    
    /**
     * Type 19 reads "dahua.secret" and any other type reads "dahua.secret.30"; it returns null
     * when no match is found.
     */
    private String getDahuaServerSecret() {
		try
		{
			List<KeyVal> configuration = RGSystem.getInstance().configuration();
			for (KeyVal c: configuration) {
				if (getAuthType() == OLD_ENCRYPTION_KEY) {
					if (c.getKey().equalsIgnoreCase("dahua.secret")) {
						   return c.getVal();
					} 
				} else {
					if (c.getKey().equalsIgnoreCase("dahua.secret.30")) {
						   return c.getVal();
					} 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
    }
    
    /**
     * Only type 30 reads a configured proxy user name. Other types, or a missing key, fall back to
     * the fixed name.
     */
    private String getDahuaServerUserName() {
		if (getAuthType() == NEW_ENCRYPTION_KEY) {
			try
			{
				List<KeyVal> configuration = RGSystem.getInstance().configuration();
				for (KeyVal c: configuration) {
					if (c.getKey().equalsIgnoreCase("dahua.username.30")) {
						   return c.getVal();
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "RISCO";
    }
    
    /**
     * Login sends an empty password, so the session token carries authentication. Type 30 adds the
     * "admin" user name.
     */
    private String getLoginUserName() {
		if (getAuthType() == NEW_ENCRYPTION_KEY) {
			return "admin";
		} 
		return "";
    }
    
	/**
	 * The proxy must be initialised with the cloud settings before addPort maps remote port 37777
	 * of the P2P uid to a local port.
	 */
	private boolean initSession(String p2pUid) {
		try {
		    boolean ret = false;
			int loopCountInner;
			int loopCount =3; 
			int status = 1;
			
			String cloud = getDahuaServer();
			String secret = getDahuaServerSecret();
			String user = getDahuaServerUserName();
			int port = getDahuaServerPort();
			
			Log.i(TAG, "Cloud     = " + cloud);
			Log.i(TAG, "Port      = " + port);
			Log.i(TAG, "Secret    = " + (secret != null ? "***" : null));
			Log.i(TAG, "User      = " + user);
			Log.i(TAG, "Auth type = " + getAuthType());
			
			if (!initWithName(cloud, port, secret, user)) {
				Log.i(TAG, "loginP2P, p2p init failed");
				return false;
			}

			// up to 3 port attempts, each polled up to 7 times until the port is up (1) or rejected (2)
			while (!ret && loopCount > 0) {
				mLocalPort = 0;
				loopCountInner = 7;

				// A result of zero or less means no port was added, and that counts as one failed
				// attempt.
				mLocalPort = addPort(p2pUid, 37777, mLocalPort);
				if (mLocalPort > 0) {
					// Each poll sleeps 3 s first, so one attempt can take up to 21 s.
					do {
						try {
							Thread.sleep(3000);
						} catch(Exception e) {
							e.printStackTrace();
						}
						status = portStatus(mLocalPort);
						
						if (1 == status) {
							ret = true;
							break;
						} else if (2 == status){
							break;
						}
					} while(--loopCountInner != 0);

					// A port that never came up is deleted so the next attempt starts clean.
					if (!ret) {
						delPort(mLocalPort);
						mLocalPort = 0;
					}

					// Only when all 7 polls run without status 1 or 2 does it give up at once. A
					// status-2 rejection breaks early and the attempt is retried. Example: status
					// 2 on the third poll leaves loopCountInner at 5, the port is deleted,
					// loopCount drops from 3 to 2, and after 1 s it tries again.
					if (loopCountInner == 0) {
						Log.i(TAG, "loginP2P, p2p addPort failed, nLoopCountInner=" + loopCountInner);
						return false;
					}
				}
				
				if (!ret) {
					// The third failed attempt returns false.
					if (--loopCount == 0) {
						Log.i(TAG, "loginP2P, p2p addPort failed, nLoopCount=" + loopCount);
						return false;
					}
					
					try {
						Thread.sleep(1000);
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "P2P Session connection line is setup!");
		// Also reached after an exception is caught above.
		return true;
	}
	
	/**
	 * Both statuses are read before delPort runs. The port is deleted unless portStatus reports
	 * -1, and the proxy exits when its overall status is not 1.
	 */
	public void reset() {
		try {
			if (mLocalPort != 0)
			{
				int portStatus = portStatus(mLocalPort);
				int status = status();
				if (portStatus != -1) //is this Port Valide - -1 NOT
				{
					delPort(mLocalPort);
					mLocalPort = 0;
				}

				if (status != 1)
				{
					exit();
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getAuthenticationToken() {
		if (camera_session != null) {
			return camera_session.getAuthenticationToken();
		} else if (nvr_session != null) {
			return nvr_session.getAuthenticationToken();
		}
		return null;
	}
	
    /**
     * deviceInfo is used only on the NVR path and is cast to NET_DEVICEINFO_Ex, so passing another
     * type there throws ClassCastException. It returns 0 on failure.
     */
    public long login (Object deviceInfo, Integer activityId) {
    	Log.i(TAG, "P2P Session connection login");
        loginHandle = 0;
        if (init()) {
           Log.i(TAG, "P2P Session connection login started [username "+getLoginUserName()+", authentication type "+
				              		getAuthType()+", token = "+(getAuthenticationToken() != null ? "***" : null)+", mLocalPort = "+mLocalPort+", deviceip = "+deviceip+"]");
           if (camera_session != null) {
	           // The SDK connects to localhost at the tunnel's local port. The camera path passes
	           // no device-info object.
	           loginHandle = INetSDK.LoginEx(	
	        		   								deviceip,
	        		   								mLocalPort,
													getLoginUserName(),
													"",
													getAuthType(),
													getAuthenticationToken(),
													null, 
													activityId);
           } else if (nvr_session != null) {
	           loginHandle = INetSDK.LoginEx2(	
					       							deviceip,
													mLocalPort,
													getLoginUserName(),
													"",
													getAuthType(),
													getAuthenticationToken(),
													(NET_DEVICEINFO_Ex) deviceInfo, 
													activityId);
           }
        } 
        // This covers both init failure and SDK login failure, so a port opened by init is
        // released.
        if (loginHandle == 0) {
            reset();
        }
        Log.i(TAG, "P2P Session connection login handle = "+loginHandle);
		return loginHandle;
    }
    
	public void logout() {
		if (loginHandle != 0) {
			// The tunnel is torn down before the SDK logout.
			reset();
	        INetSDK.Logout(loginHandle);
	        loginHandle = 0;
	        Log.i(TAG, "P2P Session connection logged out");
   	    }
    }

}
