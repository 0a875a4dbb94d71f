package com.norvevia.c2c;

import java.io.Serializable;

/**
 * The class contains the information of a C2C call, including localID, peerID, auth level, custom info and bye code.
 *
*/
@Deprecated
public class C2CCallInfo implements Serializable{
	private static final long serialVersionUID = -623695839778216891L;
	private String peerId;
	private String localId;
	private int authLevel;
	private String customInfo;
	private int byeCode;
	
	public C2CCallInfo() {
	}
	
	public C2CCallInfo(String peerId, String localId, int authLevel, String customInfo, int byeCode){
		this.peerId = peerId;
		this.localId = localId;
		this.authLevel = authLevel;
		this.customInfo = customInfo;
		this.byeCode = byeCode;
	}
	
	/**
	 * Get peer ID.
	 * @return The peerID
	 */
	public String getPeerId() {
		return peerId == null ? "" : peerId;
	}

	/**
	 * Accepts null. getPeerId still returns an empty string.
	 */
	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	/**
	 * Get local ID.
	 * @return The localID
	 */
	public String getLocalId() {
		return localId == null ? "" : localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	/**
	 * Get authentication level
	 * @return The authentication level
	 */
	public int getAuthLevel() {
		return authLevel;
	}

	public void setAuthLevel(int authLevel) {
		this.authLevel = authLevel;
	}

	/**
	 * Get custom info
	 * @return The custom information
	 */
	public String getCustomInfo() {
		return customInfo == null ? "" : customInfo;
	}

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}
	
	/**
	 * Get the reason code 
	 * @return Bye Code
	 */
	public int getByeCode(){
		return byeCode;
	}
	
	public void setByeCode(int byeCode){
		this.byeCode = byeCode;
	}
	
	/**
	 * Reads fields directly, so null values appear as "null" rather than the empty string the
	 * getters give.
	 */
	@Override
	public String toString() {
		String msg = "Class : C2CCallInfo\n";
		msg += ">> Peer ID = " + this.peerId ;
		msg += "\n>> Local ID = " + this.localId ;
		msg += "\n>> AuthLevel = " + this.authLevel ;
		msg += "\n>> Custom Info = " + this.customInfo ;
		msg += "\n>> Bye Code = " + this.byeCode ;
		return msg;
	}
}
