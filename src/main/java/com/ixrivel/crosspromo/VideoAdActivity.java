/*
 * Video variant of the ad screen: show launches it with a slide-in, onCreate builds an ExoPlayer
 * for the file path and binds it to a player view without controls, and playback follows the
 * screen's lifecycle, playing on resume, pausing on pause and releasing on destroy. A banner click
 * stops playback before the base class reports completion and closes.
 */
package com.ixrivel.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

public class VideoAdActivity extends AdActivity {
    private PlayerView playerView;
    private ExoPlayer player;

    @Override
    protected int contentResourceId() {
        return R.layout.activity_video_ad;
    }

    @Override
    protected int closeButtonResourceId() {
        return R.id.closeVideoAdButton;
    }

    @Override
    protected int exitAnimationResourceId() {
        return R.anim.slide_out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerView = findViewById(R.id.videoView);
        player = new ExoPlayer.Builder(getApplicationContext()).build();
        playerView.setPlayer(player);
        playerView.setUseController(false);
        // Fit scales the video to lie fully inside the view, leaving bars instead of cropping.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        MediaItem mediaItem = MediaItem.fromUri(filePath);
        player.setMediaItem(mediaItem);
        // prepare starts loading right away, so playback can begin as soon as onResume calls play.
        player.prepare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        // The base onDestroy runs first and may still send the cancellation event; the player is
        // released after it whether or not playback ended.
        super.onDestroy();
        player.release();
    }

    @Override
    public void onBannerClick(View view) {
        player.stop();
        super.onBannerClick(view);
    }

    public static void show(Activity activity, String filePath, String campaignId) {
        Intent intent = new Intent(activity, VideoAdActivity.class);
        intent.putExtra("FILE_PATH", filePath);
        intent.putExtra("CAMPAIGN_ID", campaignId);
        ActivityCompat.startActivity(activity, intent, null);
        activity.overridePendingTransition(R.anim.slide_in, R.anim.nothing);
    }
}
