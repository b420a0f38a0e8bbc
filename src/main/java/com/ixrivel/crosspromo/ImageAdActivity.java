/*
 * Image variant of the ad screen: show launches it with the file path, campaign id and a fade-in,
 * onCreate decodes the file into the image view, and the first appearance grows the image from
 * nothing with a spring. An unreadable file reports OnImpressionFailed and closes at once; because
 * finish marks the screen finished, onDestroy then sends no cancellation.
 */
package com.ixrivel.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class ImageAdActivity extends AdActivity {
    private Bitmap bitmap;
    private ImageView imageView;

    @Override
    protected int contentResourceId() {
        return R.layout.activity_image_ad;
    }

    @Override
    protected int closeButtonResourceId() {
        return R.id.closeImageAdButton;
    }

    @Override
    protected int exitAnimationResourceId() {
        return R.anim.fade_out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = findViewById(R.id.imageView);

        // decodeFile returns null rather than throwing when the file is missing or not a decodable
        // image, so the one check below covers both.
        bitmap = BitmapFactory.decodeFile(filePath);

        if (bitmap == null) {
            Log.e("CrossPromo", String.format("Failed to read image file at %s", filePath));
            UnitySendMessage("OnImpressionFailed");
            finish();
            return;
        }

        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onFirstAppear() {
        // The base call hides the close button first; the springs below then scale each axis from
        // 0 back to 1.
        super.onFirstAppear();

        imageView.setScaleX(0f);
        imageView.setScaleY(0f);

        SpringAnimation scaleXAnimation = new SpringAnimation(imageView, DynamicAnimation.SCALE_X, 1f);
        SpringAnimation scaleYAnimation = new SpringAnimation(imageView, DynamicAnimation.SCALE_Y, 1f);
        // Low stiffness makes both springs settle slowly, so the image visibly grows in.
        scaleXAnimation.getSpring().setStiffness(SpringForce.STIFFNESS_LOW);
        scaleYAnimation.getSpring().setStiffness(SpringForce.STIFFNESS_LOW);

        scaleXAnimation.start();
        scaleYAnimation.start();
    }

    public static void show(Activity activity, String filePath, String campaignId) {
        Intent intent = new Intent(activity, ImageAdActivity.class);
        intent.putExtra("FILE_PATH", filePath);
        intent.putExtra("CAMPAIGN_ID", campaignId);
        ActivityCompat.startActivity(activity, intent, null);
        // Must follow the start call to set this launch's transition: the ad fades in while the
        // caller stays still.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.nothing);
    }
}
