/*
 * Shows a frameless dialog for picking which video doorbell to view (all, first, second) and
 * reports the chosen row index through a caller-supplied callback when Done is pressed. It reuses
 * the camera chooser layout and adapter, and replaces only the title text and the list entries.
 * The caller sets the starting index and callback. onCreateView builds the list and wires row and
 * Done clicks, and onViewCreated strips the window title and background. Row taps only move the
 * mark, and the callback fires only on Done.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.AdapterChooseCameras;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DialogChooseVideodoorbell extends DialogFragment {

    /**
     * Row positions 0, 1 and 2 hold the all, first and second doorbell entries, so the index
     * reported on Done takes these values.
     */
    public static final int WHICH_ALL_CAMERAS = 0;

    public static final int WHICH_IP_CAMERAS = 1;

    public static final int WHICH_PIR_CAMERAS = 2;

    private AdapterChooseCameras mAdapter;

    private ListView mListView;

    /**
     * The starting row handed to the adapter in onCreateView and updated on each row tap, and 0
     * selects the all-doorbells row unless setSelectedPosition was called.
     */
    private int mSelectedPosition;

    private DialogFragmentCallback mDialogFragmentCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialogchoosecamera, container, false);
        mListView = (ListView) view.findViewById(R.id.listViewDialogChooseCamera);
        Button button = (Button) view.findViewById(R.id.buttonDoneDialogChooseCamera);
        // The shared layout's title is overwritten so the same view serves doorbells instead of
        // cameras.
        GeneralTextView title = (GeneralTextView) view.findViewById(R.id.textViewTitleDialogChooseCamera);
        title.setText(R.string.choose_videodoorbell);
        // The weak reference stops the Done listener from holding the fragment, and a collected
        // fragment or a missing adapter makes the click a no-op.
        final WeakReference<DialogChooseVideodoorbell> weakThis = new WeakReference<>(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogChooseVideodoorbell thiz = weakThis.get();
                if(thiz == null) return;
                if(thiz.mAdapter == null) return;
                // The adapter's selection is reported, and it matches mSelectedPosition because
                // row taps update both.
                thiz.mDialogFragmentCallback.onClick(thiz, thiz.mAdapter.getSelectedPosition());
            }
        });
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getString(R.string.all_videodoorbell));
        arrayList.add(getString(R.string.videodoorbell_one));
        arrayList.add(getString(R.string.videodoorbell_two));
        mAdapter = new AdapterChooseCameras(getActivity(), arrayList);
        mAdapter.setSelectedPosition(mSelectedPosition);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mAdapter == null) return;
                mSelectedPosition = position;
                mAdapter.setSelectedPosition(mSelectedPosition);
                // Forces the rows to redraw so only the newly selected one appears marked.
                mAdapter.notifyDataSetChanged();
            }
        });

        DesignController designController = DesignController.getInstance(getActivity());
        // Nothing is restyled when there is no controller or only the default one, and any other
        // controller restyles the background, button, list divider and title divider.
        if(designController == null) /*NOP*/;
        else if(!(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutDialogChooseCamera));
            designController.styleMainButton(button);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.xml_divider);
            DesignController.setColor(drawable, "tabSeperatorColor", Color.WHITE);
            mListView.setDivider(drawable);
            // Must come after setDivider, which resets the height to the drawable's own. One dp in
            // pixels: density 3.0 gives 3, and 0.75 truncates to 0.
            mListView.setDividerHeight((int) (1 * getResources().getDisplayMetrics().density));
            DesignController.setColor((TextView) view.findViewById(R.id.textViewDividerTitleDialogChooseCamera), "tableSeperatorColor");
            DesignController.setColor(mListView.getDivider(), "tableSeperatorColor", Color.WHITE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        // getWindow can return null, and then the title and background are left as the style set
        // them.
        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Takes effect only if called before onCreateView, which hands the value to the adapter.
     */
    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }
}
