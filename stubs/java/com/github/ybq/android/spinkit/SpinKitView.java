// Stand-in for the SpinKit library (com.github.ybq.android.spinkit), written for this app: only the members the app calls.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A spinning progress indicator with no known end. */
public class SpinKitView extends ProgressBar {

    /**
     * Unlike SpinKit, no styled sprite is drawn: only ProgressBar's own spinner.
     */
    public SpinKitView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
