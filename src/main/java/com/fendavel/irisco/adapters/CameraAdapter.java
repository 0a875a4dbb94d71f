/*
 * Shows camera thumbnails in a RecyclerView, one CameraView per row. Binding sizes each frame to
 * the given width at 4:3, then picks a state for the row: an image loaded from the item's URI
 * string, a missing-camera placeholder, or a loading label, with later checks overriding earlier
 * ones. Taps on the image or the placeholder go to the CameraItemClick callback with that row's
 * CameraView, and each item is handed back the holder it was last bound to so other code can reach
 * its views. release empties and drops the list and drops the callback and activity.
 */
package com.fendavel.irisco.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.CameraImageThumbnails;
import com.fendavel.irisco.views.GeneralImageView;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

public class CameraAdapter extends RecyclerView.Adapter<CameraAdapter.ViewHolder> {
    private int listItemLayout;
    private ArrayList<CameraView> itemList;
    private Activity activity;
    /**
     * Width in pixels of one thumbnail; its fraction is dropped when binding.
     */
    private float thumbnailWidth;

    /**
     * Receives taps from both the image button and the placeholder; set to null by release.
     */
    CameraItemClick cameraItemClick;

    public CameraAdapter(FragmentActivity activity, int layoutId, ArrayList<CameraView> itemList, float thumbnailWidth, CameraItemClick cameraItemClick) {
        this.listItemLayout = layoutId;
        this.itemList = itemList;
        this.thumbnailWidth = thumbnailWidth;
        this.cameraItemClick = cameraItemClick;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Once release has nulled the list, the adapter reports no rows instead of throwing.
        if (itemList == null) {
            return 0;
        } else {
            return itemList.size();
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.thumbnail_frame_layout, viewGroup, false);

        // create ViewHolder
        return new ViewHolder(itemLayoutView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        final CameraView cameraView = itemList.get(position);

        // thumbnail keeps a 4:3 aspect ratio
        final int widthMargin = (int) thumbnailWidth;
        // Height is three quarters of the width using integer division: a thumbnailWidth of 200.7
        // gives a 200 by 150 frame.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthMargin, widthMargin * 3 / 4);
        // Margins are in pixels; the 14 on the right spaces neighbouring thumbnails.
        params.setMargins(0, 0, 14, 0);
        viewHolder.mFrameLayout.setLayoutParams(params);

        // Set first because the holder may be recycled; the flag check further down makes the
        // final decision about this label.
        viewHolder.textViewLoading.setVisibility(View.VISIBLE);

        // The bitmap field holds a URI string, not image data; null means no picture yet, so the
        // placeholder replaces the image button.
        if (cameraView.bitmap == null)
        {
            viewHolder.mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
            viewHolder.camerasImageButton.setVisibility(View.GONE);

        } else {
            viewHolder.textViewLoading.setVisibility(View.GONE);
            viewHolder.mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
            viewHolder.camerasImageButton.setVisibility(View.VISIBLE);
            viewHolder.camerasImageButton.setImageURI(Uri.parse(cameraView.bitmap));
        }

        if (cameraView.isSelect()) {
            viewHolder.camerasImageButton.setSelected(true);
        } else {
            viewHolder.camerasImageButton.setSelected(false);
        }

        viewHolder.camerasImageButton.setCameraId(cameraView.camId);
        viewHolder.camerasImageButton.setImageNum(position);
        viewHolder.camerasImageButton.setVideoFileName(cameraView.videoFileName);

        // An empty, non-null file name forces the placeholder even when a picture URI exists, and
        // copies the selection onto the placeholder since the image button is hidden.
        if(cameraView.videoFileName != null && cameraView.videoFileName.equals("")){
            viewHolder.mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
            viewHolder.camerasImageButton.setVisibility(View.GONE);
            if(cameraView.isSelect()){
                viewHolder.mRelativeLayoutMissingCameraFragment.setSelected(true);
            } else {
                viewHolder.mRelativeLayoutMissingCameraFragment.setSelected(false);
            }
        }

        // Flag 0 overrides both earlier cases: the image button is shown blank under the loading
        // label and the placeholder is hidden. Any other flag only hides the label and keeps the
        // earlier visibility choices.
        if(cameraView.flag == 0) {
            viewHolder.textViewLoading.setVisibility(View.VISIBLE);
            viewHolder.mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
            viewHolder.camerasImageButton.setVisibility(View.VISIBLE);
            viewHolder.camerasImageButton.setImageBitmap(null);
            viewHolder.camerasImageButton.setImageDrawable(null);
        }else{
            viewHolder.textViewLoading.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty treats null and empty alike, so only rows with a real file name get
        // the play overlay; it shows pause only while the item is both selected and playing.
        if (!TextUtils.isEmpty(cameraView.videoFileName)) {
            viewHolder.imageViewPlayThumbnail.setVisibility(View.VISIBLE);
            if (cameraView.isSelect() && cameraView.isPlaying()) {
                final Drawable drawable = DesignController.ResourcesCompatSupport(activity, R.drawable.camera_pause_button);
                viewHolder.imageViewPlayThumbnail.setImageDrawable(drawable);
            } else {
                final Drawable drawable = DesignController.ResourcesCompatSupport(activity, R.drawable.live_view_button);
                viewHolder.imageViewPlayThumbnail.setImageDrawable(drawable);
            }
        } else {
            viewHolder.imageViewPlayThumbnail.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind so a recycled holder reports the item it now shows,
        // not one it showed before.
        viewHolder.camerasImageButton.setOnClickListener(view -> {
            cameraItemClick.onClickCameraItem(view, cameraView);
        });
        viewHolder.mRelativeLayoutMissingCameraFragment.setOnClickListener(view -> {
            cameraItemClick.onClickCameraItem(view, cameraView);
        });
        // RecyclerView reuses holders, so this reference matches the item only until the holder is
        // bound to another position.
        cameraView.setHolder(viewHolder);

    }

    /**
     * Looks up the child views of thumbnail_frame_layout once per inflated row so binding does not
     * search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CameraImageThumbnails camerasImageButton;
        public RelativeLayout mRelativeLayoutMissingCameraFragment;
        public FrameLayout mFrameLayout;
        public GeneralTextView textViewLoading;
        public GeneralImageView imageViewPlayThumbnail;

        public ViewHolder(View v) {
            super(v);
            imageViewPlayThumbnail = v.findViewById(R.id.imageViewPlayThumbnail);
            textViewLoading = v.findViewById(R.id.textViewLoading);
            camerasImageButton = v.findViewById(R.id.cameraImageThumbnail);
            mRelativeLayoutMissingCameraFragment = v.findViewById(R.id.relativeLayoutMissingThumbnailFrameLayout);
            mFrameLayout = v.findViewById(R.id.frameLayout);

        }
    }

    public interface CameraItemClick {
        void onClickCameraItem(View view, CameraView cameraView);
    }

    /**
     * Clears the very list the caller passed in, so the caller's list is emptied too; afterwards
     * getItemCount returns 0.
     */
    public void release() {
        if (itemList != null) {
            itemList.clear();
            itemList = null;
        }

        if (cameraItemClick != null) {
            cameraItemClick = null;
        }
        if(activity != null){
            activity = null;
        }
    }

}
