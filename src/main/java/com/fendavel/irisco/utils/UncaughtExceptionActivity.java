/*
 * Crash screen that shows a stack trace passed in through the "uncaughtexstack" intent extra. It
 * offers two actions: share the trace as plain text through a system chooser, or close the screen.
 * It registers itself with the application as the current activity while it is started.
 */
package com.fendavel.irisco.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;

public class UncaughtExceptionActivity extends AppCompatActivity
{
	private String mExceptionContent;
	private TextView mTextViewCont;
	private Button mButtonSend;
	private Button mButtonClose;
	/**
	 * Added after the trace, so the message body reads as the trace followed by this prompt.
	 */
	private final String EMAIL_HEADER = "\n Please describe what you were doing when this happened: \n";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uncaughtexactivity);
		
		mTextViewCont   = (TextView) findViewById(R.id.textViewContentUncaughtEx); 
		mButtonSend  = (Button) findViewById(R.id.buttonSendEmailUncaughtEx);
		mButtonClose = (Button) findViewById(R.id.buttonCloseUncaughtEx);

		Intent intent = getIntent();
		// extract the stack trace passed by the exception handler
		mExceptionContent = intent.getStringExtra("uncaughtexstack");
		
		// The text shown here is the same string the send button later puts in the message body.
		mTextViewCont.setText(mExceptionContent);
		
		mButtonSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "<enter email address>" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.name_of_app));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mExceptionContent + EMAIL_HEADER);
				// The chooser lets the user pick which app sends the message.
				startActivity(Intent.createChooser(emailIntent, "Send e-mail"));
			}
		});
		mButtonClose.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});		
		
	}

    @Override
    protected void onStart() {
        super.onStart();
        ((RiscoApplication)getApplicationContext()).setCurrentActivity(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the current activity only if it is still this one, so a newer activity that
        // registered in its own onStart is not wiped when this one stops later.
        if(((RiscoApplication)getApplicationContext()).getCurrentActivity() == this){
            ((RiscoApplication)getApplicationContext()).setCurrentActivity(null);
        }
    }
}
