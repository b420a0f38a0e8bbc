/*
 * Base full-screen ad screen for the image and video screens, which supply the layout,
 * close-button id and exit animation through the three abstract hooks. onCreate reads the campaign
 * id and file path extras, blocks back presses and keeps the close button clear of the system
 * bars. Impression events go to Unity by reflection: success on the first onStart, completion on a
 * banner click, and cancellation on the close button or on destruction before finish. The finished
 * flag, set only by finish, keeps onDestroy from reporting a cancellation after the screen closed
 * through one of its own paths.
 */
package com.ixrivel.crosspromo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

abstract public class AdActivity extends AppCompatActivity {
    abstract protected int contentResourceId();
    abstract protected int closeButtonResourceId();
    abstract protected int exitAnimationResourceId();
    protected String campaignId;
    protected String filePath;
    protected View closeButton;
    protected boolean started;
    protected boolean finished;
    /**
     * Margins from the layout, captured once so each insets pass starts from them instead of
     * adding onto margins it already changed.
     */
    private Insets closeButtonMargins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(contentResourceId());

        // Ignore the back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Prevent back press.
            }
        });

        // Load the close button and its margins.
        closeButton = findViewById(closeButtonResourceId());
        // The close button's parent must hand out margin layout params, or this cast throws.
        ViewGroup.MarginLayoutParams closeButtonInitialParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();

        // Remember the original margins of the button.
        closeButtonMargins = Insets.of(
                closeButtonInitialParams.leftMargin,
                closeButtonInitialParams.topMargin,
                closeButtonInitialParams.rightMargin,
                closeButtonInitialParams.bottomMargin
        );

        // Shift the close button away from the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(closeButton, (v, insets) -> {
            var systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Example: an 80 px status bar and a 48 px navigation bar give max 80, times 0.7,
            // truncated to 56 px added to the top margin.
            int extraTopMargin = (int) (Math.max(systemBarsInsets.top, systemBarsInsets.bottom) * 0.7);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.setMargins(
                    closeButtonMargins.left,
                    closeButtonMargins.top + extraTopMargin,
                    closeButtonMargins.right + systemBarsInsets.right,
                    closeButtonMargins.bottom
            );
            // Consuming the insets stops them from being passed on to the button's own children.
            return WindowInsetsCompat.CONSUMED;
        });

        // Both extras are null when the launching intent lacks them; campaignId is then passed as
        // it is in each Unity message.
        campaignId = getIntent().getStringExtra("CAMPAIGN_ID");
        filePath = getIntent().getStringExtra("FILE_PATH");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish sets the flag, so this fires only when the screen is torn down without a close, a
        // click or a failure path.
        if (!finished) {
            UnitySendMessage("OnImpressionCancelled");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen comes back to the foreground; the flag limits the
        // success event and the entry effect to the first time for this instance.
        if (started) {
            return;
        }

        started = true;

        UnitySendMessage("OnImpressionSucceed");
        onFirstAppear();
    }

    protected void onFirstAppear() {
        closeButton.setVisibility(View.GONE);
        Handler handler = new Handler(Looper.getMainLooper());
        // A zero delay still defers showing the button to a later pass of the main loop, after the
        // current start work.
        handler.postDelayed(() -> closeButton.setVisibility(View.VISIBLE), 0);
    }

    protected void UnitySendMessage(String message) {
        try {
            // Looking the class up by name lets this run without the Unity player; when it is
            // absent the failure is only logged. The call targets the "CrossPromo" game object,
            // with the message as method name and the campaign id as its argument.
            Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, "CrossPromo", message, campaignId);
        } catch (Exception e) {
            Log.e("CrossPromo", String.format("Failed to call UnitySendMessage(%s): %s", message, e.toString()));
        }
    }

    @Override
    public void finish() {
        finished = true;
        super.finish();
        // Placed after super.finish so it sets the transition for this close: the revealed screen
        // stays still while this one plays the subclass's exit animation.
        overridePendingTransition(R.anim.nothing, exitAnimationResourceId());
    }

    public void onCloseButtonPressed(View view) {
        UnitySendMessage("OnImpressionCancelled");
        finish();
    }

    public void onBannerClick(View view) {
        UnitySendMessage("OnImpressionCompleted");
        finish();
    }
}
