/*
 * Shows one page of up to three quick buttons for one camera id, where mPosition is the page
 * index. onCreateView builds three QuickButtonView slots in a row, and onResume calls
 * displayButtons. displayButtons first calls setupQuickButtonItems, which takes the user's
 * filtered items for the camera and cuts out this page's window of up to three. It then sets each
 * slot's visibility, label, icon, loading state and exit delay to match how many items there are.
 * Edit mode is kept in a field and pushed to the slots whenever they exist. The camera id and page
 * index are saved across recreation through the instance-state bundle.
 */
package com.fendavel.irisco.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.views.QuickButtonView;
import com.fendavel.iriscomodulelib.RGUser;

import java.util.ArrayList;

@SuppressWarnings({"deprecation", "unused"})
public class QuickButtonsFragment extends Fragment {

    @SuppressWarnings("unused")
    private static final String TAG = "QuickButtonsFragment";

    // Page size: page n shows items n*3 through n*3+2 of the filtered list.
    public static final int kButtonsInScreen = 3;

    // Bundle key for the page index; onSaveInstanceState writes it and onCreateView reads it back.
    private static final String QUICKBUTTONSFRAGMENT_POSITION = "quickbuttonsfragmentposition";

    // Holds this page's slice only, at most three items, and is replaced on every
    // setupQuickButtonItems run.
    private ArrayList<QuickButtonItem> mArrayButtonItems;
    private QuickButtonView mQuickButtonView1;
    private QuickButtonView mQuickButtonView2;
    private QuickButtonView mQuickButtonView3;
    // Kept so an edit mode set before the views exist is still applied at the end of onCreateView.
    private boolean mIsEditModeOn;
    private int mPosition;
    // Minus one means no camera id has been assigned, and onCreateView restores from the saved
    // bundle only in that case.
    private int mCameraId = -1;

    // A fragment recreated through this constructor starts with page 0 and camera id -1 until
    // onCreateView restores both from the saved bundle.
    public QuickButtonsFragment() {
        this.mArrayButtonItems = new ArrayList<QuickButtonItem>();
    }

    public QuickButtonsFragment(int position, int cameraId) {
        this.mPosition = position;
        this.mCameraId = cameraId;
        this.mArrayButtonItems = new ArrayList<QuickButtonItem>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only a fragment still lacking a camera id reads the bundle, so values passed to the
        // two-argument constructor are never overwritten.
        if (mCameraId < 0) {
            if (savedInstanceState != null) {
                // restore the camera id and page position saved in onSaveInstanceState
                mCameraId = savedInstanceState.getInt("cameraid", -1);
                mPosition = savedInstanceState.getInt(QUICKBUTTONSFRAGMENT_POSITION);
            }
        }

        View view = inflater.inflate(R.layout.fragment_quickbuttons, container, false);
        // Tags the root view with the page index so code holding only the view can tell which page
        // it is.
        view.setTag(mPosition);

        // Each slot gets the camera id, its slot index 0 to 2, a fixed view id that the static
        // lookups below search for, and a reference back to this fragment.
        mQuickButtonView1 = new QuickButtonView(getActivity());
        mQuickButtonView1.setCameraId(mCameraId);
        mQuickButtonView1.setButtonIndex(0);
        mQuickButtonView1.setId(R.id.quickbutton_layout1);
        mQuickButtonView1.setQuickButtonsFragment(this);

        mQuickButtonView2 = new QuickButtonView(getActivity());
        mQuickButtonView2.setCameraId(mCameraId);
        mQuickButtonView2.setButtonIndex(1);
        mQuickButtonView2.setId(R.id.quickbutton_layout2);
        mQuickButtonView2.setQuickButtonsFragment(this);

        mQuickButtonView3 = new QuickButtonView(getActivity());
        mQuickButtonView3.setCameraId(mCameraId);
        mQuickButtonView3.setButtonIndex(2);
        mQuickButtonView3.setId(R.id.quickbutton_layout3);
        mQuickButtonView3.setQuickButtonsFragment(this);

        int height = (int) getResources().getDimension(R.dimen.quickbutton_layout_height);
        LinearLayout linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutQuickButtonsQuickButtonsFragment);
        // A width of zero with weight 0.33 lets the layout split the row into three equal parts;
        // the same params object is used for all three slots.
        LinearLayout.LayoutParams layoutParamsQuickbutton = new LinearLayout.LayoutParams(
                0,
                height,
                0.33f);
        linearLayoutButtons.addView(mQuickButtonView1, layoutParamsQuickbutton);
        linearLayoutButtons.addView(mQuickButtonView2, layoutParamsQuickbutton);
        linearLayoutButtons.addView(mQuickButtonView3, layoutParamsQuickbutton);
        // Applies any edit mode set before the views existed.
        setEditMode(mIsEditModeOn);
        return (view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every resume with the status action, so slots with items also show their
        // exit delay.
        displayButtons("risco.system.status.broadcast");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that onCreateView reads, so a recreated fragment gets back its camera
        // id and page index.
        outState.putInt("cameraid", mCameraId);
        outState.putInt(QUICKBUTTONSFRAGMENT_POSITION, mPosition);

        super.onSaveInstanceState(outState);
    }

