/*
 * Stand-in for SystemUI's fluid-cloud (live alert) card: a large media card or a single line,
 * with its media artwork colour (0 when not media), where it shows (AOD, lockscreen, shade), a
 * mask and a bottom glow over its background, and a background blur. updateBackground gives the
 * stock look.
 */
package com.oplus.systemui.notification.fluidcloud;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

public class FluidCloudCardView extends FrameLayout {
    public static final int STOCK_COLOR = 0xFF1A1C22;
    public static final float STOCK_BLUR_RADIUS = 60f;

    public boolean largeMedia;
    public int mediaColor;
    public boolean onAod;
    public boolean onLockscreen;
    public boolean inShade;
    private float blurRadius;
    private final View maskView;
    private final View glowView;

    public FluidCloudCardView(Context context) {
        super(context);
        maskView = new View(context);
        glowView = new View(context);
        addView(maskView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(glowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void updateBackground() {
        setBackgroundColor(STOCK_COLOR);
        setBlurRadius(STOCK_BLUR_RADIUS);
        maskView.setVisibility(VISIBLE);
        maskView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x73000000, 0x00000000}));
        glowView.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x1CFFFFFF, 0x00FFFFFF}));
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(float radius) {
        blurRadius = radius;
    }

    public View getMaskView() {
        return maskView;
    }

    public View getGlowView() {
        return glowView;
    }
}
