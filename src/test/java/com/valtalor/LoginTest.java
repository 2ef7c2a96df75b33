/*
 * Drives the login, OTP and sign-up screens under Robolectric the way a user taps through them,
 * with Shop started again before every test. The helpers chain the flow. submit types a number on
 * LoginActivity and returns the OtpActivity it starts, enter types a code and presses Enter, and
 * signupScreen runs both for an unregistered number and then waits for the area spinner to fill.
 * Assertions read three things: the SessionManager, the raw preferences, and what Shop reports
 * through textedTo and call. SmsReceiver.code is static and carries over between tests, so setUp
 * empties it before each one.
 */
package com.valtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.receiver.SmsReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Login by mobile number and one-time code, registration, and the code taken from an SMS. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A number Shop already has an account for; its login yields user id 1.
     */
    private static final String ASHA = "9876543210";
    /**
     * A number with no account, so entering its code leads to SignupActivity rather than
     * MainActivity.
     */
    private static final String NEW_NUMBER = "9000000001";
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        Shop.start();
        // Static, so without this a code stored by an earlier test's broadcast would be filled
        // into the next OtpActivity's field.
        SmsReceiver.code = "";
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    /**
     * setText replaces the whole field at once, so no key events are involved, but text-change
     * listeners on the field still run.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** LoginActivity with the number submitted; the OTP screen it opens. */
    private static OtpActivity submit(String mobile) throws Exception {
        // setupActivity runs create, start and resume, so the layout and its click listeners exist
        // before anything is typed.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.editTextMobile, mobile);
        login.findViewById(R.id.buttonSubmit).performClick();
        // Returns the OtpActivity that Shop.next finds started from the login screen; its intent
        // carries what LoginActivity passed on.
        return Shop.next(login, OtpActivity.class);
    }

    private static void enter(OtpActivity otp, String code) {
        // The field is filled before the click because the Enter handler reads the code at the
        // moment it runs.
        type(otp, R.id.otp, code);
        otp.findViewById(R.id.buttonEnter).performClick();
    }

    /** The sign-up screen of a new number whose code was entered, its areas loaded. */
    private static SignupActivity signupScreen() throws Exception {
        // NEW_NUMBER has no account, so the correct code opens the sign-up screen instead of home.
        OtpActivity otp = submit(NEW_NUMBER);
        enter(otp, Shop.textedTo(NEW_NUMBER));
        final SignupActivity signup = Shop.next(otp, SignupActivity.class);
        // The areas arrive asynchronously and the adapter starts empty, so selecting an area
        // before this wait would find nothing to select.
        Shop.waitFor(() -> ((Spinner) signup.findViewById(R.id.NewAre)).getAdapter().getCount() > 0);
        return signup;
    }

    @Test
    public void theRightCodeLogsARegisteredNumberIn() throws Exception {
        OtpActivity otp = submit(ASHA);
        // The OTP screen must receive the login answer as the data extra before the code is
        // checked.
        assertTrue(otp.getIntent().hasExtra("data"));
        enter(otp, Shop.textedTo(ASHA));

        Shop.next(otp, MainActivity.class);
        assertTrue(session.isLogin());
        // User id 1 and the mobile come back through SessionManager; the names are read from the
        // preferences file under f_name and l_name.
        assertEquals("1", session.getUserId());
        assertEquals(ASHA, session.getMobile());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VALTALOR_PREFERNCE", Context.MODE_PRIVATE);
        assertEquals("Asha", prefs.getString("f_name", null));
        assertEquals("Rao", prefs.getString("l_name", null));
    }

    @Test
    public void aWrongCodeLogsNobodyIn() throws Exception {
        OtpActivity otp = submit(ASHA);
        // Prefixing x yields a string that cannot equal the texted code, whatever its digits are.
        enter(otp, "x" + Shop.textedTo(ASHA));

        assertEquals(Constants.MSG_INVALID_OTP, Shop.dialogMessage());
        assertFalse(session.isLogin());
        // No activity was started, so a failed code leaves the user on the OTP screen.
        assertNull(shadowOf(otp).getNextStartedActivity());
    }

    @Test
    public void anInvalidNumberIsRefusedAndNothingSent() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Each number breaks a different rule: empty, 7 digits (too short), 14 digits (too long),
        // and 10 digits starting with 0, which shows that a leading 0 is refused even at the right
        // length.
        for (String number : new String[] {"", "9876543", "98765432101234", "0987654321"}) {
            type(login, R.id.editTextMobile, number);
            login.findViewById(R.id.buttonSubmit).performClick();
            // The number is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals(number, Constants.MSG_INVALID_NUMBER, Shop.dialogMessage());
            // Dismissed so that each pass starts with no dialog showing and reads the message its
            // own click produced.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Runs any delayed work the clicks posted, so a request that slipped past the check would
        // have started an activity or texted a code before the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertNull(shadowOf(login).getNextStartedActivity());
        // Nothing reached Shop for the last number, so the refusal happens before any request is
        // sent.
        assertNull(Shop.textedTo("0987654321"));
    }

    @Test
    public void skipForNowOpensTheHomeLoggedOut() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.textSkip).performClick();

        Shop.next(login, MainActivity.class);
        // Finishing takes the login screen off the back stack, so Back from home does not return
        // to it.
        assertTrue(login.isFinishing());
        assertFalse(session.isLogin());
    }

    @Test
    public void backOnTheCodeScreenReturnsToLogin() throws Exception {
        OtpActivity otp = submit(ASHA);
        otp.findViewById(R.id.imageBack).performClick();

        Shop.next(otp, LoginActivity.class);
        // The OTP screen closes rather than staying beneath the new login screen.
        assertTrue(otp.isFinishing());
    }

    @Test
    public void aNewNumberRegistersThroughTheSignupForm() throws Exception {
        SignupActivity signup = signupScreen();
        Spinner areas = (Spinner) signup.findViewById(R.id.NewAre);
        // The number carries over from the OTP step into the sign-up mobile field.
        assertEquals(NEW_NUMBER, ((EditText) signup.findViewById(R.id.EditTextMobile)).getText().toString());
        // Shop offers four areas and none is chosen yet: the position is -1 and the spinner's
        // shown view is hidden.
        assertEquals(4, areas.getAdapter().getCount());
        assertEquals(-1, areas.getSelectedItemPosition());
        assertEquals(View.INVISIBLE, areas.getSelectedView().getVisibility());

        type(signup, R.id.EditTextName, "Meera");
        type(signup, R.id.EditTextLastName, "Nair");
        // Position 2 is Station Road, the area name the saved address must record.
        areas.setSelection(2);
        type(signup, R.id.EditTextAddress, "7 River Lane");
        type(signup, R.id.EditTextLandMark, "By the bridge");
        signup.findViewById(R.id.loginbutton).performClick();

        Shop.next(signup, MainActivity.class);
        assertTrue(session.isLogin());
        assertEquals(NEW_NUMBER, session.getMobile());
        // The address is read back from Shop under the new user id, so this checks what the server
        // stored, not what the form shows.
        JSONObject address = Shop.call("user_addresses", "user_id", session.getUserId()).getJSONArray("data").getJSONObject(0);
        assertEquals("7 River Lane", address.getString("address"));
        assertEquals("By the bridge", address.getString("address2"));
        assertEquals("Station Road", address.getString("area"));
        // The new number now logs in with status 1, the same as a registered number.
        assertEquals(1, Shop.call("login", "mobile", NEW_NUMBER).getInt("status"));

        // another new account gets a password of its own
        final SignupActivity other = Robolectric.buildActivity(SignupActivity.class, new Intent().putExtra("mobile", "9000000005")).setup().get();
        // Started directly with a mobile extra, skipping login and OTP; the areas still have to
        // load before one can be selected.
        Shop.waitFor(() -> ((Spinner) other.findViewById(R.id.NewAre)).getAdapter().getCount() > 0);
        type(other, R.id.EditTextName, "Ravi");
        ((Spinner) other.findViewById(R.id.NewAre)).setSelection(0);
        // Last name and landmark stay empty here, so the form accepts them as optional.
        type(other, R.id.EditTextAddress, "1 Hill Road");
        other.findViewById(R.id.loginbutton).performClick();
        Shop.next(other, MainActivity.class);
        // Two accounts made through the same form must end up with different passwords in Shop.
        assertNotEquals(Shop.passwordOf(NEW_NUMBER), Shop.passwordOf("9000000005"));
    }

    @Test
    public void theSignupChecksComeInOrder() throws Exception {
        SignupActivity signup = signupScreen();
        // Each starting value fails exactly one check. The name Ann and the address abc are each
        // one character short, since Anna and abcd pass. The mobile 12345 is never corrected.
        type(signup, R.id.EditTextName, "Ann");
        type(signup, R.id.EditTextAddress, "abc");
        type(signup, R.id.EditTextMobile, "12345");
        // The expected order of checks. Each pass corrects only the field whose error was just
        // shown, so the next click must report the next check in line.
        String[] messages = {Constants.MSG_ERR_NAME, Constants.MSG_ERR_AREA, Constants.MSG_ERR_ADDR, Constants.MSG_ERR_NUM};
        for (String message : messages) {
            signup.findViewById(R.id.loginbutton).performClick();
            assertEquals(message, Shop.dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            if (message.equals(Constants.MSG_ERR_NAME)) {
                type(signup, R.id.EditTextName, "Anna");
            } else if (message.equals(Constants.MSG_ERR_AREA)) {
                final Spinner areas = (Spinner) signup.findViewById(R.id.NewAre);
                areas.setSelection(0);
                // The selected view is hidden while no area is chosen and updates only after
                // layout, so the test waits until it shows.
                Shop.waitFor(() -> areas.getSelectedView().getVisibility() == View.VISIBLE);
                assertEquals("North Market", ((TextView) areas.getSelectedView()).getText().toString());
            } else if (message.equals(Constants.MSG_ERR_ADDR)) {
                type(signup, R.id.EditTextAddress, "abcd");
            }
        }
        // Because the mobile is never corrected, no sign-up reaches the server and the session
        // stays logged out.
        assertFalse(session.isLogin());
    }

    @Test
    public void aNumberAlreadyRegisteredShowsTheServersError() throws Exception {
        SignupActivity signup = signupScreen();
        type(signup, R.id.EditTextName, "Meera");
        ((Spinner) signup.findViewById(R.id.NewAre)).setSelection(0);
        type(signup, R.id.EditTextAddress, "7 River Lane");
        // The mobile field can be edited, so replacing NEW_NUMBER with ASHA sends a number Shop
        // already has; the server's own message is shown word for word.
        type(signup, R.id.EditTextMobile, ASHA);
        signup.findViewById(R.id.loginbutton).performClick();

        assertEquals("This mobile number is already registered.", Shop.dialogMessage());
        assertFalse(session.isLogin());
    }

    @Test
    public void resendGetsANewCodeAndOnlyThatOneIsAccepted() throws Exception {
        final OtpActivity otp = submit(ASHA);
        // Kept so the test can prove that the resent code differs and that this one is refused
        // afterwards.
        final String old = Shop.textedTo(ASHA);
        otp.findViewById(R.id.resend).performClick();
        // Waits for two things: a new code at Shop, and the resend's dialog closing. This keeps
        // the code entry from racing the resend request.
        Shop.waitFor(() -> !old.equals(Shop.textedTo(ASHA)) && !ShadowDialog.getLatestDialog().isShowing());

        // The earlier code is now refused, even though it was valid before the resend.
        enter(otp, old);
        assertEquals(Constants.MSG_INVALID_OTP, Shop.dialogMessage());
        assertFalse(session.isLogin());
        enter(otp, Shop.textedTo(ASHA));
        Shop.next(otp, MainActivity.class);
        assertTrue(session.isLogin());
    }

    @Test
    public void aServerErrorEndsTheWaitForANewCodeOrTheAreas() throws Exception {
        OtpActivity otp = submit(ASHA);
        // Shop now answers 403 with an empty body. The test expects this to stay in force for both
        // the resend and the area request made by the SignupActivity below, and each one's loading
        // dialog must still close.
        Shop.answerWith(403, "");
        otp.findViewById(R.id.resend).performClick();
        Shop.waitForNoLoading();

        // Started without a mobile extra; only its area request matters here.
        Robolectric.setupActivity(SignupActivity.class);
        Shop.waitForNoLoading();
    }

    @Test
    public void theCodeOfAnIncomingSmsFillsTheCodeScreen() throws Exception {
        // the code screen of a registered number, then that of a new one
        for (String number : new String[] {ASHA, NEW_NUMBER}) {
            // Delivered to SmsReceiver, which keeps just the code 4821 from the message text in
            // its static field.
            RuntimeEnvironment.getApplication().sendBroadcast(sms("Your code is 4821"));
            // Broadcasts are delivered on the main looper, which has to run before the code can be
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("4821", SmsReceiver.code);

            OtpActivity otp = submit(number);
            // The OTP screen fills its field from SmsReceiver.code and then empties it, so a later
            // screen is not filled with a code already used.
            assertEquals(number, "4821", ((EditText) otp.findViewById(R.id.otp)).getText().toString());
            assertEquals("", SmsReceiver.code);
        }
        // without leave to receive SMS, the app asks for it when it starts
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECEIVE_SMS);
        // With RECEIVE_SMS denied, starting MainActivity must request it, and it must be the first
        // permission in that request.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** SMS_RECEIVED as the phone sends it: one GSM SMS-DELIVER PDU with the text in the 7-bit alphabet. */
    private static Intent sms(String text) throws Exception {
        // The header bytes are used exactly as given; only the message text after them is built.
        byte[] header = {0x00, 0x04, 0x04, (byte) 0x81, 0x55, 0x55, 0x00, 0x00, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00};
        // stringToGsm7BitPacked puts the septet count in its first byte, followed by the packed
        // text. This is the user-data length and data that the header must be followed by.
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        byte[] pdu = new byte[header.length + body.length];
        System.arraycopy(header, 0, pdu, 0, header.length);
        System.arraycopy(body, 0, pdu, header.length, body.length);
        // The format 3gpp tells the platform to parse the PDU as GSM rather than CDMA.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu})
                .putExtra("format", "3gpp");
    }
}
