package com.fendavel.irisco.videodoorbell.adapters;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.videodoorbell.OnItemClickListener;
import com.fendavel.irisco.videodoorbell.media.DoorbellHandle;
import com.fendavel.irisco.videodoorbell.media.DoorbellVideoCodec;
import com.fendavel.irisco.videodoorbell.model.AreaOfInterestItem;
import com.fendavel.irisco.videodoorbell.model.DoorbellSetting;
import com.fendavel.irisco.videodoorbell.model.FPS;
import com.fendavel.irisco.videodoorbell.model.ImageAdjustmentItem;
import com.fendavel.irisco.videodoorbell.model.MyGridView;
import com.fendavel.irisco.videodoorbell.model.NetworkListItem;
import com.fendavel.irisco.videodoorbell.model.NotificationItem;
import com.fendavel.irisco.videodoorbell.model.Pir;
import com.fendavel.irisco.videodoorbell.model.Resolution;
import com.fendavel.irisco.videodoorbell.model.Sensitivity;
import com.fendavel.irisco.videodoorbell.model.SettingType;
import com.fendavel.irisco.videodoorbell.model.VideoDoorbellList;
import com.fendavel.irisco.videodoorbell.tooltip.SimpleTooltip;
import com.fendavel.irisco.videodoorbell.tooltip.SimpleTooltipUtils;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own grid click listener, grid count receiver, frame receiver and monitor termination
 * listener, so one instance owns both the settings UI and the video session.
 */
