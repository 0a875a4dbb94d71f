/*
 * Holds the display state of one camera thumbnail: selection, play state, a loading flag, an image
 * URI string, camera id, index and video file name. CameraAdapter reads the package-private fields
 * directly while binding and stores the last bound ViewHolder back here through setHolder.
 */
package com.fendavel.irisco.adapters;

import android.util.Log;

public class CameraView {
    boolean isSelect;
    /**
     * 0 makes the adapter show the row as loading, overriding the image and placeholder; any other
     * value ends the loading state.
     */
    int flag;
    int index;
    /**
     * Despite the name, a string the adapter parses with Uri.parse; null makes the adapter show
     * the placeholder.
     */
    String bitmap;
    /**
     * Passed to the thumbnail view on each bind.
     */
    int camId;
    boolean isPlaying;
    boolean isSelectFirst;

    /**
     * Null means no video and no play overlay; an empty string forces the missing-camera
     * placeholder.
     */
    String videoFileName;
	private CameraAdapter.ViewHolder holder;

    public int getFlag() {
        return flag;
    }
    public void setFlag(int flag) {
        this.flag = flag;
    }

    public boolean isSelect() {
        return isSelect;
    }

    /**
     * Logs only when selecting, so a deselection leaves nothing in the log.
     */
    public void setSelect(boolean select) {
        if (select){
            Log.i("CameraView", "setSelect " + select);
        }
        isSelect = select;
    }

    public void setSelectFirst(boolean selectFirst) {
        isSelectFirst = selectFirst;
    }

    @Override
    public String toString() {
        return "CameraView{" +
            "isSelect=" + isSelect +
            ", flag=" + flag +
            ", index=" + index +
            ", bitmap='" + bitmap + '\'' +
            ", camId=" + camId +
            ", isPlaying=" + isPlaying +
            ", videoFileName='" + videoFileName + '\'' +
            '}';
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getBitmap() {
        return bitmap;
    }

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public int getCamId() {
        return camId;
    }

    public void setCamId(int camId) {
        this.camId = camId;
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

	public void setHolder(final CameraAdapter.ViewHolder holder) {
		this.holder = holder;
	}

	public CameraAdapter.ViewHolder getHolder() {
		return this.holder;
	}
}
