/*
 * Sending or resending posts the phone number with this activity as JsonCallback, and confirming
 * posts the number with the typed code. Every answer comes back through onJsonResult, which tells
 * the two requests apart by their URL. A successful register answer swaps the phone layout for the
 * code layout and starts CountDownBroadcastService, whose broadcasts update the mm:ss label and
 * re-enable resend when the time runs out. onDestroy unregisters the receiver, stops the service
 * and clears the static instance.
 */
package com.ap.goleyaas.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ap.goleyaas.CountDownBroadcastService;
import com.ap.goleyaas.R;

import java.util.Locale;

import app.cache.AppState;
import app.config.ServerUrl;
import app.net.callback.JsonCallback;
import common.prefs.AppPrefs;

import org.json.JSONObject;

/**
 * Registration screen: the phone number is sent to USER_REGISTER, then the code that arrives by SMS
 * (typed, or filled in by SmsReceiver through the static instance) is sent to CONFIRM_USER. A
 * confirmed user is saved in the preferences and the main screen opens.
 */
public class LoginActivity extends AppCompatActivity implements JsonCallback {
    /**
     * Set in onCreate. onDestroy clears it only while it still points to this activity, so a newer
     * LoginActivity created before an older one is destroyed keeps its reference.
     */
    public static LoginActivity instance;
    public LinearLayout phoneLayout;
    public LinearLayout codeLayout;
    public EditText phoneEditText;
    public EditText codeEditText;
    public Button sendButton;
    public Button confirmButton;
    public Button resendButton;
    public TextView countdownText;
    /**
     * Assigned on every send tap before the empty check, so a rejected tap leaves it empty. Resend
     * and confirm reuse this value instead of reading the field again.
     */
    public String phone;
    /**
     * Created and registered on the first startCountdown only. A later register answer reuses it,
     * so each broadcast reaches this activity once.
     */
    public BroadcastReceiver countdownReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        instance = this;
        phoneLayout = findViewById(R.id.phone_layout);
        codeLayout = findViewById(R.id.code_layout);
        phoneEditText = findViewById(R.id.phone_edit);
        codeEditText = findViewById(R.id.code_edit);
        sendButton = findViewById(R.id.send_button);
        confirmButton = findViewById(R.id.confirm_button);
        resendButton = findViewById(R.id.resend_button);
        countdownText = findViewById(R.id.countdown_text);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persian digits typed on the keyboard are sent as Latin digits.
                phone = AppState.delocalizeDigits(phoneEditText.getText().toString().trim());
                if (phone.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "شماره موبایل را وارد کنید", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppPrefs.registerUser(LoginActivity.this, LoginActivity.this, phone, true);
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until the countdown's finishing broadcast. It then repeats the
                // register request with the number stored by the last send tap.
                AppPrefs.registerUser(LoginActivity.this, LoginActivity.this, phone, true);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = AppState.delocalizeDigits(codeEditText.getText().toString().trim());
                if (code.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "کد تایید را وارد کنید", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The code is sent together with the stored number. A user whose code is accepted
                // is saved, then sent on to MainActivity in onJsonResult.
                AppPrefs.confirmUser(LoginActivity.this, LoginActivity.this, phone, code, true);
            }
        });
    }

    /**
     * Shows the code entry and starts the two-minute countdown; resending is possible once it ends.
     */
    public void startCountdown() {
        phoneLayout.setVisibility(View.GONE);
        codeLayout.setVisibility(View.VISIBLE);
        // Disabled here and re-enabled only by the broadcast that carries millsFinished.
        resendButton.setEnabled(false);
        if (countdownReceiver == null) {
            countdownReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The finishing flag is checked first, so an intent with both extras shows
                    // 00:00 and stops the service rather than showing the remaining time.
                    if (intent.getBooleanExtra("millsFinished", false)) {
                        countdownText.setText(AppState.localizeDigits("00:00"));
                        resendButton.setEnabled(true);
                        stopService(new Intent(LoginActivity.this, CountDownBroadcastService.class));
                    } else if (intent.hasExtra("millisUntilFinished")) {
                        // Whole seconds, rounded down: 95500 ms gives 95, shown as 01:35.
                        // Locale.US keeps the formatted digits Latin, so localizeDigits can
                        // convert all of them.
                        long seconds = intent.getLongExtra("millisUntilFinished", 0) / 1000;
                        countdownText.setText(AppState.localizeDigits(
                                String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)));
                    }
                }
            };
            IntentFilter filter = new IntentFilter("com.ap.goleyaas.countdown_br");
            // From Android 13 a receiver registered at runtime can be marked not exported, which
            // limits it to broadcasts from within the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(countdownReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(countdownReceiver, filter);
            }
        }
        startService(new Intent(this, CountDownBroadcastService.class));
    }

    /**
     * This may arrive off the UI thread, so the work is posted to runOnUiThread. A null URL or an
     * empty answer means the server could not be reached.
     */
    @Override
    public void onJsonResult(final String url, final JSONObject response, String[] args) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (url == null || response == null || response.length() == 0) {
                        Toast.makeText(LoginActivity.this, "عدم اتصال به اینترنت", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A missing result key throws and lands in the catch below, which only logs
                    // it, so the user sees nothing.
                    String result = response.getString("result");
                    // Requests are matched by rebuilding the same URL that AppPrefs.send put in
                    // the body's urlType.
                    if (url.equals(ServerUrl.buildUrl(LoginActivity.this, ServerUrl.ApiEndpoint.USER_REGISTER))) {
                        if (result.equals("200")) {
                            startCountdown();
                        } else {
                            Toast.makeText(LoginActivity.this, "خطا در ارسال کد تایید", Toast.LENGTH_LONG).show();
                        }
                    } else if (url.equals(ServerUrl.buildUrl(LoginActivity.this, ServerUrl.ApiEndpoint.CONFIRM_USER))) {
                        // Results are compared as strings; any value other than these two is
                        // parsed as the user object.
                        if (result.equals("400")) {
                            Toast.makeText(LoginActivity.this, "کد تایید اشتباه است", Toast.LENGTH_LONG).show();
                        } else if (result.equals("500")) {
                            Toast.makeText(LoginActivity.this, "خطا در تایید کد", Toast.LENGTH_LONG).show();
                        } else {
                            // Any other answer is the user's details as a JSON object string.
                            JSONObject user = new JSONObject(result);
                            // Saved in the GOLEYAS group. AppPrefs.phoneBody reads the phone key
                            // from this same group for every later request.
                            AppPrefs.putBoolean(LoginActivity.this, "GOLEYAS", "IS_REGISTARED", true);
                            AppPrefs.putString(LoginActivity.this, "GOLEYAS", "phone", user.getString("phone"));
                            AppPrefs.putString(LoginActivity.this, "GOLEYAS", "name", user.getString("name"));
                            AppPrefs.putString(LoginActivity.this, "GOLEYAS", "family", user.getString("family"));
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            // Clearing the task removes this screen and anything under it, so Back
                            // from MainActivity leaves the app instead of returning here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws, so this check matters when no
        // code was ever requested.
        if (countdownReceiver != null) {
            unregisterReceiver(countdownReceiver);
            countdownReceiver = null;
        }
        stopService(new Intent(this, CountDownBroadcastService.class));
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