public class VideoAdapter extends BaseExpandableListAdapter implements GridAdapter.Areas, OnItemClickListener
        , DoorbellVideoCodec.DoorbellVideoCodecListener, DoorbellHandle.DoorbellHandleTerminationListener {
    /**
     * Group order in this list decides which child layout getChildView builds, because children
     * are chosen by position rather than by header type.
     */
    ArrayList<VideoDoorbellList> videoDoorbellLists;
    private LayoutInflater inflater;
    FragmentActivity fragmentActivity;
    private GridAdapter adapter;
    /**
     * Created empty here and handed to every GridAdapter built for the area-of-interest group.
     */
    private SparseArray<SparseBooleanArray> checkedPositions;
    /**
     * Each field is reassigned whenever its child layout is inflated, and the listeners read the
     * field, so they act on the most recently built bar.
     */
    SeekBar seekBarBrightness, seekBarResolution, seekBarSmoothness, seekBarPir, seekBarSensitivity, seekBarMicroPhone, seekBarSpeaker;
    DoorbellSetting doorbellSetting;
    RelativeLayout relativeSurface;
    LinearLayout linearLayoutProgressBar;
    RelativeLayout relativeLayoutMissingVideoFragment;
    private ArrayList<AreaOfInterestItem> listAreaofInterest;
    /**
     * Dim overlay shown while an info tooltip is open and hidden again by the tooltip's dismiss
     * listener.
     */
    private final LinearLayout linearlayoutDark;
    private LinearLayout linearLayoutNotification;
    /**
     * Zero means not yet measured; onVideoDecoded reads the surface size once and keeps it from
     * then on.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Cached scaling matrix with its source and destination rectangles; onVideoDecoded rebuilds
     * all three when the frame or surface size changes.
     */
    private Matrix mx;
    private RectF rfs, rfd;
    /**
     * Shared between the time labels and the TimePickerDialog, so a picker reopens at the last
     * chosen time.
     */
    private int startHour, startMinute, endHour, endMinute;
    /**
     * Both are taken from surfaceView when the brightness or area-of-interest child is built, and
     * frames are drawn through mDisplayHolder.
     */
    private SurfaceView mDisplay;
    private SurfaceHolder mDisplayHolder;
    private MyGridView gridView;
    /**
     * Only created on the first frame; being non-null afterwards is what stops the one-time canvas
     * clear from repeating.
     */
    private Paint paint;
    private TextView tvGridCount;
    /**
     * Null means no monitor session; callLive sets it, while onTerminate and releaseDoorbell clear
     * it so the next callLive opens a fresh session.
     */
    private DoorbellHandle monitorHandler;
    private SurfaceView surfaceView;
    /**
     * First-frame flag: while false, the next decoded frame triggers the UI switch from spinner to
     * video.
     */
    private boolean isVideoStarted = false;
    /**
     * Bound to the main looper in the constructor so delayed work in videoStarted runs on the UI
     * thread.
     */
    private Handler handler;
    private static final String TAG = "VideoDoorbells Adapter";
    /**
     * Receives every committed change as a value string and a key such as "V_Resolution".
     */
    SettingChange listner;
    private WifiListAdapter wifiListAdapter;
    NetworkListItem networkListItem;
    /**
     * Weak so the adapter does not keep the list view alive; every reader must handle a null
     * result.
     */
    WeakReference<ExpandableListView> mWeakListView;
    VideoAdapterCallbacks videoAdapterCallbacks;

    /**
     * Reassigned on every getGroupView call, so it points at whichever header was bound last, and
     * child builders rotate its arrow and set its text.
     */
    GroupViewHolder groupHolder = null;

    /**
     * Left empty; onItemClick computes and displays the selected-cell count itself.
     */
    @Override
    public void intrestCount(int count) {

    }

    @Override
    public int getGroupCount() {
        return videoDoorbellLists.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child counts come straight from the model even though getChildView reads only the first
        // child item of each group.
        return videoDoorbellLists.get(groupPosition).getChildItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return videoDoorbellLists.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return videoDoorbellLists.get(groupPosition).getChildItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is zero; with hasStableIds false the list view does not rely on ids to track
        // rows.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Only stores references and creates the main-looper handler; the surface view, grid view and
     * callbacks arrive later through their setters.
     */
    @SuppressWarnings("unused")
    public VideoAdapter(final LayoutInflater inflater, final ArrayList<VideoDoorbellList> videoDoorbellLists
            , FragmentActivity fragmentActivity, DoorbellSetting doorbellSetting, LinearLayout linearlayoutDark,
                        SettingChange settingChanged, ExpandableListView expandable) {
        this.inflater = inflater;
        this.videoDoorbellLists = videoDoorbellLists;
        this.fragmentActivity = fragmentActivity;
        checkedPositions = new SparseArray<>();
        this.doorbellSetting = doorbellSetting;
        this.linearlayoutDark = linearlayoutDark;
        this.listner = settingChanged;
        handler = new Handler(Looper.getMainLooper());
        this.mWeakListView = new WeakReference<>(expandable);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Standard holder pattern: lookups happen once per inflated header and the holder travels
        // in the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vid_door_expandable_header_item_layout, null);
            groupHolder = new GroupViewHolder();
            groupHolder.textView = convertView.findViewById(R.id.tvName);
            groupHolder.textViewData = convertView.findViewById(R.id.textData);
            groupHolder.toggleButton = convertView.findViewById(R.id.toggleButton);
            groupHolder.imageViewArrow = convertView.findViewById(R.id.iv_arrow);
            // Tinted once at inflation, so recycled headers keep the white tint.
            groupHolder.imageViewArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
        // Expanded headers point the arrow at 270 degrees and collapsed ones at 180, though the
        // type branches below and the child builders can overwrite this.
        if (isExpanded) {
            groupHolder.imageViewArrow.setRotation(270);
        } else {
            groupHolder.imageViewArrow.setRotation(180);
        }

        // Doorbell and chime headers hide the value text, while every other type shows the value
        // text and hides the toggle.
        if (videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getType() == SettingType.VIDEODOORBELL) {
            groupHolder.imageViewArrow.setVisibility(View.VISIBLE);
            groupHolder.textViewData.setVisibility(View.GONE);
            groupHolder.imageViewArrow.setRotation(180);
        } else if (videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getType() == SettingType.CHIME) {
            groupHolder.imageViewArrow.setVisibility(View.VISIBLE);
            groupHolder.textViewData.setVisibility(View.GONE);
            groupHolder.imageViewArrow.setRotation(180);
        } else {
            groupHolder.imageViewArrow.setVisibility(View.VISIBLE);
            groupHolder.toggleButton.setVisibility(View.GONE);
            groupHolder.textViewData.setVisibility(View.VISIBLE);
        }
        groupHolder.textView.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderName());
        groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData());
        // For microphone, speaker and area-of-interest headers the total count is concatenated
        // onto the stored value text.
        if (videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getType() == SettingType.MICROPHONE) {
            groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData() + videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getTotalCount());
        } else if (videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getType() == SettingType.SPEAKER) {
            groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData() + videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getTotalCount());
        } else if (videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getType() == SettingType.AREAOFINTEREST) {
            groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData() + videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getTotalCount());

        }

        // Applies the themed tab background to every header after its content is set.
        DesignController controller = DesignController.getInstance(fragmentActivity);
        String packageName = fragmentActivity.getPackageName();
        controller.setTabViewBackgroundColor(convertView);

        return convertView;
    }

    /**
     * Builds a fresh child layout from groupPosition alone and ignores convertView for every
     * listed position; positions not handled here return the incoming convertView after background
     * styling.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (groupPosition == 1) {
            // With only two groups, position 1 holds the network settings instead of the
            // resolution slider.
            if (videoDoorbellLists.size() == 2) {
                return netWorkView(1);
            } else {
                convertView = inflater.inflate(R.layout.video_doorbell_resolution_layout, null);
                TextView textViewLow = convertView.findViewById(R.id.textLowResolution);
                TextView textViewMedium = convertView.findViewById(R.id.textMediumResolution);
                TextView textViewHigh = convertView.findViewById(R.id.textHighResolution);
                Context context = convertView.getContext();
                // Each label pairs a localized level name with the pixel size it stands for.
                textViewLow.setText(context.getString(R.string.ac_fan_low) + " \n\n 360x240");
                textViewMedium.setText(context.getString(R.string.ac_fan_medium) + "  \n\n 720x480");
                textViewHigh.setText(context.getString(R.string.ac_fan_high) + "  \n\n 1280x720");
                seekBarResolution = convertView.findViewById(R.id.seek_bar_resolution);
                // Stored progress uses the slider positions 0, 10 and 20 that the release handler
                // snaps to.
                int progress = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarResolution();
                seekBarResolution.setProgress(progress);

                // getChildView runs on the UI thread, so runOnUiThread executes this registration
                // immediately instead of posting it.
                fragmentActivity.runOnUiThread(() -> seekBarResolution.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    int progressChangedValue;

                    {
                        // Seeding from the model means a tap released without movement re-commits
                        // the stored level instead of a zero.
                        progressChangedValue = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarResolution();
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        progressChangedValue = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int value;
                        // Snaps the release point to three levels: 0 or below gives LOW (sent as
                        // 1, shown at 0), 1 to 10 gives MEDIUM (2, shown at 10), above 10 gives
                        // HIGH (3, shown at 20); a release at 13 becomes HIGH at 20 and sends "3".
                        if (progressChangedValue <= 0) {
                            value = 1;
                            progressChangedValue = 0;
                            videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_low));
                            doorbellSetting.setResolution(Resolution.LOW);
                        } else if (progressChangedValue <= 10) {
                            value = 2;
                            progressChangedValue = 10;
                            videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_medium));
                            doorbellSetting.setResolution(Resolution.MEDIUM);
                        } else {
                            value = 3;
                            progressChangedValue = 20;
                            videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_high));
                            doorbellSetting.setResolution(Resolution.HIGH);
                        }

                        seekBarResolution.setProgress(progressChangedValue);
                        // The snapped position is written back to the model so a rebuilt child
                        // restores the same thumb position.
                        videoDoorbellLists.get(groupPosition).getChildItems().get(0).setSeekBarResolution(progressChangedValue);
                        groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData());
                        listner.onChange(String.valueOf(value), "V_Resolution");
                        // Rebinding every view here rebuilds this child and its header from the
                        // model that was just updated.
                        notifyDataSetChanged();
                    }
                }));

                // The info icon is hidden for this setting, so no tooltip is wired.
                ImageView infoTextView1 = convertView.findViewById(R.id.info);
                infoTextView1.setVisibility(View.GONE);
                DesignController controller = DesignController.getInstance(fragmentActivity);
                if (controller != null) {
                    controller.setScreenBackground(convertView);
                    // -1 is the default passed in, so it signals that no theme color is defined
                    // and the thumb keeps its own tint.
                    int color = DesignController.getColor("mainButtonColor", -1);
                    if (color != -1) {
                        seekBarResolution.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
                // Turns the last bound header's arrow to the expanded angle.
                groupHolder.imageViewArrow.setRotation(270);
            }
        } else if (groupPosition == 4) {
            convertView = inflater.inflate(R.layout.video_doorbell_microphone_layout, null);
            seekBarMicroPhone = convertView.findViewById(R.id.seek_bar_smoothness);
            // The model stores the device level, one more than the slider position, so the bar is
            // set to level minus one.
            int progress = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarMicro();

            seekBarMicroPhone.setProgress(progress - 1);
            fragmentActivity.runOnUiThread(() -> seekBarMicroPhone.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progressChangedValue;

                {
                    // Seeded with the same offset as the bar so a plain tap re-sends the current
                    // level.
                    progressChangedValue = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarMicro() - 1;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressChangedValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Snap the progress to the even steps 0, 2, 4, 6 or 8
                    if (progressChangedValue < 1) {
                        progressChangedValue = (0);
                    } else if (progressChangedValue > 1 && progressChangedValue <= 2) {
                        progressChangedValue = (2);
                    } else if (progressChangedValue < 3) {
                        progressChangedValue = (2);
                    } else if (progressChangedValue > 3 && progressChangedValue <= 4) {
                        progressChangedValue = (4);
                    } else if (progressChangedValue < 5) {
                        progressChangedValue = (4);
                    } else if (progressChangedValue > 5 && progressChangedValue <= 6) {
                        progressChangedValue = (6);
                    } else if (progressChangedValue < 7) {
                        progressChangedValue = (6);
                    } else if (progressChangedValue > 7 && progressChangedValue <= 8) {
                        progressChangedValue = (8);
                    } else {
                        progressChangedValue = (8);
                    }

                    // Tracing the chain: positions 0 stay 0, odd positions round up (1 to 2, 3 to
                    // 4, 5 to 6, 7 to 8) and anything from 8 upward lands on 8.
                    seekBarMicroPhone.setProgress(progressChangedValue);
                    // The level sent is the snapped position plus one, so only 1, 3, 5, 7 or 9 are
                    // produced; a release at 5 snaps to 6 and sends "7".
                    int i = progressChangedValue + 1;
                    if (i > 9) {
                        i = 9;
                    }

                    // The header shows the level rather than the slider position, and the same
                    // level goes into the model, the setting and the "TX_gain" report.
                    videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(i + "");
                    groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData());
                    videoDoorbellLists.get(groupPosition).getChildItems().get(0).setSeekBarMicro(i);
                    doorbellSetting.setMicrophoneSensitivity(i);
                    listner.onChange(String.valueOf(i), "TX_gain");
                    notifyDataSetChanged();
                }
            }));
            ImageView infoTextView1 = convertView.findViewById(R.id.info);
            infoTextView1.setVisibility(View.GONE);
            DesignController controller = DesignController.getInstance(fragmentActivity);
            if (controller != null) {
                controller.setScreenBackground(convertView);
                int color = DesignController.getColor("mainButtonColor", -1);
                if (color != -1) {
                    seekBarMicroPhone.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
            groupHolder.imageViewArrow.setRotation(270);
        } else if (groupPosition == 5) {
            convertView = inflater.inflate(R.layout.video_doorbell_speaker_layout, null);
            seekBarSpeaker = convertView.findViewById(R.id.seek_bar_smoothness);
            int progress = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarSpeaker();
            // Same offset as the microphone bar: the model holds level 1 to 9 and the bar shows
            // level minus one.
            seekBarSpeaker.setProgress(progress - 1);
            fragmentActivity.runOnUiThread(() -> seekBarSpeaker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progressChangedValue;

                {
                    progressChangedValue = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarSpeaker() - 1;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressChangedValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Snap buckets for the speaker: 0 and 1 go to 0, 2 to 4 go to 3, 5 to 7 go to
                    // 6, and 8 or more go to 8.
                    if (progressChangedValue < 2) {
                        progressChangedValue = (0);
                    } else if (progressChangedValue >= 2 && progressChangedValue <= 3) {
                        progressChangedValue = (3);
                    } else if (progressChangedValue < 5) {
                        progressChangedValue = (3);
                    } else if (progressChangedValue >= 5 && progressChangedValue <= 7) {
                        progressChangedValue = (6);
                    } else if (progressChangedValue < 7) {
                        progressChangedValue = (6);
                    } else if (progressChangedValue >= 7 && progressChangedValue <= 8) {
                        progressChangedValue = (8);
                    } else {
                        progressChangedValue = (8);
                    }

                    seekBarSpeaker.setProgress(progressChangedValue);
                    // Levels sent are therefore 1, 4, 7 or 9; a release at 4 snaps to 3 and sends
                    // "4", and the clamp keeps the value at 9 at most.
                    int i = progressChangedValue + 1;
                    if (i > 9) {
                        i = 9;
                    }

                    videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(i + "");
                    groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData());
                    videoDoorbellLists.get(groupPosition).getChildItems().get(0).setSeekBarSpeaker(i);
                    doorbellSetting.setSpeakerVolume(i);
                    // Reported under "RX_gain" after the model and setting are updated with the
                    // same level.
                    listner.onChange(String.valueOf(i), "RX_gain");
                    notifyDataSetChanged();
                }
            }));
            ImageView infoTextView1 = convertView.findViewById(R.id.info);
            infoTextView1.setVisibility(View.GONE);
            DesignController controller = DesignController.getInstance(fragmentActivity);
            if (controller != null) {
                controller.setScreenBackground(convertView);
                int color = DesignController.getColor("mainButtonColor", -1);
                if (color != -1) {
                    seekBarSpeaker.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
            groupHolder.imageViewArrow.setRotation(270);
        } else if (groupPosition == 2) {
            convertView = inflater.inflate(R.layout.video_doorbell_smoothness_layout, null);
            seekBarSmoothness = convertView.findViewById(R.id.seek_bar_smoothness);
            // The slider position is derived from the current FPS setting through getFPSValue
            // rather than from the model.
            int progress = getFPSValue();
            seekBarSmoothness.setProgress(progress);
            fragmentActivity.runOnUiThread(() -> seekBarSmoothness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progressChangedValue;

                {
                    // Seeded from the setting so a tap without movement re-sends the current rate.
                    progressChangedValue = getFPSValue();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressChangedValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Positions 0 to 4 map in order to the one, five, ten, fifteen and thirty FPS
                    // constants and their labels; any other position leaves the setting and header
                    // text unchanged.
                    if (progressChangedValue == 0) {
                        progressChangedValue = (0);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.fps_1));
                        doorbellSetting.setFps(FPS.ONE_FPS);
                    } else if (progressChangedValue == 1) {
                        progressChangedValue = (1);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.fps_5));
                        doorbellSetting.setFps(FPS.FIVE_FPS);
                    } else if (progressChangedValue == 2) {
                        progressChangedValue = (2);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.fps_10));
                        doorbellSetting.setFps(FPS.TEN_FPS);
                    } else if (progressChangedValue == 3) {
                        progressChangedValue = (3);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.fps_15));
                        doorbellSetting.setFps(FPS.FIFTEEN_FPS);
                    } else if (progressChangedValue == 4) {
                        progressChangedValue = (4);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.fps_30));
                        doorbellSetting.setFps(FPS.THIRTY_FPS);
                    }

                    seekBarSmoothness.setProgress(progressChangedValue);
                    // The position is stored in the model for later rebuilds, but the setting
                    // itself is only changed by the branches above.
                    videoDoorbellLists.get(groupPosition).getChildItems().get(0).setSeekBarSmoothness(progressChangedValue);
                    // Unlike the other sliders this one does not rebind the list; it finds the
                    // header row on screen and updates its text directly.
                    ExpandableListView listView = mWeakListView.get();
                    if (listView != null) {
                        long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                        int flatPosition = listView.getFlatListPosition(packedPosition);
                        int firstVisiblePosition = listView.getFirstVisiblePosition();
                        // A flat position minus the first visible position gives the child index,
                        // e.g. flat 5 with first visible 2 is child 3; a header scrolled out of
                        // view yields no child and nothing is updated.
                        int positionInListView = flatPosition - firstVisiblePosition;

                        View itemView = listView.getChildAt(positionInListView);
                        if (itemView != null) {
                            Object tag = itemView.getTag();
                            if (tag instanceof GroupViewHolder) {
                                @SuppressLint("ResourceType") GroupViewHolder groupViewHolder = (GroupViewHolder) tag;
                                groupViewHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData());
                            }
                        }
                    }
                    // getFPSSetting turns the position into the frame-rate number as text,
                    // defaulting to the one-FPS value for positions outside 0 to 4.
                    listner.onChange(getFPSSetting(progressChangedValue), "V_FrameRate");
                }
            }));
            ImageView infoTextView1 = convertView.findViewById(R.id.info);
            infoTextView1.setVisibility(View.GONE);
            DesignController controller = DesignController.getInstance(fragmentActivity);
            if (controller != null) {
                controller.setScreenBackground(convertView);
                int color = DesignController.getColor("mainButtonColor", -1);
                if (color != -1) {
                    seekBarSmoothness.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
            groupHolder.imageViewArrow.setRotation(270);
        } else if (groupPosition == 3) {
            // Image adjustment group: one slider edits whichever of five picture attributes is
            // selected, above a live video preview.
            convertView = inflater.inflate(R.layout.video_doorbell_brightness_layout, null);
            seekBarBrightness = convertView.findViewById(R.id.seek_bar_brightness);
            relativeSurface = convertView.findViewById(R.id.relativeSurface);
            linearLayoutProgressBar = convertView.findViewById(R.id.linearLayoutProgressBar);
            relativeLayoutMissingVideoFragment = convertView.findViewById(R.id.relativeLayoutMissingVideoFragment);
            // The surface view comes from setSurfaceView, which must already have been called
            // because getHolder is invoked on it here.
            mDisplay = surfaceView;
            TextView tvValue = convertView.findViewById(R.id.tv_value);
            mDisplayHolder = mDisplay.getHolder();
            DisplayMetrics dm = new DisplayMetrics();
            fragmentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // While the loader flag is set the video area is hidden behind the spinner; otherwise
            // the video area shows and videoStarted hides the spinner later and notifies the
            // callbacks.
            if (doorbellSetting.isDoorbellLoaderShow()) {
                relativeSurface.setVisibility(View.INVISIBLE);
                linearLayoutProgressBar.setVisibility(View.VISIBLE);
            } else {
                relativeSurface.setVisibility(View.VISIBLE);
                videoStarted(fragmentActivity, linearLayoutProgressBar);
            }
            // Opens or resumes live video only when the show flag is set and the stream is not
            // marked live; callLive clears the show flag, so later rebuilds do not reopen it.
            if (doorbellSetting.isDoorbellShow() && !doorbellSetting.isDoorbellLive()) {
                callLive();
            }

            TextView tvBrightness = convertView.findViewById(R.id.tv_brightness);
            TextView tvSharpness = convertView.findViewById(R.id.tv_sharpness);
            TextView tvSaturation = convertView.findViewById(R.id.tv_saturation);
            TextView tvHue = convertView.findViewById(R.id.tv_hue);
            TextView tvContrast = convertView.findViewById(R.id.tv_contrast);
            // currentSelect picks the attribute: 0 brightness, 1 sharpness, 2 saturation, 3 hue,
            // and any other value falls through to contrast.
            ImageAdjustmentItem imageAdjustmentItem = doorbellSetting.getImageAdjustmentItem();
            int currentSelect = imageAdjustmentItem.getCurrentSelect();
            // All five labels are reset to white first so only the selected one ends up
            // highlighted.
            tvBrightness.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.white));
            tvSharpness.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.white));
            tvSaturation.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.white));
            tvHue.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.white));
            tvContrast.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.white));
            int defaultVal;
            if (currentSelect == 0) {
                defaultVal = imageAdjustmentItem.getBrightnessValue();
                tvBrightness.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.green_48_d7_85));
            } else if (currentSelect == 1) {
                defaultVal = imageAdjustmentItem.getSharpnessValue();
                tvSharpness.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.green_48_d7_85));

            } else if (currentSelect == 2) {
                defaultVal = imageAdjustmentItem.getSaturationValue();
                tvSaturation.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.green_48_d7_85));

            } else if (currentSelect == 3) {
                defaultVal = imageAdjustmentItem.getHueValue();
                tvHue.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.green_48_d7_85));

            } else {
                defaultVal = imageAdjustmentItem.getContrastValue();
                tvContrast.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.green_48_d7_85));

            }
            // Stored values are on the scale produced by multiplying a percentage by 2.55, so
            // dividing by 2.55 and rounding gives the percentage shown; 128 becomes 50.2 and shows
            // as 50%, and zero or negative shows 0%.
            int brightnessValue = (int) Math.round(defaultVal > 0 ? defaultVal / 2.55 : 0);
            tvValue.setText(brightnessValue + "%");

            // Tapping a label changes the selection and rebinds the list, which rebuilds this
            // child with the newly selected attribute's value and listener.
            tvBrightness.setOnClickListener(v -> {
                imageAdjustmentItem.setCurrentSelect(0);
                doorbellSetting.setImageAdjustmentItem(imageAdjustmentItem);
                notifyDataSetChanged();
            });
            tvSharpness.setOnClickListener(v -> {
                imageAdjustmentItem.setCurrentSelect(1);
                doorbellSetting.setImageAdjustmentItem(imageAdjustmentItem);
                notifyDataSetChanged();
            });
            tvSaturation.setOnClickListener(v -> {
                imageAdjustmentItem.setCurrentSelect(2);
                doorbellSetting.setImageAdjustmentItem(imageAdjustmentItem);
                notifyDataSetChanged();
            });
            tvHue.setOnClickListener(v -> {
                imageAdjustmentItem.setCurrentSelect(3);
                doorbellSetting.setImageAdjustmentItem(imageAdjustmentItem);
                notifyDataSetChanged();
            });
            tvContrast.setOnClickListener(v -> {
                imageAdjustmentItem.setCurrentSelect(4);
                doorbellSetting.setImageAdjustmentItem(imageAdjustmentItem);
                notifyDataSetChanged();

            });
            seekBarBrightness.setProgress(brightnessValue);
            seekBarBrightness.setMax(100);
            fragmentActivity.runOnUiThread(() ->
                    seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        int progressChangedValue;

                        {
                            // Seeded with the percentage shown so a tap without movement re-sends
                            // the same value.
                            progressChangedValue = brightnessValue;
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            progressChangedValue = i;
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Clamps to 0 to 100 before the value is shown and converted.
                            if (progressChangedValue > 100) {
                                progressChangedValue = (100);
                            } else if (progressChangedValue < 0) {
                                progressChangedValue = (0);

                            }
                            seekBarBrightness.setProgress(progressChangedValue);

                            // Only refreshes the header text from the model; this slider does not
                            // change the header value.
                            groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData());
                            tvValue.setText(progressChangedValue + "%");

                            // Converts the percentage back to the stored scale by multiplying by
                            // 2.55 and rounding; 50% gives 127.5, which rounds to 128.
                            double brightnessValue = progressChangedValue * 2.55;
                            int bVlaue = (int) (Math.round(brightnessValue));
                            // currentSelect was captured when this child was built, so the
                            // attribute edited here is the one highlighted on screen.
                            if (currentSelect == 0) {
                                imageAdjustmentItem.setBrightnessValue(bVlaue);
                                listner.onChange(String.valueOf(bVlaue), "V_Brightness");
                            } else if (currentSelect == 1) {
                                imageAdjustmentItem.setSharpnessValue(bVlaue);
                                listner.onChange(String.valueOf(bVlaue), "V_Sharpness");
                            } else if (currentSelect == 2) {
                                imageAdjustmentItem.setSaturationValue(bVlaue);
                                listner.onChange(String.valueOf(bVlaue), "V_Saturation");

                            } else if (currentSelect == 3) {
                                imageAdjustmentItem.setHueValue(bVlaue);
                                // Hue stores the rounded product but reports the truncated one, so
                                // 50% stores 128 and sends "127".
                                listner.onChange(String.valueOf((int) (brightnessValue)), "V_Hue");

                            } else {
                                imageAdjustmentItem.setContrastValue(bVlaue);
                                // Contrast is reported under the key "V_Contras" exactly as
                                // written, alongside "V_Brightness", "V_Sharpness", "V_Saturation"
                                // and "V_Hue" above.
                                listner.onChange(String.valueOf(bVlaue), "V_Contras");

                            }
                        }
                    })
            );

            DesignController controller = DesignController.getInstance(fragmentActivity);
            if (controller != null) {
                controller.setScreenBackground(convertView);
                int color = DesignController.getColor("mainButtonColor", -1);
                if (color != -1) {
                    seekBarBrightness.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    // When a theme color exists, the selected label is recolored with it,
                    // replacing the green set earlier.
                    TextView selectedTextView = null;
                    if (currentSelect == 0) {
                        selectedTextView = tvBrightness;
                    } else if (currentSelect == 1) {
                        selectedTextView = tvSharpness;
                    } else if (currentSelect == 2) {
                        selectedTextView = tvSaturation;
                    } else if (currentSelect == 3) {
                        selectedTextView = tvHue;
                    } else {
                        selectedTextView = tvContrast;
                    }

                    if (selectedTextView != null) {
                        if (color == -1) {
                            selectedTextView.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.green_70_209_129));
                        } else {
                            selectedTextView.setTextColor(DesignController.getColor("mainButtonColor", -1));
                        }
                    }
                }
            }
            groupHolder.imageViewArrow.setRotation(270);
        } else if (groupPosition == 6) {
            // PIR slider: positions 0 to 3 stand for disabled, low, medium and high.
            convertView = inflater.inflate(R.layout.video_doorbell_pir_layout, null);
            seekBarPir = convertView.findViewById(R.id.seek_bar_sensitivity);
            int progress = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarPir();
            seekBarPir.setProgress(progress);
            fragmentActivity.runOnUiThread(() -> seekBarPir.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progressChangedValue;

                {
                    progressChangedValue = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarPir();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressChangedValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Positions outside 0 to 3 keep the previous setting and header text but are
                    // still stored and reported.
                    if (progressChangedValue == 0) {
                        progressChangedValue = (0);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.disable));
                        doorbellSetting.setPir(Pir.DISABLE);
                    } else if (progressChangedValue == 1) {
                        progressChangedValue = (1);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.ac_fan_low));
                        doorbellSetting.setPir(Pir.LOW);
                    } else if (progressChangedValue == 2) {
                        progressChangedValue = (2);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.ac_fan_medium));
                        doorbellSetting.setPir(Pir.MEDIUM);
                    } else if (progressChangedValue == 3) {
                        progressChangedValue = (3);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.ac_fan_high));
                        doorbellSetting.setPir(Pir.HIGH);
                    }

                    seekBarPir.setProgress(progressChangedValue);
                    videoDoorbellLists.get(groupPosition).getChildItems().get(0).setSeekBarPir(progressChangedValue);
                    groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData());
                    // The slider position itself is the value sent under "V_PIR".
                    listner.onChange(String.valueOf(progressChangedValue), "V_PIR");
                    notifyDataSetChanged();
                }
            }));
            ImageView infoTextView1 = convertView.findViewById(R.id.info);
            // The info icon dims the screen and opens a modal tooltip anchored to itself;
            // dismissing the tooltip hides the dim overlay again.
            infoTextView1.setOnClickListener((View v) -> {
                linearlayoutDark.setVisibility(View.VISIBLE);
                SimpleTooltip toolTip = new SimpleTooltip.Builder(fragmentActivity)
                        .anchorView(v)
                        .text(fragmentActivity.getString(R.string.local_lows_of_privacy))
                        .gravity(Gravity.END)
                        .dismissOnOutsideTouch(true)
                        .dismissOnInsideTouch(true)
                        .modal(true)
                        .animationPadding(SimpleTooltipUtils.pxFromDp(50))
                        .contentView(R.layout.info_custom_layout, R.id.tv_text
                        )
                        .focusable(true)
                        .onDismissListener(dismissedTooltips -> linearlayoutDark.setVisibility(View.GONE))
                        .build();

                toolTip.show();
            });
            DesignController controller = DesignController.getInstance(fragmentActivity);
            if (controller != null) {
                controller.setScreenBackground(convertView);
                int color = DesignController.getColor("mainButtonColor", -1);
                if (color != -1) {
                    seekBarPir.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
            groupHolder.imageViewArrow.setRotation(270);
        } else if (groupPosition == 7) {
            // Motion sensitivity slider: positions 0 to 5 stand for disabled, min, low, medium,
            // high and max.
            convertView = inflater.inflate(R.layout.video_doorbell_sensitivity_layout, null);
            seekBarSensitivity = convertView.findViewById(R.id.seek_bar_sensitivity);
            int progress = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarSensitivity();
            seekBarSensitivity.setProgress(progress);
            fragmentActivity.runOnUiThread(() -> seekBarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progressChangedValue;

                {
                    progressChangedValue = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getSeekBarSensitivity();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressChangedValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // As with PIR, a position outside the handled range keeps the previous setting
                    // while the raw position is still stored and reported.
                    if (progressChangedValue == 0) {
                        progressChangedValue = 0;
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.disable));
                        doorbellSetting.setSensitivity(Sensitivity.DISABLE);
                    } else if (progressChangedValue == 1) {
                        progressChangedValue = 1;
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.min));
                        doorbellSetting.setSensitivity(Sensitivity.MIN);
                    } else if (progressChangedValue == 2) {
                        progressChangedValue = (2);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.ac_fan_low));
                        doorbellSetting.setSensitivity(Sensitivity.LOW);
                    } else if (progressChangedValue == 3) {
                        progressChangedValue = 3;
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.ac_fan_medium));
                        doorbellSetting.setSensitivity(Sensitivity.MEDIUM);
                    } else if (progressChangedValue == 4) {
                        progressChangedValue = (4);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.ac_fan_high));
                        doorbellSetting.setSensitivity(Sensitivity.HIGH);
                    } else if (progressChangedValue == 5) {
                        progressChangedValue = (5);
                        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(fragmentActivity.getResources().getString(R.string.Max));
                        doorbellSetting.setSensitivity(Sensitivity.MAX);
                    }

                    seekBarSensitivity.setProgress(progressChangedValue);
                    videoDoorbellLists.get(groupPosition).getChildItems().get(0).setSeekBarSensitivity(progressChangedValue);
                    groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData());

                    // The slider position is sent unchanged under "V_MotionSensitivity".
                    listner.onChange(String.valueOf(progressChangedValue), "V_MotionSensitivity");
                    notifyDataSetChanged();
                }
            }));

            ImageView infoTextView1 = convertView.findViewById(R.id.info);
            // Same tooltip pattern as the PIR group, with its own text.
            infoTextView1.setOnClickListener((View v) -> {
                linearlayoutDark.setVisibility(View.VISIBLE);
                SimpleTooltip toolTip = new SimpleTooltip.Builder(fragmentActivity)
                        .anchorView(v)
                        .text(fragmentActivity.getString(R.string.local_lows_of_privacy_1))
                        .gravity(Gravity.END)
                        .dismissOnOutsideTouch(true)
                        .dismissOnInsideTouch(true)
                        .modal(true)
                        .animationPadding(SimpleTooltipUtils.pxFromDp(50))
                        .contentView(R.layout.info_custom_layout, R.id.tv_text
                        )
                        .focusable(true)
                        .onDismissListener(dismissedTooltips ->
                                linearlayoutDark.setVisibility(View.GONE))
                        .build();
                toolTip.show();
            });
            groupHolder.imageViewArrow.setRotation(270);


            DesignController controller = DesignController.getInstance(fragmentActivity);
            if (controller != null) {
                controller.setScreenBackground(convertView);
                int color = DesignController.getColor("mainButtonColor", -1);
                if (color != -1) {
                    seekBarSensitivity.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        } else if (groupPosition == 8) {
            // Area-of-interest group: a 3x3 selectable grid drawn over the live video preview.
            convertView = inflater.inflate(R.layout.video_doorbell_area_interest_layout, null);
            relativeSurface = convertView.findViewById(R.id.relativeSurface);
            linearLayoutProgressBar = convertView.findViewById(R.id.linearLayoutProgressBar);
            relativeLayoutMissingVideoFragment = convertView.findViewById(R.id.relativeLayoutMissingVideoFragment);

            mDisplay = surfaceView;
            mDisplayHolder = mDisplay.getHolder();
            DisplayMetrics dm = new DisplayMetrics();
            fragmentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Unlike the image adjustment group, live video is started here whenever the loader is
            // showing, and when it is not, the spinner is hidden at once and the callbacks are
            // notified directly.
            if (doorbellSetting.isDoorbellLoaderShow()) {
                relativeSurface.setVisibility(View.INVISIBLE);
                linearLayoutProgressBar.setVisibility(View.VISIBLE);
                callLive();
            } else {
                relativeSurface.setVisibility(View.VISIBLE);
                linearLayoutProgressBar.setVisibility(View.GONE);
                VideoAdapterCallbacks adapterCallbacks  = videoAdapterCallbacks;
                if (adapterCallbacks != null) {
                    adapterCallbacks.onVideoStarted();
                }
            }
            // onItemClick indexes this list as row times three plus column, so it must hold at
            // least nine items in row-major order.
            listAreaofInterest = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getAreaOfInterest();
            tvGridCount = convertView.findViewById(R.id.tv_count);
            // A new GridAdapter is built on each bind, sharing checkedPositions and reporting
            // clicks back to onItemClick; the grid view must already have been set through
            // setGridView.
            adapter = new GridAdapter(fragmentActivity, listAreaofInterest, checkedPositions, groupPosition, this, doorbellSetting);
            adapter.setClickListener(this);
            gridView.setAdapter(adapter);
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            String count = "";
            if (fragmentActivity != null) {
                // Shows the selected count out of the nine cells.
                count = fragmentActivity.getString(R.string.value_out_of_value, doorbellSetting.getAreaOfIntrest(), 9);
            }
            tvGridCount.setText(count);
            // When the hard-code flag is false, the header shows the stored value with the total
            // count appended.
            if (!doorbellSetting.getIsHardCode().get()) {
                groupHolder.textViewData.setText(videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getHeaderData() + videoDoorbellLists.get(groupPosition).getVideoHeaderItem().getTotalCount());
            }
            // The header value is then overwritten with the current selected count, which later
            // header binds will show.
            videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(doorbellSetting.getAreaOfIntrest() + "");
            groupHolder.imageViewArrow.setRotation(270);

        } else if (groupPosition == 18) {
            // Notification schedule group: one toggle button per day item, added to a freshly
            // inflated container so buttons are not duplicated across rebuilds.
            convertView = inflater.inflate(R.layout.video_doorbell_notification_layout, null);
            linearLayoutNotification = convertView.findViewById(R.id.linearlayout_days);
            fragmentActivity.runOnUiThread(() -> {
                final LayoutInflater inflater = (LayoutInflater) fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ArrayList<NotificationItem> notificationItems = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getNotificationItems();
                for (int i = 0; i < notificationItems.size(); i++) {
                    final View converView = inflater.inflate(R.layout.list_item_video_doorbell_notification, null);
                    NotificationItem notificationItem = notificationItems.get(i);
                    TextView button = converView.findViewById(R.id.text);
                    button.setText(notificationItems.get(i).getText());
                    // The button's background reflects the item's checked state at build time.
                    if (notificationItems.get(i).isChecked()) {
                        button.setBackgroundResource(R.drawable.rectangular_checked_bg);
                    } else {
                        button.setBackgroundResource(R.drawable.rectangular_unchecked_bg);
                    }
                    // Each click flips the item's state, swaps the background, and writes that
                    // day's new state into the setting without rebinding the list.
                    button.setOnClickListener((View v) -> {
                        if (!notificationItem.isChecked()) {
                            notificationItem.setChecked(true);
                            button.setBackgroundResource(R.drawable.rectangular_checked_bg);

                        } else {
                            notificationItem.setChecked(false);
                            button.setBackgroundResource(R.drawable.rectangular_unchecked_bg);
                        }
                        doorbellSetting.setSelectDay(notificationItem.getDays(), notificationItem.isChecked());
                    });
                    linearLayoutNotification.addView(converView);
                }
            });

            ImageView infoTextView = convertView.findViewById(R.id.info);
            infoTextView.setOnClickListener((View v) -> {
                // This tooltip has fixed text and no dismiss listener, so the dim overlay is not
                // used here.
                SimpleTooltip toolTip = new SimpleTooltip.Builder(fragmentActivity)
                        .anchorView(v)
                        .text("Resolution is  xyz xyz xyzxyz xyz yzxyz xyz xyzxyz xyz xyz")
                        .gravity(Gravity.END)
                        .dismissOnOutsideTouch(true)
                        .dismissOnInsideTouch(true)
                        .modal(true)
                        .animationPadding(SimpleTooltipUtils.pxFromDp(50))
                        .contentView(R.layout.info_custom_layout, R.id.tv_text
                        )
                        .focusable(true)
                        .build();

                toolTip.show();
            });
            TextView tvStartTime = convertView.findViewById(R.id.tvStartTime);
            // A stored start time is read back as local hours and minutes; without one, the
            // current time is shown.
            if (doorbellSetting.getStartTime() != null) {
                Long time = doorbellSetting.getStartTime();
                Date date = new Date();
                date.setTime(time);
                startHour = date.getHours();
                startMinute = date.getMinutes();
            } else {
                Calendar calendar = Calendar.getInstance();

                startHour = calendar.get(Calendar.HOUR_OF_DAY);
                startMinute = calendar.get(Calendar.MINUTE);
            }
            int finalStartHour = startHour;
            int finalStartMinute = startMinute;
            String am_pm;
            if (startHour < 12) {
                am_pm = "AM";
            } else {
                am_pm = "PM";
            }
            // The hour stays in 24-hour form with an AM or PM suffix and minutes are not
            // zero-padded, so 14:05 shows as "14:5 PM".
            tvStartTime.setText(finalStartHour + ":" + finalStartMinute + " " + am_pm);
            tvStartTime.setOnClickListener((View v) -> {

                // The picker runs in 24-hour mode and opens at the last shown or chosen time.
                TimePickerDialog timePickerDialog = new TimePickerDialog(fragmentActivity, (view1, hourOfDay, minuteNew) -> {

                    String am_pm1;
                    if (hourOfDay < 12) {
                        am_pm1 = "AM";
                    } else {
                        am_pm1 = "PM";
                    }
                    // The stored time is today's date with the chosen hour and minute; seconds and
                    // milliseconds keep the values of the moment the time was set.
                    Date dateTime = new Date();
                    dateTime.setHours(hourOfDay);
                    dateTime.setMinutes(minuteNew);
                    // Updating the fields makes the next picker open at this choice.
                    startHour = hourOfDay;
                    startMinute = minuteNew;
                    doorbellSetting.setStartTime(dateTime.getTime());
                    tvStartTime.setText(hourOfDay + ":" + minuteNew + " " + am_pm1);

                }, startHour, startMinute, true);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            });
            TextView tvEndTime = convertView.findViewById(R.id.tvEndTime);
            // End time follows the same rules as the start time: stored value if present,
            // otherwise the current time.
            if (doorbellSetting.getEndTime() != null) {
                Long time = doorbellSetting.getEndTime();
                Date date = new Date();
                date.setTime(time);
                endHour = date.getHours();
                endMinute = date.getMinutes();
            } else {
                Calendar calendar = Calendar.getInstance();

                endHour = calendar.get(Calendar.HOUR_OF_DAY);
                endMinute = calendar.get(Calendar.MINUTE);
            }
            String amPm;
            if (endHour < 12) {
                amPm = "AM";
            } else {
                amPm = "PM";
            }
            tvEndTime.setText(endHour + ":" + endMinute + " " + amPm);
            tvEndTime.setOnClickListener(v -> {
                TimePickerDialog timePickerDialog = new TimePickerDialog(fragmentActivity, (view1, hourOfDay, minuteNew) -> {
                    String am_pm12;
                    if (hourOfDay < 12) {
                        am_pm12 = "AM";
                    } else {
                        am_pm12 = "PM";
                    }
                    Date dateTime = new Date();
                    dateTime.setHours(hourOfDay);
                    dateTime.setMinutes(minuteNew);
                    endHour = hourOfDay;
                    endMinute = minuteNew;

                    // Stored as milliseconds the same way as the start time, then shown in the
                    // same unpadded format.
                    doorbellSetting.setEndTime(dateTime.getTime());
                    tvEndTime.setText(hourOfDay + ":" + minuteNew + " " + am_pm12);

                }, endHour, endMinute, true);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();

            });
            groupHolder.imageViewArrow.setRotation(270);
        } else if (groupPosition == 9) {
            // The network child is produced by netWorkView, which also handles the two-group case
            // at position 1.
            convertView = netWorkView(groupPosition);
        }

        // Every returned child gets the themed screen background, including positions that reuse
        // the incoming convertView.
        DesignController controller = DesignController.getInstance(fragmentActivity);

        if (controller != null) {
            controller.setScreenBackground(convertView);
        }
        return convertView;
    }

    /**
     * Opens the monitor on first use and registers this adapter for frames and termination; later
     * calls resume the existing session. Audio is disabled in both cases. Failures are logged
     * and the spinner is replaced by the missing-video view, and the show flag is cleared either way.
     */
    private void callLive() {

        try {
            if (monitorHandler == null) {

                // The monitor reports frames and termination back to this adapter; audio is turned
                // off right after opening.
                monitorHandler = DoorbellHandle.openMonitor(doorbellSetting.getDoorAccInfo(), this, false);
                monitorHandler.setDoorbellVideoCodecListener(this);
                monitorHandler.setTerminateListener(this);
                monitorHandler.disableAudio();

            } else {

                monitorHandler.resume();
                monitorHandler.disableAudio();
            }
        } catch (Exception exceptionOnDoorbell) {
            exceptionOnDoorbell.printStackTrace();
            // Copies the views into locals so the posted runnable acts on the views that existed
            // when the failure happened.
            LinearLayout progressBar = linearLayoutProgressBar;
            RelativeLayout missingVideo = relativeLayoutMissingVideoFragment;
            fragmentActivity.runOnUiThread(() -> {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (missingVideo != null) {
                    missingVideo.setVisibility(View.VISIBLE);
                }
            });
        }
        // Clearing the flag even after failure stops image adjustment rebuilds from retrying on
        // their own; resumeVideo calls callLive again on request.
        doorbellSetting.setDoorbellShow(false);
    }

    /**
     * Builds the network child from the first child item's network data; with no network data only
     * the bare layout is returned.
     */
    private View netWorkView(int groupPosition) {
        View netView = inflater.inflate(R.layout.video_doorbell_network_settings_layout, null);
        TextView tvNetwork = netView.findViewById(R.id.tv_network);
        TextView tvNoNetwork = netView.findViewById(R.id.tv_no_network);
        LinearLayout llCurrent = netView.findViewById(R.id.ll_current);
        // Looked up by the same id as tvNetwork, so both names refer to one TextView and the theme
        // color set below replaces the green set here.
        TextView tvCurrent = netView.findViewById(R.id.tv_network);
        ListView listView = netView.findViewById(R.id.wifi_list_view);

        ImageView ivArrow = netView.findViewById(R.id.iv_arrow);
        ivArrow.setColorFilter(Color.WHITE);
        networkListItem = videoDoorbellLists.get(groupPosition).getChildItems().get(0).getNetworkListItem();
        if (networkListItem != null) {
            // An empty current network name hides the current-network row entirely.
            if (networkListItem.getCurrentNetwork().equalsIgnoreCase("")) {
                llCurrent.setVisibility(View.GONE);
            } else {
                llCurrent.setVisibility(View.VISIBLE);

                tvNetwork.setText(networkListItem.getCurrentNetwork());
                tvNetwork.setTextColor(Color.GREEN);

            }
            DesignController designController = DesignController.getInstance(fragmentActivity);

            if (designController != null) {
                // With no icon color defined the label uses the default green; otherwise it uses
                // the main button color, or the main button font color when the mapped main button
                // color equals the one constant checked.
                int color = DesignController.getColor("iconColor", -1);
                if (color == -1) {
                    tvCurrent.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.green_70_209_129));
                } else {
                    ComplexColor complexColor = RGColorMap.getInstance().getColor("mainButtonColor");
                    int backgroundColor = DesignController.getColor("mainButtonColor", -1);
                    if (complexColor != null && complexColor.getHexColor() == 0xff263646) {
                        backgroundColor = DesignController.getColor("mainButtonFontColor", -1);
                    }
                    tvCurrent.setTextColor(backgroundColor);
                }
            }



            // The expanded state lives in the network item, so it survives rebuilds; null Wi-Fi
            // data shows the "no network" text instead of the list.
            if (networkListItem.isNetwortExpend()) {
                ivArrow.setRotation(270);
                if (networkListItem.getWifiData() == null) {
                    listView.setVisibility(View.GONE);
                    tvNoNetwork.setVisibility(View.VISIBLE);

                } else {
                    tvNoNetwork.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    wifiListAdapter = new WifiListAdapter(fragmentActivity, networkListItem.getWifiData().getList());
                    listView.setAdapter(wifiListAdapter);
                    // Measures every row so the nested ListView can be given its full height and
                    // show all rows inside the outer list; three rows of 120 px with 2 px dividers
                    // give 360 + 4 = 364 px.
                    int totalHeight = 0;
                    for (int i = 0; i < wifiListAdapter.getCount(); i++) {
                        View listItem = wifiListAdapter.getView(i, null, listView);
                        listItem.measure(0, 0);
                        totalHeight += listItem.getMeasuredHeight();
                    }
                    ViewGroup.LayoutParams params = listView.getLayoutParams();
                    params.height = totalHeight
                            + (listView.getDividerHeight() * (listView.getCount() - 1));
                    listView.setLayoutParams(params);
                    listView.requestLayout();
                }
            } else {
                ivArrow.setRotation(180);
                tvNoNetwork.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
            // Toggles the stored expanded state and rebinds, which rebuilds this view with the
            // list shown or hidden.
            ivArrow.setOnClickListener(v -> {

                if (networkListItem.isNetwortExpend()) {
                    networkListItem.setNetwortExpend(false);

                } else {
                    networkListItem.setNetwortExpend(true);
                }
                notifyDataSetChanged();
            });

        }
        // Turns the last bound header's arrow to the expanded angle.
        groupHolder.imageViewArrow.setRotation(270);
        return netView;
    }

    /**
     * Compares the numeric rates rather than the constants, and any rate other than the first four
     * maps to position 4.
     */
    final int getFPSValue() {
        FPS fps = doorbellSetting.getFps();
        if (fps.getFps() == FPS.ONE_FPS.getFps()) {
            return 0;
        } else if (fps.getFps() == FPS.FIVE_FPS.getFps()) {
            return 1;
        } else if (fps.getFps() == FPS.TEN_FPS.getFps()) {
            return 2;
        } else if (fps.getFps() == FPS.FIFTEEN_FPS.getFps()) {
            return 3;
        }
        return 4;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are never selectable; all interaction goes through the widgets inside each child.
        return false;
    }

    /**
     * Rebinding can restart video, since the image adjustment and area-of-interest children call
     * into the monitor when they are rebuilt.
     */
    public void doesScreenOn() {
        notifyDataSetChanged();
    }

    public void doesScreenOff() {

    }

    /**
     * Inverse of getFPSValue, returning the rate as text; positions outside 1 to 4, including 0,
     * give the one-FPS value.
     */
    final String getFPSSetting(int fpsValue) {
        String value = String.valueOf(FPS.ONE_FPS.getFps());
        if (fpsValue == 1) {
            value = String.valueOf(FPS.FIVE_FPS.getFps());
        } else if (fpsValue == 2) {
            value = String.valueOf(FPS.TEN_FPS.getFps());
        } else if (fpsValue == 3) {
            value = String.valueOf(FPS.FIFTEEN_FPS.getFps());
        } else if (fpsValue == 4) {
            value = String.valueOf(FPS.THIRTY_FPS.getFps());
        }
        return value;
    }

    @Override
    public void onItemClick(View view, int position, AreaOfInterestItem areaOfInterestItem, int groupPosition) {
        // Toggles the tapped cell and its overlay inside the tapped grid item view.
        RelativeLayout relativeLayout = view.findViewById(R.id.relativeLayout_new);
        if (!areaOfInterestItem.isChecked()) {
            areaOfInterestItem.setChecked(true);
            relativeLayout.setVisibility(View.VISIBLE);

        } else {
            areaOfInterestItem.setChecked(false);
            relativeLayout.setVisibility(View.GONE);
        }
        // Finds the tapped item in the row-major list and writes its new state to the matching row
        // and column of the setting; every item equal to it is written.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                AreaOfInterestItem intrestItem = listAreaofInterest.get(i * 3 + j);
                if (intrestItem.equals(areaOfInterestItem)) {
                    doorbellSetting.setAreaOfInterest(i, j, intrestItem.isChecked());
                }
            }
        }
        String selectedIndexs = "";
        int count = 0;
        // Builds a nine-character row-major mask from the setting and counts the selected cells;
        // selecting the top-left cell and the middle row's last cell gives "100001000" with count
        // 2.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (doorbellSetting.isAreaOfInterestSelected(i, j)) {
                    selectedIndexs += "1";
                    count++;
                } else {
                    selectedIndexs += "0";
                }
            }
        }

        String interestCount = "";
        if (fragmentActivity != null) {
            interestCount = fragmentActivity.getString(R.string.value_out_of_value, count, 9);
        }
        // Updates the counter in the most recently built area-of-interest view.
        tvGridCount.setText(interestCount);
        doorbellSetting.setAreaOfIntrest(count);
        // The count becomes the header value, and the mask is reported under "V_Motion Detection"
        // before rebinding.
        videoDoorbellLists.get(groupPosition).getVideoHeaderItem().setHeaderData(count + "");
        listner.onChange(selectedIndexs, "V_Motion Detection");
        notifyDataSetChanged();

    }

    /**
     * Re-enters callLive, resuming an existing session or opening a new one if none is held.
     */
    public void resumeVideo() {
        callLive();
    }

    /**
     * Resetting the flag makes the next decoded frame repeat the first-frame UI switch.
     */
    public void setVideoStopped() {
        isVideoStarted = false;
    }

    @Override
    public void onVideoDecoded(Bitmap bm, int width, int height) {
        // Frames that arrive while the monitor is paused are dropped.
        if (monitorHandler.isPaused()) {
            return;
        }
        ExpandableListView view = mWeakListView.get();
        // If neither video group is expanded, the stream is paused and marked not live, and this
        // frame is dropped; a collected list view skips this check.
        if (view != null && !view.isGroupExpanded(8) && !view.isGroupExpanded(3)) {
            stopDoorbell();
            return;
        }
        // On the first frame the UI switch is posted to the UI thread, while the drawing below
        // runs on the calling thread through the SurfaceHolder.
        if (!isVideoStarted) {
            isVideoStarted = true;
            WeakReference<VideoAdapter> weakReference = new WeakReference<>(this);

            fragmentActivity.runOnUiThread(() -> {
                VideoAdapter videoAdapter = weakReference.get();

                if (videoAdapter != null) {
                    surfaceView.setVisibility(View.VISIBLE);
                    // Clearing the loader flag and rebinding lets the video children show the
                    // surface instead of the spinner.
                    doorbellSetting.setDoorbellLoaderShow(false);
                    if (gridView.getAdapter() != null) {
                        gridView.setVisibility(View.VISIBLE);
                    }
                    videoAdapter.notifyDataSetChanged();
                }
            });

        }
        // lockCanvas gives null when the surface is not available, in which case the frame is
        // dropped.
        Canvas c = mDisplayHolder.lockCanvas();
        if (c == null) {
            Log.w(TAG, "lock canvas fail");
            return;
        }

        // Clears the canvas once for the lifetime of this adapter, since paint is never reset to
        // null.
        if (paint == null) {
            paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            c.drawPaint(paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        // Sizes are read only while zero, so a later change in the surface size is not picked up
        // here.
        if (mDisplayWidth == 0)
            mDisplayWidth = mDisplay.getWidth();
        if (mDisplayHeight == 0)
            mDisplayHeight = mDisplay.getHeight();

        // Rebuilds the matrix when the frame or surface size differs from the cached rectangles;
        // CENTER keeps the aspect ratio, so 1280x720 into 1080x1920 scales by 0.84375 to
        // 1080x607.5 and is centered 656.25 px from the top.
        if (mx == null || rfs.right != width || rfs.bottom != height || rfd.right != mDisplayWidth || rfd.bottom != mDisplayHeight) {
            mx = new Matrix();
            rfs = new RectF(0, 0, width, height);
            rfd = new RectF(0, 0, mDisplayWidth, mDisplayHeight);
            mx.setRectToRect(rfs, rfd, Matrix.ScaleToFit.CENTER);
        }
        // Draws with no paint, so the bitmap replaces the scaled area directly.
        c.drawBitmap(bm, mx, null);
        if (c != null && mDisplayHolder != null)
            mDisplayHolder.unlockCanvasAndPost(c);
    }

    /**
     * Pauses without releasing, so callLive can later resume the same session.
     */
    public void pauseVideo() {
        if (monitorHandler != null) {
            monitorHandler.pause();
        }
    }

    @Override
    public void onTerminate() {
        try {
            monitorHandler.setDoorbellVideoCodecListener(null);
            monitorHandler = null;
        } catch (Exception exceptionOnDoorbell) {
            exceptionOnDoorbell.printStackTrace();
        }
    }

    /**
     * Stops the session and drops the handle; calling it with no session does nothing.
     */
    public void releaseDoorbell() {
        if (monitorHandler != null) {
            monitorHandler.stopSession();
            monitorHandler = null;
        }
    }

    /**
     * After releasing an active session the runnable waits 3000 ms on the main thread; with no
     * session it is posted right away.
     */
    public void closeMonitor(Runnable runnable) {
        if (monitorHandler != null) {
            releaseDoorbell();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(runnable, 3000);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    /**
     * Receives the committed value as text and the setting key it belongs to.
     */
    public interface SettingChange {
        void onChange(String value, String type);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        Log.i(TAG, "onGroupCollapsed: position " + groupPosition);
        if (groupPosition == 3) {
            if (monitorHandler != null) {
                monitorHandler.disableAudio();
            }
        }
    }

    /**
     * Pauses the monitor if one exists and marks the stream not live, which lets the image
     * adjustment child call callLive again when it is next built with the show flag set.
     */
    public void stopDoorbell() {
        if (monitorHandler != null) {
            monitorHandler.pause();
        }
        this.isVideoStarted = false;
        doorbellSetting.setDoorbellLive(false);
    }

    /**
     * Holds a header's views; the layout reference is never assigned by this adapter.
     */
    static class GroupViewHolder {
        TextView textView;
        TextView textViewData;
        ToggleButton toggleButton;
        LinearLayout linearLayout;
        ImageView imageViewArrow;

    }

    private void videoStarted(FragmentActivity fragmentActivity, ViewGroup linearLayoutProgressBar) {
        // Hides the spinner 3000 ms later on the main thread, while the callbacks are told at
        // once.
        handler.postDelayed(() -> fragmentActivity.runOnUiThread(() -> linearLayoutProgressBar.setVisibility(View.GONE)), 3000);
        VideoAdapterCallbacks videoAdapterCallbacks = this.videoAdapterCallbacks;
        if (videoAdapterCallbacks != null) {
            videoAdapterCallbacks.onVideoStarted();
        }
    }

    /**
     * Must be called before either video group is expanded, because their children take this view
     * as the drawing surface.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Must be called before the area-of-interest group is expanded, because its child sets an
     * adapter on this grid.
     */
    public void setGridView(MyGridView gridView) {
        this.gridView = gridView;
    }

    public void setVideoAdapterCallbacks(VideoAdapterCallbacks videoAdapterCallbacks) {
        this.videoAdapterCallbacks = videoAdapterCallbacks;
    }

    /**
     * Notified when a video child finds the stream ready and drops its loading state.
     */
    public interface VideoAdapterCallbacks {
        void onVideoStarted();
    }
}
