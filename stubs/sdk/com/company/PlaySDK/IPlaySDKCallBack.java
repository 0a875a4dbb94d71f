// Stand-in for the Dahua PlaySDK (com.company.PlaySDK.IPlaySDKCallBack): the player's callback types.
package com.company.PlaySDK;

/** The callbacks the player calls, and the frame description it hands them. */
public class IPlaySDKCallBack {

    /** A frame was shown. */
    public interface fDisplayCBFun {
        void invoke(int port, byte[] buffer, int size, int width, int height, int stamp, int type, long user);
    }

    /** A frame was decoded; info tells its size and type (0 = no picture). */
    public interface fVisibleDecCBFun {
        void invoke(int port, byte[] buffer, int size, FRAME_INFO info, long user);
    }

    /** A frame was decoded (raw). */
    public interface fDecCBFun {
        void invoke(int port, byte[] buffer, int size, FRAME_INFO info, long user);
    }

    /** A played file reached its end. */
    public interface fpFileEndCBFun {
        void invoke(int port, long user);
    }

    /** Recording to a file failed. */
    public interface fRecordErrorCallBack {
        void invoke(int errorType, long user);
    }

    /** A buffer of microphone audio was captured. */
    public interface pCallFunction {
        void invoke(byte[] buffer, int size, long user);
    }

    /** A decoded frame's size and type. */
    public static class FRAME_INFO {
        public int nWidth, nHeight, nType;
    }
}
