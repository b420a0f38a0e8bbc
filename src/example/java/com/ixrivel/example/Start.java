/*
 * Runs the plug-ins' game-side calls from the command line inside Robolectric, by having main run
 * this class's single test through JUnit and pass the arguments along as a system property. The
 * test method reads the arguments back and picks one of two paths. The sharing path stores ids and
 * subscriptions through SharedContentAdapter, prints the synchronous lookups, then starts the
 * three async lookups and waits for their replies to arrive in UnityPlayer.messages. The ad path
 * opens an image or video ad from a host activity, drives the screen the ad starts through its
 * lifecycle, and taps the banner or the close button.
 */
package com.ixrivel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixrivel.crosspromo.ImageAdActivity;
import com.ixrivel.crosspromo.R;
import com.ixrivel.crosspromo.VideoAdActivity;
import com.ixrivel.subscriptionsharing.SharedContentAdapter;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the game's part, with Robolectric as the Android host and the app's own Context.
 * Every message that reaches the game is printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Printed as the exception message when the arguments fit neither form, so a bad call shows
     * how to call it.
     */
    private static final String USAGE = "Usage:\n"
            + "  sharing <package,package,...> <sharingId> <updatedAt> <clientId> <updatedAt> [<app> <product> <expiresAt> <updatedAt>]...\n"
            + "  image|video <file> <campaignId> banner|close";

    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the arguments travel as a property.
        System.setProperty("start.args", String.join("\n", args));
        // Runs run() under RobolectricTestRunner, which gives it an Android application and its
        // Context.
        Result result = new JUnitCore().run(Start.class);
        // Prints every failure's stack trace, including the usage exception thrown by run().
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only if the test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With no arguments the property is "", which splits to [""], so args[0] exists and the
        // call ends in the usage error.
        String[] args = System.getProperty("start.args").split("\n");
        // Six fixed arguments, then groups of four per subscription. For example, 10 arguments
        // pass because (10 - 6) % 4 == 0 and give one subscription, while 8 are rejected.
        if (args[0].equals("sharing") && args.length >= 6 && (args.length - 6) % 4 == 0) {
            share(args);
        } else if ((args[0].equals("image") || args[0].equals("video")) && args.length == 4) {
            // The fourth argument taps the banner only when it is exactly "banner"; any other word
            // taps close.
            showAd(args[0].equals("image"), args[1], args[2], args[3].equals("banner"));
        } else {
            throw new IllegalArgumentException(USAGE);
        }
    }

    private static void share(String[] args) throws InterruptedException {
        var adapter = new SharedContentAdapter(RuntimeEnvironment.getApplication());
        String[] packageNames = args[1].split(",");

        adapter.SetSharingId(args[2], Long.parseLong(args[3]));
        adapter.SetClientId(args[4], Long.parseLong(args[5]));
        for (int i = 6; i < args.length; i += 4) {
            adapter.AddSubscription(args[i], args[i + 1], Long.parseLong(args[i + 2]), Long.parseLong(args[i + 3]));
        }

        // These lookups search only the packages given in the first argument.
        print("FindSharingId", adapter.FindSharingId(packageNames));
        print("FindClientId", adapter.FindClientId(packageNames));
        for (var subscription : adapter.FindSubscriptions(packageNames)) {
            System.out.printf("FindSubscriptions: %s %s expiresAt=%d updatedAt=%d%n",
                    subscription.app, subscription.product, subscription.expiresAt, subscription.updatedAt);
        }

        // Each async call returns a task id at once; its result reaches the game later as a
        // message.
        long[] taskIds = {
                adapter.FindSharingIdAsync(packageNames),
                adapter.FindClientIdAsync(packageNames),
                adapter.FindSubscriptionsAsync(packageNames),
        };
        System.out.println("Async task ids: " + Arrays.toString(taskIds));
        // Waits at most 10000 ms, in 10 ms steps, for one message per task. It returns without
        // error if fewer arrive, so a missing reply shows only as an absent printed message.
        for (int waited = 0; UnityPlayer.messages.size() < taskIds.length && waited < 10000; waited += 10) {
            Thread.sleep(10);
        }
    }

    private static void print(String name, SharedContentAdapter.Identifier identifier) {
        // A null identifier means no listed package had that value.
        System.out.println(identifier == null
                ? name + ": not found"
                : String.format("%s: %s updatedAt=%d", name, identifier.id, identifier.updatedAt));
    }

    private static void showAd(boolean image, String filePath, String campaignId, boolean tapBanner) throws Exception {
        // setup() creates, starts and resumes a plain activity to stand as the game's screen that
        // calls show().
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        if (image) {
            ImageAdActivity.show(game, filePath, campaignId);
        } else {
            VideoAdActivity.show(game, filePath, campaignId);
        }

        // The system opens the screen that the intent names, and destroys it once it finishes.
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Builds whichever activity class the intent names, so the same code serves both ad types.
        // asSubclass throws if the class is not an Activity.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // An ad that fails while being created, such as an undecodable image, is already
        // finishing. In that case it skips straight to printing and destroying.
        if (!screen.get().isFinishing()) {
            screen.start().postCreate(null).resume().visible();
            System.out.println("Shown: " + screen.get().getClass().getSimpleName());

            // Picks the view for the ad type: the image or video view for a banner tap, otherwise
            // that type's close button.
            int view = tapBanner
                    ? (image ? R.id.imageView : R.id.videoView)
                    : (image ? R.id.closeImageAdButton : R.id.closeVideoAdButton);
            System.out.println("Tap: " + (tapBanner ? "banner" : "close"));
            screen.get().findViewById(view).performClick();
            // Pausing and stopping before destroy mirrors what the system does after the screen
            // finishes.
            screen.pause().stop();
        }
        System.out.println("Finishing: " + screen.get().isFinishing());
        // Destroying the screen lets the ad report how its impression ended.
        screen.destroy();
    }
}
