package com.fendavel.irisco.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.fendavel.irisco.MainScreen;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/** The installer company's details of the site, and writing to it, from the cloud stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class DialogCompanyTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheCompanyAndWritesToIt() {
        MainScreen main = (MainScreen) host.top();
        // The dialog is built from the company that RGSystem holds for the picked site, so it
        // relies on setUp having finished pickSite.
        DialogCompany.newINSTANCE(RGSystem.getInstance().getSiteDetails().getCompany())
                .show(main.getSupportFragmentManager(), null);
        host.settle();
        // Passing host.screen() as the message prints what was on screen if the company name is
        // missing.
        assertNotNull(host.screen(), host.find("Acme Alarms"));
        assertNotNull(host.find("+442079460999"));
        host.tap("support@acme.example");
        // The last intent handed to another app is the one that the e-mail tap started:
        // ACTION_VIEW with a mailto URI that carries the address in its to parameter.
        Intent mail = host.externalIntents().get(host.externalIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:?to=support@acme.example", mail.getDataString());
    }
}
