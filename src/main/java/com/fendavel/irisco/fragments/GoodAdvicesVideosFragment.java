/*
 * Shows the advice videos in a RecyclerView. onCreate builds the item list from two parallel
 * string arrays, and onCreateView pads the list below the action bar and attaches an adapter whose
 * view holders report to this fragment. The Back key and the action bar's home icon share one
 * path: it restores the parent screen's title in both the activity and SharedState, then calls
 * onBackPressed. onResume puts this screen's own title back in both places.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.GoodAdviceItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.GoodAdvicesViewHolder;
import com.fendavel.irisco.views.viewholders.IGoodAdvicesListItemViewHolderListener;

import java.util.ArrayList;

import lannetor.adapters.RecyclerViewAdapter;
import lannetor.base.IViewHolderFactory;
import lannetor.itemdecoration.DividerItemDecorationColor;

public class GoodAdvicesVideosFragment extends Fragment implements IGoodAdvicesListItemViewHolderListener {
    public static final String TAG = GoodAdvicesVideosFragment.class
            .getSimpleName();
    public final static String YOUTUBE_VIDEO_ADDRESS = "YOUTUBE_VIDEO_ADDRESS";
    private ArrayList<GoodAdviceItem> goodAdviceList;
    private RecyclerView recyclerView;

    /**
     * Factory that attaches an arguments bundle holding a new GoodAdviceItem under the key shown.
     */
    public static GoodAdvicesVideosFragment newInstance() {
        GoodAdvicesVideosFragment fragment = new GoodAdvicesVideosFragment();
        Bundle args = new Bundle();
        args.putParcelable("testtest", new GoodAdviceItem());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public GoodAdvicesVideosFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is built here so it already exists when onCreateView calls displayData.
        createGoodAdviceList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_good_advices_list, container, false);

        // set top padding to indent list of good advices from action bar
        view.setPadding(0, ConstantsRisco
                .getActionBarSize(getActivity()), 0, 0);

        recyclerView = view.findViewById(R.id.recycler_view);
        displayData();
        // The root view must be focusable and focused to get key events, otherwise the key
        // listener below never sees Back.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    backButtonWasPressed();
                    // Returning true consumes Back here, so the activity's own Back handling does
                    // not also run for this event.
                    return true;
                } else {
                    return false;
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(getString(R.string.good_advice_title_7));
        SharedState.setActionBarTitleStringResourceId(R.string.good_advice_title_7);
    }

    /**
     * Titles and URIs are paired by index, so the URI array must be at least as long as the title
     * array; e.g. title k=2 gets URI 2 and id 2. Every item uses the same image.
     */
    private void createGoodAdviceList() {
        String[] videoTitles = getResources().getStringArray(R.array.video_names);
        String[] videoUris = getResources().getStringArray(R.array.video_uris);

        goodAdviceList = new ArrayList<GoodAdviceItem>();

        for (int k = 0; k < videoTitles.length; k++) {
            goodAdviceList.add(new GoodAdviceItem(k,
                    videoTitles[k],
                    videoUris[k],
                    R.drawable.good_advice_image_1
            ));
        }


    }

    private void displayData() {

        // better performance and layout
        recyclerView.setHasFixedSize(true);
        // The divider colour comes from the design controller, so separators follow the current
        // theme.
        int separatorLineColor = DesignController.getInstance(getActivity()).getListSeparatorColor();
        // separator line between items
        recyclerView.addItemDecoration(new DividerItemDecorationColor(getActivity(), separatorLineColor, 1));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Keeps a named reference to this fragment for use inside the anonymous factory.
        final GoodAdvicesVideosFragment listener = this;

        final IViewHolderFactory<GoodAdviceItem, GoodAdvicesViewHolder> factory = new IViewHolderFactory<GoodAdviceItem, GoodAdvicesViewHolder>() {
            @Override
            public GoodAdvicesViewHolder create(View v) {
                return new GoodAdvicesViewHolder(v, listener);
            }
        };

        // The adapter inflates good_advice_list_item for each row and wraps it through the
        // factory, so every holder reports clicks to this fragment.
        final RecyclerViewAdapter adapter = new RecyclerViewAdapter<>(goodAdviceList, R.layout.good_advice_list_item, factory);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // setHasOptionsMenu is needed for onOptionsItemSelected to be called, including for the
        // home icon.
        setHasOptionsMenu(true);// enable item selection listener(onOptionsItemSelected)
    }

    /**
     * The parent screen's title is set before going back, so the screen returned to shows the
     * right title at once.
     */
    private void backButtonWasPressed() {
        getActivity().setTitle(getActivity().getString(R.string.good_advices));
        SharedState.setActionBarTitleStringResourceId(R.string.good_advices);
        getActivity().onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Home is reported as handled with true; any other item returns false so other
            // handlers can act on it.
            case android.R.id.home:// icon left in action bar pressed
                backButtonWasPressed();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onClick(GoodAdviceItem type) {
    }

}
