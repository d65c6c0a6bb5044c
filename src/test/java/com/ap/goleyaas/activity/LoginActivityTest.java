/*
 * Exercises LoginActivity's two-step sign-in. sendPhone opens the screen, submits
 * AppTestSupport.PHONE and waits until the phone layout is gone and the code layout is shown. The
 * tests then confirm a wrong code and a right one, feed SMS intents built by deliverPdu through
 * SmsReceiver, and drive CountDownBroadcastService's countdown on the main looper. Results are
 * read from the started activity, the latest toast, AppPrefs under "GOLEYAS" and the server's own
 * record of registered phones.
 */
package com.ap.goleyaas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.CountDownBroadcastService;
import com.ap.goleyaas.SmsReceiver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.cache.AppState;
import common.prefs.AppPrefs;

/** Sign-in by phone and SMS code through LoginActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The request key that AppTestSupport.count tallies, used to show the resend button sends a
     * new registration.
     */
    static final String REGISTER = "POST /api/MediaApi/UserRegister";

    /** Opens the sign-in screen, sends the phone number and waits for the code entry. */
    static LoginActivity sendPhone() {
        AppTestSupport.startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, login.codeLayout.getVisibility());
        login.phoneEditText.setText(AppTestSupport.PHONE);
        login.sendButton.performClick();
        assertTrue(AppTestSupport.waitFor(() -> login.codeLayout.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, login.phoneLayout.getVisibility());
        return login;
    }

    /**
     * Only peeks, so the started intent stays queued for later checks, and it returns false while
     * nothing has been started.
     */
    static boolean opened(LoginActivity login, Class<?> activity) {
        Intent next = shadowOf(login).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(activity.getName());
    }

    /** A GSM SMS-DELIVER PDU from +989123456789 with a UCS-2 body, as the radio hands it over. */
    static byte[] deliverPdu(String body) {
        // The fixed header's last byte is the body length, written just before the body. UTF-16BE
        // gives two bytes per character, so a 10-character body adds 20 bytes and a length byte of
        // 20.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x0c, (byte) 0x91, (byte) 0x89, 0x19, 0x32, 0x54, 0x76, (byte) 0x98,
                0x00, 0x08, 0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00, (byte) text.length});
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    static void receiveSms(String body) {
        // Calls onReceive directly with the extras the platform supplies, "pdus" as an array of
        // PDUs and the "3gpp" format, so no broadcast registration is involved.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu(body)}).putExtra("format", "3gpp");
        new SmsReceiver().onReceive(RuntimeEnvironment.getApplication(), sms);
    }

    @Test
    public void phoneAndCodeSignInAndOpenHomeAfterAWrongCodeIsRefused() {
        LoginActivity login = sendPhone();
        String code = AppTestSupport.server.codeFor(AppTestSupport.PHONE);
        Context app = RuntimeEnvironment.getApplication();

        // Picks whichever of two fixed six-digit codes differs from the real one, so this first
        // attempt is always wrong.
        login.codeEditText.setText(code.equals("123456") ? "654321" : "123456");
        login.confirmButton.performClick();
        assertTrue(AppTestSupport.waitFor(() -> "کد تایید اشتباه است".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // A refused code must leave the registered flag unset.
        assertFalse(AppPrefs.getBoolean(app, "GOLEYAS", "IS_REGISTARED"));

        // Typed on a Persian keyboard.
        login.codeEditText.setText(AppState.localizeDigits(code));
        login.confirmButton.performClick();
        assertTrue(AppTestSupport.waitFor(() -> opened(login, MainActivity.class)));
        assertTrue(login.isFinishing());
        assertTrue(AppPrefs.getBoolean(app, "GOLEYAS", "IS_REGISTARED"));
        assertEquals(AppTestSupport.PHONE, AppPrefs.getString(app, "GOLEYAS", "phone"));
        assertEquals("کاربر", AppPrefs.getString(app, "GOLEYAS", "name"));
        assertEquals("۴۵۶۷", AppPrefs.getString(app, "GOLEYAS", "family"));
        assertTrue(AppTestSupport.server.isRegistered(AppTestSupport.PHONE));
    }

    @Test
    public void smsWithTheAppsPhraseFillsTheCodeAndConfirms() {
        LoginActivity login = sendPhone();
        String code = AppTestSupport.server.codeFor(AppTestSupport.PHONE);

        // This body lacks the app's phrase, so even after the main looper is idled the code field
        // must stay empty.
        receiveSms("کد شما " + code);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", login.codeEditText.getText().toString());

        receiveSms("کد ورود شما به برنامه گل یاس: " + code);
        // The message with the phrase fills the field without any idling, and confirmation then
        // proceeds on its own to MainActivity.
        assertEquals(code, login.codeEditText.getText().toString());
        assertTrue(AppTestSupport.waitFor(() -> opened(login, MainActivity.class)));
    }

    @Test
    public void countdownTicksAndResendIsPossibleWhenItFinishes() {
        LoginActivity login = sendPhone();
        // sendPhone only requested the service. The intent shows the request, but nothing ran the
        // service, so the test creates it itself below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CountDownBroadcastService.class.getName(), started.getComponent().getClassName());
        assertFalse(login.resendButton.isEnabled());

        Robolectric.buildService(CountDownBroadcastService.class).create();
        // After 1.5 s of looper time, the label shows 01:59 in Persian digits and resend stays
        // disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("۰۱:۵۹", login.countdownText.getText().toString());
        assertFalse(login.resendButton.isEnabled());

        // A further 120 s runs the countdown out: the label reads 00:00 and resend becomes
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("۰۰:۰۰", login.countdownText.getText().toString());
        assertTrue(login.resendButton.isEnabled());
        int before = AppTestSupport.count(REGISTER);
        login.resendButton.performClick();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.count(REGISTER) == before + 1));
    }
}
