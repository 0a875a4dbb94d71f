/*
 * Shows the doorbell's saved snapshot files as a paged grid with a page-indicator strip, and shows
 * an empty-state label when there are none. onCreateView themes the header, picks how many items
 * fit on a page from the orientation and calls loginNvr, which builds the gallery through
 * displayLiveGallery. displayLiveGallery reads the files through getGalleryItems and pads the list
 * to whole pages. It then wires a ViewPager adapter to a PageIndicatorAdapter and sizes the hover
 * image from a laid-out cell of the current page. onResume locks portrait and hides the action
 * bar, and onPause undoes both. Every way out of the build path ends by dismissing the shared
 * DialogManager dialog.
 */
package com.fendavel.irisco.videodoorbell;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.DoorGalleryCameraViewHolder;
import com.fendavel.irisco.adapters.GalleryVideoDoorbellAdapter;
import com.fendavel.irisco.adapters.PageIndicatorAdapter;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.videodoorbell.model.DoorbellGalleryItem;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SavedGalleryFragment extends Fragment
{
	protected static Handler mainThread = new Handler(Looper.getMainLooper());

	/**
	 * Contract for one page of the gallery pager; findLiveFragment returns a
	 * GalleryVideoDoorbellFragment into a variable of this type, so that class must implement it.
	 */
	public interface GalleryContentFragment
	{
		int getPosition();
		ArrayList<DoorbellGalleryItem> getItems();
		void setItemsAll(ArrayList<DoorbellGalleryItem> mItems, int itemsPerPage, int currentPage);
		DoorGalleryCameraViewHolder getGalleryCameraViewHolder(int idx);
		void refreshItems();
		RelativeLayout getItem(int i);
	}

	private ViewGroup mView;
	private RiscoDoorbell mDoorbell;
	private boolean mIsGrandMaster;
	private ArrayList<DoorbellGalleryItem> mGalleryItems;

	private RelativeLayout mRelativeLayoutHeader;
	private TextView mTextViewTopLabel;
	private TextView mTextViewEmpty;
	private ViewPager mViewPagerGallery;
	private RecyclerView mRecyclerViewPages;
	/**
	 * Pager page last selected by the user, written by onPageSelected and reused when the gallery
	 * is rebuilt so the same page stays in view.
	 */
	private int mCurrentPageIndex = 0;
	/**
	 * Cells per pager page: 6 in portrait, 4 in landscape, fixed in onCreateView; both the padding
	 * arithmetic and the adapter use it.
	 */
	private int mItemsPerPage;
	private PageIndicatorAdapter mPageIndicatorAdapter;
	private int mImageViewHoverWidth;
	private int mImageViewHoverHeight;
	private ImageView mImageViewHover;
	private ImageButton mImageButtonMenu;
	private ImageView imageMenu;
	AlertDialog dialog=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		View view = inflater.inflate(R.layout.fragment_saved_gallery, container, false);
		mView = (ViewGroup) view;

		mRelativeLayoutHeader = view.findViewById(R.id.relativeLayoutHeaderGalleryFragment);
		mImageButtonMenu = view.findViewById(R.id.imageButtonMenuGalleryFragment);
		mTextViewTopLabel = view.findViewById(R.id.textViewLabelGalleryFragment);
		mTextViewEmpty = view.findViewById(R.id.textViewEmptyGalleryFragment);
		mViewPagerGallery = view.findViewById(R.id.viewPagerGalleryFragment);
		mRecyclerViewPages = view.findViewById(R.id.recyclerViewPagesGalleryFragment);
		mImageViewHover = view.findViewById(R.id.imageViewHoverGalleryFragment);

		imageMenu = view.findViewById(R.id.image_menu);

		// Custom theming runs only for a non-default design controller; otherwise setAppLogo puts
		// the bundled logo in place.
		DesignController designController = DesignController.getInstance(getActivity());
		if (designController != null && !(designController instanceof DefaultDesignController)) {
			designController.setScreenBackground(view);

			designController.setActionBarBackgroundGallery(mRelativeLayoutHeader);

			// Each call tints one of three header icon drawables with the controller's action-bar
			// icon color.
			designController.setActionBarHamburgerIconColor(R.drawable.icon_rearange);
			designController.setActionBarHamburgerIconColor(R.drawable.ic_drawer);
			designController.setActionBarHamburgerIconColor(R.drawable.button_x);

			designController.setGeneralTextColor(mTextViewTopLabel);

			// A navigationBarTitleFontColor entry in the color map overrides the general text
			// color set just above.
			ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
			if (complexColor != null) {
				mTextViewTopLabel.setTextColor(complexColor.getHexColor());
			}

			StoredImageFetcher imageFetcher = new StoredImageFetcher(getContext());
			Size navigationBarLogoSize = imageFetcher.getImageSize("navigation_bar_logo");
			if (navigationBarLogoSize != null) {

				// Oversized logos are fetched scaled down
				if(navigationBarLogoSize.getWidth() > 260 || navigationBarLogoSize.getHeight() > 100) {
					// Example: a 300x80 logo is fetched at 181x61 because its width exceeds 260,
					// while a 200x90 logo is fetched at its stored size; in both branches a null
					// drawable falls back to the design controller's small-logo helper.
					Drawable logoDrawable = imageFetcher.getImage("navigation_bar_logo", new Size(181, 61));
					if(logoDrawable == null)logoDrawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", logoDrawable);
					imageMenu.setBackground(logoDrawable);
				}
				else{
					Drawable logoDrawable = imageFetcher.getImage("navigation_bar_logo");
					if(logoDrawable == null)logoDrawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", logoDrawable);
					imageMenu.setBackground(logoDrawable);
				}
			}

			DesignController.setColor(mImageButtonMenu.getDrawable(), "navigationBarIconColor", Color.WHITE);
		}
		else{
			setAppLogo();
		}

		if (RGSystem.getInstance().getSite() != null) {
			mIsGrandMaster = false;
		}

		WeakReference<SavedGalleryFragment> weakThis = new WeakReference<>(this);
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

		// The header button leaves the screen the same way the hardware back key does.
		mImageButtonMenu.setOnClickListener(v -> getActivity().onBackPressed());

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mItemsPerPage = 6;
		}
		else
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mItemsPerPage = 4;
		}

		// The root must be focusable and focused, or the key listener below would not receive the
		// back key.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener((v, keyCode, event) -> {
            // Only the key release of BACK is consumed, so the press is not handled twice; true is
            // returned even when the activity is gone, so the event stops here, and all other keys
            // return false and pass on.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    FragmentActivity activity = weakActivity.get();
                    if (activity == null) return true;

                    activity.onBackPressed();
                    return true;
                }
            }

            return false;
        });

		if (mDoorbell != null)
		{
			mTextViewTopLabel.setText(mDoorbell.getName());
		}

		// Builds the gallery right away from the files on disk; the view fields found above must
		// already be set.
		loginNvr();

		return view;
	}

	private void setAppLogo(){
		// Sizes the logo view to wrap the bundled drawable instead of any size set in the layout.
		RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams) imageMenu
						.getLayoutParams();

		layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		imageMenu.setLayoutParams(layoutParams);
		imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Portrait is forced while the screen is shown; onPause releases it.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (activity instanceof MainScreen)
		{
			((MainScreen)getActivity()).actionBarHide();

			((MainScreen)getActivity()).actionBarLock(true);
		}
		else
		{
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}

		// Posted so it runs after layout, when getHeight returns the measured value; the label's
		// height is then fixed to that value instead of staying wrap-based.
		mTextViewTopLabel.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams)mTextViewTopLabel.getLayoutParams();
				parms.height = mTextViewTopLabel.getHeight();
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Releases the orientation and action bar locks taken in onResume.
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// instanceof is false for a null activity, so no separate null check is needed here.
		if (activity instanceof MainScreen)
		{

			((MainScreen)getActivity()).actionBarLock(false);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The header is hidden in landscape to leave more room for the grid and is shown again in
		// portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mRelativeLayoutHeader.setVisibility(View.GONE);
		}
		else
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mRelativeLayoutHeader.setVisibility(View.VISIBLE);
		}

		if (dialog!=null)
			dialog.dismiss();

		// Rebuilds the whole pager and indicator; the page index kept in mCurrentPageIndex puts
		// the user back on the same page.
		displayLiveGallery(new WeakReference<SavedGalleryFragment>(this), new WeakReference<FragmentActivity>(getActivity()));
	}

	private void loginNvr()
	{
		WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
		displayLiveGallery(new WeakReference(this), weakActivity);
	}

	/**
	 * Weak references let this method and its posted callbacks skip their work after the fragment
	 * or activity is gone, and each early return still dismisses the shared dialog so it is not
	 * left showing.
	 */
	private void displayLiveGallery(final WeakReference<SavedGalleryFragment> weakThis, WeakReference<FragmentActivity> weakActivity)
	{
		FragmentActivity activity = weakActivity.get();

        if (activity == null)
        {
			DialogManager.getInstance().dismissDialog();
            return;
        }

		SavedGalleryFragment galleryFragment = weakThis.get();
		if (galleryFragment == null || !galleryFragment.isAdded()) {
			DialogManager.getInstance().dismissDialog();
			return;
		}

		galleryFragment.mRecyclerViewPages.setVisibility(View.VISIBLE);

		galleryFragment.mGalleryItems = new ArrayList<>();

		// The padding below adds items to this same list object, so the field and the local stay
		// in step.
		final ArrayList<DoorbellGalleryItem> mGalleryItems = getGalleryItems(activity);
		galleryFragment.mGalleryItems = mGalleryItems;
		int totalNumberOfPages;

		// With no files, the indicator strip is hidden and the empty label shown, and no adapter
		// is set on the pager.
		if (mGalleryItems.size() == 0)
		{
			galleryFragment.mRecyclerViewPages.setVisibility(View.GONE);
			DialogManager.getInstance().dismissDialog();
			mTextViewEmpty.setVisibility(View.VISIBLE);

			return;
		}

		System.out.println("PG:-------"+mGalleryItems.size());

		int fullPageCount;
		// Example with 13 items and 6 per page: 3 pages in total but 2 full; the loop adds 5
		// "Empty" items, bringing the list to 18 and the full count to 3. With 12 items both
		// counts are 2 and nothing is added.
		totalNumberOfPages = (int) Math.ceil(mGalleryItems.size() / (float) galleryFragment.mItemsPerPage);
		fullPageCount = (mGalleryItems.size() / (galleryFragment.mItemsPerPage));

		// Pad the last page with placeholder items so every page is full
		while (totalNumberOfPages != fullPageCount){
			// The local mGalleryItems and galleryFragment.mGalleryItems are the same list, so the
			// recomputed fullPageCount below sees each added placeholder and the loop stops once the
			// last page is full.
			DoorbellGalleryItem storeItem = new DoorbellGalleryItem();
			storeItem.label="Empty";
			galleryFragment.mGalleryItems.add(storeItem);
			fullPageCount = (mGalleryItems.size() / (galleryFragment.mItemsPerPage));
		}

		// The adapter gets the padded list, so each page holds exactly mItemsPerPage items.
		GalleryVideoDoorbellAdapter galleryAdapter = new GalleryVideoDoorbellAdapter(galleryFragment.getChildFragmentManager());
		galleryAdapter.setItems(galleryFragment.mGalleryItems);
		galleryAdapter.setItemsPerPage(galleryFragment.mItemsPerPage);
		galleryFragment.mViewPagerGallery.setAdapter(galleryAdapter);
		galleryFragment.mViewPagerGallery.setCurrentItem(mCurrentPageIndex);

        // Keeps the indicator's selected dot and mCurrentPageIndex in step with swipes.
        galleryFragment.mViewPagerGallery.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
                SavedGalleryFragment galleryFragment = weakThis.get();

                if (galleryFragment == null || !galleryFragment.isAdded())
                    return;

				mCurrentPageIndex = position;

				galleryFragment.mPageIndicatorAdapter.selectPage(position);
				galleryFragment.mPageIndicatorAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		// Posted so the pager has created its page fragments before the current one is looked up.
		galleryFragment.mViewPagerGallery.post(new Runnable() {
			@Override
			public void run() {
				SavedGalleryFragment galleryFragment = weakThis.get();
				if (galleryFragment == null || !galleryFragment.isAdded()) {
					DialogManager.getInstance().dismissDialog();
					return;
				}

				GalleryContentFragment galleryContentFragment = null;
				GalleryVideoDoorbellAdapter adapter = galleryFragment.mViewPagerGallery.getAdapter() instanceof GalleryVideoDoorbellAdapter
						? (GalleryVideoDoorbellAdapter)galleryFragment.mViewPagerGallery.getAdapter() : null;
				if (adapter != null) {
					galleryContentFragment = findLiveFragment(galleryFragment.getChildFragmentManager(), galleryFragment.mViewPagerGallery.getCurrentItem());
				}

				RelativeLayout cellView = null;
				if (galleryContentFragment != null) {
					// The cell at index 1 of the current page serves as the size reference for the
					// hover image.
					cellView = galleryContentFragment.getItem(1);

				}

				if (cellView != null) {
					// Size the hover image to match a gallery cell once it is laid out
					cellView.post(new Runnable() {
						@Override
						public void run() {
							SavedGalleryFragment galleryFragment = weakThis.get();
							if (galleryFragment == null) {
								DialogManager.getInstance().dismissDialog();
								return;
							}

							if(galleryFragment.isAdded()) {
								// The fragment is looked up again here because the page found in
								// the outer runnable may have been replaced by the time this one
								// runs.
								if (ICAPI.canReturnResponseToFragment(galleryFragment)) {
									GalleryContentFragment galleryContentFragment = findLiveFragment(galleryFragment.getChildFragmentManager(), galleryFragment.mViewPagerGallery.getCurrentItem());
									if (galleryContentFragment != null) {
										RelativeLayout cellView = galleryContentFragment.getItem(1);

										mImageViewHoverWidth = cellView.getWidth();
										mImageViewHoverHeight = cellView.getHeight();

										mImageViewHover.getLayoutParams().width = mImageViewHoverWidth;
										mImageViewHover.getLayoutParams().height = mImageViewHoverHeight;
									}
								}
							}

							DialogManager.getInstance().dismissDialog();
						}
					});
				}
				else {
					DialogManager.getInstance().dismissDialog();
				}
			}
		});

		// After padding, the list size is an exact multiple of mItemsPerPage, so this equals the
		// full page count, e.g. 18/6 = 3.
		totalNumberOfPages = (int) Math.ceil(mGalleryItems.size() / (float) galleryFragment.mItemsPerPage);

		// One flag per page, passed to the indicator adapter.
		boolean[] visitedPages = new boolean[totalNumberOfPages];

		for (int i=1;i<totalNumberOfPages;i++)
		{
			visitedPages[i] = false;
		}

		// Read back from the pager so the indicator marks the page the pager actually shows.
		int firstPageIndex = galleryFragment.mViewPagerGallery.getCurrentItem();
		galleryFragment.mPageIndicatorAdapter = new PageIndicatorAdapter(activity, visitedPages);
		galleryFragment.mPageIndicatorAdapter.selectPage(firstPageIndex);
		galleryFragment.mRecyclerViewPages.setAdapter(galleryFragment.mPageIndicatorAdapter);
	}

	/**
	 * Scans the child fragment manager for the pager fragment whose getPosition matches the given
	 * page and returns the first match, or null if that page is not created yet.
	 */
	public static GalleryVideoDoorbellFragment findLiveFragment(FragmentManager fragmentManager, int position)
	{
		GalleryVideoDoorbellFragment result = null;

		List<Fragment> fragments = fragmentManager.getFragments();
		for (Fragment fragment : fragments)
		{
			if (!(fragment instanceof GalleryVideoDoorbellFragment)) continue;
			GalleryVideoDoorbellFragment galleryVideoDoorbellFragment = (GalleryVideoDoorbellFragment) fragment;

			if (position == galleryVideoDoorbellFragment.getPosition())
			{
				result = galleryVideoDoorbellFragment;
				break;
			}
		}

		return result;
	}

	/**
	 * Lists every file under <app name>/DoorBell/<doorbell uid> with no filtering.
	 * Returns an empty list, never null, when the directory is missing or empty. Order follows
	 * listFiles, which is unspecified.
	 */
	public static ArrayList<DoorbellGalleryItem> getGalleryItems(FragmentActivity activity)
	{
		ArrayList<DoorbellGalleryItem> items = new ArrayList<>();

		RiscoDoorbell doorbell = RGSystem.getInstance().getRiscoDoorbell();
		// The folder the doorbell's snapshots are saved in (event pictures, player snapshots).
		File dir = VideoEventManager.getDoorbellSnapshotsDir(activity.getString(R.string.name_of_app), doorbell.getVdbUid());
		// A missing directory or a null result from the snapshots lookup gives the empty list,
		// which displayLiveGallery shows as the empty state.
		if (dir == null || !dir.exists()) return items;

		File[] files = dir.listFiles();
		if (files != null && files.length > 0)
		{
			for (File file : files)
			{
				// Each file is wrapped in its own try, so a failure on one file skips only that
				// item and the rest are still listed.
				try
				{
					DoorbellGalleryItem galleryItem = new DoorbellGalleryItem();
					galleryItem.setLabel(file.getName());
					galleryItem.setPath(file.getAbsolutePath());
					items.add(galleryItem);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return items;
	}
}
