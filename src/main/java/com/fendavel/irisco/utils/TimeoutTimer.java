/*
 * Starts a CountDownTimer as soon as it is constructed. When the timer finishes, the stored
 * runnable is posted to the main looper. Its ticks are ignored. cancel runs on the main thread,
 * where it drops the runnable and stops the timer.
 */
package com.fendavel.irisco.utils;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

public class TimeoutTimer {

	private CountDownTimer timer;
	private Runnable timeOut;
	
	public TimeoutTimer(long timeout, final Runnable timeOut) {
		this.timeOut = timeOut;
		// Only the finish matters, so the interval is simply the full timeout.
		this.timer = new CountDownTimer(timeout, timeout) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				//do nothing
			}
			
			@Override
			public void onFinish() {
				// Reads the field, not the constructor argument, so a cancel that has already run
				// suppresses the callback; posting moves it onto the main thread.
				if (TimeoutTimer.this.timeOut != null)
					new Handler(Looper.getMainLooper()).post(TimeoutTimer.this.timeOut);
			}
		};
		timer.start();
	}

    public TimeoutTimer(long timeout, long intervalCount, final Runnable timeOut) {
        this.timeOut = timeOut;
        this.timer = new CountDownTimer(timeout, intervalCount) {

            @Override
            public void onTick(long millisUntilFinished) {
                //do nothing
            }

            @Override
            public void onFinish() {
                if (TimeoutTimer.this.timeOut != null)
                    new Handler(Looper.getMainLooper()).post(TimeoutTimer.this.timeOut);
            }
        };
        timer.start();
    }

    public void cancel() {
		// The cancel is posted, so a timeout already queued on the main thread can still run
		// before it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				if (timer != null) {
					timeOut = null;
					timer.cancel();
				}
			}
		});
	}

}
