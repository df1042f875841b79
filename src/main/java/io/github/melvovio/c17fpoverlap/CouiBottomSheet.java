/*
 * Builds the bottom-sheet dialogs of the colour picker and its hex editor: a Dialog pinned to the
 * bottom of the window holding one rounded card, and the parts the callers add to that card (a
 * header, the living-flow top bar, a subcard group, the two hex input styles and a button row).
 * Every colour comes from a Palette, which follows the module's look: the lf_* colours in the
 * living-flow UI, the theme's coui attributes in the classic UI, and DynamicThemeHelper's accent.
 */
package io.github.melvovio.c17fpoverlap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The class holds only static helpers. create must run first to get the SheetHandle, then the add
 * methods append their views to its card in call order, except the living-flow top bar, which is
 * inserted above everything already there.
 */
public final class CouiBottomSheet {

    private CouiBottomSheet() {
    }

    /** The colours of one sheet, resolved once when it is built. */
    public static final class Palette {
        public final boolean livingFlow;
        public final int card;
        public final int subcard;
        public final int textPrimary;
        public final int textSecondary;
        public final int accent;
        public final int onAccent;

        /**
         * Every colour is read once, into final fields, so a theme or UI-style change made after
         * this point reaches only palettes built later.
         */
        private Palette(Context context) {
            livingFlow = ConfigStore.isLivingFlowUi(context);
            // In the classic UI each colour is resolved from the theme attribute, with the
            // matching coui colour resource passed alongside it; livingFlow picks the source for
            // all four surface and text colours.
            card = livingFlow ? context.getColor(R.color.lf_card)
                    : ConfigStore.resolveThemeColor(context, R.attr.couiCard, R.color.coui_card);
            subcard = livingFlow ? context.getColor(R.color.lf_subcard)
                    : ConfigStore.resolveThemeColor(context, R.attr.couiSubcard, R.color.coui_subcard);
            textPrimary = livingFlow ? context.getColor(R.color.lf_text_primary)
                    : ConfigStore.resolveThemeColor(context, R.attr.couiTextPrimary, R.color.coui_text_primary);
            textSecondary = livingFlow ? context.getColor(R.color.lf_text_secondary)
                    : ConfigStore.resolveThemeColor(context, R.attr.couiTextSecondary, R.color.coui_text_secondary);
            // The accent pair is taken from DynamicThemeHelper in both UI styles, so buttons and
            // the confirm action follow the accent whatever livingFlow is.
            accent = DynamicThemeHelper.getAccent(context);
            onAccent = DynamicThemeHelper.getOnAccent(context);
        }

        /**
         * Each call builds a fresh Palette, so it reflects the settings at that moment.
         */
        public static Palette fromModuleTheme(Context context) {
            return new Palette(context);
        }
    }

    /** The dialog and the card that callers fill. */
    public static final class SheetHandle {
        public final Dialog dialog;
        /**
         * The card is the dialog's whole content view; callers add their rows to it and may
         * dismiss through dialog.
         */
        public final LinearLayout card;

        SheetHandle(Dialog dialog, LinearLayout card) {
            this.dialog = dialog;
            this.card = card;
        }
    }

