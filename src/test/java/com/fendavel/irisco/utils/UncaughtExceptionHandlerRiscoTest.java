/*
 * Checks that after launch the main thread carries the app's own uncaught-exception handler, and
 * that this handler turns an exception into the crash screen showing the exception's message,
 * which its close button then leaves.
 */
package com.fendavel.irisco.utils;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fendavel.irisco.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * A crash of the main thread opens the crash report screen with the stack trace, through the
 * handler the application installs.
 */
@RunWith(RobolectricTestRunner.class)
public class UncaughtExceptionHandlerRiscoTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashScreen() {
        // The launch in setUp has already run, so the main thread's handler is the one the app
        // set. Calling it directly, instead of throwing, lets the test go on past the crash.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        assertTrue(handler instanceof UncaughtExceptionHandlerRisco);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("host crash"));
        // settle lets the activity the handler started come up before top() is read.
        host.settle();
        assertTrue(host.screen(), host.top() instanceof UncaughtExceptionActivity);
        TextView content = host.top().findViewById(R.id.textViewContentUncaughtEx);
        // The message of the exception passed in must appear in the shown trace.
        assertTrue(content.getText().toString().contains("host crash"));
        host.tap("buttonCloseUncaughtEx");
        assertTrue(host.screen(), !(host.top() instanceof UncaughtExceptionActivity));
    }
}
