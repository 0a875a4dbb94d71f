/*
 * Shows the current site's NVRs from RGSystem in a list. Tapping a row opens a GalleryFragment for
 * that NVR in the main frame container, on the back stack. When RGSystem reports that a PIN is
 * needed, the tap opens a PIN dialog for the site instead. On resume the fragment makes sure the
 * action bar is shown, through MainScreen's own method when the host is a MainScreen.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.NvrsRecyclerAdapter;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lannetor.listeners.RecyclerItemClickListener;
import lannetor.stickyheaders.helpers.LayoutManagerProvider;

public class NVRsFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.nvrs_fragment, container, false);

        RecyclerView recycler = (RecyclerView) v.findViewById(R.id.recyclerViewNVRsFragment);
        // The linear layout manager comes from the sticky-headers helper rather than being built
        // directly.
        recycler.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(getActivity()));
        recycler.setHasFixedSize(true);

        final FragmentActivity activity = getActivity();
        // The list is read once, when the view is created. The adapter and the click handler share
        // this same list, so a tapped position indexes the row that is displayed.
        final ArrayList<NVR> nvrs = RGSystem.getInstance().getSiteDetails().getNVRs();
        recycler.setAdapter(new NvrsRecyclerAdapter(activity, nvrs));

        // Only a weak reference is captured, so the touch listener does not keep a finished
        // activity alive. Taps after it is gone are ignored.
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);

        recycler.addOnItemTouchListener(
                new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        final FragmentActivity activity = (FragmentActivity) weakActivity.get();
                        if (activity == null)
                            return;

                        // When PIN entry is required, the tap opens the PIN dialog instead. A
                        // correct PIN replays the tap on the row, and cancel does nothing. If the
                        // view is gone by then, nothing happens.
                        if (RGSystem.getInstance().shouldEnterPinCode()) {
                            // The tapped view is held weakly for the delayed replay after the PIN
                            // is entered.
                            final WeakReference<View> weakView = new WeakReference<>(view);

                            // The PIN dialog is created for the current site, using its id as a
                            // string.
                            DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                            dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                                @Override
                                public void onCorrectPINCodeEntered() {
                                    View view = weakView.get();
                                    if (view == null)
                                        return;

                                    onItemClick(view, position);
                                }

                                @Override
                                public void onPINCodeCancel() {

                                }
                            });
                            dialogPinCode.show(activity.getSupportFragmentManager(), null);
                            return;
                        }

                        // The position maps straight into the list captured above.
                        NVR nvr = nvrs.get(position);

                        GalleryFragment galleryFragment = new GalleryFragment();
                        galleryFragment.setNvr(nvr);

                        // Replacing the frame content and adding it to the back stack lets back
                        // return to the NVR list.
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frame_container, galleryFragment, null)
                                .addToBackStack(null)
                                .commit();
                    }
                })
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        // MainScreen handles showing its action bar itself. For any other host, the platform
        // action bar is shown if one exists.
        if (activity instanceof MainScreen)
            ((MainScreen) getActivity()).actionBarShow();
        else if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null)
                actionBar.show();
        }
    }
}
