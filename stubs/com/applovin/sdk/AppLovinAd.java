/*
 * Stand-in for an AppLovin ad (ads SDK, not rebuilt): a placeholder that shows as a plain dialog,
 * a solid blue area whose tap is the ad click and a Close button that hides it. A rewarded ad's
 * video runs 15 seconds from the show.
 */
package com.applovin.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class AppLovinAd {
    private long shownAt;

    /** How much of the video has run since the show, in percent. */
    public double percentViewed() {
        return Math.min(100, (SystemClock.uptimeMillis() - shownAt) / 150.0);
    }

    public void show(Context context, final Runnable clicked, final Runnable hidden) {
        shownAt = SystemClock.uptimeMillis();
        final Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        View area = new View(context);
        area.setBackgroundColor(0xFF1565C0);
        area.setOnClickListener(v -> clicked.run());
        layout.addView(area, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> hidden.run());
        dialog.show();
    }
}
