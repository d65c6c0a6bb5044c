/*
 * Shows the splash screen. It empties the image caches, plays a two-stage intro animation and
 * passes this activity, which implements JsonCallback, to AppPrefs.checkTheme; the theme response
 * is handled in onJsonResult. A good response stores the server's dark-theme flag and opens
 * LoginActivity or MainActivity, depending on the IS_REGISTARED preference. An empty, malformed or
 * "500" response shows a toast and swaps the spinner for the retry button. The retry button
 * repeats the check, and the view with id parallel replays the animations.
 */
package com.ap.goleyaas.activity;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ap.goleyaas.R;
import com.github.ybq.android.spinkit.SpinKitView;

import common.prefs.AppPrefs;
import app.net.callback.JsonCallback;
import app.image.ImageLoader;
import app.cache.AppState;
import app.config.ServerUrl;

import java.io.File;

import viewanimator.AnimationBuilder;
import viewanimator.AnimationListener;
import viewanimator.ViewAnimator;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements JsonCallback {
    /**
     * These view fields are assigned in onCreate. playIntroAnimations and onJsonResult read them,
     * so both depend on onCreate having run first.
     */
    public SpinKitView spinKit;
    public Button tryButton;
    public TextView percentLabel;
    public TextView textLabel;
    public ImageView logoImage;
    public ImageView mountainImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        spinKit = findViewById(R.id.spin_kit);
        tryButton=findViewById(R.id.try_button);
        believe.cht.fadeintextview.TextView fadingText=findViewById(R.id.textView);
        // A new loader replaces AppState.imageLoader on every onCreate. The lines below then empty
        // ImageLoader's static memory and disk caches.
        AppState.imageLoader=new ImageLoader(getApplicationContext());
        // To clear the cache
        ImageLoader.memoryCache.bitmaps.clear();
        // listFiles returns null when the directory is missing or unreadable, hence the check. The
        // result of each delete is ignored.
        File[] files = ImageLoader.diskCache.dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }

        AppPrefs.checkTheme(this,SplashActivity.this, false);

        // onJsonResult shows this button after a failed check. Tapping it hides the button, shows
        // the spinner again and repeats the theme check.
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryButton.setVisibility(View.GONE);
                spinKit.setVisibility(View.VISIBLE);
                AppPrefs.checkTheme(SplashActivity.this,SplashActivity.this,false);
            }
        });

        AppState.init();
        fadingText.setListener(new believe.cht.fadeintextview.TextViewListener() {});
        fadingText.setLetterDuration(250);

        fadingText.setText("گل یاس");

        percentLabel = findViewById(R.id.percent);
        logoImage = findViewById(R.id.image);
        mountainImage = findViewById(R.id.mountain);
        textLabel = findViewById(R.id.text);
        // Runs once on creation. Each tap on the parallel view builds and starts a fresh animator
        // chain.
        playIntroAnimations();
        findViewById(R.id.parallel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playIntroAnimations();
            }
        });

    }

    /**
     * Builds two linked ViewAnimator stages. The first drops and fades in the mountain and logo,
     * scales up the percent label and swaps the text label's colours, with a duration of 2000. The
     * second forwards a 0-to-1 value animation to the percent label and turns the logo 360
     * degrees, with a duration of 5000. A main-thread callback posted for 4000 later cancels the
     * last stage's set and any stage after it.
     */
    public void playIntroAnimations() {
        // drop in the mountain and logo while fading them in
        View[] dropViews = {mountainImage, logoImage};
        AnimationBuilder dropBuilder = new ViewAnimator().addAnimation(dropViews);
        dropBuilder.nextValuesInDp = true;
        // The views start 1000 dp above their layout position. The overshoot interpolator
        // carries them past 0 and then settles them back.
        dropBuilder.property("translationY", -1000.0F, 0.0F);
        dropBuilder.property("alpha", 0.0F, 1.0F);
        dropBuilder.interpolator = new OvershootInterpolator();

        // scale the percent label up at the same time
        View[] scaleViews = {percentLabel};
        AnimationBuilder scaleBuilder = dropBuilder.viewAnimator.addAnimation(scaleViews);
        // The same 0-to-1 array feeds scaleX and scaleY, so the label grows evenly from nothing to
        // full size.
        float[] scaleValues = {0.0F, 1.0F};
        scaleBuilder.property("scaleX", scaleValues);
        scaleBuilder.property("scaleY", scaleValues);

        // swap the text and background colours of the text label
        View[] colorViews = {textLabel};
        AnimationBuilder colorBuilder = scaleBuilder.viewAnimator.addAnimation(colorViews);
        int[] textColors = {Color.BLACK, Color.WHITE};
        // Colours are packed ARGB ints, so each colour animator gets an ArgbEvaluator, which
        // blends the channels separately rather than the packed number.
        for (View view : colorBuilder.views) {
            // Only TextViews have a textColor property. The background loop below has no such
            // check, since every View takes backgroundColor.
            if (view instanceof TextView) {
                ObjectAnimator animator = ObjectAnimator.ofInt((TextView) view, "textColor", textColors);
                animator.setEvaluator(new ArgbEvaluator());
                colorBuilder.animatorList.add(animator);
            }
        }
        int[] backgroundColors = {Color.WHITE, Color.BLACK};
        View[] colorTargets = colorBuilder.views;
        for (View view : colorTargets) {
            ObjectAnimator animator = ObjectAnimator.ofInt(view, "backgroundColor", backgroundColors);
            animator.setEvaluator(new ArgbEvaluator());
            colorBuilder.animatorList.add(animator);
        }
        colorBuilder.waitForHeight = true;
        colorBuilder.interpolator = new AccelerateDecelerateInterpolator();
        ViewAnimator firstAnimator = colorBuilder.viewAnimator;
        firstAnimator.duration = 2000L;

        // then run a value animation on the percent label
        View[] counterViews = {percentLabel};
        // The stages are linked by hand in both directions, through next and prev.
        ViewAnimator secondAnimator = new ViewAnimator();
        firstAnimator.next = secondAnimator;
        secondAnimator.prev = firstAnimator;
        AnimationBuilder counterBuilder = secondAnimator.addAnimation(counterViews);
        AnimationListener.Update counterListener = new AnimationListener.Update<TextView>() {};
        float[] counterValues = {0.0F, 1.0F};
        for (View view : counterBuilder.views) {
            // One ValueAnimator is made for each view in the builder, here only the percent label.
            // UpdateForwarder passes each update together with that view to the listener.
            ValueAnimator animator = ValueAnimator.ofFloat(counterBuilder.getValues(counterValues));
            animator.addUpdateListener(new AnimationBuilder.UpdateForwarder(counterListener, view));
            counterBuilder.animatorList.add(animator);
        }

        // and rotate the logo alongside it
        View[] rotationViews = {logoImage};
        AnimationBuilder rotationBuilder = counterBuilder.viewAnimator.addAnimation(rotationViews);
        rotationBuilder.property("rotation", 0.0F, 360.0F);
        ViewAnimator rotationAnimator = rotationBuilder.viewAnimator;
        rotationAnimator.duration = 5000L;
        rotationAnimator.start();

        // Final so that the Runnable can capture it. The main looper makes the cancel run on the
        // UI thread.
        final ViewAnimator lastAnimator = rotationBuilder.viewAnimator;
        // stop the animation chain after four seconds
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null checks keep the callback harmless when the stage has no set or no stage
                // after it. Clearing next detaches the cancelled follower from the chain.
                AnimatorSet animatorSet = lastAnimator.animatorSet;
                if (animatorSet != null) {
                    animatorSet.cancel();
                }
                ViewAnimator nextAnimator = lastAnimator.next;
                if (nextAnimator != null) {
                    nextAnimator.cancel();
                    lastAnimator.next = null;
                }
            }
        }, 4000L);

    }

    @Override
    public void onJsonResult(String fullUrl, final JSONObject jsonObject, String[] args) {
        try {
            SplashActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (fullUrl != null && jsonObject != null && jsonObject.length() != 0) {
                            String result = null;
                            // A missing "result" key throws here and lands in the catch below,
                            // which shows the same toast and retry button.
                            result = jsonObject.getString("result");
                            // The URL is rebuilt and compared as a string, so only a response
                            // whose full URL matches exactly is handled here.
                            if (fullUrl.equals(ServerUrl.buildUrl(SplashActivity.this,ServerUrl.ApiEndpoint.CHECK_THEME))) {
//مشکل در اتصال به سرور
                                if (result.equals("500")) {
                                    Toast.makeText(getApplicationContext(), "عدم اتصال به اینترنت", Toast.LENGTH_LONG).show();
                                    tryButton.setVisibility(View.VISIBLE);
                                    spinKit.setVisibility(View.INVISIBLE);

                                }
                                else{
                                    // Any result other than "500" must be a JSON object string,
                                    // for example {"isDarkThemeBool":true}. Anything else throws
                                    // and ends in the retry state.
                                    JSONObject innerObject = new JSONObject(result);

                                    // The key is optional. Without it, IS_DARK_THEME_SERVER keeps
                                    // its earlier value.
                                    if (innerObject.has("isDarkThemeBool")) {
                                       boolean isDark=innerObject.getBoolean("isDarkThemeBool");
                                        AppPrefs.putBoolean(getApplicationContext(), "GOLEYAS", "IS_DARK_THEME_SERVER", isDark);
                                    }

                                    if(!AppPrefs.getBoolean(SplashActivity.this, "GOLEYAS", "IS_REGISTARED")){
                                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                        // Both branches clear the task and then finish, so Back
                                        // cannot return to the splash screen.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);

                                        finish();
                                    }
                                    else{
                                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);

                                        finish();
                                    }
                                }
                            }

                        }
                else{
                    Toast.makeText(getApplicationContext(), "عدم اتصال به اینترنت", Toast.LENGTH_LONG).show();
                    tryButton.setVisibility(View.VISIBLE);
                    spinKit.setVisibility(View.INVISIBLE);
                }


                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "عدم اتصال به اینترنت", Toast.LENGTH_LONG).show();
                        tryButton.setVisibility(View.VISIBLE);
                        spinKit.setVisibility(View.INVISIBLE);
                    }
                }
            });

        } catch (Exception e) {
            // This catch covers only posting the Runnable. Errors inside it go to the inner catch.
            e.printStackTrace();
        }
    }

}
