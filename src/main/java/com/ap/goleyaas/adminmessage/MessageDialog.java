/*
 * Shows an admin message whose title, message, button texts and button visibility come from intent
 * extras. initViews finds the views and copies the extras into fields, and onCreate then applies
 * them, so initViews must run first. The close button hides MainActivity's badge image through its
 * static instance and finishes. No click handler is set for the second button.
 */
package com.ap.goleyaas.adminmessage;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

public class MessageDialog extends AppCompatActivity   {

    public TextView titleText;
    public TextView messageText;
    public Button secondButton;
    public Button closeButton;
    public String closeButtonText;
    public String titleValue;
    public String secondButtonText;
    public String messageValue;
    public boolean  showCloseButton;
    public boolean   showSecondButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.dialog_license);
            // With no extras, initViews calls finish and returns, but onCreate carries on. Both
            // flags stay false, so both buttons are hidden, and the null texts are skipped.
            initViews();

        if (showCloseButton)
            closeButton.setVisibility(View.VISIBLE);
        else
            closeButton.setVisibility(View.GONE);

        if (showSecondButton)
            secondButton.setVisibility(View.VISIBLE);
        else
            secondButton.setVisibility(View.GONE);
        // The message view is made visible only when a message is given. Otherwise it keeps its
        // layout visibility.
        if (messageValue != null) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(messageValue);
        }


        if (titleValue != null)
            titleText.setText(titleValue);

        if (secondButtonText != null)
            secondButton.setText(secondButtonText);

        if (closeButtonText != null)
            closeButton.setText(closeButtonText);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.instance.badgeImage.setVisibility(View.GONE);
                finish();
            }
        });


        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initViews() {

        try {
            secondButton = findViewById(R.id.second_Btn);
            closeButton = findViewById(R.id.close_btn);
            messageText = findViewById(R.id.message_dialog);
            messageText.setMovementMethod(new ScrollingMovementMethod());
            titleText = findViewById(R.id.title);


        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        // Each extra is read as Object and then cast to String. An extra of another type throws
        // ClassCastException, which the catch below prints, and the fields after it stay unset.
        Object cancelText =extras.get("CancelBtnTxt");
        Object title =extras.get("Title");
        Object  message =  extras.get("Message");
        Object  secondText =  extras.get("SecondBtnTxt");
        Object  closeVisible =  extras.get("VisibleCloseBtn");
        Object  secondVisible =  extras.get("VisibleSecondBtn");

        // A missing extra stays null, so the null checks in onCreate skip it. Boolean.valueOf is
        // true only for "true", ignoring case, so an absent visibility flag hides its button.
        closeButtonText = (String) cancelText;
        titleValue = (String) title;
        messageValue = (String) message;
        secondButtonText = (String) secondText;
        showCloseButton = Boolean.valueOf(String.valueOf(closeVisible));
        showSecondButton = Boolean.valueOf(String.valueOf(secondVisible));

        }

        catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
