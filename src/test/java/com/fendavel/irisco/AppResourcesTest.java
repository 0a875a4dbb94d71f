package com.fendavel.irisco;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The build links the app's resources: Robolectric loads them and inflates one of the app's layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppResourcesTest {

    @Test
    public void inflatesAnAppLayoutWithItsStrings() {
        Application app = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(app).inflate(R.layout.fragment_device_rooted_msg, null);
        TextView rooted = view.findViewById(R.id.textViewDeviceAppearsToBeRooted);
        assertEquals(app.getString(R.string.device_appears_to_be_rooted), rooted.getText().toString());
        assertEquals("HomeGuard does not support rooted devices.",
                app.getString(com.homeguard.R.string.app_does_not_support_rooted_devices, app.getString(R.string.name_of_app)));
    }
}
