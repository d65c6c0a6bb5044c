/*
 * Asks the user to confirm logging out. Yes sets the "IS_REGISTARED" flag to false under the
 * "GOLEYAS" name, writes null for phone, name and family, makes the main activity's bottom frame
 * visible and finishes the activity passed in. Both buttons close the dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import common.prefs.AppPrefs;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

public class LogoutDialog extends Dialog implements View.OnClickListener {
    public Button btnYes, btnNo;
    public Activity activity;

    public LogoutDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        btnYes = findViewById(R.id.btn_yes);
        btnNo = findViewById(R.id.btn_no);
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The prefs are written through MainActivity.instance, so it must be set when Yes is
            // tapped. The finish applies to the activity given at construction, which can differ
            // from MainActivity.instance.
            case R.id.btn_yes:
                AppPrefs.putBoolean(MainActivity.instance, "GOLEYAS", "IS_REGISTARED", false);
                MainActivity.instance.bottomFrame.setVisibility(View.VISIBLE);
                AppPrefs.putString(MainActivity.instance, "GOLEYAS", "phone", null);
                AppPrefs.putString(MainActivity.instance, "GOLEYAS", "name", null);
                AppPrefs.putString(MainActivity.instance, "GOLEYAS", "family", null);
                activity.finish();
                break;
            case R.id.btn_no:
                dismiss();
                break;
            default:
                break;
        }
        dismiss();
    }
}
