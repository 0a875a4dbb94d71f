/*
 * Provides a form to add a new control panel or edit an existing one, collecting username,
 * password, pincode and an icon. Passing a non-null panel to the constructor selects edit mode:
 * the form is prefilled and the username is locked. Password and pincode are also locked when the
 * panel belongs to the signed-in RGUser. On submit, addPanel copies the fields into the panel and
 * validates them with checkIfCanAddPanel. It then hands the panel to a MultiPanelManager with this
 * fragment as listener, whose callbacks either close the dialog and navigate back or show an
 * error. Edit-mode state is written to the instance bundle and read back in onCreateView.
 */
package com.fendavel.irisco.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.utils.ControlPanel;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

@SuppressLint("NewApi")
public class AddPanelFragment extends Fragment implements MultiPanelManager.MultiPanelManagerListener {
	private EditText usernameTextView;
	private EditText passwordTextView;
	private EditText pincodeTextView;

	/**
	 * The panel being built or edited; text fields are copied in by addPanel and the image name is
	 * set by icon taps.
	 */
	private ControlPanel panel;
	private LinearLayout iconsLayout;
	/**
	 * When true, the button reads Save, the username is locked, and the panel-count and
	 * duplicate-user checks are skipped.
	 */
	private boolean isEdit;

	/**
	 * The edit flag tests the argument, not the field, so new AddPanelFragment(null) gives add
	 * mode with a fresh empty ControlPanel.
	 */
	public AddPanelFragment(ControlPanel panel) {
		super();
		this.panel = panel;
		if (this.panel == null) {
			this.panel = new ControlPanel();
		}
		this.isEdit = (panel != null);
	}

	/**
	 * Leaves panel null and isEdit false; onCreateView creates a panel only when a saved-state
	 * bundle is present.
	 */
	public AddPanelFragment() {
		super();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home button runs the same back handling as the hardware back key.
		case android.R.id.home:
			backButtonWasPressed();
			return true;

		default:
			break;
		}

