/*
 * Holds the setup for C2C initialization: a line count, an AV buffer setup and server registration
 * details. Its setters replace invalid input with defaults.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public class C2CInitInfo implements Serializable
{
	private static final long serialVersionUID = 1016067302901942063L;
	public static final int MIN_LINE = 1;
	
	int maxLine;
	C2CAVBufferSetup avBufferSetup;
	String serverAddr = "";
	String regAccount = "";
	String regPassword = "";
	
	@SuppressWarnings("unused")
	private C2CInitInfo()
	{}
	
	public C2CInitInfo(int maxLine, C2CAVBufferSetup avBufferSetup)
	{
		setMaxLine(maxLine);
		setAVBufferSetup(avBufferSetup);
	}
	
	public int getMaxLine()
	{
		return maxLine;
	}
	
	public void setMaxLine(int maxLine)
	{
		// Clamps to MIN_LINE, so 0 or -3 is stored as 1 while 4 stays 4.
		if (maxLine < MIN_LINE)
		{
			this.maxLine = MIN_LINE;
		}
		else
		{
			this.maxLine = maxLine;
		}
	}
	
	public String getServerAddr()
	{
		return serverAddr;
	}
	
	public void setServerAddr(String serverAddr)
	{
		this.serverAddr = serverAddr;
	}
	
	public String getRegAccount()
	{
		return regAccount;
	}
	
	public void setRegAccount(String regAccount)
	{
		this.regAccount = regAccount;
	}
	
	public String getRegPassword()
	{
		return regPassword;
	}
	
	public void setRegPassword(String regPassword)
	{
		this.regPassword = regPassword;
	}
	
	public C2CAVBufferSetup getAVBufferSetup()
	{
		// Falls back to a fresh default when the field is unset, as after the no-argument
		// constructor. The fallback is not stored, so each such call makes a new one.
		return (null == avBufferSetup) ? new C2CAVBufferSetup() : avBufferSetup;
	}
	
	public void setAVBufferSetup(C2CAVBufferSetup avBufferSetup)
	{
		// A null argument stores a default instance, so the field is non-null after any call.
		if (null == avBufferSetup)
		{
			this.avBufferSetup = new C2CAVBufferSetup();
		}
		else
		{
			this.avBufferSetup = avBufferSetup;
		}
	}
	
	@Override
	public String toString()
	{
		String msg = ">> C2CInitInfo <<";
		msg += ">> Max Line = " + maxLine + "\n";
		msg += ">> Server Address = " + serverAddr + "\n";
		msg += ">> Account = " + regAccount + "\n";
		msg += ">> Password = " + regPassword + "\n";
		msg += avBufferSetup.toString();
		return msg;
	}
}
