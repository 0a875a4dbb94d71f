/*
 * Runs the quick-button strip of a camera screen: a ViewPager whose pages hold three buttons each,
 * page-indicator dots, edit and add controls, and drag-to-rearrange. setupQuickButtonsView must
 * run first; it finds the views, builds or reuses the adapter, and wires the click, touch,
 * page-change and fragment-lifecycle listeners. During a drag, touch events from the pager or from
 * a single button (onTouchQuickButtons) feed onTouchMove, which moves a floating hover copy,
 * slides neighbouring slots and flips pages near the edges. onTouchUp then puts the dragged item
 * back into the camera's list from RGUser, redraws the pages and uploads a copy of the whole
 * button map in a background task. System refresh events reach notifyDataSetChanged through a
 * listener that holds the controller, fragment and activity only weakly, and onDestroyView removes
 * the registrations and drops the adapter.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsAdapter;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.views.QuickButtonView;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.AppSettingsSet;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.HAManagerV2;
import com.fendavel.iriscomodulelib.utils.OnSystemRefresh;
import com.fendavel.irisco.wuws.model.Result;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class QuickButtonsController implements QuickButtonsEditListener
{

	private static final String  TAG = "QuickButtonsController";
	/**
	 * Delay in milliseconds between the drag entering an edge zone and the page-flip runnable
	 * running.
	 */
	private static final int     TIME_CHANGE_PAGE = 1000;
	/**
	 * Minimum gap in milliseconds between two page-flip posts. A finger held at the right edge
	 * posts at t, may post again only after t + 2000, and that flip runs at t + 3000.
	 */
	private static final int     TIME_CHANGE_PAGE_TIMEOUT = 2000;
	
	/**
	 * Key used to read this camera's list from RGUser, to build the adapter and to open the
	 * selection fragment.
	 */
	private        int                              mCameraId;
	private        LinearLayout                     mLinearLayoutImageButtons;
	private        LinearLayout                     mLinearLayoutAddQuickButtonsBg;
	private        LinearLayout                     mLinearLayoutAddQuickButtons;
	private        RelativeLayout                   mRelativeLayoutEditQuickButtons;
	private        ImageButton                      mButtonAddQuickButtons;
	private        Button                           mButtonApplyToAllQuickButtons;
	private        ImageButton                      mButtonApplyQuickButtons;
	private        RelativeLayout                   mRelativeLayoutQuickButtons;
	private        RelativeLayout                   mRelativeLayoutQuickButtonHover;
	private        ImageButton                      mImageButtonQuickButtonHover;
	private        TextView                         mTextViewQuickButtonHover;
	private        ImageButton                      mButtonEditQuickButtons;
	private        TextView                         mTextViewMessage;
	private        ViewPager                        mViewPagerQuickButtons;
	private        ImageView                        mImageViewQuickButtonsPage1;
	private        ImageView                        mImageViewQuickButtonsPage2;
	private        ImageView                        mImageViewQuickButtonsPage3;
	private        LinearLayout                     mLinearLayoutLoadingView;
	/**
	 * Last touch position in the strip's coordinates. onTouchMove uses x to pick the slot and the
	 * edge zones, onTouchUp uses it to pick the drop slot, and setQuickButtonsRearrangeMode uses y
	 * as the hover's top margin.
	 */
	private        int                              mXTouchQuickButtons;
	private        int                              mYTouchQuickButtons;
	/**
	 * The hover view's own layout params, cached by the runnable posted in setup. It stays null
	 * until that runnable has run, and onTouchMove and setQuickButtonsRearrangeMode write margins
	 * into it.
	 */
	private        ViewGroup.MarginLayoutParams     mLayoutParamsQuickButtonHover;
	private        View                             mTouchCurrentViewQuickButtons;
	private        View                             mTouchPreviosViewQuickButtons;
	/**
	 * Item being dragged. It is set by setQuickButtonsRearrangeMode or, if still null, by the
	 * first move over a filled slot, and onTouchUp clears it.
	 */
	private        QuickButtonItem                  mQuickButtonItemInitial;
	/**
	 * Slot (0 to 2) the drag was last over, or -1. A value of -1 makes the next move redraw the
	 * slots even when the slot number did not change, so it is reset after each page flip and on
	 * release.
	 */
	private        int                              mPositionQuickButtonPrevious = -1;
	private        int                              mPositionQuickButtonCurrent = -1;
	/**
	 * While true, the pager's touch listener consumes events and routes them to onTouchMove and
	 * onTouchUp instead of letting the pager swipe.
	 */
	private        boolean                          mIsQuickButtonsRearangeMode;
	/**
	 * Strip height from a dimension resource. It is used to centre the hover on the finger and to
	 * clamp its top margin.
	 */
	private        int                              mHeightQuickButtons;
	/**
	 * Strip width in pixels, read once the layout pass has run. It stays 0 until then.
	 */
	private        int                              mWidthQuickButtons;
	/**
	 * One third of the strip width. Slot boundaries and the hover's left margin are multiples of
	 * it.
	 */
	private        int                              mWidthQuickButton;
	/**
	 * Width used for the edge zones and the hover clamp. Setup sets it equal to mWidthQuickButton.
	 */
	private        int                              mWidthQuickButtonHover;
	/**
	 * Time in milliseconds of the last page-flip post. It starts at 0, so the first edge touch
	 * always qualifies.
	 */
	private        long                             mPostChangePageTime;
	/**
	 * This controller's own adapter, for its camera and fragment. It is built only when null and
	 * is cleared only by releaseResorces.
	 */
	private        QuickButtonsAdapter              mAdapterQuickButtons;
	/**
	 * Main-looper handler for the page-flip runnables, the delayed page refresh after release and
	 * hiding the message text.
	 */
	private        Handler                          mHandlerMain;
	/**
	 * Weak references keep the controller from holding the activity and fragment alive. Most uses
	 * read them and check for null first.
	 */
	private        WeakReference<FragmentActivity>  mWeakActivity;
	private        WeakReference<Fragment>          mWeakFragment;        //containing fragment
	/**
	 * Built in setup and registered with the system refresh manager only by
	 * startOnSystemRefreshListener.
	 */
	private        OnSystemRefresh                  mOnSystemRefreshListener;
	private        FragmentManager                  mChildFragmentManager;
	private        FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks;
	/**
	 * Child fragments currently attached to the containing fragment's child manager, kept by the
	 * lifecycle callbacks. onTouchUp redraws each QuickButtonsFragment in it.
	 */
	private        ArrayList<Fragment>              mArrayFragments;
	/**
	 * Posted with a delay by onTouchMove when the drag nears the left edge. It is cancelled when
	 * the drag leaves that zone or the finger lifts.
	 */
	private        Runnable                         mRunnablePerviousPage;
	private        Runnable                         mRunnableNextPage;
	private        int                              mQuickButtonAnimationDuration;
	/**
	 * Last QuickButtonView touched through onTouchQuickButtons, taken as the grandparent of the
	 * touched view. The pager's ACTION_UP cancels its pending long click when not rearranging.
	 */
	private        QuickButtonView                  mOnTouchQuickButtonsView;

	/**
	 * Must be called before any other method, with the fragment's inflated view. It fills every
	 * view field, reads the items to size the indicators, and creates the listeners and runnables
	 * the other methods rely on. It also sets mChildFragmentManager, which onDestroyView needs.
	 */
	public void setupQuickButtonsView(FragmentActivity activity,Fragment fragment,View view,int cameraId){
		mLinearLayoutImageButtons = (LinearLayout) view.findViewById(R.id.linearLayoutImageButtons);
		// Clearing this flag here is the only way showQuickButtonsSelectionFragment can open the
		// selection screen again after one open.
		press=false;
		mLinearLayoutAddQuickButtonsBg = (LinearLayout) view.findViewById(R.id.linearLayoutAddQuickButtonsBgCameraFragment);
		mLinearLayoutAddQuickButtons = (LinearLayout) view.findViewById(R.id.linearLayoutAddQuickButtonsCameraFragment);
		mRelativeLayoutEditQuickButtons = (RelativeLayout) view.findViewById(R.id.relativeLayoutEditQuickButtonsCameraFragment);
		mButtonAddQuickButtons = (ImageButton) view.findViewById(R.id.buttonAddQuickButtonsCameraFragment);
		mButtonApplyToAllQuickButtons = (Button) view.findViewById(R.id.buttonApplyToAllQuickButtonsCameraFragment);
		mButtonApplyQuickButtons = (ImageButton) view.findViewById(R.id.buttonApplyQuickButtonsCameraFragment);
		mRelativeLayoutQuickButtons = (RelativeLayout) view.findViewById(R.id.relativeLayoutQuickButtonsCameraFragment);
		mRelativeLayoutQuickButtonHover = (RelativeLayout) view.findViewById(R.id.relativeLayoutQuickButtonHoverCameraFragment);
		mImageButtonQuickButtonHover = (ImageButton) view.findViewById(R.id.imageButtonHoverQuickButtonsCameraFragment);
		mTextViewQuickButtonHover = (TextView) view.findViewById(R.id.textViewLabelHoverQuickButtonsCameraFragment);
		mButtonEditQuickButtons = (ImageButton) view.findViewById(R.id.buttonEditQuickButtonsCameraFragment);
		mTextViewMessage = (TextView) view.findViewById(R.id.textViewQuickButtonMessageCameraFragment);
		mViewPagerQuickButtons = (ViewPager) view.findViewById(R.id.viewPagerQuickButtonsFragmentCamera);
		mImageViewQuickButtonsPage1 = (ImageView) view.findViewById(R.id.imageViewPage1QuickButtonsCameraFragment);
		mImageViewQuickButtonsPage2 = (ImageView) view.findViewById(R.id.imageViewPage2QuickButtonsCameraFragment);
		mImageViewQuickButtonsPage3 = (ImageView) view.findViewById(R.id.imageViewPage3QuickButtonsCameraFragment);
		mLinearLayoutLoadingView = (LinearLayout) view.findViewById(R.id.linearLayoutLoadingQuickButtonsCameraFragment);
		// getDimension returns a float in pixels, and the cast drops the fraction.
		mHeightQuickButtons = (int) activity.getResources().getDimension(R.dimen.quickbutton_layout_height);
		mQuickButtonAnimationDuration = activity.getResources().getInteger(R.integer.quickbutton_animation_duration);
		mRelativeLayoutQuickButtons.setVisibility(View.VISIBLE);
		
		mCameraId = cameraId;
		
		mHandlerMain  = new Handler(Looper.getMainLooper());
		
		mWeakActivity = new WeakReference<FragmentActivity>(activity);
		mWeakFragment = new WeakReference<Fragment>(fragment);
		
		//image quickbuttons
		ArrayList<QuickButtonItem> quickButtonItems = RGUser.getInstance().getQuickButtonItems(mCameraId);
		// The same three steps (camera list, filterHA, filter) are repeated in onTouchMove,
		// onTouchUp and notifyDataSetChanged, so the counts and indexes used there refer to the
		// same filtered list.
		ArrayList<QuickButtonItem> filteredQuickButtonItems = QuickButtonUtils.filterHA(quickButtonItems);
		filteredQuickButtonItems = QuickButtonUtils.filter(activity, filteredQuickButtonItems);
		// Must run after the dot views and the add-background view have been found above, because
		// it sets their visibility.
		setupPageIndicators(filteredQuickButtonItems.size());		

		// Reused when this controller already built it, bound to the child FragmentManager of its
		// fragment.
		if(mAdapterQuickButtons == null){
			mAdapterQuickButtons = new QuickButtonsAdapter(fragment.getChildFragmentManager(), mCameraId);
		}

		mViewPagerQuickButtons.setAdapter(mAdapterQuickButtons);

		// The listener is registered with a singleton refresh manager, so it reaches the
		// controller through this weak reference rather than holding it.
		final WeakReference<QuickButtonsController> weakSelf = new WeakReference<>(this);
		
		mOnSystemRefreshListener = new OnSystemRefresh(){
			@Override
			public void onSystemRefresh(String action){
				final QuickButtonsController quickButtonsController = weakSelf.get();
				
				if(quickButtonsController == null){
					return;
				}
				
				final Fragment fragment = quickButtonsController.mWeakFragment.get();
				if(fragment == null){
					return;
				}
				
				final FragmentActivity activity = quickButtonsController.mWeakActivity.get();
				if(activity == null){
					return;
				}
				
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						quickButtonsController.notifyDataSetChanged();
					}
				});
			}
		};

		//show quick buttons add fragment
		mLinearLayoutAddQuickButtons.setOnClickListener(
			(View clickedView) -> {
				showQuickButtonsSelectionFragment();
		});
		
		//show quick buttons add fragment
		mButtonAddQuickButtons.setOnClickListener(
			(View clickedView) -> {
				showQuickButtonsSelectionFragment();
		});
		
		//apply to all quick buttons in all cameras
		mButtonApplyToAllQuickButtons.setOnClickListener(
			(View clickedView) -> {
				setQuickButtonsEditMode(false);
				QuickButtonUtils.quickButtonsApplyToAll(mWeakActivity.get(), mCameraId, true);
		});
		
		//apply the current quick buttons
		mButtonApplyQuickButtons.setOnClickListener(
			(View clickedView) -> {
				setQuickButtonsEditMode(false);
		});
		
		//edit quick buttons
		mButtonEditQuickButtons.setOnClickListener(
			(View clickedView) -> {
				setQuickButtonsEditMode(true);
		});
		
		//view can (might not already be) be laid out at this time, this posted runnable 
		//will be run after the measure/layout pass has been completed.
		mRelativeLayoutQuickButtons.post(
			() -> {
				// The strip width is read here because it is only known after layout. The page
				// math in the touch code depends on these values being set.
				mWidthQuickButtons = mRelativeLayoutQuickButtons.getWidth();
				//one third of the available width
				mWidthQuickButton  = mWidthQuickButtons / 3;
				//initial hover width
				mWidthQuickButtonHover = mWidthQuickButton;
				//explicity set the layout params width
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
						mRelativeLayoutQuickButtonHover.getLayoutParams();
				layoutParams.width  = mWidthQuickButton;
				mRelativeLayoutQuickButtonHover.setLayoutParams(layoutParams);
				//cache the margins
				mLayoutParamsQuickButtonHover = (ViewGroup.MarginLayoutParams)
						mRelativeLayoutQuickButtonHover.getLayoutParams();
		});

		mViewPagerQuickButtons.addOnPageChangeListener(
			new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels){
					// Dots are updated only when the pager rests exactly on a page. With three
					// dots, pages from index 3 up leave the dots as they were.
					if(positionOffsetPixels == 0){
						switch(position){
							case 0:
								mImageViewQuickButtonsPage1.setImageResource(R.drawable.xml_circle_white);
								mImageViewQuickButtonsPage2.setImageResource(R.drawable.xml_circle_gray);
								mImageViewQuickButtonsPage3.setImageResource(R.drawable.xml_circle_gray);
								break;
							case 1:
								mImageViewQuickButtonsPage1.setImageResource(R.drawable.xml_circle_gray);
								mImageViewQuickButtonsPage2.setImageResource(R.drawable.xml_circle_white);
								mImageViewQuickButtonsPage3.setImageResource(R.drawable.xml_circle_gray);
								break;
							case 2:
								mImageViewQuickButtonsPage1.setImageResource(R.drawable.xml_circle_gray);
								mImageViewQuickButtonsPage2.setImageResource(R.drawable.xml_circle_gray);
								mImageViewQuickButtonsPage3.setImageResource(R.drawable.xml_circle_white);
								break;
						}
					}
				}

				@Override
				public void onPageSelected(int arg0){
					
				}

				@Override
				public void onPageScrollStateChanged(int state){
					try{
						// When a swipe starts settling, the page it settles on is redrawn from the
						// current data. Any exception is printed and ignored.
						if(state == ViewPager.SCROLL_STATE_SETTLING && mAdapterQuickButtons != null){
							int currentItem = mViewPagerQuickButtons.getCurrentItem();
							QuickButtonsFragment fragmentForPosition =
									mAdapterQuickButtons.getFragmentForPosition(currentItem);
							
							if(fragmentForPosition != null){
								fragmentForPosition.displayButtons("risco.system.status.broadcast");
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		);
		
		mChildFragmentManager = fragment.getChildFragmentManager();
		mArrayFragments = new ArrayList<Fragment>();
		
		// Registered non-recursively (false), so only direct children of the fragment's child
		// manager are tracked.
		mFragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks(){
			@Override
			public void onFragmentAttached(FragmentManager fm, Fragment f, Context context){
				super.onFragmentAttached(fm, f, context);
				
				mArrayFragments.add(f);
			}
			
			@Override
			public void onFragmentDetached(FragmentManager fm, Fragment f){
				super.onFragmentDetached(fm, f);
				
				mArrayFragments.remove(f);
			}
		};
		
		mChildFragmentManager.registerFragmentLifecycleCallbacks(
				mFragmentLifecycleCallbacks, false);
		
		//the view at the current position of mViewPagerQuickButtons is retrieved
		//using mAdapterQuickButtons.getViewForPosition(position).
		mViewPagerQuickButtons.setOnTouchListener(
			new View.OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent e){
					// ACTION_DOWN records the start point and is consumed only in rearrange mode,
					// so a normal swipe still reaches the pager. ACTION_MOVE in rearrange mode
					// goes to onTouchMove with offsets that centre the hover under the finger.
					switch(e.getAction()){
						case MotionEvent.ACTION_MOVE:
							if(mIsQuickButtonsRearangeMode){
								onTouchMove(e, -(mWidthQuickButton / 2),
										-(mHeightQuickButtons / 2));
								
								return true;
							}
							break;
							
						case MotionEvent.ACTION_DOWN:
							mXTouchQuickButtons = (int) e.getX();
							mYTouchQuickButtons = (int) e.getY();
							return mIsQuickButtonsRearangeMode;
								
						case MotionEvent.ACTION_UP:
							//reset the current page shortly after the touch ends
							if(mIsQuickButtonsRearangeMode){
								// Re-applies the page the finger lifted on, without animation, 16
								// ms later, so the pager ends on that page rather than one it may
								// have started to scroll to.
								final int currentItem =
										mViewPagerQuickButtons.getCurrentItem();
								mViewPagerQuickButtons.postDelayed(
										new Runnable(){
											@Override
											public void run(){
												mViewPagerQuickButtons.setCurrentItem(
														currentItem, false);
											}
										}, 16);
								onTouchUp();
							}
							else if(mOnTouchQuickButtonsView != null){
								//cancel the pending long click
								mOnTouchQuickButtonsView.cancelLongClick();
							}
					}
					
					// Reached by ACTION_MOVE outside rearrange mode, ACTION_UP and other actions.
					// It consumes the event only while rearranging.
					return mIsQuickButtonsRearangeMode;
				}
			}
		);
		
		// Flips back one page unless already on the first page. Resetting the previous slot to -1
		// makes the next move redraw the slots of the new page.
		mRunnablePerviousPage = new Runnable(){
			@Override
			public void run(){
				int currentItem = mViewPagerQuickButtons.getCurrentItem();
				currentItem--;
				if(currentItem >= 0){
					mViewPagerQuickButtons.setCurrentItem(currentItem, true);
					mPositionQuickButtonPrevious = -1;
				}
			}
		};
		
		// Flips forward one page unless already on the adapter's last page. It assumes the adapter
		// is still set, since it reads its count.
		mRunnableNextPage = new Runnable(){
			@Override
			public void run(){
				int size = mAdapterQuickButtons.getCount();
				int currentItem = mViewPagerQuickButtons.getCurrentItem();
				currentItem++;
				
				if(currentItem < size){
					mViewPagerQuickButtons.setCurrentItem(currentItem, true);
					mPositionQuickButtonPrevious = -1;
				}
			}
		};
	}
	
	/**
	 * Handles one drag step. It shows the hover if hidden, schedules or cancels page flips by edge
	 * zone, works out the slot under the finger, and, when the slot changes, redraws and slides
	 * the three slots of the current page. Last, it moves the hover. It needs the layout runnable
	 * from setup to have run and the adapter to have a view for the current page.
	 */
	private void onTouchMove(MotionEvent e, int xOffset, int yOffset){
		if(!mIsQuickButtonsRearangeMode){
			return;
		}
		
		// The hover may be hidden when a drag begins from the pager rather than from
		// setQuickButtonsRearrangeMode. It is filled from the dragged item when one is known.
		if(mRelativeLayoutQuickButtonHover.getVisibility() == View.INVISIBLE){
			if(mQuickButtonItemInitial != null){
				mImageButtonQuickButtonHover.setImageResource(
						mQuickButtonItemInitial.getQuickButtonDisplay().getIconResourceId());
				mImageButtonQuickButtonHover.setBackground(
						mQuickButtonItemInitial.getQuickButtonDisplay().getBackgroundDrawable());
				mTextViewQuickButtonHover.setText(mQuickButtonItemInitial.getLabel());
			}
			mRelativeLayoutQuickButtonHover.setVisibility(View.VISIBLE);
		}
		
		mXTouchQuickButtons = (int) e.getX();
		mYTouchQuickButtons = (int) e.getY();
		
		// Edge zones with a 900 px strip and 300 px hover width: right zone x > 750, left zone x <
		// 150. Each posts its flip only when more than two seconds have passed since the last
		// post.
		if(mXTouchQuickButtons > (mWidthQuickButtons - (mWidthQuickButtonHover / 2)) &&
			(System.currentTimeMillis() - mPostChangePageTime) > TIME_CHANGE_PAGE_TIMEOUT){
			mPostChangePageTime = System.currentTimeMillis();
			mHandlerMain.postDelayed(mRunnableNextPage, TIME_CHANGE_PAGE);
		}
		else if(mXTouchQuickButtons < (mWidthQuickButtonHover / 2) &&
				(System.currentTimeMillis() - mPostChangePageTime) > TIME_CHANGE_PAGE_TIMEOUT){
			mPostChangePageTime = System.currentTimeMillis();
			mHandlerMain.postDelayed(mRunnablePerviousPage, TIME_CHANGE_PAGE);
		}
		else if(mXTouchQuickButtons < (mWidthQuickButtons - (mWidthQuickButtonHover / 2))){
			mHandlerMain.removeCallbacks(mRunnableNextPage);
			
			if(mXTouchQuickButtons > (mWidthQuickButtonHover / 2)){
				mHandlerMain.removeCallbacks(mRunnablePerviousPage);
			}
		}
		
		int  position = -1;
		
		//get the position of the child view based on the touch x coordinate, each
		//position covers one third of the width.
		if(mXTouchQuickButtons > mWidthQuickButton * 2){
			position = 2;
		}
		else if(mXTouchQuickButtons > mWidthQuickButton){
			position = 1;
		}
		else{
			position = 0;
		}
		
		//get the current view of the current position in the viewpager ("mViewPagerQuickButtons").
		RelativeLayout currentView = (RelativeLayout)
				((QuickButtonsAdapter) mViewPagerQuickButtons.getAdapter()).getViewForPosition(
						mViewPagerQuickButtons.getCurrentItem());
		//get the quickbutton which is hovering the view
		mTouchCurrentViewQuickButtons = QuickButtonsFragment.getQuickButtonView(position, currentView);
		
		// The page view's tag holds its page index as an Integer, so tag * 3 is the filtered index
		// of the page's first slot.
		int tag = (int) currentView.getTag();
		ArrayList<QuickButtonItem> quickButtonItems = RGUser.getInstance().getQuickButtonItems(mCameraId);
		ArrayList<QuickButtonItem> filteredQuickButtonItems = QuickButtonUtils.filterHA(quickButtonItems);
		filteredQuickButtonItems = QuickButtonUtils.filter(mWeakActivity.get(), filteredQuickButtonItems);
		
		ArrayList<QuickButtonItem > quickButtonItem = new ArrayList<QuickButtonItem>();
		
		//get the correct quickbuttons for the current screen i.e 0 - 2, 3 - 5, 6 - 8 etc...
		for(int i = tag * 3, size = filteredQuickButtonItems.size(); i < size; i++){
			quickButtonItem.add(QuickButtonItem.fromQuickButtonItem(filteredQuickButtonItems.get(i)));
			
			if(i + 2 > size){
				break;
			}
		}
		
		// True when the slot under the finger has an item. A drag over an empty third slot leaves
		// it false.
		boolean  hasQuickItem = quickButtonItem.size() > position ? true : false;
		
		//cache the initial quickbutton item
		if(mQuickButtonItemInitial == null && hasQuickItem){
			mQuickButtonItemInitial = quickButtonItem.get(position);
		}
		
		if(mPositionQuickButtonPrevious != position){
			mPositionQuickButtonPrevious = position;
			
			// Remove the initial quick button
			if(quickButtonItem.remove(mQuickButtonItemInitial))
			{
				// Add the initial quick button (touched) to where its hovering
				if(position < quickButtonItem.size()) {
					quickButtonItem.add(position, mQuickButtonItemInitial);
				} else {
					quickButtonItem.add(mQuickButtonItemInitial);
				}
			}

			// These may be null when the page lays out fewer slots. The code checks the first and
			// third before use, but uses the middle one unchecked where its tag and visibility are
			// read.
			View quickButtonView1 = QuickButtonsFragment.getQuickButtonView(0, currentView);
			View quickButtonView2 = QuickButtonsFragment.getQuickButtonView(1, currentView);
			View quickButtonView3 = QuickButtonsFragment.getQuickButtonView(2, currentView);
			
			//this is null if the position does not have an image
			final QuickButtonItem fItem1 = quickButtonItem.size()>0 ? quickButtonItem.get(0) : null;
			final QuickButtonItem fItem2 = quickButtonItem.size()>1 ? quickButtonItem.get(1) : null;
			final QuickButtonItem fItem3 = quickButtonItem.size()>2 ? quickButtonItem.get(2) : null;
			
			// Dragging over slot 0: slots 1 and 2 are relabelled from the reordered list. Slot 0
			// slides right if it is visible and the middle slot is hidden or still animating;
			// otherwise the end state is set at once. Either way slot 0 ends hidden, and the
			// middle slot is shown unless it holds the dragged item.
			if(position == 0){						
				//image view 2
				if(fItem2 != null){
					TextView    textViewQuickButtonItem = QuickButtonsFragment.getQuickButtonTextViewLabel(1, currentView);
					ImageButton imageButtonQuickButtonItem = QuickButtonsFragment.getQuickButton(1, currentView);
					
					if(textViewQuickButtonItem != null){
						textViewQuickButtonItem.setText(fItem2.getLabel());
					}
					if(imageButtonQuickButtonItem != null){
						imageButtonQuickButtonItem.setImageResource(fItem2.getQuickButtonDisplay().getIconResourceId());
						imageButtonQuickButtonItem.setBackground(fItem2.getQuickButtonDisplay().getBackgroundDrawable());
					}
				}
				
				//image view 3
				if(fItem3 != null){
					TextView    textViewQuickButtonItem = QuickButtonsFragment.getQuickButtonTextViewLabel(2, currentView);
					ImageButton imageButtonQuickButtonItem = QuickButtonsFragment.getQuickButton(2, currentView);
					
					if(textViewQuickButtonItem != null){
						textViewQuickButtonItem.setText(fItem3.getLabel());
					}
					if(imageButtonQuickButtonItem != null){
						imageButtonQuickButtonItem.setImageResource(fItem3.getQuickButtonDisplay().getIconResourceId());
						imageButtonQuickButtonItem.setBackground(fItem3.getQuickButtonDisplay().getBackgroundDrawable());
					}
				}
				
				// The tag is the animation-running flag that the slot-1 animation listener sets. A
				// null tag counts as false.
				Boolean animationIsRunning = (Boolean) quickButtonView2.getTag();
				
				if(animationIsRunning == null){
					animationIsRunning = false;
				}
				
				if(fItem1 != null && quickButtonView1 != null &&
						quickButtonView1.getVisibility() == View.VISIBLE &&
						fItem2 != null &&
						(quickButtonView2.getVisibility() == View.INVISIBLE ||
							animationIsRunning)){
					Animation animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_right);
					final View  quickButtonView1_f = quickButtonView1;
					final View  quickButtonView2_f = quickButtonView2;
					final View  quickButtonView3_f = quickButtonView3;
					//animation listener
					animation.setAnimationListener(
						new Animation.AnimationListener(){
							@Override
							public void onAnimationStart(Animation arg0){
								
							}
							
							@Override
							public void onAnimationRepeat(Animation arg0){
								
							}
							
							@Override
							public void onAnimationEnd(Animation arg0){
								quickButtonView1_f.setVisibility(View.INVISIBLE);
								
								if(fItem2 != null && fItem2 != mQuickButtonItemInitial &&
										quickButtonView2_f != null){
									quickButtonView2_f.setVisibility(View.VISIBLE);
								}
								
								if(fItem3 != null && quickButtonView3_f != null){
									quickButtonView3_f.setVisibility(View.VISIBLE);
								}
							}
						}
					);
					
					quickButtonView1.startAnimation(animation);
				}
				else{
					if(fItem1 != null && quickButtonView1 != null){
						quickButtonView1.setVisibility(View.INVISIBLE);
					}
					if(fItem2 != null && fItem2 != mQuickButtonItemInitial && quickButtonView2 != null){
						quickButtonView2.setVisibility(View.VISIBLE);
					}
					if(fItem3 != null && quickButtonView3 != null){
						quickButtonView3.setVisibility(View.VISIBLE);
					}
				}
			}
			else if(position == 1){
				//image view 1
				if(fItem1 != null){
					TextView    textViewQuickButtonItem = QuickButtonsFragment.getQuickButtonTextViewLabel(0, currentView);
					ImageButton imageButtonQuickButtonItem = QuickButtonsFragment.getQuickButton(0, currentView);
					
					if(textViewQuickButtonItem != null){
						textViewQuickButtonItem.setText(fItem1.getLabel());
					}
					if(imageButtonQuickButtonItem != null){
						imageButtonQuickButtonItem.setImageResource(fItem1.getQuickButtonDisplay().getIconResourceId());
						imageButtonQuickButtonItem.setBackground(fItem1.getQuickButtonDisplay().getBackgroundDrawable());
					}
				}
				
				//image view 3
				if(fItem3 != null){
					TextView    textViewQuickButtonItem = QuickButtonsFragment.getQuickButtonTextViewLabel(2, currentView);
					ImageButton imageButtonQuickButtonItem = QuickButtonsFragment.getQuickButton(2, currentView);
				
					if(textViewQuickButtonItem != null){
						textViewQuickButtonItem.setText(fItem3.getLabel());
					}
					if(imageButtonQuickButtonItem != null){
						imageButtonQuickButtonItem.setImageResource(fItem3.getQuickButtonDisplay().getIconResourceId());
						imageButtonQuickButtonItem.setBackground(fItem3.getQuickButtonDisplay().getBackgroundDrawable());
					}
				}		
				
				// Dragging over slot 1: the visible middle view slides toward whichever side slot
				// is hidden, left first. While it runs, its tag is true so a slot-0 move can start
				// even though the middle view is still visible.
				if(fItem2 != null && quickButtonView2 != null && quickButtonView2.getVisibility() == View.VISIBLE){
					Animation animation = null;
					
					if(quickButtonView1 != null && quickButtonView1.getVisibility() ==  View .INVISIBLE){
						animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_left);
					}
					else if(quickButtonView3 != null && quickButtonView3.getVisibility() ==  View .INVISIBLE){
						animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_right);
					}
					
					if(animation != null){
						final View  quickButtonView1_f = quickButtonView1;
						final View  quickButtonView2_f = quickButtonView2;
						final View  quickButtonView3_f = quickButtonView3;
						
						//animation listener
						animation.setAnimationListener(
							new Animation.AnimationListener(){
								@Override
								public void onAnimationStart(Animation arg0){
									// This flag tells a later slot-0 move that the middle view is
									// mid-animation.
									quickButtonView2_f.setTag(true);
								}
								
								@Override
								public void onAnimationRepeat(Animation arg0){
									
								}
								
								@Override
								public void onAnimationEnd(Animation arg0){
						            if(fItem1 != null && quickButtonView1_f != null){
								    	quickButtonView1_f.setVisibility(View.VISIBLE);
								    }
						            quickButtonView2_f.setVisibility(View.INVISIBLE);
						            
						            if(fItem3 != null && quickButtonView3_f != null){
						            	quickButtonView3_f.setVisibility(View.VISIBLE);
						            }
						            
						            quickButtonView2_f.setTag(false);
								}
						});
						
						quickButtonView2.startAnimation(animation);
					}
					else{
						// Slot 0 is shown only when both of the first two entries exist. With a
						// single item on the page, it stays as it is.
						if(fItem1 != null && fItem2 != null && quickButtonView1 != null){
							quickButtonView1.setVisibility(View.VISIBLE);
						}
						if(fItem2 != null && quickButtonView2 != null){
							quickButtonView2.setVisibility(View.INVISIBLE);
						}
						if(fItem3 != null && quickButtonView3 != null){
							quickButtonView3.setVisibility(View.VISIBLE);
						}
					}
				}
				else{
					if(fItem1 != null && fItem2 != null && quickButtonView1 != null){
						quickButtonView1.setVisibility(View.VISIBLE);
					}
					if(fItem2 != null && quickButtonView2 != null){
						quickButtonView2.setVisibility(View.INVISIBLE);
					}
					if(fItem3 != null && quickButtonView3 != null){
						quickButtonView3.setVisibility(View.VISIBLE);
					}
				}
			}
			else if(position == 2){
				//image view 1
				if(fItem1 != null){
					TextView    textViewQuickButtonItem = QuickButtonsFragment.getQuickButtonTextViewLabel(0, currentView);
					ImageButton imageButtonQuickButtonItem = QuickButtonsFragment.getQuickButton(0, currentView);
					
					if(textViewQuickButtonItem != null){
						textViewQuickButtonItem.setText(fItem1.getLabel());
					}
					if(imageButtonQuickButtonItem != null){
						imageButtonQuickButtonItem.setImageResource(fItem1.getQuickButtonDisplay().getIconResourceId());
						imageButtonQuickButtonItem.setBackground(fItem1.getQuickButtonDisplay().getBackgroundDrawable());
					}
				}
				
				//image view 2
				if(fItem2 != null){
					TextView    textViewQuickButtonItem = QuickButtonsFragment.getQuickButtonTextViewLabel(1, currentView);
					ImageButton imageButtonQuickButtonItem = QuickButtonsFragment.getQuickButton(1, currentView);
					
					if(textViewQuickButtonItem != null){
						textViewQuickButtonItem.setText(fItem2.getLabel());
					}
					if(imageButtonQuickButtonItem != null){
						imageButtonQuickButtonItem.setImageResource(fItem2.getQuickButtonDisplay().getIconResourceId());
						imageButtonQuickButtonItem.setBackground(fItem2.getQuickButtonDisplay().getBackgroundDrawable());
					}
				}
				
				if(fItem3 != null && quickButtonView3 != null && quickButtonView3.getVisibility() == View.VISIBLE){
					Animation animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_left);
					final View  quickButtonView1_f = quickButtonView1;
					final View  quickButtonView2_f = quickButtonView2;
					final View  quickButtonView3_f = quickButtonView3;
					//animation listener
					animation.setAnimationListener(
						new Animation.AnimationListener(){
							@Override
							public void onAnimationStart(Animation arg0){
								
							}
							
							@Override
							public void onAnimationRepeat(Animation arg0){
								
							}
							
							@Override
							public void onAnimationEnd(Animation arg0){
						        if(fItem1 != null && fItem2 != null && quickButtonView1_f != null){
								   quickButtonView1_f.setVisibility(View.VISIBLE);
								}
								if(fItem2 != null && fItem2 != mQuickButtonItemInitial
										&& quickButtonView2_f != null){
									quickButtonView2_f.setVisibility(View.VISIBLE);
								}
								
								quickButtonView3_f.setVisibility(View.INVISIBLE);
							}
					});
					
					quickButtonView3.startAnimation(animation);
				}
				else{
					if(fItem1 != null && fItem2 != null && quickButtonView1 != null){
					   quickButtonView1.setVisibility(View.VISIBLE);
					}
					if(fItem2 != null && fItem2 != mQuickButtonItemInitial && quickButtonView2 != null){
						quickButtonView2.setVisibility(View.VISIBLE);
					}
					if(fItem3 != null && quickButtonView3 != null){
						quickButtonView3.setVisibility(View.INVISIBLE);
					}
				}
			}
		}		
		
		//check the width to prevent the hover view from crossing the width boundary
		xOffset = mXTouchQuickButtons + xOffset;
		yOffset = mYTouchQuickButtons + yOffset;
		
		if(xOffset > (mWidthQuickButtons - (mWidthQuickButtonHover / 2))){
			xOffset = mWidthQuickButtons - (mWidthQuickButtonHover / 2);
		}
		if(yOffset > mHeightQuickButtons){
			yOffset = mHeightQuickButtons;
		}
		if(yOffset < 0){
			yOffset = 0;
		}

		//move the hover view
		mLayoutParamsQuickButtonHover.setMargins(xOffset, yOffset, 0, 0);
		mRelativeLayoutQuickButtonHover.requestLayout();
	}

	/**
	 * Ends a drag. It cancels page flips, leaves rearrange mode, hides the hover, moves the
	 * dragged item to the drop slot in the camera's list, redraws the attached pages, and starts
	 * the upload of all cameras' buttons. It then clears the drag state and schedules one more
	 * redraw. The state reset at the end runs even when no drag was active.
	 */
	private void onTouchUp(){
		
		// Cancelled first so a flip posted just before release cannot move the pager after the
		// drop position is computed.
		mHandlerMain.removeCallbacks(mRunnablePerviousPage);
		mHandlerMain.removeCallbacks(mRunnableNextPage);
		
		if(mIsQuickButtonsRearangeMode){
			
			// Turns the mode flag off and re-enables system refresh before the list is changed.
			// The drag item is passed back unchanged, so it stays set until the reset below.
			setQuickButtonsRearrangeMode(false, mQuickButtonItemInitial,
				mPositionQuickButtonCurrent);
			
			mRelativeLayoutQuickButtonHover.setVisibility(View.INVISIBLE);
			
			if(mTouchPreviosViewQuickButtons != null){
				//release the quickbutton view
				mTouchPreviosViewQuickButtons.setVisibility(View.VISIBLE);
				mTouchPreviosViewQuickButtons = null;
			}
			
			// Uses the same thirds as onTouchMove, with the last x from the final move or the down
			// event.
			int  position = -1;
			
			if(mXTouchQuickButtons > mWidthQuickButton * 2){
				position = 2;
			}
			else if(mXTouchQuickButtons > mWidthQuickButton){
				position = 1;
			}
			else{
				position = 0;
			}
			
			QuickButtonsAdapter adapter = ((QuickButtonsAdapter) mViewPagerQuickButtons.getAdapter());
			
			View currentView = adapter.getViewForPosition(
					mViewPagerQuickButtons.getCurrentItem());
			// When the adapter has no view for the current page, the tag stays 0 and the drop is
			// computed as if on the first page.
			int tag = 0;
			if(currentView != null){
				tag = (int) currentView.getTag();
			}
			ArrayList<QuickButtonItem> quickButtonItems = RGUser.getInstance().getQuickButtonItems(mCameraId);
			// The item is removed from and put back into the full, unfiltered list. The index
			// from the filtered page slots is mapped to its place in that list.
			quickButtonItems.remove(mQuickButtonItemInitial);
			ArrayList<QuickButtonItem> filteredQuickButtonItems = QuickButtonUtils.filterHA(quickButtonItems);
			filteredQuickButtonItems = QuickButtonUtils.filter(mWeakActivity.get(), filteredQuickButtonItems);
			
			// Page 1, slot 2 gives filtered index 5. If only 4 shown items remain after the
			// removal, the item is appended.
			int finalIndex=tag*3+position;
			if(finalIndex<filteredQuickButtonItems.size()){
				// The filtered slot index becomes an insert position in the full list. For
				// example, with full [A, B, C, D, E] and filtered [A, C, E], a drop at filtered
				// index 1 maps to indexOf(C) = 2, so the item goes in just before C.
				finalIndex=quickButtonItems.indexOf(filteredQuickButtonItems.get(finalIndex));
			}
			else{
				finalIndex=quickButtonItems.size();
			}			
			quickButtonItems.add(finalIndex, mQuickButtonItemInitial);
			
			// Redraws every attached QuickButtonsFragment from the updated data, not only the
			// visible page.
			if(mArrayFragments != null){
				for(int i = 0, size = mArrayFragments.size(); i < size; i++){
					Fragment fragment = mArrayFragments.get(i);
					if(fragment instanceof QuickButtonsFragment){
						QuickButtonsFragment quickButtonsFragment_ = (QuickButtonsFragment) fragment;
						quickButtonsFragment_.displayButtons("risco.system.status.broadcast");
					}
				}
			}
			
			// A copy of the map and its lists is taken on the UI thread before the upload, so the
			// background task sends the order as it stood at release.
			HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtonsLive = RGUser.getInstance().getQuickButtonItems();
			final HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtons = new HashMap<>();
			for(Integer key : mapQuickButtonsLive.keySet()){
				mapQuickButtons.put(key, mapQuickButtonsLive.get(key) == null ? null : new ArrayList<>(mapQuickButtonsLive.get(key)));
			}


			// Uploads the copied map off the UI thread. It stops quietly when ICAPI reports that
			// responses may not go back to the activity, either before or after the request, or
			// when authentication fails.
			ICAPI.execute(new Runnable(){
				public void run(){
					RGSystem system = RGSystem.getInstance();

					RGUser user = RGUser.getInstance();
					
					ICAPI ic = new ICAPI();
					//check the return flag before doing anything else
					if(!ICAPI.canReturnResponseToActivity()){
						return;
					}

					// The activity is read here on the background thread and may already be null.
					if(!ic.authenticate(mWeakActivity.get(),user.getUserName(),
							user.getPassword())){
						return;
					}
					
					// Sends the map copied at release with the system URL and this user's token
					// type and token.
					AppSettingsSet appSettingsSet = ic.appSettingsSetQuickButtons(
							system.getElasURL(),
							user.getAuthorizationTokenType(user.getUserName()),
							user.getAuthorizationToken(user.getUserName()),
							mapQuickButtons);

					//check the return flag before doing anything else
					if(!ICAPI.canReturnResponseToActivity()){
						return;
					}
					
					// Only a result other than ASNoError leads to an error dialog. It is posted to
					// the UI thread, and skipped when the activity is gone.
					if(appSettingsSet.getResult() != Result.ASNoError){
						final Activity activity = mWeakActivity.get();
						if(activity == null){
							return;
						}
						
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run(){
								// Read again on the UI thread because the activity can be
								// collected between posting and running.
								final Activity activity = mWeakActivity.get();
								
								if(activity != null){
									DialogManager.getInstance().showErrorDialog(
											activity, activity.getString(R.string.error),
											activity.getString(R.string.connection_error));
								}
							}
						});
					}
				}
			});
			
			// The pager is refreshed at once and does not wait for the upload, so the new order
			// shows even if the upload later fails.
			mAdapterQuickButtons.notifyDataSetChanged();
		}
		
		mQuickButtonItemInitial = null;
		mPositionQuickButtonPrevious = -1;
		//Delay this refresh until the end of the animation. 
		mHandlerMain.postDelayed(new Runnable(){
			@Override
			public void run(){
				int currentItem = mViewPagerQuickButtons.getCurrentItem();
				QuickButtonsFragment fragmentForPosition =
						mAdapterQuickButtons.getFragmentForPosition(currentItem);
				
				if(fragmentForPosition != null){
					fragmentForPosition.displayButtons("risco.system.status.broadcast");
				}
			}
		}, mQuickButtonAnimationDuration);
	}
	
	/**
	 * Sets the dots from the filtered item count at three per page. For example, 2 items show no
	 * dots, 5 items show dots 1 and 2, and 7 or more show all three.
	 */
	private void setupPageIndicators(int size){
		if(size > 6){
			mImageViewQuickButtonsPage3.setVisibility(View.VISIBLE);
		}
		else{
			mImageViewQuickButtonsPage3.setVisibility(View.GONE);
		}
		
		if(size > 3){
			mImageViewQuickButtonsPage1.setVisibility(View.VISIBLE);
			mImageViewQuickButtonsPage2.setVisibility(View.VISIBLE);
		}
		else{
			mImageViewQuickButtonsPage1.setVisibility(View.GONE);
			mImageViewQuickButtonsPage2.setVisibility(View.GONE);
		}
		
		// Only an empty list shows the add background here. Any other count leaves it as it was;
		// showQuickButtonsAddView hides it.
		if(size == 0){
			mLinearLayoutAddQuickButtonsBg.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void setQuickButtonsEditMode(boolean isEditMode){
		try{
			if(isEditMode){
				mLinearLayoutImageButtons.setVisibility(View.GONE);
		
				mRelativeLayoutEditQuickButtons.setVisibility(View.VISIBLE);
				mButtonEditQuickButtons.setVisibility(View.GONE);
			}
			else{
				mLinearLayoutImageButtons.setVisibility(View.VISIBLE);
		
				mRelativeLayoutEditQuickButtons.setVisibility(View.GONE);
				mButtonEditQuickButtons.setVisibility(View.VISIBLE);
			}
		
			/*
			 * Search each fragment for the current quick button view and set the
			 * edit mode.
			 */
			if(mAdapterQuickButtons != null){
				mAdapterQuickButtons.setQuickButtonsEditMode(isEditMode);
			}
			
			Fragment fragment = mWeakFragment.get();
			
			if(fragment == null){
				return;
			}
			
			//set QuickButtonsFragment edit mode
			HashMap<Integer, WeakReference<QuickButtonsFragment>> mapFragments = mAdapterQuickButtons.getMapFragments();
			if (mapFragments == null)
				return;
			int i = 0,size = mapFragments.size();
			while (i < size) {
				WeakReference<QuickButtonsFragment> weakFragment = mapFragments.get(i);
				if (weakFragment != null) {
					Fragment quickButtonsFragment = weakFragment.get();
					if (quickButtonsFragment instanceof QuickButtonsFragment)
					{
						((QuickButtonsFragment)quickButtonsFragment).setEditMode(isEditMode);
					}
				}
				i++;
			}
		}
		catch(Exception e){e.printStackTrace();}
	}

	@Override
	public void setQuickButtonsRearrangeMode(boolean isQuickButtonsRearangeMode,
			QuickButtonItem  quickButtonItemInitial, int position){
		
		mIsQuickButtonsRearangeMode = isQuickButtonsRearangeMode;
		mQuickButtonItemInitial = quickButtonItemInitial;
		
    	// System refresh of quick buttons is paused while rearranging, so a refresh cannot rebuild
    	// the pages under the drag. onTouchUp turns it back on through this same call.
    	RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(
                isQuickButtonsRearangeMode);
    	
		if(mIsQuickButtonsRearangeMode){
			// The hover starts over the touched slot. For example, slot 2 with 300 px buttons
			// gives a left margin of 600.
			mLayoutParamsQuickButtonHover.setMargins(
					mWidthQuickButton * position, mYTouchQuickButtons, 0, 0);
			mImageButtonQuickButtonHover.setImageResource(
					mQuickButtonItemInitial.getQuickButtonDisplay().getIconResourceId());
			mImageButtonQuickButtonHover.setBackground(
					mQuickButtonItemInitial.getQuickButtonDisplay().getBackgroundDrawable());
			mTextViewQuickButtonHover.setText(mQuickButtonItemInitial.getLabel());
			mRelativeLayoutQuickButtonHover.setVisibility(View.VISIBLE);
			mRelativeLayoutQuickButtonHover.requestLayout();
			
			RelativeLayout currentView = (RelativeLayout)
					((QuickButtonsAdapter) mViewPagerQuickButtons.getAdapter()).getViewForPosition(
							mViewPagerQuickButtons.getCurrentItem());
			View quickButtonView = QuickButtonsFragment.getQuickButtonView(position, currentView);
			
			if(quickButtonView != null){
				quickButtonView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public boolean getQuickButtonsRearrangeMode(){
		return mIsQuickButtonsRearangeMode;
	}
	/**
	 * Guard against opening the selection screen twice. Only setupQuickButtonsView clears it, and
	 * it stays set even when the activity is gone and nothing opens.
	 */
	boolean press=false;
	@Override
	public void showQuickButtonsSelectionFragment(){
		if(!press) {
			press = true;
			QuickButtonsSelectionFragment quickButtonsSelectionFragment = null;
			
			//use the V2 selection fragment when the HA manager is V2
			if(RGSystem.getInstance().getHaManager() instanceof HAManagerV2) {
				quickButtonsSelectionFragment = new QuickButtonsSelectionFragmentV2(mCameraId);
			} else {
				quickButtonsSelectionFragment = new QuickButtonsSelectionFragment(mCameraId);
			}
			
			FragmentActivity activity = mWeakActivity.get();
			
			if(activity == null){
				return;
			}
			
			// Replaces the content of frame_container in the activity's own fragment manager and
			// adds it to the back stack, so Back returns to the camera screen. Edit mode is then
			// turned off.
			activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_container, quickButtonsSelectionFragment, "")
				.addToBackStack(null)
				.commit();
			
			setQuickButtonsEditMode(false);
		}
	}
	
	@Override
	public void showQuickButtonsAddView(boolean show){
		if(show){
			mLinearLayoutAddQuickButtonsBg.setVisibility(View.VISIBLE);
		}
		else{
			mLinearLayoutAddQuickButtonsBg.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void showQuickButtonsLoadingView(boolean show){
		if(show){
			mLinearLayoutLoadingView.setVisibility(View.VISIBLE);
		}
		else{
			mLinearLayoutLoadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void notifyDataSetChanged(){
		
		try{
			Fragment fragment = mWeakFragment.get();
			
			if(fragment == null || !fragment.isAdded()){
				stopOnSystemRefreshListener();
				return;
			}
			
			if(mAdapterQuickButtons == null){
				return;
			}
			
			//update the view pager quickbutton count.
			mAdapterQuickButtons.setupCount();
			//update the view pager
			mAdapterQuickButtons.notifyDataSetChanged();
			//update the view pager indicator
			ArrayList<QuickButtonItem> quickButtonItems = RGUser.getInstance().getQuickButtonItems(mCameraId);
			ArrayList<QuickButtonItem> filteredQuickButtonItems = QuickButtonUtils.filterHA(quickButtonItems);
			filteredQuickButtonItems = QuickButtonUtils.filter(mWeakActivity.get(), filteredQuickButtonItems);
			setupPageIndicators(filteredQuickButtonItems.size());
			
			// Sets the same current page again after the count may have changed, so the pager is
			// placed on a valid page.
			int currentItem = mViewPagerQuickButtons.getCurrentItem();
			mViewPagerQuickButtons.setCurrentItem(currentItem);

			HashMap<Integer, WeakReference<QuickButtonsFragment>> mapFragments = mAdapterQuickButtons.getMapFragments();
			if (mapFragments == null)
				return;
			// As in setQuickButtonsEditMode, only keys 0 to size - 1 are visited. A collected
			// fragment is skipped.
			int i = 0, size = mapFragments.size();
			while (i < size) {
				WeakReference<QuickButtonsFragment> weakFragment = mapFragments.get(i);
				Fragment quickButtonsFragment = weakFragment.get();
				if (quickButtonsFragment != null) {
					((QuickButtonsFragment)quickButtonsFragment).displayButtons("risco.system.status.broadcast");
				}
				i++;
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	@Override
	public void showPreviousPage(int removedQuickButtonIndex){
		int currentPage = mViewPagerQuickButtons.getCurrentItem();
		
		if(removedQuickButtonIndex == currentPage){
			currentPage = currentPage > 0 ? currentPage - 1 : currentPage;
			mViewPagerQuickButtons.setCurrentItem(currentPage, true);
		}
	}

	@Override
	public void onTouchQuickButtons(View viewTouched,MotionEvent e, int position){
		mOnTouchQuickButtonsView = (QuickButtonView) viewTouched.getParent().getParent();
		
		switch(e.getAction()){
			case MotionEvent.ACTION_MOVE:
				//set the relative X and Y values.
				e.setLocation(mWidthQuickButton * position + e.getX() + e.getX() / 2f, e.getY());
				onTouchMove(e, -(mWidthQuickButton / 2), (int) -(e.getY() / 4f));
				break;
				
			case MotionEvent.ACTION_DOWN:
				// Records the start point in strip coordinates: slot 1 and local x 40 give 340. y
				// is reduced by a quarter, so y = 80 gives 60.
				mXTouchQuickButtons = (int) (mWidthQuickButton * position + e.getX());
				mYTouchQuickButtons = (int) (e.getY() - e.getY() / 4f);
				break;
						
			case MotionEvent.ACTION_UP:
				onTouchUp();
				break;
		}
	}
	
	@Override
	public void displayMessage(String message){
		mTextViewMessage.setText(message);
		mTextViewMessage.setVisibility(View.VISIBLE);
		mHandlerMain.postDelayed(new Runnable(){
			@Override
			public void run(){
				mTextViewMessage.setVisibility(View.GONE);
			}
		}, 1000);
	}
	
	public void updateFragments(FragmentManager supportFragmentManager){
		// Requires the adapter built in setup; after releaseResorces the field is null.
		mAdapterQuickButtons.updateFragments(supportFragmentManager);
	}
	
	public void startOnSystemRefreshListener(){
		// Registers the listener built in setup, so setup must have run before this is called.
		RGSystem.getInstance().getSystemRefreshManager().addOnSystemRefreshListener(
				 mOnSystemRefreshListener);
	}
	
	public void stopOnSystemRefreshListener(){
		RGSystem.getInstance().getSystemRefreshManager().removeOnSystemRefreshListener(
				mOnSystemRefreshListener);
	}
	
	/**
	 * Detaches the refresh listener and the fragment callbacks, then drops the adapter. The next
	 * setup builds a new one.
	 */
	public void onDestroyView(){
		// The listener is removed before the adapter is dropped, so a late refresh does not reach
		// a controller with a null adapter. The callbacks use the child manager saved in setup.
		RGSystem.getInstance().getSystemRefreshManager().removeOnSystemRefreshListener(
				 mOnSystemRefreshListener);
		mChildFragmentManager.unregisterFragmentLifecycleCallbacks(
				mFragmentLifecycleCallbacks);
		releaseResorces();
	}
	
	/**
	 * Calls the adapter's finalize and drops the reference. The next setupQuickButtonsView then
	 * builds a new adapter.
	 */
	public void releaseResorces(){
		if(mAdapterQuickButtons != null){
			mAdapterQuickButtons.finalize();
			mAdapterQuickButtons = null;
		}
	}

	@Override
	public boolean equals(Object o){
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		QuickButtonsController that = (QuickButtonsController) o;

		if(mXTouchQuickButtons != that.mXTouchQuickButtons) return false;
		if(mYTouchQuickButtons != that.mYTouchQuickButtons) return false;
		if(mPositionQuickButtonPrevious != that.mPositionQuickButtonPrevious) return false;
		if(mPositionQuickButtonCurrent != that.mPositionQuickButtonCurrent) return false;
		if(mIsQuickButtonsRearangeMode != that.mIsQuickButtonsRearangeMode) return false;
		if(mHeightQuickButtons != that.mHeightQuickButtons) return false;
		if(mWidthQuickButtons != that.mWidthQuickButtons) return false;
		if(mWidthQuickButton != that.mWidthQuickButton) return false;
		if(mWidthQuickButtonHover != that.mWidthQuickButtonHover) return false;
		if(mPostChangePageTime != that.mPostChangePageTime) return false;
		if(mCameraId != that.mCameraId) return false;
		if(mQuickButtonAnimationDuration != that.mQuickButtonAnimationDuration) return false;
		if(mLinearLayoutImageButtons != null ? !mLinearLayoutImageButtons.equals(
				that.mLinearLayoutImageButtons) : that.mLinearLayoutImageButtons != null)
			return false;
		if(mLinearLayoutAddQuickButtonsBg != null ? !mLinearLayoutAddQuickButtonsBg.equals(
				that.mLinearLayoutAddQuickButtonsBg) : that.mLinearLayoutAddQuickButtonsBg != null)
			return false;
		if(mLinearLayoutAddQuickButtons != null ? !mLinearLayoutAddQuickButtons.equals(
				that.mLinearLayoutAddQuickButtons) : that.mLinearLayoutAddQuickButtons != null)
			return false;
		if(mRelativeLayoutEditQuickButtons != null ? !mRelativeLayoutEditQuickButtons.equals(
				that.mRelativeLayoutEditQuickButtons) : that.mRelativeLayoutEditQuickButtons != null)
			return false;
		if(mButtonAddQuickButtons != null ? !mButtonAddQuickButtons.equals(
				that.mButtonAddQuickButtons) : that.mButtonAddQuickButtons != null)
			return false;
		if(mButtonApplyToAllQuickButtons != null ? !mButtonApplyToAllQuickButtons.equals(
				that.mButtonApplyToAllQuickButtons) : that.mButtonApplyToAllQuickButtons != null)
			return false;
		if(mButtonApplyQuickButtons != null ? !mButtonApplyQuickButtons.equals(
				that.mButtonApplyQuickButtons) : that.mButtonApplyQuickButtons != null)
			return false;
		if(mRelativeLayoutQuickButtons != null ? !mRelativeLayoutQuickButtons.equals(
				that.mRelativeLayoutQuickButtons) : that.mRelativeLayoutQuickButtons != null)
			return false;
		if(mRelativeLayoutQuickButtonHover != null ? !mRelativeLayoutQuickButtonHover.equals(
				that.mRelativeLayoutQuickButtonHover) : that.mRelativeLayoutQuickButtonHover != null)
			return false;
		if(mImageButtonQuickButtonHover != null ? !mImageButtonQuickButtonHover.equals(
				that.mImageButtonQuickButtonHover) : that.mImageButtonQuickButtonHover != null)
			return false;
		if(mTextViewQuickButtonHover != null ? !mTextViewQuickButtonHover.equals(
				that.mTextViewQuickButtonHover) : that.mTextViewQuickButtonHover != null)
			return false;
		if(mButtonEditQuickButtons != null ? !mButtonEditQuickButtons.equals(
				that.mButtonEditQuickButtons) : that.mButtonEditQuickButtons != null)
			return false;
		if(mTextViewMessage != null ? !mTextViewMessage.equals(
				that.mTextViewMessage) : that.mTextViewMessage != null)
			return false;
		if(mViewPagerQuickButtons != null ? !mViewPagerQuickButtons.equals(
				that.mViewPagerQuickButtons) : that.mViewPagerQuickButtons != null)
			return false;
		if(mImageViewQuickButtonsPage1 != null ? !mImageViewQuickButtonsPage1.equals(
				that.mImageViewQuickButtonsPage1) : that.mImageViewQuickButtonsPage1 != null)
			return false;
		if(mImageViewQuickButtonsPage2 != null ? !mImageViewQuickButtonsPage2.equals(
				that.mImageViewQuickButtonsPage2) : that.mImageViewQuickButtonsPage2 != null)
			return false;
		if(mImageViewQuickButtonsPage3 != null ? !mImageViewQuickButtonsPage3.equals(
				that.mImageViewQuickButtonsPage3) : that.mImageViewQuickButtonsPage3 != null)
			return false;
		if(mLinearLayoutLoadingView != null ? !mLinearLayoutLoadingView.equals(
				that.mLinearLayoutLoadingView) : that.mLinearLayoutLoadingView != null)
			return false;
		if(mLayoutParamsQuickButtonHover != null ? !mLayoutParamsQuickButtonHover.equals(
				that.mLayoutParamsQuickButtonHover) : that.mLayoutParamsQuickButtonHover != null)
			return false;
		if(mTouchCurrentViewQuickButtons != null ? !mTouchCurrentViewQuickButtons.equals(
				that.mTouchCurrentViewQuickButtons) : that.mTouchCurrentViewQuickButtons != null)
			return false;
		if(mTouchPreviosViewQuickButtons != null ? !mTouchPreviosViewQuickButtons.equals(
				that.mTouchPreviosViewQuickButtons) : that.mTouchPreviosViewQuickButtons != null)
			return false;
		if(mQuickButtonItemInitial != null ? !mQuickButtonItemInitial.equals(
				that.mQuickButtonItemInitial) : that.mQuickButtonItemInitial != null)
			return false;
		if(mAdapterQuickButtons != null ? !mAdapterQuickButtons.equals(
				that.mAdapterQuickButtons) : that.mAdapterQuickButtons != null) return false;
		if(mHandlerMain != null ? !mHandlerMain.equals(
				that.mHandlerMain) : that.mHandlerMain != null) return false;
		if(mWeakActivity != null ? !mWeakActivity.equals(
				that.mWeakActivity) : that.mWeakActivity != null) return false;
		if(mWeakFragment != null ? !mWeakFragment.equals(
				that.mWeakFragment) : that.mWeakFragment != null) return false;
		if(mChildFragmentManager != null ? !mChildFragmentManager.equals(
				that.mChildFragmentManager) : that.mChildFragmentManager != null)
			return false;
		if(mOnSystemRefreshListener != null ? !mOnSystemRefreshListener.equals(
				that.mOnSystemRefreshListener) : that.mOnSystemRefreshListener != null)
			return false;
		if(mRunnablePerviousPage != null ? !mRunnablePerviousPage.equals(
				that.mRunnablePerviousPage) : that.mRunnablePerviousPage != null)
			return false;
		if(mRunnableNextPage != null ? !mRunnableNextPage.equals(
				that.mRunnableNextPage) : that.mRunnableNextPage != null) return false;
		return mOnTouchQuickButtonsView != null ? mOnTouchQuickButtonsView.equals(
				that.mOnTouchQuickButtonsView) : that.mOnTouchQuickButtonsView == null;
	}

	@Override
	public int hashCode(){
		int result = mLinearLayoutImageButtons != null ? mLinearLayoutImageButtons.hashCode() : 0;
		result = 31 * result + (mLinearLayoutAddQuickButtonsBg != null ?
				mLinearLayoutAddQuickButtonsBg.hashCode() : 0);
		result = 31 * result + (mLinearLayoutAddQuickButtons != null ?
				mLinearLayoutAddQuickButtons.hashCode() : 0);
		result = 31 * result + (mRelativeLayoutEditQuickButtons != null ?
				mRelativeLayoutEditQuickButtons.hashCode() : 0);
		result = 31 * result + (mButtonAddQuickButtons != null ?
				mButtonAddQuickButtons.hashCode() : 0);
		result = 31 * result + (mButtonApplyToAllQuickButtons != null ?
				mButtonApplyToAllQuickButtons.hashCode() : 0);
		result = 31 * result + (mButtonApplyQuickButtons != null ?
				mButtonApplyQuickButtons.hashCode() : 0);
		result = 31 * result + (mRelativeLayoutQuickButtons != null ?
				mRelativeLayoutQuickButtons.hashCode() : 0);
		result = 31 * result + (mRelativeLayoutQuickButtonHover != null ?
				mRelativeLayoutQuickButtonHover.hashCode() : 0);
		result = 31 * result + (mImageButtonQuickButtonHover != null ?
				mImageButtonQuickButtonHover.hashCode() : 0);
		result = 31 * result + (mTextViewQuickButtonHover != null ?
				mTextViewQuickButtonHover.hashCode() : 0);
		result = 31 * result + (mButtonEditQuickButtons != null ?
				mButtonEditQuickButtons.hashCode() : 0);
		result = 31 * result + (mTextViewMessage != null ?
				mTextViewMessage.hashCode() : 0);
		result = 31 * result + (mViewPagerQuickButtons != null ?
				mViewPagerQuickButtons.hashCode() : 0);
		result = 31 * result + (mImageViewQuickButtonsPage1 != null ?
				mImageViewQuickButtonsPage1.hashCode() : 0);
		result = 31 * result + (mImageViewQuickButtonsPage2 != null ?
				mImageViewQuickButtonsPage2.hashCode() : 0);
		result = 31 * result + (mImageViewQuickButtonsPage3 != null ?
				mImageViewQuickButtonsPage3.hashCode() : 0);
		result = 31 * result + (mLinearLayoutLoadingView != null ?
				mLinearLayoutLoadingView.hashCode() : 0);
		result = 31 * result + mXTouchQuickButtons;
		result = 31 * result + mYTouchQuickButtons;
		result = 31 * result + (mLayoutParamsQuickButtonHover != null ?
				mLayoutParamsQuickButtonHover.hashCode() : 0);
		result = 31 * result + (mTouchCurrentViewQuickButtons != null ?
				mTouchCurrentViewQuickButtons.hashCode() : 0);
		result = 31 * result + (mTouchPreviosViewQuickButtons != null ?
				mTouchPreviosViewQuickButtons.hashCode() : 0);
		result = 31 * result + (mQuickButtonItemInitial != null ?
				mQuickButtonItemInitial.hashCode() : 0);
		result = 31 * result + mPositionQuickButtonPrevious;
		result = 31 * result + mPositionQuickButtonCurrent;
		result = 31 * result + (mIsQuickButtonsRearangeMode ? 1 : 0);
		result = 31 * result + mHeightQuickButtons;
		result = 31 * result + mWidthQuickButtons;
		result = 31 * result + mWidthQuickButton;
		result = 31 * result + mWidthQuickButtonHover;
		result = 31 * result + (mAdapterQuickButtons != null ?
				mAdapterQuickButtons.hashCode() : 0);
		// The long flip time is folded to an int by XOR-ing its upper and lower 32 bits.
		result = 31 * result + (int) (mPostChangePageTime ^ (mPostChangePageTime >>> 32));
		result = 31 * result + mCameraId;
		result = 31 * result + (mHandlerMain != null ? mHandlerMain.hashCode() : 0);
		result = 31 * result + (mWeakActivity != null ? mWeakActivity.hashCode() : 0);
		result = 31 * result + (mWeakFragment != null ? mWeakFragment.hashCode() : 0);
		result = 31 * result + (mChildFragmentManager != null ? mChildFragmentManager.hashCode() : 0);
		result = 31 * result + (mOnSystemRefreshListener != null ? mOnSystemRefreshListener.hashCode() : 0);
		result = 31 * result + (mRunnablePerviousPage != null ? mRunnablePerviousPage.hashCode() : 0);
		result = 31 * result + (mRunnableNextPage != null ? mRunnableNextPage.hashCode() : 0);
		result = 31 * result + mQuickButtonAnimationDuration;
		result = 31 * result + (mOnTouchQuickButtonsView != null ? mOnTouchQuickButtonsView.hashCode() : 0);
		return result;
	}
}