    // Can be called before onCreateView: the value is stored, the null slots are skipped, and
    // onCreateView applies it later.
    public void setEditMode(boolean isEditModeOn) {
        mIsEditModeOn = isEditModeOn;

        if (mQuickButtonView1 != null) {
            mQuickButtonView1.setEditMode(mIsEditModeOn);
        }
        if (mQuickButtonView2 != null) {
            mQuickButtonView2.setEditMode(mIsEditModeOn);
        }
        if (mQuickButtonView3 != null) {
            mQuickButtonView3.setEditMode(mIsEditModeOn);
        }
    }

    public int getPosition() {
        return(mPosition);
    }

    // Looks up a slot by its fixed id; returns null for a null parent or for any position outside
    // 0 to 2.
    public static View getQuickButtonView(int position, RelativeLayout quickButtonFragmentView) {
        View view = null;

        if (quickButtonFragmentView == null) {
            return(view);
        }

        switch (position) {
            case 0:
                view = (QuickButtonView) quickButtonFragmentView.findViewById(R.id.quickbutton_layout1);
                break;
            case 1:
                view = (QuickButtonView) quickButtonFragmentView.findViewById(R.id.quickbutton_layout2);
                break;
            case 2:
                view = (QuickButtonView) quickButtonFragmentView.findViewById(R.id.quickbutton_layout3);
                break;
        }
        return(view);
    }

    // Returns the image button inside slot 0, 1 or 2 of the given view, and null for any other
    // index. The view must contain that slot, or the lookup result is null before its child is
    // searched.
    public static ImageButton getQuickButton(int index, View view) {
        switch (index) {
            case 0:
                QuickButtonView quickButtonLayout1 = (QuickButtonView) view.findViewById(R.id.quickbutton_layout1);
                return (ImageButton) quickButtonLayout1.findViewById(R.id.buttonQuickButtonLayout);

            case 1:
                QuickButtonView quickButtonLayout2 = (QuickButtonView) view.findViewById(R.id.quickbutton_layout2);
                return (ImageButton) quickButtonLayout2.findViewById(R.id.buttonQuickButtonLayout);

            case 2:
                QuickButtonView quickButtonLayout3 = (QuickButtonView) view.findViewById(R.id.quickbutton_layout3);
                return (ImageButton) quickButtonLayout3.findViewById(R.id.buttonQuickButtonLayout);
        }
        return (null);
    }

    // Same lookup as getQuickButton, returning the slot's label instead of its button.
    public static TextView getQuickButtonTextViewLabel(int index, View view) {
        switch (index) {
            case 0:
                QuickButtonView quickButtonLayout1 = (QuickButtonView) view.findViewById(R.id.quickbutton_layout1);
                return (TextView) quickButtonLayout1.findViewById(R.id.textViewLabelQuickButtonLayout);

            case 1:
                QuickButtonView quickButtonLayout2 = (QuickButtonView) view.findViewById(R.id.quickbutton_layout2);
                return (TextView) quickButtonLayout2.findViewById(R.id.textViewLabelQuickButtonLayout);

            case 2:
                QuickButtonView quickButtonLayout3 = (QuickButtonView) view.findViewById(R.id.quickbutton_layout3);
                return (TextView) quickButtonLayout3.findViewById(R.id.textViewLabelQuickButtonLayout);
        }
        return (null);
    }

