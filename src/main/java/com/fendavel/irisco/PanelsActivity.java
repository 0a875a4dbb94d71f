/*
 * Hosts the panel-choice screen. When the user and system singletons exist, it builds a prompt
 * from the user name and a login error message and shows it in a MultiPanelFragment. It moves on
 * to MainScreen once that fragment reports "multi_panel_interaction"; without the singletons it
 * sends the user back to AppLaunchActivity. While started it is the application's current
 * activity, and it handles smart-link intents each time it resumes.
 */
package com.fendavel.irisco;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.MultiPanelFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RiscoSmartLinksHandler;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

public class PanelsActivity extends FragmentActivity implements OnFragmentInteractionListener {
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // Both singletons are needed further down (the user name goes into the prompt), so without
        // them the screen cannot be built; the return skips all setup after finishing.
        if( RGUser.getInstance() == null
                || RGSystem.getInstance() == null) {
            startActivity(new Intent(PanelsActivity.this, AppLaunchActivity.class));
            finish();
            return;
        }
		
		if (DialogManager.getInstance() == null) {
			DialogManager.initialize();
		}
		setContentView(R.layout.activity_panels_layout);
		ConstantsRisco.setActivity(this);
		DesignController designController = DesignController.getInstance(this);
		if(designController != null)
			designController.setScreenBackground(findViewById(R.id.frame_container));
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // This text fills the prompt's second placeholder, after the user name.
        String extra = getIntent().getExtras().getString("extra.login.error.message");

		String message = getString(R.string.choose_another_panel_message, RGUser.getInstance().getUserName(), extra);
		MultiPanelFragment multiFragment = new MultiPanelFragment(message);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace keeps a single fragment in the container, so a recreated activity swaps in a new
		// one instead of stacking another.
		fragmentTransaction.replace(R.id.frame_container, multiFragment).commit();

		setTitle(getString(R.string.panels));
	}
	
	@Override
	public void onFragmentInteraction(
			String fragmentInteractionTag) {
		
		// Any other tag is ignored and the activity stays open.
		if(fragmentInteractionTag.equals("multi_panel_interaction")) {
			
			Intent intent = new Intent(PanelsActivity.this, MainScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);				
			startActivity(intent);
			
			// Finishing takes the panel list off the back stack, so Back from MainScreen does not
			// return here.
			finish();
		}
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		
		// Checked in onResume so that both the launching intent and any later one stored by
		// onNewIntent are handled.
		if(RiscoSmartLinksHandler.isSmartLink(getIntent())) {
			RiscoSmartLinksHandler.handleSmartLink(this, getIntent());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		((RiscoApplication) getApplicationContext()).setCurrentActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The next activity's onStart can run before this onStop, so the reference is cleared only
		// if no other activity has replaced it.
		if(((RiscoApplication) getApplicationContext()).getCurrentActivity() == this)
			((RiscoApplication) getApplicationContext()).setCurrentActivity(null);
	}
	
	@Override
	public void onNewIntent(Intent intent) {		
		super.onNewIntent(intent);
		
		// the new intent is handled in onResume
		this.setIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
