package com.norvevia.c2c;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Each frame is classed as live view or playback from its timestamp at construction.
 */
public final class BaseVideoFrame implements MediaFrame
{
	private static final long	serialVersionUID	= 2708017079482370416L;
	private final int YEAR_STANDARD = 2018;
	private final int YEAR_DURATION = 7;
	private final int DIGITS_LENGTHS = 9;
	
	@Retention(RetentionPolicy.CLASS)
	public @interface VideoType {
	}
	
	public static final int FRAME_TYPE_P = 0;
	public static final int FRAME_TYPE_I = 1;
	public static final int FRAME_TYPE_IDR = 2;
	
	public static final int LIVE_VIEW = 0;
	public static final int PLAYBACK = 1;
	
	private int					line				= -1;
	private byte[]				data				= null;
	private int					length				= -1;
	private int					frameType			= -1;
	private PayloadType			payloadType			= PayloadType.UNKNOWN;
	private int 				payloadTypeCode		= -1;
	private int					timestamp			= -1;
	private int					frameId				= -1;
	private int					fps					= -1;
	private int					videoType			= LIVE_VIEW;
	private long				basicTimestamp = -1;
	
	/**
	 * Runs checkVideoType once timestamp is set. The public constructors then set either
	 * payloadType or payloadTypeCode; the other keeps its default.
	 */
	private BaseVideoFrame(int line, byte[] data, int length, int fType,
			int timestamp, int frameId, int fps)
	{
		this.line = line;
		this.data = data;
		this.length = length;
		this.frameType = fType;
		this.timestamp = timestamp;
		this.frameId = frameId;
		this.fps = fps;
		checkVideoType();
	}
	
	public BaseVideoFrame(int line, byte[] data, int length, int fType,
			PayloadType payloadType, int timestamp, int frameId, int fps)
	{
		this(line, data, length, fType, timestamp, frameId, fps);
		this.payloadType = payloadType;
	}
	
	public BaseVideoFrame(int line, byte[] data, int length, int fType,
							 int payLoadTypeCode, int timestamp, int frameId, int fps)
	{
		this(line, data, length, fType, timestamp, frameId, fps);
		this.payloadTypeCode = payLoadTypeCode;
	}
	
	
	/**
	 * Get line ID<br>
	 * @return line Line ID
	 */
	public int getLine()
	{
		return this.line;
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
	 * @return data Video frame data
	 */
	@Override
	public byte[] getData()
	{
		return this.data;
	}

	/**
	 * Get video frame length
	 * @return length Video frame length
	 */
	@Override
	public int getLength()
	{
		return this.length;
	}
	
	/**
	 * Get video frame type <br>
	 * <li>-1: Unknown type</li>
	 * <li>0: P Frame</li>
	 * <li>1: I Frame</li>
	 * <li>2: IDR Frame</li>
	 * @return frameType Video frame type
	 */
	public int getFrameType()
	{
		return this.frameType;
	}
	
	/**
	 *
	 * Get video frame timestamp <br>
	 * 若当前视频为回放视频且时间戳为正,返回值减去1000000000;<br/>
	 * 否则返回原始时间戳;<br/>
	 * @return timestamp Video frame timestamp
	 */
	public int getTimestamp()
	{
		// Playback timestamps are returned offset. A stored 1000000500 returns 500. Live view
		// values and non-positive values are returned unchanged.
		if (!isLiveView() && (0 < this.timestamp))
		{
			return this.timestamp - 1000000000;
		}
		return this.timestamp;
	}
	
	/**
	 * Get frame index in gop block
	 * @return frameId frame index in gop block
	 */
	public int getFrameId()
	{
		return this.frameId;
	}

	/**
	 * Get Frame Per Second
	 * @return fps Video frame Per Second
	 */
	public int getFPS()
	{
		return this.fps;
	}
	
	/**
	 * Get video frame type name
	 * @return "FRAME_TYPE_P", "FRAME_TYPE_I", "FRAME_TYPE_IDR", or an unknown type message
	 */
	public String getFrameTypeName()
	{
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
	
	/**
	 * 获取当前视频帧的类型
	 * @return LIVE_VIEW: 在线视频帧<br>
	 * PLAYBACK: 回放视频帧<br>
	 */
	public int getVideoType()
	{
		return videoType;
	}
	
	public boolean isLiveView()
	{
		return videoType == LIVE_VIEW;
	}
	
	public long getBasicTimestamp()
	{
		return basicTimestamp;
	}
	
	private void checkVideoType()
	{
		// Counts characters of the decimal string, a minus sign included. 123456789 is live view,
		// 1000000001 is playback.
		if((this.timestamp + "").length() <= DIGITS_LENGTHS)
		{
			videoType = LIVE_VIEW;
			// Only live view frames get a basicTimestamp. Playback frames keep -1.
			generateBasicTimestamp();
		}
		else
		{
			videoType = PLAYBACK;
		}
	}
	
	private void generateBasicTimestamp()
	{
		Calendar calendar = Calendar.getInstance();
		int curYear = calendar.get(Calendar.YEAR);
		// Moves the year back to the latest multiple of YEAR_DURATION from YEAR_STANDARD. Ten
		// years past it gives 10 % 7 = 3, so the year goes back 3. Years before YEAR_STANDARD give
		// a negative remainder and move forward.
		calendar.set(Calendar.YEAR, curYear - (curYear - YEAR_STANDARD) % YEAR_DURATION);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.AM_PM, 0);
		calendar.setTimeZone(TimeZone.getTimeZone("UTC-0"));
		// Seconds since the epoch, truncated from milliseconds.
		basicTimestamp = TimeUnit.SECONDS.convert(calendar.getTimeInMillis(), TimeUnit.MILLISECONDS);
	}
}