    // While the edit listener is in rearrange mode the slots are left as they are. Otherwise the
    // page's items are reloaded, and the item count picks the layout. Zero hides every slot, one
    // or two show that many slots from the left, and three or more show all three. Only the status
    // broadcast action also triggers the exit-delay display.
    public void displayButtons(String intentAction) {
        QuickButtonsEditListener quickButtonsEditListener =  ConstantsRisco.getQuickButtonsEditListener();
        if (quickButtonsEditListener != null && quickButtonsEditListener.getQuickButtonsRearrangeMode()) {
            return;
        }

        setupQuickButtonItems();

        int screenCountOfButtons = mArrayButtonItems.size();

        // setupQuickButtonItems also returns early when the slots are missing, so before
        // onCreateView there is nothing to draw.
        if (mQuickButtonView1 == null) {
            return;
        }

        switch (screenCountOfButtons) {
        case 0:
            mQuickButtonView1.setVisibility(View.GONE);
            mQuickButtonView2.setVisibility(View.GONE);
            mQuickButtonView3.setVisibility(View.GONE);
            // An empty first page asks the listener to show the add-button view; an empty later
            // page asks it to move back from this position.
            if (mPosition == 0) {
                if (quickButtonsEditListener != null) {
                    quickButtonsEditListener.showQuickButtonsAddView(true);
                }
            } else {
                if (quickButtonsEditListener != null) {
                    quickButtonsEditListener.showPreviousPage(mPosition);
                }
            }
            break;

        case 1:
            // individual buttons
            mQuickButtonView1.setVisibility(View.VISIBLE);
            // INVISIBLE, unlike GONE, keeps the empty slots' space, so the single button stays in
            // the left third.
            mQuickButtonView2.setVisibility(View.INVISIBLE);
            mQuickButtonView3.setVisibility(View.INVISIBLE);

            // set label text
            mQuickButtonView1.getTextViewLabel().setText(mArrayButtonItems.get(0).getLabel());

            // set values for button display
            mQuickButtonView1.getQuickButton().setImageResource(mArrayButtonItems.get(0).getQuickButtonDisplay().getIconResourceId());
            mQuickButtonView1.getQuickButton().setBackground(mArrayButtonItems.get(0).getQuickButtonDisplay().getBackgroundDrawable());

            // check and set button loading
            if (mArrayButtonItems.get(0).getIsLoadingVisible()) {
                mQuickButtonView1.loadingShow();
            }
            else {
                mQuickButtonView1.loadingHide();
            }

            // check to display exit delay setup
            if ("risco.system.status.broadcast".equals(intentAction)) {
                mQuickButtonView1.displayExitDelay();
            }

            if (quickButtonsEditListener != null) {
                quickButtonsEditListener.showQuickButtonsAddView(false);
            }
            break;

        case 2:
            // individual button one
            mQuickButtonView1.setVisibility(View.VISIBLE);

            // individual button two
            mQuickButtonView2.setVisibility(View.VISIBLE);

            // individual button three
            mQuickButtonView3.setVisibility(View.INVISIBLE);

            // set label text
            mQuickButtonView1.getTextViewLabel().setText(mArrayButtonItems.get(0).getLabel());
            mQuickButtonView2.getTextViewLabel().setText(mArrayButtonItems.get(1).getLabel());

            // set values for button display
            mQuickButtonView1.getQuickButton().setImageResource(mArrayButtonItems.get(0).getQuickButtonDisplay().getIconResourceId());
            mQuickButtonView1.getQuickButton().setBackground(mArrayButtonItems.get(0).getQuickButtonDisplay().getBackgroundDrawable());
            mQuickButtonView2.getQuickButton().setImageResource(mArrayButtonItems.get(1).getQuickButtonDisplay().getIconResourceId());
            mQuickButtonView2.getQuickButton().setBackground(mArrayButtonItems.get(1).getQuickButtonDisplay().getBackgroundDrawable());

            // check and set button loading
            if (mArrayButtonItems.get(0).getIsLoadingVisible()) {
                mQuickButtonView1.loadingShow();
            }
            else {
                mQuickButtonView1.loadingHide();
            }

            if (mArrayButtonItems.get(1).getIsLoadingVisible()) {
                mQuickButtonView2.loadingShow();
            }
            else {
                mQuickButtonView2.loadingHide();
            }

            // check to display exit delay setup
            if ("risco.system.status.broadcast".equals(intentAction)) {
                mQuickButtonView1.displayExitDelay();
                mQuickButtonView2.displayExitDelay();
            }

            if (quickButtonsEditListener != null) {
                quickButtonsEditListener.showQuickButtonsAddView(false);
            }
            break;

        default:
            // individual button
            mQuickButtonView1.setVisibility(View.VISIBLE);
            mQuickButtonView2.setVisibility(View.VISIBLE);
            mQuickButtonView3.setVisibility(View.VISIBLE);

            // labels
            mQuickButtonView1.getTextViewLabel().setText(mArrayButtonItems.get(0).getLabel());
            mQuickButtonView2.getTextViewLabel().setText(mArrayButtonItems.get(1).getLabel());
            mQuickButtonView3.getTextViewLabel().setText(mArrayButtonItems.get(2).getLabel());

            // set values for button display
            mQuickButtonView1.getQuickButton().setImageResource(mArrayButtonItems.get(0).getQuickButtonDisplay().getIconResourceId());
            mQuickButtonView1.getQuickButton().setBackground(mArrayButtonItems.get(0).getQuickButtonDisplay().getBackgroundDrawable());
            mQuickButtonView2.getQuickButton().setImageResource(mArrayButtonItems.get(1).getQuickButtonDisplay().getIconResourceId());
            mQuickButtonView2.getQuickButton().setBackground(mArrayButtonItems.get(1).getQuickButtonDisplay().getBackgroundDrawable());
            mQuickButtonView3.getQuickButton().setImageResource(mArrayButtonItems.get(2).getQuickButtonDisplay().getIconResourceId());
            mQuickButtonView3.getQuickButton().setBackground(mArrayButtonItems.get(2).getQuickButtonDisplay().getBackgroundDrawable());

            // check and set button loading
            if (mArrayButtonItems.get(0).getIsLoadingVisible()) {
                mQuickButtonView1.loadingShow();
            }
            else {
                mQuickButtonView1.loadingHide();
            }

            if (mArrayButtonItems.get(1).getIsLoadingVisible()) {
                mQuickButtonView2.loadingShow();
            }
            else {
                mQuickButtonView2.loadingHide();
            }

            if (mArrayButtonItems.get(2).getIsLoadingVisible()) {
                mQuickButtonView3.loadingShow();
            }
            else {
                mQuickButtonView3.loadingHide();
            }

            // check to display exit delay setup
            if ("risco.system.status.broadcast".equals(intentAction)) {
                mQuickButtonView1.displayExitDelay();
                mQuickButtonView2.displayExitDelay();
                mQuickButtonView3.displayExitDelay();
            }

            if (quickButtonsEditListener != null) {
                quickButtonsEditListener.showQuickButtonsAddView(false);
            }
            break;
        }
    }

