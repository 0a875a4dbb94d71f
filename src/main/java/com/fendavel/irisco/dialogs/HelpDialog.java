/*
 * Draws a full-screen, transparent help overlay over the security screen. It takes the action bar
 * height and the toolbar height from the fragment, then lays out invisible security element
 * placeholders stacked top to bottom. One placeholder is made visible, with a handwritten
 * explanation and a status arrow below it. The count, the visible position and the status shown
 * all depend on how many security elements the fragment holds. Any touch dismisses the overlay.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.views.SecurityElementLayout;
import com.fendavel.irisco.views.SecurityElementLayout.SecurityElementStatus;

public class HelpDialog extends Dialog {

    private View viewAboveActionBar;
    private RelativeLayout relativeLayoutToAddSecurityElement;
    private LinearLayout linearLayoutBottomExplanation;
    private Context context;
    private SecurityScreenFragment fragmentSecurityElement;

    /**
     * The window is configured here, before onCreate runs. A null fragment is replaced by a new
     * SecurityScreenFragment, so later calls always have an object to query.
     */
    public HelpDialog(Context context, SecurityScreenFragment fragmentSecurityElement)
    {
        super(context, R.style.full_screen_dialog);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_dialog_layout);
        getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        if (fragmentSecurityElement != null)
            this.fragmentSecurityElement = fragmentSecurityElement;
        else
            this.fragmentSecurityElement = new SecurityScreenFragment();
    }

    /**
     * Sets neither context nor fragmentSecurityElement, and the build steps in onCreate read both.
     */
    public HelpDialog(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        // Scrolls the real screen to the top so the overlay's placeholders line up with its first
        // elements.
        if (fragmentSecurityElement != null)
            fragmentSecurityElement.scrollToTop();
        setGroupsToolBarHeight();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        buildViewAboveActionBar();
        // Must run after the layout is set. It fills relativeLayoutToAddSecurityElement, which
        // addBottomExplanationAndArrow then reads.
        buildSecurityElementByNumOfElements();
    }

    private void setGroupsToolBarHeight(){
        // Copies the live screen's toolbar height so the overlay content starts at the same
        // vertical offset.
        findViewById(R.id.globalGroupsToolBarForHelpScreen).getLayoutParams().height = fragmentSecurityElement.getGlobalGroupsToolBarHeight();
    }

    private void buildSecurityElementByNumOfElements()
    {
        TextView textViewUpperExplanation = (TextView)findViewById(R.id.textViewUpperExplanation);
        Typeface handWriteFont = Typeface.createFromAsset(context.getAssets(), "fonts/bradley_hand_itc.ttf");
        textViewUpperExplanation.setTypeface(handWriteFont);
        relativeLayoutToAddSecurityElement = (RelativeLayout)findViewById(R.id.relativeLayoutToAddSecurityElement);
        int numOfSecurities = fragmentSecurityElement.getNumOfSecurityElements();
        // Maps the element count to a layout. With one element: three placeholders, the second
        // visible, showing element 0's status. With two: two placeholders, the first visible,
        // showing element 0's status. With more: one placeholder per element, the second visible,
        // showing element 1's status.
        if (numOfSecurities == 1)
            buildSecurityElementsAndBottomExplanation(3, 1, fragmentSecurityElement.getSecurityElementStatus(0));
        else if (numOfSecurities == 2)
            buildSecurityElementsAndBottomExplanation(2, 0, fragmentSecurityElement.getSecurityElementStatus(0));
        else // more than 2
            buildSecurityElementsAndBottomExplanation(numOfSecurities, 1, fragmentSecurityElement.getSecurityElementStatus(1));

    }

    private void buildViewAboveActionBar()
    {
        // get action bar height
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        // getDimension returns the attribute in pixels, or 0 when the theme doesn't define
        // actionBarSize.
        int pxActionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        viewAboveActionBar = findViewById(R.id.viewAboveActionBar);
        // The cast assumes viewAboveActionBar sits in a LinearLayout. Any other parent throws
        // ClassCastException here.
        LayoutParams params = (LayoutParams)viewAboveActionBar.getLayoutParams();
        params.height = pxActionBarHeight;
        viewAboveActionBar.setLayoutParams(params);
    }

    private void buildSecurityElementsAndBottomExplanation(int numOfElementsToAdd, int posInList, SecurityElementStatus status)
    {
        // Order matters: the explanation is anchored below the placeholder at posInList, so the
        // placeholders must exist first. The arrow lookup also needs linearLayoutBottomExplanation
        // to be inflated.
        addSecurityElements(numOfElementsToAdd, posInList, status);
        addBottomExplanationAndArrow(posInList);
        showBottomArrow(status);
    }

    private void addBottomExplanationAndArrow(int posInList)
    {
        linearLayoutBottomExplanation = (LinearLayout)this.getLayoutInflater().inflate(R.layout.help_dialog_bottom_explanation, null);
        TextView textViewBottomExplanation = (TextView)linearLayoutBottomExplanation.findViewById(R.id.textViewBottomExplanation);
        Typeface handWriteFont = Typeface.createFromAsset(context.getAssets(), "fonts/bradley_hand_itc.ttf");
        textViewBottomExplanation.setTypeface(handWriteFont);
        relativeLayoutToAddSecurityElement.addView(linearLayoutBottomExplanation);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // RelativeLayout.BELOW resolves by view id, so the anchor child must carry a unique id.
        // findAvailableId provides that.
        params.addRule(RelativeLayout.BELOW, relativeLayoutToAddSecurityElement.getChildAt(posInList).getId());
        linearLayoutBottomExplanation.setLayoutParams(params);
    }


    private void addSecurityElements(int numOfElementsToAdd, int posInList, SecurityElementStatus status)
    {
        // build the first security element
        int lastId = findAvailableId();
        int newID = lastId;
        SecurityElementLayout securityElementLayout = new SecurityElementLayout((Activity)context, "", status, LayoutParams.WRAP_CONTENT, false, -2);
        securityElementLayout.setId(lastId);
        securityElementLayout.disableAllMovement();
        securityElementLayout.setVisibility(View.INVISIBLE);
        relativeLayoutToAddSecurityElement.addView(securityElementLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Only the first placeholder is pinned to the top. Each later one is placed below the
        // previous id, forming a vertical stack.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        securityElementLayout.setLayoutParams(params);
        Log.d("numOfElementsToAdd", String.valueOf(numOfElementsToAdd));

        for (int i=1; i<numOfElementsToAdd; i++) {
            // add more security elements
            SecurityElementLayout securityElementLayout2 = new SecurityElementLayout((Activity)context, "", status, LayoutParams.WRAP_CONTENT, false, -2);
            securityElementLayout2.setVisibility(View.INVISIBLE);
            newID = findAvailableId();
            securityElementLayout2.setId(newID);
            securityElementLayout2.disableAllMovement();
            relativeLayoutToAddSecurityElement.addView(securityElementLayout2);
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, lastId);
            securityElementLayout2.setLayoutParams(params);
            lastId = newID;
        }

        // All placeholders stay invisible so they keep their space, and only the one at posInList
        // is shown.
        relativeLayoutToAddSecurityElement.getChildAt(posInList).setVisibility(View.VISIBLE);

    }

    // first positive id not used by any view in the dialog
    private int findAvailableId()
    {
        // Scans upward from 1 until findViewById finds nothing, so the result is the smallest
        // unused positive id.
        for (int i=1; ;i++) {
            if (findViewById(i) == null)
                return i;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Dismisses on any touch, including a down event. Returning false means the event is not
        // handled further.
        HelpDialog.this.dismiss();
        return false;
    }

    // show the bottom arrow and text according to the status
    private void showBottomArrow(SecurityElementStatus status)
    {
        // Only the arrow for the given status is made visible. Any other status leaves the arrows
        // in their layout state.
        switch (status)
        {
            case ARMED:
                linearLayoutBottomExplanation.findViewById(R.id.imageArrowArmed).setVisibility(View.VISIBLE);
                break;
            case DISARMED:
                linearLayoutBottomExplanation.findViewById(R.id.imageArrowDisarmed).setVisibility(View.VISIBLE);
                break;
            case PARTIAL:
                linearLayoutBottomExplanation.findViewById(R.id.imageArrowPartial).setVisibility(View.VISIBLE);
                break;
        }
    }
}
