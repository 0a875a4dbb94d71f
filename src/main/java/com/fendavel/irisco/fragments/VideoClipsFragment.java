/*
 * Lists the video files found under the app's media directory, newest first, in a RecyclerView
 * with sticky headers and a load-more row. onCreate fills the accepted extensions before
 * onCreateView calls scanAndLoad. The scan fills rowItems and sets isEmpty, which decides between
 * an empty-message layout and the list. The same rowItems list is handed to VideoClipDataProvider.
 * Item view holders call back into onOpenRecord, which can replace this screen with a
 * PlayerFragment, and into shareFile, which sends the file through a chooser.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.VideoClipDataProvider;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.model.VideoClipItemViewModel;
import com.fendavel.irisco.model.VideoClipRowItemData;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.HistoryListItemHeaderViewHolder;
import com.fendavel.irisco.views.viewholders.LoadMoreVideoClipViewHolder;
import com.fendavel.irisco.views.viewholders.VideoClipsListItemViewHolder;
import com.fendavel.iriscomodulelib.VideoEventManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lannetor.base.IViewHolderFactory;
import lannetor.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import lannetor.stickyheaders.helpers.LayoutManagerProvider;
import lannetor.stickyheaders.itemdecoration.RecyclerSimpleHeadersDecoration;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class VideoClipsFragment
        extends Fragment {

    /**
     * Set by each scanAndLoad and read right after it to choose which layout to inflate.
     */
    private boolean isEmpty = true;
    /**
     * Cleared and refilled on every scan; this same list instance is what the data provider is
     * given.
     */
    private ArrayList<VideoClipRowItemData> rowItems = new ArrayList<>();

    protected RecyclerView recyclerView;

    /**
     * Holds lowercase, dot-prefixed suffixes that are compared against the lowercased end of each
     * file name, so "CLIP.MP4" matches ".mp4".
     */
    private Set<String> extensions = new HashSet<>();

    private RecyclerViewEndlessStickyHeadersAdapter<VideoClipItemViewModel, HistoryHeaderViewModel, VideoClipsListItemViewHolder, HistoryListItemHeaderViewHolder> adapter;
    private VideoClipDataProvider dataProvider;
    private RecyclerSimpleHeadersDecoration<HistoryListItemHeaderViewHolder> itemDecoration;

    /**
     * Factory for creating header view holders
     */
    IViewHolderFactory<HistoryHeaderViewModel, HistoryListItemHeaderViewHolder> factoryHeader = itemView -> new HistoryListItemHeaderViewHolder(itemView);
    /**
     * Factory for creating body item view holders
     */
    IViewHolderFactory<VideoClipItemViewModel, VideoClipsListItemViewHolder> factoryItem = itemView -> new VideoClipsListItemViewHolder(itemView, VideoClipsFragment.this::onOpenRecord, VideoClipsFragment.this::shareFile);

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public VideoClipsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extensions.add(".avi");
        extensions.add(".mp4");
        extensions.add(".dav");
    }

    public static VideoClipsFragment newInstance() {
        return new VideoClipsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Locks the host activity to portrait while this list is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        scanAndLoad();

        // A missing directory, no files, or no file with an accepted extension all lead to the
        // empty-message layout instead of the list.
        if (isEmpty) {
            View emptyRootView = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView emptyTextView = (TextView) emptyRootView.findViewById(R.id.emptyListViewMessage);
            emptyTextView.setText(R.string.empty_clips_list);
            DesignController designController = DesignController.getInstance(getActivity());
            // Only a non-default design controller recolors the empty message's background, using
            // the menuScreenBackgroundColor setting with white passed alongside it.
            if(!(designController instanceof DefaultDesignController)){
                DesignController.setColor(emptyTextView.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
            }
            return emptyRootView;
        }
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.video_clips_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewFileItem);
        recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        populateRecyclerListView(getActivity());

        DesignController designController = DesignController.getInstance(getActivity());
        if(!(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            // The cast requires the host activity to be a MainScreen.
            MainScreen mainScreen = (MainScreen) activity;
            // The action bar is unlocked and shown when no alarm is active, or when the active
            // alarm is minimized; otherwise it is left as it is.
            if (!mainScreen.getAlarmManager().isAlarmActivated() || mainScreen.getAlarmManager().isAlarmMinimized()) {
                mainScreen.actionBarLock(false);
                actionBar.show();
            }
        }
    }

    private void scanAndLoad(){
        rowItems.clear();

        // Treats a null or nonexistent media directory as an empty list and skips the file walk.
        final File dir = VideoEventManager.getAppMediaDirectory(getString(R.string.name_of_app));
        if (dir == null || !dir.exists())
        {
            isEmpty = true;
            return;
        }

        final ArrayList<File> files = VideoEventManager.listRecursive(dir);
        if (files.size() > 0){
            for (final File file : files) {
                try {
                    final String fileName = file.getName();
                    // Takes everything from the last dot onward: "clip.Mp4" gives index 4 and
                    // ".Mp4", which lowercases to ".mp4". A name with no dot gives -1, so
                    // substring throws; the catch logs the error and that file is skipped.
                    final int indexOf = fileName.lastIndexOf(".");
                    final int length = fileName.length();
                    final String substring = fileName.substring(indexOf, length);
                    final String s = substring.toLowerCase();
                    if (!extensions.contains(s))
                    {
                        continue;
                    }
                    final VideoClipRowItemData item = new VideoClipRowItemData();
                    item.setCreateTimestamp(file.lastModified());
                    item.setFileName(file.getName());
                    item.setFullPath(file.getAbsolutePath());
                    item.setSize(file.length());
                    rowItems.add(item);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            if (rowItems.isEmpty()){
                isEmpty = true;
            } else {
                // Sorts by last-modified time in descending order, so files stamped 100 and 200
                // are listed as 200 first, then 100.
                Collections.sort(rowItems, (lhs, rhs) -> {
                    Long oneAsLong = new Long(lhs.getCreateTimestamp());
                    Long twoAsLong = new Long(rhs.getCreateTimestamp());
                    return twoAsLong.compareTo(oneAsLong);
                });
                isEmpty = false;
            }
        }else{
            isEmpty = true;
        }
    }

    private void onOpenRecord(int position) {

        // Returns early when the adapter has no model at the tapped position, or the model holds
        // no row data.
        VideoClipItemViewModel selectedRow = adapter.getItem(position);
        if (selectedRow == null) {
            return;
        }

        final VideoClipRowItemData item = selectedRow.getItem();
        if (item == null) {
            return;
        }

        openPlayer(item);
    }

    private void openPlayer(VideoClipRowItemData item) {
        FragmentActivity act = getActivity();
        if (act != null) {

            ActionBar actionBar = act.getActionBar();
            Resources res = getResources();
            String title = res.getString(R.string.video_clips);
            // A custom action bar view overrides the plain title, since its R.id.title text is
            // what the user sees.
            String currentTitle = actionBar.getTitle().toString();
            if (actionBar.getCustomView() != null){
                // Read the title from the custom view if one is set
                TextView currentTitleView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
                currentTitle = currentTitleView.getText().toString();
            }


            // The player opens only while the current title equals the video clips title, ignoring
            // case; a tap made under any other title does nothing.
            if (currentTitle.equalsIgnoreCase(title)) {
                final FragmentManager fragmentManager = act.getSupportFragmentManager();
                final PlayerFragment fragment = new PlayerFragment();
                fragment.setVideoData(item);
                // Pass data object in the bundle
                Bundle args = new Bundle();
                // The row is passed both through the setter and as the serializable videoData
                // argument, which the fragment manager keeps if the fragment is recreated.
                args.putSerializable("videoData", item);
                fragment.setArguments(args);

                // Replaces the contents of frame_container and adds the change to the back stack,
                // so pressing Back returns to this list.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    private void populateRecyclerListView(FragmentActivity act) {

        // The provider is given the rowItems list that scanAndLoad has just filled and sorted.
        dataProvider = VideoClipDataProvider.getInstance(act, rowItems);

        // Combines the header, item and load-more layouts with their view holder factories. The
        // load-more factory field is declared further down, but instance fields are set during
        // construction, so it is ready before this runs.
        adapter = new RecyclerViewEndlessStickyHeadersAdapter<>(
                dataProvider,
                R.layout.history_list_item_header,
                R.layout.history_list_item,
                factoryItem,
                factoryHeader,
                R.layout.list_item_empty_load_more,
                factoryLoadMoreItem);


        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(act));

        itemDecoration = new RecyclerSimpleHeadersDecoration<>(adapter);
        itemDecoration.setNoHeaderIfOneItem(true);
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Factory for creating load more view holders
     */
    IViewHolderFactory<VideoClipItemViewModel, LoadMoreVideoClipViewHolder> factoryLoadMoreItem = LoadMoreVideoClipViewHolder::new;

    /**
     * A path that no longer exists is ignored without any message, and any failure while building
     * or starting the share is caught and logged.
     */
    private void shareFile(String filePath){
        try{
            File file = new File(filePath);
            if (!file.exists())
                return;

            // FileProvider only builds a content URI for an authority that matches a provider
            // declared by the app.
            String packageName = "com.fendavel.irisco.provider";
            try{
                if ("eu-risco".equalsIgnoreCase("eu-freecontrol")){
                    packageName = "com.fendavel.freecontrol.provider";
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }


            Uri uri = FileProvider.getUriForFile(
                    getActivity(),
                    packageName,
                    file);

            Intent share = new Intent(Intent.ACTION_SEND);
            // Shares the file as a content URI with the generic video MIME type, and lets the user
            // pick the target app from a chooser.
            share.setType("video/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "Share the file ..."));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
