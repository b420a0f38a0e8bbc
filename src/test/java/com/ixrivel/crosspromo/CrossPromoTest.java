/*
 * Robolectric tests for the image and video ad screens. Each test checks the ad's behaviour by the
 * ordered method names the ad sends to the game. Before each test, writeImage clears the shared
 * message list and writes a small PNG into the app's files directory. open() starts an ad from a
 * host activity, checks that the started intent names the expected screen class, and returns an
 * unstarted controller. Each test then drives the lifecycle and taps views, and methods() extracts
 * the method names while asserting every message's target object and campaign.
 */
package com.ixrivel.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrossPromoTest {
    /**
     * Rewritten before every test, and one test overwrites it with text.
     */
    private File imageFile;

    @Before
    public void writeImage() throws Exception {
        // The message list is static, so messages from an earlier test would otherwise leak into
        // this one.
        UnityPlayer.messages.clear();
        imageFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad.png");
        try (var out = new FileOutputStream(imageFile)) {
            // A 4x3 bitmap, so the decoded image's width and height can be told apart in the
            // assertions.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theImageAdShowsTheDecodedImageAndReportsItsImpressionOnce() {
        // setup() runs create, start, resume and visible.
        var screen = open(ImageAdActivity.class, imageFile.getPath()).setup();
        ImageAdActivity ad = screen.get();

        var drawable = (BitmapDrawable) ((ImageView) ad.findViewById(R.id.imageView)).getDrawable();
        assertEquals(4, drawable.getBitmap().getWidth());
        assertEquals(3, drawable.getBitmap().getHeight());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.closeImageAdButton).getVisibility());

        // A full stop-and-resume cycle must not report a second impression.
        screen.pause().stop().restart().start().resume();
        assertEquals(List.of("OnImpressionSucceed"), methods());

        // Ended by the system, not by the ad: the game learns it was cancelled.
        screen.pause().stop().destroy();
        assertEquals(List.of("OnImpressionSucceed", "OnImpressionCancelled"), methods());
    }

    @Test
    public void backDoesNotCloseTheAd() {
        ImageAdActivity ad = open(ImageAdActivity.class, imageFile.getPath()).setup().get();
        // Goes through the back dispatcher, as a system back press would.
        ad.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ad.isFinishing());
    }

    @Test
    public void aBannerTapCompletesTheImpressionAndTheCloseButtonCancelsIt() {
        var screen = open(ImageAdActivity.class, imageFile.getPath()).setup();
        // A banner tap finishes the ad itself; the completion is only asserted after destroy.
        screen.get().findViewById(R.id.imageView).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(List.of("OnImpressionSucceed", "OnImpressionCompleted"), methods());

        // The second half opens a fresh ad, so earlier messages are dropped first.
        UnityPlayer.messages.clear();
        screen = open(ImageAdActivity.class, imageFile.getPath()).setup();
        screen.get().findViewById(R.id.closeImageAdButton).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(List.of("OnImpressionSucceed", "OnImpressionCancelled"), methods());
    }

    @Test
    public void anUnreadableImageFileFailsTheImpression() throws Exception {
        // The file exists but cannot be decoded as an image.
        Files.writeString(imageFile.toPath(), "not an image");
        // Only create() is called, because the ad finishes during creation and never reports
        // success.
        var screen = open(ImageAdActivity.class, imageFile.getPath()).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertEquals(List.of("OnImpressionFailed"), methods());
    }

    @Test
    public void theVideoAdPlaysTheFileAndABannerTapStopsItAndItsEndReleasesThePlayer() {
        // The path need not exist: the test checks only the media item the player was given and
        // its state, not decoded video.
        var screen = open(VideoAdActivity.class, "/sdcard/ad.mp4").setup();
        VideoAdActivity ad = screen.get();
        PlayerView playerView = ad.findViewById(R.id.videoView);
        Player player = playerView.getPlayer();
        assertEquals("/sdcard/ad.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        assertFalse(playerView.getUseController());
        // Not idle means the player was prepared when the screen came up.
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());

        // The tap must both stop playback, which returns the player to idle, and finish the
        // screen.
        playerView.performClick();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(ad.isFinishing());
        screen.pause().stop().destroy();
        // The player is released only once the activity is destroyed.
        assertTrue(((ExoPlayer) player).isReleased());
        assertEquals(List.of("OnImpressionSucceed", "OnImpressionCompleted"), methods());
    }

    // The game opens the ad from its activity; the intent it starts names the ad's screen.
    private static <T extends AdActivity> ActivityController<T> open(Class<T> screen, String filePath) {
        // The host activity is fully set up, so show() is called from a live activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        if (screen == ImageAdActivity.class) {
            ImageAdActivity.show(game, filePath, "campaign-1");
        } else {
            VideoAdActivity.show(game, filePath, "campaign-1");
        }
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The controller is returned uncreated, so each test chooses setup() or just create().
        return Robolectric.buildActivity(screen, intent);
    }

    /**
     * Fails the test if any message goes to an object other than "CrossPromo" or carries a
     * campaign other than "campaign-1", and returns the method names in the order they were sent.
     */
    private static List<String> methods() {
        return UnityPlayer.messages.stream()
                .peek(message -> assertEquals(List.of("CrossPromo", "campaign-1"), List.of(message[0], message[2])))
                .map(message -> message[1])
                .collect(Collectors.toList());
    }
}