		return false;
	}

	/**
	 * Hides the keyboard using the focused field's window token, falling back to the username
	 * field. It then resets the title to the panels string, records that in SharedState and lets
	 * the activity handle back, so the previous screen shows the panels title.
	 */
	private void backButtonWasPressed() {
		EditText textView = null;
		if (usernameTextView.hasFocus()) {
			textView = usernameTextView;
		} else if (passwordTextView.hasFocus()) {
			textView = passwordTextView;
		} else if (pincodeTextView.hasFocus()) {
			textView = pincodeTextView;
		} else {
			textView = usernameTextView;
		}

		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(textView.getWindowToken(), 0);

		getActivity().setTitle(this.getString(R.string.panels));
		SharedState.setActionBarTitleStringResourceId(R.string.panels);
		getActivity().onBackPressed();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without this the fragment would not receive the home item in onOptionsItemSelected.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.new_login, container, false);
		Button loginButton = (Button) contentView.findViewById(R.id.login_ok_btn);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addPanel(v);

			}
		});

		usernameTextView = (EditText) contentView.findViewById(R.id.login_username);
		passwordTextView = (EditText) contentView.findViewById(R.id.login_password);
		pincodeTextView = (EditText) contentView.findViewById(R.id.login_password_code);

		// Each of the three fields hides the soft keyboard when it loses focus.
		usernameTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		passwordTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		pincodeTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		// Restoring runs before prefilling, so a recreated fragment shows the same values. A panel
		// is created here if none exists; in add mode only the flag is restored.
		if (savedInstanceState != null) {
			isEdit = savedInstanceState.getBoolean(KEY_IS_EDIT);
			if (panel == null) {
				panel = new ControlPanel();
			}

			if (isEdit) {
				panel.setUsername(savedInstanceState.getString(KEY_PANEL_USERNAME));
				panel.setPassword(savedInstanceState.getString(KEY_PANEL_PASSWORD));
				panel.setPincode(savedInstanceState.getString(KEY_PANEL_PINCODE));
				panel.setImage(savedInstanceState.getString(KEY_PANEL_IMAGE));
				panel.setPanelId(savedInstanceState.getString(KEY_PANEL_PANEL_ID));
			}
		}

		if (isEdit) {
			usernameTextView.setText(panel.getUsername());
			passwordTextView.setText(panel.getPassword());
			pincodeTextView.setText(panel.getPincode());
			usernameTextView.setEnabled(false);

			// The signed-in user's own panel can only have its icon changed; password and pincode
			// stay read-only.
			if (panel.getUsername().equals(RGUser.getInstance().getUserName())) {
				passwordTextView.setEnabled(false);
				pincodeTextView.setEnabled(false);
			}

			loginButton.setText(this.getString(R.string.save));
		} else {
			loginButton.setText(this.getString(R.string.add_panel));
		}

		// Shows the extra section holding the icon row, which this fragment adds to the shared
		// login layout.
		contentView.findViewById(R.id.add_panel_extention).setVisibility(View.VISIBLE);

		iconsLayout = (LinearLayout) contentView.findViewById(R.id.add_panel_icons);

		for (int i = 0; i < iconsLayout.getChildCount(); i++) {
			View view = iconsLayout.getChildAt(i);// every view little buttons
			// for setting default image
			if (isEdit && panel.getImage() != null && panel.getImageIndex() == i) {
				// setBackground needs Jelly Bean, so older versions use setBackgroundDrawable;
				// these guards are why the class suppresses NewApi.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.multi_panel_icon_button_background));
				} else {
					view.setBackground(getResources().getDrawable(R.drawable.multi_panel_icon_button_background));
				}

			}

			// Clearing every icon's background before highlighting the tapped one keeps a single
			// icon marked. The view's tag string becomes the panel's image name.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int sdkVersion = Build.VERSION.SDK_INT;
					for (int i = 0; i < iconsLayout.getChildCount(); i++) {
						View view = iconsLayout.getChildAt(i);
						if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
							view.setBackgroundDrawable(null);
						} else {
							view.setBackground(null);
						}
					}

					if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.multi_panel_icon_button_background));
					} else {
						v.setBackground(getResources().getDrawable(R.drawable.multi_panel_icon_button_background));
					}

					String tag = (String) v.getTag();
					panel.setImage(tag);
				}
			});

		}
		// The root view must be focusable and hold focus for its key listener to receive the back
		// key.
		contentView.setFocusableInTouchMode(true);
		contentView.requestFocus();
		contentView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only on key-up makes one press trigger back handling once rather than
				// on both down and up.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					backButtonWasPressed();

					return true;
				}
				return false;
			}
		});

		return contentView;
	}

	/**
	 * Hides the keyboard via the pincode field found through the activity, then copies the form
	 * text into the panel. An empty or null image gets DEFAULT_PANEL_IMAGE, so a panel with no
	 * icon picked still has one. If validation passes, a loading dialog is shown and the save
	 * result arrives through the listener callbacks.
	 */
	private void addPanel(View v) {
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View childAt = getActivity().findViewById(R.id.login_password_code);
		manager.hideSoftInputFromWindow(childAt.getWindowToken(), 0);

		panel.setUsername(usernameTextView.getText().toString());
		panel.setPassword(passwordTextView.getText().toString());
		panel.setPincode(pincodeTextView.getText().toString());
		if (panel.getImage() == null || panel.getImage().length() == 0) {
			panel.setImage(DEFAULT_PANEL_IMAGE);
		}

		String error = checkIfCanAddPanel();
		if (error == null) {
			DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

			final MultiPanelManager multiPanelManager = new MultiPanelManager(getActivity());
			multiPanelManager.addPanel(panel, isEdit, AddPanelFragment.this);

		} else {
			DialogManager.getInstance().showErrorDialog(getActivity(), error, getString(R.string.general_error));
		}
	}

	/**
	 * Returns the message for the first failed rule, or null when all pass. The order is:
	 * non-empty username, password and pincode; then, in add mode only, a limit of 14 panels
	 * (adding when 14 exist fails) and a username that is neither an existing panel nor the
	 * signed-in user.
	 */
	private String checkIfCanAddPanel() {
		MultiPanelManager m = new MultiPanelManager(getActivity());
		if (panel.getUsername() == null || panel.getUsername().length() == 0) {
			return getString(R.string.enter_correct_username);
		}

		if (panel.getPassword() == null || panel.getPassword().length() == 0) {
			return getString(R.string.enter_correct_password);
		}

		if (panel.getPincode() == null || panel.getPincode().length() == 0) {
			return getString(R.string.enter_correct_pincode);
		}

		if (!isEdit && m.getAllPanels().size() >= 14) {
			return getString(R.string.too_many_panels_error);
		}

		if (!isEdit && (m.getPanelForUser(panel.getUsername()) != null || panel.getUsername().equals(RGUser.getInstance().getUserName()))) {
			return getString(R.string.user_exists_error);
		}

		return null;
	}

	@Override
	public void onMultiPanelActionDone() {
		// The callback may arrive after the fragment has detached, in which case nothing is done.
		if (getActivity() == null) {
			return;
		}

		// Dismissal and navigation are posted to the UI thread regardless of which thread
		// delivered the callback.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogManager.getInstance().dismissDialog();
				backButtonWasPressed();
			}
		});
	}

	@Override
	public void onMultiPanelActionFailed(String errorMessage, Object param2) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Turns the raw error string into display text and shows it under the connection error
		// title.
		String error = GeneralMethods.stringFromErrorString(activity, errorMessage);
		DialogManager.getInstance().showErrorDialog(activity, error, getString(R.string.connection_error));
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and the restore step in onCreateView.
	 */
	private static final String KEY_PANEL_USERNAME = "panelusername";
	private static final String KEY_PANEL_PASSWORD = "panelpassword";
	private static final String KEY_PANEL_PINCODE = "panelpincode";
	private static final String KEY_PANEL_IMAGE = "panelimage";
	private static final String KEY_PANEL_PANEL_ID = "panelpanelid";
	private static final String KEY_IS_EDIT = "isedit";
	/**
	 * Image name used when the user never picked an icon.
	 */
	private static final String DEFAULT_PANEL_IMAGE = "multi_panel_icon0";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_IS_EDIT, isEdit);

		// Panel fields are written only in edit mode, matching the restore, which reads them only
		// when the flag is true.
		if (isEdit) {
			outState.putString(KEY_PANEL_USERNAME, panel.getUsername());
			outState.putString(KEY_PANEL_PASSWORD, panel.getPassword());
			outState.putString(KEY_PANEL_PINCODE, panel.getPincode());
			outState.putString(KEY_PANEL_IMAGE, panel.getImage());
			outState.putString(KEY_PANEL_PANEL_ID, panel.getPanelId());
		}

		super.onSaveInstanceState(outState);
	}
}
