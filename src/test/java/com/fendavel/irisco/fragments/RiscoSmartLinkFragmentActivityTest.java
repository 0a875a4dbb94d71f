/*
 * Runs the e-mail link flows (password reset, account verification, self-registration and owner
 * invitations) through the app host against its cloud. host.cloud.lastMail returns the newest link
 * sent to an address, and host.openLink opens it in the app. Each test launches a fresh host and
 * stops it afterwards. Several tests recreate the top activity and then check that the address is
 * still shown and that a resend yields a link different from the first. Account state is read
 * through CloudAccounts.
 */
package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudAccounts;
import stub.host.AppHost;

/**
 * The jobs that go through an e-mail link (RiscoSmartLinksHandler), against the cloud stand-in,
 * which "mails" the links it makes.
 */
@RunWith(RobolectricTestRunner.class)
public class RiscoSmartLinkFragmentActivityTest {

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
    public void forgottenPasswordIsResetFromTheMailedLink() {
        host.tap("textViewForgotPasswordLogin");
        host.type("editTextEmailForgotPassword", "owner@example.com");
        host.tap("buttonResetPassword");
        host.tap("imageButtonActionComplete");
        // The confirmation text is the email_verification_1 string formatted with the address the
        // reset was asked for.
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.email_verification_1, "owner@example.com")));
        String link = host.cloud.lastMail("owner@example.com");
        // The reset request must have produced a mail before its link can be opened.
        assertNotNull(link);
        host.openLink(link);
        // Two wrong tries come in order: a mismatch first, then a matching pair that fails the
        // password criteria. This way each error message is checked on its own.
        host.type("editTextNewDialogChangePassword", "short");
        host.type("editTextConfirmDialogChangePassword", "other");
        host.tap("buttonPositiveDialogChangePassword");
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.password_did_not_match_with_confirm_password)));
        host.type("editTextConfirmDialogChangePassword", "short");
        host.tap("buttonPositiveDialogChangePassword");
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.password_criteria_failed)));
        host.type("editTextNewDialogChangePassword", "Renewed#1234");
        host.type("editTextConfirmDialogChangePassword", "Renewed#1234");
        host.tap("buttonPositiveDialogChangePassword");
        host.tap("buttonOk");
        // After OK the app must be back on LoginActivity. Signing in with the new password and
        // reaching the sites list proves the change took.
        assertTrue(host.screen(), host.top() instanceof LoginActivity);
        host.signIn("owner@example.com", "Renewed#1234");
        assertNotNull(host.screen(), host.find("listViewSitesFragment"));
    }

    @Test
    public void theResetMailIsResentToTheSameAddressAfterTheScreenIsTurned() {
        host.tap("textViewForgotPasswordLogin");
        host.type("editTextEmailForgotPassword", "owner@example.com");
        host.tap("buttonResetPassword");
        host.tap("imageButtonActionComplete");
        String first = host.cloud.lastMail("owner@example.com");
        host.top().recreate();
        host.settle();
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.email_verification_1, "owner@example.com")));
        host.tap("textViewResendVerificationEmail");
        assertNotNull(first);
        // Unequal strings show that a new, different link was mailed; equal ones would mean
        // nothing new was sent.
        assertFalse(first.equals(host.cloud.lastMail("owner@example.com")));
    }

    /** The legacy account asks to verify its e-mail as leo@example.com: a link is mailed there. */
    private void askToVerifyAsLeo() {
        host.signIn("legacy@example.com", "Legacy1234");
        host.tap("buttonVerifyDialogVerifyYourAccount");
        host.type("editTextEmailVerifyYourAccountEmail", "leo@example.com");
        host.tap("buttonNextVerifyYourAccountEmail");
    }

    @Test
    public void unverifiedAccountIsVerifiedFromTheMailedLink() {
        askToVerifyAsLeo();
        String link = host.cloud.lastMail("leo@example.com");
        host.tap("buttonCloseVerifyYourAccount");
        host.openLink(link);
        host.tap("buttonContinueEmailVerificationSucceeded");
        // the stored name is offered as first name and surname
        assertEquals(host.screen(), "Leo", ((TextView) host.find("editTextNameVerifyYourDetails")).getText().toString());
        assertEquals("Legacy", ((TextView) host.find("editTextSurNameVerifyYourDetails")).getText().toString());
        host.tap("buttonNextVerifyYourDetails");
        host.tap("text_view_country");
        // No country is tapped between opening the list and OK.
        host.tap("OK");
        host.tap("buttonNextRegisterFlow");
        host.tap("check_box_read_instruction_part0");
        // The consent step is passed with the instruction box ticked and radio_button_no chosen;
        // the same three taps recur in every registration path.
        host.tap("radio_button_no");
        host.tap("buttonNextGDPR");
        assertNotNull(host.screen(), host.find("buttonNextAccountVerified"));
        assertTrue(CloudAccounts.account(host.cloud, "leo@example.com").optBoolean("emailVerified"));
    }

    @Test
    public void resendingTheVerificationMailSendsANewLink() {
        askToVerifyAsLeo();
        String first = host.cloud.lastMail("leo@example.com");
        host.tap("buttonResendVerifyYourAccount");
        assertNotNull(host.screen(), host.find("textViewResendVerificationEmailFragment"));
        // This null check comes after the resend, but it still guards the equals call below from a
        // null first.
        assertNotNull(first);
        assertFalse(first.equals(host.cloud.lastMail("leo@example.com")));
    }

    @Test
    public void theVerificationMailIsResentToTheSameAddressAfterTheScreenIsTurned() {
        askToVerifyAsLeo();
        String first = host.cloud.lastMail("leo@example.com");
        host.top().recreate();
        host.settle();
        assertEquals(host.screen(), "leo@example.com", ((TextView) host.find("textViewEmailVerifyYourAccount")).getText().toString());
        host.tap("buttonResendVerifyYourAccount");
        assertNotNull(first);
        assertFalse(first.equals(host.cloud.lastMail("leo@example.com")));
    }

    private void registerNora() {
        // null means the phone is left as first typed.
        registerNora(null);
    }

    /** Nora registers herself; with a new phone, she goes back from the address step and changes hers to it. */
    private void registerNora(String newPhone) {
        host.tap("textViewRegisterLogin");
        host.type("editTextEmailVerifyYourDetails", "nora@example.com");
        host.type("editTextPassWordVerifyYourDetails", "Nora#1234");
        host.type("editTextPassWordConfirmVerifyYourDetails", "Nora#1234");
        host.type("editTextNameVerifyYourDetails", "Nora");
        host.type("editTextSurNameVerifyYourDetails", "North");
        host.type("editTextPhoneVerifyYourDetails", "+441234567890");
        host.tap("buttonNextRegisterFlow");
        // back returns from the address step to the identity step. Only the phone is retyped
        // there; the other fields are expected to keep their values for the second Next.
        if (newPhone != null) {
            host.back();
            host.type("editTextPhoneVerifyYourDetails", newPhone);
            host.tap("buttonNextRegisterFlow");
        }
        host.tap("text_view_country");
        host.tap("OK");
        host.type("editTextCityVerifyYourDetailsAddress", "Leeds");
        host.type("editTextAddressVerifyYourDetailsAddress", "2 Low Road");
        host.type("editTextZipCodeVerifyYourDetailsAddress", "LS1 1AA");
        host.tap("buttonNextRegisterFlow");
        host.tap("check_box_read_instruction_part0");
        host.tap("radio_button_no");
        host.tap("buttonNextGDPR");
        host.type("editTextSiteNameNewSite", "Flat");
        host.tap("text_view_product_type");
        host.tap("OK");
        host.type("editTextProductIDNewSite", "100200300400500");
        host.type("editTextPinCodeNewSite", "5555");
        host.tap("text_view_time_zone");
        host.tap("OK");
        // The new site Flat is checked in the cloud only after the mailed link is opened.
        host.tap("buttonNextNewSite");
    }

    @Test
    public void selfRegistrationIsConfirmedFromTheMailedLink() {
        registerNora();
        // Before the link is opened, the account already exists but is not verified; optBoolean
        // needs a non-null account here.
        assertFalse(CloudAccounts.account(host.cloud, "nora@example.com").optBoolean("emailVerified"));
        String link = host.cloud.lastMail("nora@example.com");
        host.tap("buttonCloseVerifyYourAccount");
        host.openLink(link);
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.registration_succeeded)));
        assertTrue(CloudAccounts.account(host.cloud, "nora@example.com").optBoolean("emailVerified"));
        assertTrue(CloudAccounts.siteNames(host.cloud, "nora@example.com").contains("Flat"));
        host.tap("alertPositiveButton");
        assertTrue(host.screen(), host.top() instanceof LoginActivity);
        // Register is tapped again to check that the registration screen opens after a completed
        // registration.
        host.tap("textViewRegisterLogin");
        assertNotNull(host.screen(), host.find("editTextEmailVerifyYourDetails"));
    }

    @Test
    public void resendingTheRegistrationMailSendsANewLink() {
        registerNora();
        String first = host.cloud.lastMail("nora@example.com");
        host.tap("buttonResendVerifyYourAccount");
        assertNotNull(host.screen(), host.find("textViewResendVerificationEmailFragment"));
        assertFalse(first.equals(host.cloud.lastMail("nora@example.com")));
    }

    @Test
    public void aPhoneChangedOnTheWayBackIsTheOneRegistered() {
        registerNora("+449876543210");
        // The stored phone1 must be the retyped number, not the first one typed, +441234567890.
        assertEquals("+449876543210", CloudAccounts.account(host.cloud, "nora@example.com").optJSONObject("location").optString("phone1"));
    }

    @Test
    public void theRegistrationMailIsResentToTheSameAddressAfterTheScreenIsTurned() {
        registerNora();
        String first = host.cloud.lastMail("nora@example.com");
        host.top().recreate();
        host.settle();
        assertEquals(host.screen(), "nora@example.com", ((TextView) host.find("textViewEmailVerifyYourAccount")).getText().toString());
        host.tap("buttonResendVerifyYourAccount");
        assertNotNull(host.screen(), host.find("textViewResendVerificationEmailFragment"));
        assertFalse(first.equals(host.cloud.lastMail("nora@example.com")));
    }

    @Test
    public void ownerInvitationIsAcceptedFromTheMailedLink() {
        assertNull(CloudAccounts.account(host.cloud, "new.user@example.com"));
        host.openLink(host.cloud.lastMail("new.user@example.com"));
        // The first step of the invitation takes no input before Next; password, phone and address
        // are typed on the steps after it.
        host.tap("buttonNextRegisterFlow");
        host.type("editTextPassWordVerifyYourDetails", "Nina#1234");
        host.type("editTextPassWordConfirmVerifyYourDetails", "Nina#1234");
        host.type("editTextPhoneVerifyYourDetails", "+441112223334");
        host.tap("text_view_country");
        host.tap("OK");
        host.type("editTextCityVerifyYourDetailsAddress", "York");
        host.type("editTextAddressVerifyYourDetailsAddress", "3 Mid Lane");
        host.type("editTextZipCodeVerifyYourDetailsAddress", "YO1 1AA");
        host.tap("buttonNextRegisterFlow");
        host.tap("check_box_read_instruction_part0");
        host.tap("radio_button_no");
        host.tap("buttonNextGDPR");
        JSONObject account = CloudAccounts.account(host.cloud, "new.user@example.com");
        assertEquals("York", account.optJSONObject("location").optString("town"));
        // Accepting the invitation sets the new account's town and gives it site Home.
        assertTrue(CloudAccounts.siteNames(host.cloud, "new.user@example.com").contains("Home"));
    }

    @Test
    public void theInvitationKeepsItsStepWhenTheAppComesBack() {
        host.openLink(host.cloud.lastMail("new.user@example.com"));
        host.tap("buttonNextRegisterFlow");
        host.type("editTextPassWordVerifyYourDetails", "Nina#1234");
        // After host.wifi with Doorbell-0002, the identity step must still be present and still
        // hold the typed password.
        host.wifi("Doorbell-0002");
        TextView password = (TextView) host.find("editTextPassWordVerifyYourDetails");
        assertNotNull(host.screen(), password);
        assertEquals("Nina#1234", password.getText().toString());
    }

    /** The identity step opened with an invitation's key, as its arguments allow (no flow opens it yet). */
    @Test
    public void theIdentityStepOfAnInvitationTakesTheInvitedAddressBackAndKeepsWhatIsTyped() {
        host.tap("textViewRegisterLogin");
        Bundle arguments = new Bundle();
        // The key is the v query parameter of the mailed invitation link, passed under
        // invitationIdentifier.
        arguments.putString("invitationIdentifier", Uri.parse(host.cloud.lastMail("new.user@example.com")).getQueryParameter("v"));
        Fragment identity = new RegisterUserIdentifyInfoFragment();
        identity.setArguments(arguments);
        ((FragmentActivity) host.top()).getSupportFragmentManager().beginTransaction().replace(R.id.relativeLayoutRootLogin, identity).commit();
        // settle runs the transaction, since commit only schedules it.
        host.settle();
        // The invitation fills in the invited name, Nina.
        assertEquals(host.screen(), "Nina", ((TextView) host.find("editTextNameVerifyYourDetails")).getText().toString());
        host.type("editTextPhoneVerifyYourDetails", "+441112223334");
        host.type("editTextPassWordVerifyYourDetails", "Nina#1234");
        host.type("editTextPassWordConfirmVerifyYourDetails", "Nina#1234");
        // an address the cloud refuses, then the invited one again
        host.type("editTextEmailVerifyYourDetails", "owner@example.com");
        host.tap("buttonOkDialogErrorMessage");
        host.type("editTextEmailVerifyYourDetails", "new.user@example.com");
        host.tap("buttonNextRegisterFlow");
        assertNotNull(host.screen(), host.find("editTextCityVerifyYourDetailsAddress"));
        // Going back from the address step must show the phone typed earlier.
        host.back();
        assertEquals(host.screen(), "+441112223334", ((TextView) host.find("editTextPhoneVerifyYourDetails")).getText().toString());
    }
}