    public int getCameraId() {
        return mCameraId;
    }

    public void setCameraId(int cameraId) {
        mCameraId = cameraId;
    }

    public ArrayList<QuickButtonItem> getArrayQuickButtonItems() {
        return mArrayButtonItems;
    }

    public void setArrayQuickButtonItems(ArrayList<QuickButtonItem> arrayButtonItems) {
        this.mArrayButtonItems = arrayButtonItems;
    }

    // Cuts this page's window from the filtered list. Example: page 1 with 5 items starts at index
    // 3 and adds items 3 and 4 before reaching the end; with 8 items it adds 3, 4 and 5, then
    // stops because 5 equals 1*3+3-1. A page past the end gets an empty list. Exceptions are
    // printed and not rethrown; one thrown before the assignment leaves the previous slice in
    // place.
    public void setupQuickButtonItems() {
        try {

            if (mQuickButtonView1 == null || mQuickButtonView2 == null || mQuickButtonView3 == null) {
                return;
            }

            ArrayList<QuickButtonItem> quickButtonItemArrayList = QuickButtonUtils.filter(
                    ConstantsRisco.getActivity(),
                    RGUser.getInstance().getQuickButtonItems(mCameraId)
            );

            ArrayList<QuickButtonItem> buttonItems;

            int size = quickButtonItemArrayList.size();
            buttonItems = new ArrayList<>();
            for (int i = (mPosition * kButtonsInScreen); i < size; i++) {
                buttonItems.add(quickButtonItemArrayList.get(i));
                if (i >= ((mPosition * kButtonsInScreen) + kButtonsInScreen -1))
                    break;
            }

            // Slots beyond the new slice keep their earlier item, and displayButtons hides them by
            // count.
            mArrayButtonItems = buttonItems;
            if (mArrayButtonItems.size() > 0) {
                mQuickButtonView1.setQuickButtonItem(mArrayButtonItems.get(0));
            }

            if (mArrayButtonItems.size() > 1) {
                mQuickButtonView2.setQuickButtonItem(mArrayButtonItems.get(1));
            }

            if (mArrayButtonItems.size() > 2) {
                mQuickButtonView3.setQuickButtonItem(mArrayButtonItems.get(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "QuickButtonsFragment{" +
                ", mPosition=" + mPosition +
                ", mArrayButtonItems=" + mArrayButtonItems +
                ", mCameraId=" + mCameraId +
                '}';
    }
}
