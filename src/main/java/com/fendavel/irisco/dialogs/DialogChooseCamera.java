/*
 * Shows a frameless dialog that lists three camera filters (all, IP, PIR), lets the user mark one,
 * and reports the marked index to a caller-supplied callback when Done is pressed. The caller sets
 * the starting index and the callback before showing it. onCreateView builds the list from string
 * resources, hands the index to an adapter that tracks the selection, and wires both row clicks
 * and the Done button. Row clicks only move the mark and redraw, and nothing is reported until
 * Done.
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
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DialogChooseCamera extends DialogFragment {

    /**
     * These match the row positions: rows are added in the order all, IP, PIR, so the index sent
     * on Done equals one of these codes.
     */
    public static final int WHICH_ALL_CAMERAS = 0;

    public static final int WHICH_IP_CAMERAS = 1;

    public static final int WHICH_PIR_CAMERAS = 2;

    private AdapterChooseCameras mAdapter;

    private ListView mListView;

    /**
     * Set by setSelectedPosition before the view is built and by each row click afterwards, and 0,
     * the all-cameras row, unless set.
     */
    private int mSelectedPosition;

    private DialogFragmentCallback mDialogFragmentCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialogchoosecamera, container, false);
        mListView = (ListView) view.findViewById(R.id.listViewDialogChooseCamera);
        Button button = (Button) view.findViewById(R.id.buttonDoneDialogChooseCamera);
        // The Done listener reaches the fragment through a weak reference, so the listener itself
        // does not keep it reachable, and if it is gone or the adapter is not built the click is
        // ignored.
        final WeakReference<DialogChooseCamera> weakThis = new WeakReference<>(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogChooseCamera thiz = weakThis.get();
                if(thiz == null) return;
                if(thiz.mAdapter == null) return;
                // The index comes from the adapter, which row clicks keep in step with
                // mSelectedPosition.
                thiz.mDialogFragmentCallback.onClick(thiz, thiz.mAdapter.getSelectedPosition());
            }
        });
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getString(R.string.all_cameras));
        arrayList.add(getString(R.string.ip_camera));
        arrayList.add(getString(R.string.pir_camera));
        mAdapter = new AdapterChooseCameras(getActivity(), arrayList);
        mAdapter.setSelectedPosition(mSelectedPosition);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mAdapter == null) return;
                mSelectedPosition = position;
                mAdapter.setSelectedPosition(mSelectedPosition);
                // Redraws the rows so the old mark clears and the new one shows.
                mAdapter.notifyDataSetChanged();
            }
        });

        DesignController designController = DesignController.getInstance(getActivity());
        // A null controller leaves the default look, and the empty statement is the no-op branch.
        if(designController == null) /*NOP*/;
        else if(!(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutDialogChooseCamera));
            designController.styleMainButton(button);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.xml_divider);
            DesignController.setColor(drawable, "tabSeperatorColor", Color.WHITE);
            mListView.setDivider(drawable);
            // Set after setDivider, which resets the height from the drawable. One dp is turned
            // into pixels by density: 2.0 gives 2, and 1.5 gives 1 after the int cast truncates.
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
        if(window != null) {
            // Runs only when the dialog has a window, and otherwise the title and background stay
            // as the style set them.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }
}
