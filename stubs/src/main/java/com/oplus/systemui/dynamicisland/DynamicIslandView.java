/*
 * Stand-in for SystemUI's dynamic island (the status-bar capsule): a black pill with a mask over
 * its content. updateBackground gives the stock look.
 */
package com.oplus.systemui.dynamicisland;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class DynamicIslandView extends FrameLayout {
    public static final int STOCK_COLOR = 0xFF000000;

    private final View maskView;

    public DynamicIslandView(Context context) {
        super(context);
        maskView = new View(context);
        addView(maskView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void updateBackground() {
        setBackgroundColor(STOCK_COLOR);
        maskView.setBackgroundColor(0x73000000);
        maskView.setVisibility(VISIBLE);
    }

    public View getMaskView() {
        return maskView;
    }
}
