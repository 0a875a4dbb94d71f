/*
 * Shows a list of sites in a frameless dialog and hands each row tap to a listener supplied by the
 * caller. The site list and listener wait in fields until onCreateView binds them to a
 * SitesAdapter and the ListView. The close button and any pause dismiss the dialog, while back
 * presses cannot.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.SitesAdapter;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Site;

import java.util.ArrayList;

/**
 * class which represents dialog showing a list of sites to choose from
 * the item listener should be set before showing the dialog
 *
 */
public class DialogSites extends DialogFragment {

  private TextView mTextViewTitle;
  private TextView mTextViewMessage;
  private ListView mListView;
  private ImageView buttonXDialogRetrieveSites;
  /**
   * Passed as is to the adapter in onCreateView.
   */
  private ArrayList<Site> mSites;
  /**
   * Bound to the ListView once in onCreateView; registering a listener after that only changes
   * this field, not the list.
   */
  private AdapterView.OnItemClickListener mOnItemClickListener;

  public DialogSites(ArrayList<Site> sites, AdapterView.OnItemClickListener onItemClickListener) {
    mSites = sites;
    mOnItemClickListener = onItemClickListener;
  }
  /**
   * Leaves the listener null, so row taps reach nothing unless registerItemListener runs before
   * the view is created.
   */
  public DialogSites(ArrayList<Site> sites) {
    mSites = sites;
  }
  public void registerItemListener(AdapterView.OnItemClickListener listener){
    mOnItemClickListener = listener;
  }
  /**
   * sets a frameless style for the dialog box
   *
   * @param savedInstanceState Bundle
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setStyle has to run before the dialog is created, which is why it is called here and not in
    // onCreateView.
    setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
  }



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.dialog_sites, container, false);
    //getting dialog's views
    mTextViewTitle = root.findViewById(R.id.textViewTitleDialogSites);
    mTextViewMessage =  root.findViewById(R.id.textViewMessageDialogSites);
    mListView = root.findViewById(R.id.listViewDialogSites);
    buttonXDialogRetrieveSites = root.findViewById(R.id.buttonXDialogRetrieveSites);
    // The close button only dismisses; the item listener alone reports a choice.
    buttonXDialogRetrieveSites.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    SitesAdapter sitesAdapter = new SitesAdapter(getActivity(), mSites, 0, false);
    mListView.setAdapter(sitesAdapter);
    mListView.setOnItemClickListener(mOnItemClickListener);
    // Back presses and outside touches are ignored; the close button or a pause are the only ways
    // out.
    setCancelable(false);
    //taking fonts
    Typeface latoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
    Typeface latoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

    //setting fonts for dialog's views
    mTextViewTitle.setTypeface(latoBold);
    mTextViewMessage.setTypeface(latoRegular);


    // Only non-default design controllers restyle the background and both texts.
    DesignController designController = DesignController.getInstance(getActivity());
    if (!(designController instanceof DefaultDesignController)) {
      designController.setScreenBackground(root);
      designController.setGeneralTextColor(mTextViewTitle);
      designController.setGeneralTextColor(mTextViewMessage);
    }

    return root;
  }

  /**
   * removes the window title and makes the window background transparent
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Dialog dialog = getDialog();

    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  @Override
  public void onPause() {
    super.onPause();
    // The dialog closes whenever the fragment pauses, so it does not come back after the app
    // returns to the foreground.
    dismiss();
  }
}
