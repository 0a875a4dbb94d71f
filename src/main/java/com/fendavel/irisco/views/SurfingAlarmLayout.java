package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main screen's alarm overlay (R.layout.surfing_alarm_layout). It covers the screen while an
 * alarm is on; its arrow slides it down until only the alarm bar shows (minimized) and back up.
 * Screens that play video listen through SurfingAlarmLayoutListener so that only one of them plays.
 */
public class SurfingAlarmLayout extends RelativeLayout {

    /**
     * Told when the alarm view comes up over the screens and when it goes away.
     */
    public interface SurfingAlarmLayoutListener {
        void alarmViewShown();

        void alarmViewHidden();
    }

    private static final List<SurfingAlarmLayoutListener> sListeners = new CopyOnWriteArrayList<>();

    private boolean mMinimized;
    private FragmentManager mFragmentManager;

    public SurfingAlarmLayout(Context context) {
        this(context, null);
    }

    public SurfingAlarmLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.surfing_alarm_layout, this);
        findViewById(R.id.imageButtonAlarmArrow).setOnClickListener(v -> {
            if (mMinimized) {
                maximize();
                notifyChange(true);
            } else {
                minimize();
                notifyChange(false);
            }
        });
    }

    /**
     * The fragment manager of the activity that hosts the alarm's camera fragment.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Slides the overlay back over the whole screen.
     */
    public void maximize() {
        mMinimized = false;
        setTranslationY(0);
        findViewById(R.id.imageButtonAlarmArrow).setRotation(0);
    }

    /**
     * Slides the overlay down so that only the alarm bar stays on the screen.
     */
    public void minimize() {
        mMinimized = true;
        View bar = findViewById(R.id.textViewAlarmActivated);
        setTranslationY(Math.max(0, getHeight() - bar.getHeight()));
        findViewById(R.id.imageButtonAlarmArrow).setRotation(180);
    }

    public boolean isMinimized() {
        return mMinimized;
    }

    /**
     * Tells every listener that the alarm view was shown (true) or hidden (false).
     */
    public static void notifyChange(boolean shown) {
        for (SurfingAlarmLayoutListener listener : sListeners) {
            if (shown) {
                listener.alarmViewShown();
            } else {
                listener.alarmViewHidden();
            }
        }
    }

    public static void addSurfingAlarmLayoutListener(SurfingAlarmLayoutListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeSurfingAlarmLayoutListener(SurfingAlarmLayoutListener listener) {
        sListeners.remove(listener);
    }
}
