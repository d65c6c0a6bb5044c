package com.ap.goleyaas.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.ap.goleyaas.R;

import java.io.File;

/**
 * Shows a downloaded channel file, given as the extra "path". ChannelListAdapter stores images
 * under GoleYas/Channel/Images, and those are shown as a picture; videos and voices (the Videos
 * and Voices folders) play in the video view.
 */
public class GalleryActivity extends AppCompatActivity {

    public ImageView imageView;
    public VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        imageView = findViewById(R.id.gallery_imageView);
        videoView = findViewById(R.id.gallery_videoView);

        String path = getIntent().getStringExtra("path");
        // Without a path there is nothing to show, so the screen closes.
        if (path == null) {
            finish();
            return;
        }
        try {
            // A separator on both sides matches only a folder named Images, not a file name
            // containing the word. Everything else, voices included, goes to the video view.
            if (path.contains(File.separator + "Images" + File.separator)) {
                // decodeFile returns null for a file it cannot read, and the image view then shows
                // nothing.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoPath(path);
                videoView.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
