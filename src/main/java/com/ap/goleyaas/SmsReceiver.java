/*
 * Scans incoming SMS messages for a fixed phrase. When the phrase is present, it copies the first
 * six-digit run into the login screen's code field and triggers its confirm button. It relies on
 * the login activity's static instance being set, and failures inside that step are caught and
 * printed.
 */
package com.ap.goleyaas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.ap.goleyaas.activity.LoginActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

    public Pattern otpPattern;

    public SmsReceiver() {
        // The empty alternative lets a match start anywhere, so find() returns the first six
        // consecutive digits; in a body ending in 1234567 it yields 123456.
        otpPattern = Pattern.compile("(|^)\\d{6}");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] pdus = (Object[]) extras.get("pdus");

        for (int i = 0; i < pdus.length; i++) {
            byte[] pdu = (byte[]) pdus[i];
            SmsMessage message = SmsMessage.createFromPdu(pdu);

            String text = message.getMessageBody();

            if (text != null) {

                try {
                    if (text.contains("برنامه گل یاس")) {
                        Matcher matcher = otpPattern.matcher(text);
                        if (matcher.find()) {
                            text = matcher.group();
                            LoginActivity.instance.codeEditText.setText(text);
                            LoginActivity.instance.confirmButton.performClick();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
