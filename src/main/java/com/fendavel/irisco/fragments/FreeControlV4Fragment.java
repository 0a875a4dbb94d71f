/*
 * Shows a static promotional screen for another controller app. The four text views and the button
 * take the design controller's colours only when that controller is not the default one. The
 * button opens the app's store page with an ACTION_VIEW intent.
 */
package com.fendavel.irisco.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class FreeControlV4Fragment extends Fragment {
    private TextView mTextViewTitle;
    private TextView mTextViewMessage;
    private TextView mTextViewAppName;
    private TextView mTextViewMessage2;
    private Button mButtonGet;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_freecontrol_v4,
                viewGroup, false);

        mTextViewTitle = rootView
                .findViewById(R.id.textViewTitleFreeControlV4);
        mTextViewMessage = rootView
                .findViewById(R.id.textViewMessageFreeControlV4);
        mTextViewAppName = rootView
                .findViewById(R.id.textViewAppNameFreeControlV4);
        mTextViewMessage2 = rootView
                .findViewById(R.id.textViewMessage2FreeControlV4);
        mButtonGet = rootView
                .findViewById(R.id.buttonGetFreeControlV4);

        DesignController designController = DesignController
                .getInstance(getActivity());

        // With the default controller the layout keeps its XML colours; otherwise background, all
        // four texts and the button are restyled.
        if (designController != null
                && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(rootView);
            designController.setGeneralTextColor(mTextViewTitle);
            designController.setGeneralTextColor(mTextViewMessage);
            designController.setGeneralTextColor(mTextViewAppName);
            designController.setGeneralTextColor(mTextViewMessage2);
            designController.styleMainButton(mButtonGet);
        }

        mButtonGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.fendavel.free4controller"));
                // startActivity throws ActivityNotFoundException when no activity matches the
                // intent; the catch ignores it, so the click then does nothing.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app on the device can open the store page.
                }
            }
        });

        return rootView;
    }

}