    /**
     * All sizes are in dp and multiplied by the display density. For example, at density 3 the
     * padding is 60 px and the living-flow corner radius is 96 px.
     */
    public static SheetHandle create(Context context, Palette palette) {
        float dp = context.getResources().getDisplayMetrics().density;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * dp);
        card.setPadding(pad, pad, pad, pad);
        // Living-flow cards are rounder, 32 dp against 24 dp in the classic UI.
        float r = (palette.livingFlow ? 32 : 24) * dp;
        // The array holds x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the two top corners are rounded; the bottom edge meets the
        // screen edge.
        card.setBackground(rounded(palette.card, new float[]{r, r, r, r, 0, 0, 0, 0}));
        dialog.setContentView(card);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the card's rounded corners show instead of the
            // dialog's default frame. The bottom gravity and full-width layout turn the dialog
            // into a sheet.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return new SheetHandle(dialog, card);
    }

    /**
     * Living-flow title row: cancel on the left (it dismisses), the title centred, and the confirm
     * action on the right, drawn in the accent when confirmStyle is 1.
     */
    public static void addLivingFlowTopBar(Context context, SheetHandle sheet, String title,
                                           String cancelText, String confirmText, int confirmStyle,
                                           View.OnClickListener onConfirm) {
        // It builds its own palette from the module theme rather than taking one, so it reads the
        // same sources as Palette.fromModuleTheme.
        Palette palette = Palette.fromModuleTheme(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = text(context, cancelText, 16, palette.textPrimary);
        cancel.setOnClickListener(v -> sheet.dialog.dismiss());
        TextView titleView = text(context, title, 17, palette.textPrimary);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        TextView confirm = text(context, confirmText, 16,
                confirmStyle == 1 ? palette.accent : palette.textPrimary);
        confirm.setOnClickListener(onConfirm);
        bar.addView(cancel);
        // Zero width with weight 1 gives the title all the width left between cancel and confirm,
        // and its centre gravity centres the text in that space.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(confirm);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Math.round(12 * context.getResources().getDisplayMetrics().density);
        // Inserting at index 0 keeps the bar above any views the caller added before calling this.
        sheet.card.addView(bar, 0, lp);
    }

    public static LinearLayout createSubcardGroup(Context context, Palette palette) {
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        float r = 20 * context.getResources().getDisplayMetrics().density;
        // All eight radii are 20 dp, so every corner of the group is rounded.
        group.setBackground(rounded(palette.subcard, new float[]{r, r, r, r, r, r, r, r}));
        return group;
    }

    /** Classic header: the title, then the hint and the current value on one secondary line. */
    public static void addHeader(Context context, LinearLayout card, Palette palette, String title,
                                 String hint, String preview) {
        TextView titleView = text(context, title, 18, palette.textPrimary);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(titleView);
        // The hint and the preview share one secondary-coloured line, separated by a spaced middle
        // dot.
        TextView sub = text(context, hint + "  \u00b7  " + preview, 13, palette.textSecondary);
        card.addView(sub);
    }

    public static EditText addLivingFlowBorderlessInputCard(Context context, LinearLayout card,
                                                            Palette palette, String prefill, String hint) {
        LinearLayout group = createSubcardGroup(context, palette);
        EditText input = input(context, palette, prefill, hint);
        // Dropping the EditText's own background leaves the group's rounded subcard as the only
        // fill behind the text.
        input.setBackground(null);
        group.addView(input);
        card.addView(group);
        return input;
    }

    public static EditText addPillInputBox(Context context, LinearLayout card, Palette palette,
                                           String prefill, String hint) {
        EditText input = input(context, palette, prefill, hint);
        // A 999 dp radius is far larger than half the box's height, so both ends draw as full
        // semicircles, a pill.
        float r = 999 * context.getResources().getDisplayMetrics().density;
        input.setBackground(rounded(palette.subcard, new float[]{r, r, r, r, r, r, r, r}));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(14 * context.getResources().getDisplayMetrics().density);
        card.addView(input, lp);
        return input;
    }

    /** Two buttons side by side; style 1 is filled with the accent, style 0 with the subcard. */
    public static void addButtonRow(Context context, LinearLayout card, Palette palette,
                                    String leftText, int leftStyle, View.OnClickListener onLeft,
                                    String rightText, int rightStyle, View.OnClickListener onRight) {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        // Any style other than 1 gets the subcard fill and primary text, the same as style 0.
        row.addView(button(context, palette, leftText, leftStyle, onLeft));
        View gap = new View(context);
        // A fixed 12 dp wide, 1 px tall spacer separates the two buttons. Each button has weight
        // 1, so they split the rest of the row equally.
        row.addView(gap, new LinearLayout.LayoutParams(Math.round(12 * dp), 1));
        row.addView(button(context, palette, rightText, rightStyle, onRight));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(18 * dp);
        card.addView(row, lp);
    }

    private static TextView button(Context context, Palette palette, String label, int style,
                                   View.OnClickListener onClick) {
        float dp = context.getResources().getDisplayMetrics().density;
        TextView button = text(context, label, 16, style == 1 ? palette.onAccent : palette.textPrimary);
        button.setGravity(Gravity.CENTER);
        float r = 999 * dp;
        button.setBackground(rounded(style == 1 ? palette.accent : palette.subcard,
                new float[]{r, r, r, r, r, r, r, r}));
        button.setOnClickListener(onClick);
        // Each button is 44 dp tall, and its width comes only from its weight inside the row.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, Math.round(44 * dp), 1f));
        return button;
    }

    private static EditText input(Context context, Palette palette, String prefill, String hint) {
        int pad = Math.round(14 * context.getResources().getDisplayMetrics().density);
        EditText input = new EditText(context);
        // Hex entry stays on one line.
        input.setSingleLine(true);
        input.setText(prefill);
        input.setHint(hint);
        input.setTextColor(palette.textPrimary);
        input.setHintTextColor(palette.textSecondary);
        input.setPadding(pad, pad, pad, pad);
        return input;
    }

    private static TextView text(Context context, String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // Sizes are in sp, so the text follows the user's font scale as well as density.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        // Every text view gets 6 dp of padding on each side, which also enlarges the tap area of
        // the top-bar actions.
        int pad = Math.round(6 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    private static GradientDrawable rounded(int color, float[] radii) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        // The radii array must hold eight values, which each caller builds for its shape.
        bg.setCornerRadii(radii);
        return bg;
    }
}
