/*
 * Shows a static notice screen for resending a verification email, with a close button that pops
 * this fragment's back stack entry. The click handler reaches the activity through a weak
 * reference and stops if the activity is gone or its state is already saved. When a non-default
 * design is active, the background, icon colours and text colour are restyled.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class ResendVerificationEmailFragment extends Fragment 
{
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_resend_verification_email, container, false);

		ImageButton buttonXResendVerificationEmailFragment = view.findViewById(R.id.buttonXResendVerificationEmailFragment);

		ImageView imageViewIconResendVerificationEmailFragment = view.findViewById(R.id.imageViewIconResendVerificationEmailFragment);
		TextView textViewResendVerificationEmailFragment = view.findViewById(R.id.textViewResendVerificationEmailFragment);


		// A weak reference lets the click handler skip its work once the activity has been
		// collected, instead of keeping it alive.
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
		buttonXResendVerificationEmailFragment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentActivity activity = weakActivity.get();
				if (activity == null)
				{
					return;
				}

				FragmentManager manager = activity.getSupportFragmentManager();
				// FragmentManager.popBackStack throws IllegalStateException after
				// onSaveInstanceState, so the click is ignored in that state.
				if (manager.isStateSaved())
				{
					return;
				}

				manager.popBackStack();
			}
		});


		DesignController designController = DesignController.getInstance(getActivity());
		// Both icon drawables are tinted with the design's "iconColor", falling back to white.
		if (designController != null && !(designController instanceof DefaultDesignController))
		{
			designController.setScreenBackground(view);
			DesignController.setColor(buttonXResendVerificationEmailFragment.getDrawable(), "iconColor", Color.WHITE);
			DesignController.setColor(imageViewIconResendVerificationEmailFragment.getBackground(), "iconColor", Color.WHITE);
			designController.setGeneralTextColor(textViewResendVerificationEmailFragment);
		}

		return view;

	}

}
