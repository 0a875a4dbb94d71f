/*
 * Inflates the change notice layout and, once the view exists, routes taps on its two buttons to
 * one shared click listener that switches on the tapped view's id.
 */
package com.fendavel.irisco.subscriptionplan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;

public class ChangeNoticeFragment extends Fragment {

    private View acceptButton;
    private View doThisLetterButton;
    /**
     * One listener instance serves both buttons, so the switch on v.getId() is what tells them
     * apart.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.i_accept_btn:
                    break;
                case R.id.tothisLetter_btn:
                    break;

            }
        }

    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_notice_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() is non-null here because onViewCreated runs after onCreateView has returned
        // the inflated layout.
        acceptButton = getView().findViewById(R.id.i_accept_btn);
        doThisLetterButton = getView().findViewById(R.id.tothisLetter_btn);
        acceptButton.setOnClickListener(onClickListener);
        doThisLetterButton.setOnClickListener(onClickListener);
    }
}
