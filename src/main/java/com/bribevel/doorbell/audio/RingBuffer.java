/*
 * Fixed-capacity circular queue of equal-size short frames. write copies at most one frame into
 * the next slot, and read returns a fresh copy of the oldest one. Full means the write index sits
 * one slot behind the read index, so one slot always stays unused.
 */
package com.bribevel.doorbell.audio;

public class RingBuffer {

    private int mFrameSize;
    private int mFrameNumber;

    private short[][] mBuffer;
    private int mWriteIndex;
    private int mReadIndex;

    public RingBuffer(int frameSize, int frameNumber) {
        super();
        mFrameSize = frameSize;
        mFrameNumber = frameNumber;
        mBuffer = new short[mFrameNumber][mFrameSize];
        mWriteIndex = 0;
        mReadIndex = 0;
    }

    public void reset() {
        mBuffer = new short[mFrameNumber][mFrameSize];
        mWriteIndex = 0;
        mReadIndex = 0;
    }

    /**
     * audio data is delivered to the buffer
     *
     * @param data
     */
    public void write(short[] data, int offset, int length) {
        // A shorter write leaves the rest of the slot holding its earlier contents, and read still
        // returns the full slot.
        if (length > mFrameSize) {
            throw new RuntimeException("Buffer Overflow for offset = " + offset + " length=" + length + " frameSize="
                    + mFrameSize);
        }
        if (isFull()) {
            throw new RuntimeException("buffer is Full.");
        }
        System.arraycopy(data, offset, mBuffer[mWriteIndex], 0, length);
        mWriteIndex = nextIndex(mWriteIndex);
    }

    public short[] read() {
        if (isEmpty()) {
            throw new RuntimeException("buffer is Empty.");
        }
        // Returns a copy, so the slot can be overwritten later without changing what the caller
        // holds.
        short[] result = new short[mFrameSize];
        System.arraycopy(mBuffer[mReadIndex], 0, result, 0, result.length);
        mReadIndex = nextIndex(mReadIndex);
        return result;
    }

    /**
     * With 30 slots, this turns true once 29 frames are stored.
     */
    public boolean isFull() {
        return nextIndex(mWriteIndex) == mReadIndex;
    }

    public boolean isEmpty() {
        return mWriteIndex == mReadIndex;
    }

    /**
     * Wraps when the write index has passed the end: write 2, read 28 and 30 slots give 2 - 28 +
     * 30 = 4 frames.
     */
    public int getFrameCount() {
        int size = mWriteIndex - mReadIndex;
        if (size < 0) {
            size += mFrameNumber;
        }
        return size;
    }

    /**
     * computes the index following the given one, wrapping around
     *
     * @param index the current index
     * @return the next index
     */
    private int nextIndex(int index) {
        index++;
        return index % mFrameNumber;
    }
}
