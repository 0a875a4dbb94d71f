/*
 * Provides a small menu screen for one NVR with two actions: a close button and a change-password
 * entry. The NVR id comes from the constructor and is kept in the saved state, so it survives
 * recreation. Both click handlers reach the host activity, and the fragment itself, through weak
 * references. The change-password handler first pops this menu off the back stack and then shows
 * the password dialog for the same NVR id on the same fragment manager.
 */
package com.fendavel.irisco.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogNvrChangePassword;

import java.lang.ref.WeakReference;

public class MenuListFragment extends Fragment {

    private ImageButton mImageButtonClose;
    private TextView mTextViewNvrChangePassword;
    /**
     * Zero when built with the no-argument constructor, until onCreateView restores it from a
     * saved bundle.
     */
    private int mNvrId;
    private static final String NVR_ID = "nvrid";

    public MenuListFragment() {
    }

    public MenuListFragment(int nvrId) {
        mNvrId = nvrId;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menulist, container, false);


        mImageButtonClose = (ImageButton) v.findViewById(R.id.imageButtonCloseMenuListFragment);
        mTextViewNvrChangePassword = (TextView) v.findViewById(R.id.textViewNvrChangeInternalPasswordMenuListFragment);

        // After recreation the framework uses the no-argument constructor, so the id is read back
        // from the key written in onSaveInstanceState.
        if (savedInstanceState != null)
            mNvrId = savedInstanceState.getInt(NVR_ID);

        // The listeners hold weak references, so they do not keep the activity or fragment alive.
        // A click after either is gone does nothing.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        final WeakReference<Fragment> weakThis = new WeakReference<>(this);
        mImageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = weakActivity.get();
                if (activity == null)
                    return;

                // Closing is delegated to the activity's back handling, which pops this menu the
                // same way as the hardware back key.
                activity.onBackPressed();
            }
        });

        mTextViewNvrChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = weakActivity.get();
                if (activity == null)
                    return;

                MenuListFragment fragment = (MenuListFragment) weakThis.get();
                if (fragment == null)
                    return;

                FragmentManager manager = activity.getSupportFragmentManager();
                // The menu is removed before the dialog is shown, so going back from the dialog
                // does not land on the menu again.
                manager.popBackStack(); // Close menu list fragment
                DialogNvrChangePassword dialogNvrChangePassword = new DialogNvrChangePassword(fragment.mNvrId);
                dialogNvrChangePassword.show(manager, null);
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Writes the id under the key that onCreateView reads on restore.
        outState.putInt(NVR_ID, mNvrId);
        super.onSaveInstanceState(outState);
    }
}
