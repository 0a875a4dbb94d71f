/*
 * Explains why arming failed, with one section per MoreInfoData entry listing its reason strings.
 * Callers build it with newINSTANCE, which also stores the site's name in a static field. They
 * then call setEventName and setFailReasonData before showing, because onViewCreated reads both
 * once through populateFailReason. The X button, the positive button and onPause all close it.
 * mHasBeenConsumed makes sure onPause reports a cancel only when neither button did. Cancel
 * reports go to DialogFragmentCallback with WHICH_CANCEL and to the PIN listener's
 * onPINCodeCancel.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.MoreInfoData;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.ArmFailSource;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DialogSystemReadyMoreInfo extends DialogFragment {
  /**
   * Static and shared by every instance; each newINSTANCE call overwrites it with the looked-up
   * site's name.
   */
  public static String siteNameTemp;
  public static final int PINCODE_TIMEOUT = 45000;
  /**
   * Values passed as the second argument of DialogFragmentCallback.onClick; this class itself only
   * ever sends WHICH_CANCEL.
   */
  public static final int WHICH_POSITIVE = 0;
  public static final int WHICH_CANCEL = 1;
  protected OnPINCodeEnterListener mOnPinCodeEnterListener;
  protected DialogFragmentCallback mDialogFragmentCallback;
  protected String mSiteId;
  /**
   * Set true by either button just before dismissing, so onPause does not send its own cancel
   * notifications a second time.
   */
  protected boolean mHasBeenConsumed;
  private Handler mHandlerClose;
  private Runnable mRunnableClose;
  private Map<String, Map<ArmFailSource, Set<String>>> failReason;
  private ImageButton mButtonX;
  private TextView textViewDialogTitle;
  /**
   * Null or empty makes populateFailReason show the general message instead of any sections.
   */
  private List<MoreInfoData> moreInfoDataList;
  private LinearLayout rootDataView;
  private TextView textViewGeneralMsg;
  /**
   * Starts as an empty string so the title format gets "" rather than "null" when setEventName is
   * never called.
   */
  private String eventName = "";

  public DialogSystemReadyMoreInfo(String siteId) {
    mSiteId = siteId;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  public void setFailReason(Map<String,Map<ArmFailSource, Set<String>>> failReason) {
    this.failReason = failReason;
  }

  public void setFailReasonData(List<MoreInfoData> param){
    this.moreInfoDataList = param;
  }

  /**
   * Looks the site up by id and uses its name directly, so the id must match a site known to
   * RGSystem.
   */
  public static DialogSystemReadyMoreInfo newINSTANCE(String siteId) {
    siteNameTemp = RGSystem.getInstance().getSite(siteId).getName();
    return new DialogSystemReadyMoreInfo(siteId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.dialog_system_ready_more_info, container, false);
    mButtonX = view.findViewById(R.id.buttonXDialog);
    Button buttonPositive = view.findViewById(R.id.buttonPositive);
    textViewDialogTitle = view.findViewById(R.id.textViewDialogTitle);
    textViewGeneralMsg = view.findViewById(R.id.textViewGeneralMsg);
    rootDataView = view.findViewById(R.id.root_data_view);



    FragmentActivity activity = getActivity();
    AssetManager manager = activity.getAssets();
    buttonPositive.setTypeface(ConstantsRisco.getTypefaceLatoRegular(manager));

    // The click listeners hold the fragment only weakly and return early if it has already been
    // collected.
    final WeakReference<DialogSystemReadyMoreInfo> weakThis = new WeakReference<>(this);
    final WeakReference<Context> weakActivity = new WeakReference<>(activity);
    mButtonX.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogSystemReadyMoreInfo that = weakThis.get();
        if (that == null) {
          return;
        }

        // The flag is set before dismiss so a later onPause skips its cancel block; this handler
        // sends both cancel notifications itself, first the callback and then the PIN listener.
        that.mHasBeenConsumed = true;
        that.dismiss();

        if (that.mDialogFragmentCallback != null) {
          that.mDialogFragmentCallback.onClick(that, WHICH_CANCEL);
        }

        if (that.mOnPinCodeEnterListener != null) {
          that.mOnPinCodeEnterListener.onPINCodeCancel();
        }
      }
    });

    buttonPositive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogSystemReadyMoreInfo that = weakThis.get();
        if (that == null) {
          return;
        }
        // The positive button only closes the dialog; unlike the X button it notifies neither the
        // callback nor the PIN listener.
        that.mHasBeenConsumed = true;
        that.dismiss();
      }
    });

    // A null or default design controller leaves the inflated layout unstyled; any other
    // controller restyles the background and the positive button.
    DesignController designController = DesignController.getInstance(getActivity());
    if ((designController == null) || (designController instanceof DefaultDesignController)) {
      return view;
    }

    designController.setScreenBackground((ViewGroup) view.findViewById(R.id.linearLayoutBackgroundDialog));
    designController.styleMainButton(buttonPositive);


    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Dialog dialog = getDialog();

    // Removes the window title and makes the window background transparent, so only the layout's
    // own background shows.
    Window window = dialog.getWindow();
    if (window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
      ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
      window.setBackgroundDrawable(colorDrawable);
    }
    // Back presses and outside touches do not close the dialog; only the two buttons or onPause
    // do.
    setCancelable(false);

    // Runs here rather than in onCreateView's body because it needs the view fields bound there
    // and the setters' data.
    populateFailReason();
  }

  private void populateFailReason() {
    textViewDialogTitle.setText(String.format(getResources().getString(R.string.system_armed_failed), this.eventName));

    // With no entries the section container stays invisible but keeps its space, and the general
    // message shows its default text.
    if (this.moreInfoDataList == null || this.moreInfoDataList.isEmpty()){
      rootDataView.setVisibility(View.INVISIBLE);
      textViewGeneralMsg.setVisibility(View.VISIBLE);
      return;
    }

    rootDataView.setVisibility(View.VISIBLE);
    textViewGeneralMsg.setVisibility(View.GONE);

    for (MoreInfoData data : moreInfoDataList) {

      // Inflated with no parent, so the layout parameters are set by hand: full width and
      // wrap-content height.
      View view = LayoutInflater.from(getContext()).inflate(R.layout.arm_failed_reason_section, null);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      view.setLayoutParams(layoutParams);

      TextView sourceName = view.findViewById(R.id.arm_fail_source_text_view);
      sourceName.setText(data.getSource().getName());

      RecyclerView recyclerView = view.findViewById(R.id.arm_fail_reason_recycler_view);

      recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
      recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      List<String> reasonCodes = new ArrayList<>();
      // Each reason key becomes one row made of the key, a newline, and the value mapped to it.
      Set<String> strings = data.getReasons().keySet();

      if (strings != null && !strings.isEmpty()) {
        for (String key : strings) {
          reasonCodes.add(key + "\n" + data.getReasons().get(key));
        }

      } else {
        // An entry with no reasons and no other entries replaces everything with the not-supported
        // message and adds no section. With two or more entries, an empty section is still added.
        if(moreInfoDataList.size()==1) {
          rootDataView.setVisibility(View.INVISIBLE);
          textViewGeneralMsg.setVisibility(View.VISIBLE);
          textViewGeneralMsg.setText(R.string.WNR_NotSupported_error);
          return;
        }
      }

      RecyclerViewAdapter adapter = new RecyclerViewAdapter(getContext(), reasonCodes);
      recyclerView.setAdapter(adapter);

      // Row count sets the section height. Zero or one row keeps wrap-content, two rows get 150
      // and three or more get 180, both through UiUtils.dipToPixels. For example, 5 reasons give a
      // 180 section that the list scrolls within.
      if (reasonCodes.size() == 2) {

        layoutParams.height = UiUtils.dipToPixels(150);
        view.setLayoutParams(layoutParams);

      } else if (reasonCodes.size() > 2) {
        layoutParams.height = UiUtils.dipToPixels(180);
        view.setLayoutParams(layoutParams);
      }
      rootDataView.addView(view);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
    mDialogFragmentCallback = dialogFragmentCallback;
  }

  @Override
  public void onPause() {
    super.onPause();

    // If the user never pressed a button, pausing counts as a cancel for both listeners. The
    // dialog is then always dismissed, so it does not outlive a pause.
    if ((!mHasBeenConsumed) && (mDialogFragmentCallback != null)) {
      mDialogFragmentCallback.onClick(this, WHICH_CANCEL);
    }

    if ((!mHasBeenConsumed) && (mOnPinCodeEnterListener != null)) {
      mOnPinCodeEnterListener.onPINCodeCancel();
    }

    if (mHandlerClose != null) {
      mHandlerClose.removeCallbacks(mRunnableClose);
    }

    dismiss();
  }

  public void setSiteId(String siteId) {
    mSiteId = siteId;
  }

  /**
   * commitAllowingStateLoss lets the dialog be added even after the activity saved its state, at
   * the cost of the transaction being lost if that state is restored.
   */
  public void showFragment(@NonNull FragmentManager manager, @Nullable String tag) {
    FragmentTransaction transaction = manager.beginTransaction();
    transaction.add(this, tag);
    transaction.commitAllowingStateLoss();
  }


  /**
   * Holds the list of already formatted reason strings for one section and binds one row per
   * string, in list order.
   */
  private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private List<String> reasonCodes = new ArrayList<>();

    // data is passed into the constructor
    RecyclerViewAdapter(Context context, List<String> reasons) {
      this.mInflater = LayoutInflater.from(context);
      this.reasonCodes = reasons;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = mInflater.inflate(R.layout.arm_failed_reason_section_item, parent, false);
      return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      String reason = reasonCodes.get(position);

      holder.reasonTextView.setText(reason);
    }

    // total number of rows
    @Override
    public int getItemCount() {
      return reasonCodes.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private TextView reasonTextView;

      ViewHolder(View itemView) {
        super(itemView);
        reasonTextView = itemView.findViewById(R.id.reason_text_view);
        itemView.setOnClickListener(this);
      }

      /**
       * Row clicks are registered but do nothing.
       */
      @Override
      public void onClick(View view) {
      }
    }
  }
}
