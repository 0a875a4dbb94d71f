/*
 * Carries one outgoing encoded video frame with its line, type, timing and GOP position. Values
 * are set at construction and only read afterwards, and -1 marks a value that was not given.
 */
package com.norvevia.c2c;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SendVideoFrame implements MediaFrame
{

	/**
	 * A marker annotation with source retention and no members, so it leaves nothing in compiled
	 * classes.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface FrameType
	{
	}
	
	private static final long		serialVersionUID	= 2019017079482370416L;
	
	public static final int			FRAME_TYPE_UNKNOWN	= -1;
	public static final int			FRAME_TYPE_P		= 0;
	public static final int			FRAME_TYPE_I		= 1;
	public static final int			FRAME_TYPE_IDR		= 2;
	
	private int						line				= -1;
	private byte[]					data				= null;
	private int						length				= -1;
	private int						frameType			= FRAME_TYPE_UNKNOWN;
	private PayloadType				payloadType			= PayloadType.UNKNOWN;
	private int 					payloadTypeCode		= -1;
	private int						timestamp			= -1;
	private int						frameId				= -1;
	private int						gopId				= -1;
	private int						fps					= -1;
	private int						bitRate				= -1;

	/**
	 * Identifies the payload by its numeric code, so payloadType stays UNKNOWN. The data array is
	 * kept by reference, not copied.
	 */
	public SendVideoFrame(int line, byte[] data, int length, int frameType,
			int payloadTypeCode, int timestamp, int frameId, int gopId, int fps, int bitRate)
	{
		super();
		this.line = line;
		this.data = data;
		this.length = length;
		this.frameType = frameType;
		this.timestamp = timestamp;
		this.frameId = frameId;
		this.gopId = gopId;
		this.fps = fps;
		this.payloadTypeCode = payloadTypeCode;
		this.bitRate = bitRate;
	}

	/**
	 * Identifies the payload by enum, so payloadTypeCode stays -1. Each constructor sets only one
	 * of the two payload fields.
	 */
	public SendVideoFrame(int line, byte[] data, int length, int frameType,
			PayloadType payloadType, int timestamp, int frameId, int gopId, int fps, int bitRate)
	{
		super();
		this.line = line;
		this.data = data;
		this.length = length;
		this.frameType = frameType;
		this.timestamp = timestamp;
		this.frameId = frameId;
		this.gopId = gopId;
		this.fps = fps;
		this.payloadType = payloadType;
		this.bitRate = bitRate;
	}
	
	@Override
	public String toString()
	{
		String msg = "line=" + line;
		// Concatenating the array prints its type and identity hash, not its bytes, and
		// payloadTypeCode is left out of this text.
		msg += "\ndata=" + data;
		msg += "\nlength=" + length;
		msg += "\nframeType=" + frameType;
		msg += "\ntimestamp=" + timestamp;
		msg += "\nframeId=" + frameId;
		msg += "\ngopId=" + gopId;
		msg += "\nfps=" + fps;
		msg += "\npayloadType=" + payloadType;
		msg += "\nbitRate=" + bitRate;
		
		return msg;
	}
	
	public int getLine()
	{
		return this.line;
	}
	
	public int getFrameType()
	{
		return this.frameType;
	}
	
	public int getTimestamp()
	{
		return this.timestamp;
	}
	
	public int getFrameId()
	{
		return this.frameId;
	}
	
	public int getGopId()
	{
		return this.gopId;
	}
	
	public int getFps()
	{
		return this.fps;
	}
	
	public int getBitRate()
	{
		return this.bitRate;
	}
	
	/**
	 * Get video frame type name
	 * 
	 * @return "FRAME_TYPE_P", "FRAME_TYPE_I", "FRAME_TYPE_IDR", or an unknown type message
	 */
	public String getFrameTypeName()
	{
		// Maps 0, 1 and 2 to names. Any other value, such as the default -1, falls to the unknown
		// message with the number appended.
		switch (this.frameType)
		{
		case FRAME_TYPE_P:
			return "FRAME_TYPE_P";
		case FRAME_TYPE_I:
			return "FRAME_TYPE_I";
		case FRAME_TYPE_IDR:
			return "FRAME_TYPE_IDR";
		default:
			return "unknown video frame type=" + this.frameType;
		}
	}
	
	@Override
	public PayloadType getPayloadType()
	{
		return this.payloadType;
	}
	
	@Override
	public int getPayloadTypeCode()
	{
		return this.payloadTypeCode;
	}
	
	/**
	 * Get video frame data
	 * 
	 * @return video frame data as a byte array
	 */
	@Override
	public byte[] getData()
	{
		// Returns the same array given to the constructor, so changes made through it show in this
		// frame.
		return this.data;
	}
	
	@Override
	public int getLength()
	{
		// Returns the length as given, with no check against data.length.
		return this.length;
	}
}
