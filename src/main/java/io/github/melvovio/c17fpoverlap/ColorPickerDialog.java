/*
 * Shows a bottom-sheet dialog holding an HSV color picker and hands the chosen color to a listener
 * when the user applies it. Each show call builds a fresh instance whose currentColor starts from
 * the given color and is overwritten by every picker callback, so apply reports the last value the
 * picker produced. open picks one of two layouts. When the module palette uses living flow, it
 * builds a top bar and a subcard in code; otherwise it inflates dialog_color_picker with its own
 * title and buttons.
 */
package io.github.melvovio.c17fpoverlap;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * HSV color picker dialog using CouiHsvColorPickerView wrapped in a bottom sheet.
 *
 * Usage:
 *   ColorPickerDialog.show(context, currentColor, color -> { ... });
 */
public final class ColorPickerDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final boolean showAlpha;

    /**
     * Written by the picker callbacks and read by the apply action; this is the value the listener
     * receives.
     */
    private int currentColor;

    private ColorPickerDialog(int initialColor, boolean showAlpha) {
        this.showAlpha = showAlpha;
        // With alpha shown, the initial color is kept as given, including 0. Without alpha, it
        // goes through ConfigStore.normalizeColor, and a normalized 0 is replaced by the fixed
        // default 0xFF4FC3F7.
        if (showAlpha) {
            currentColor = initialColor;
        } else {
            int base = ConfigStore.normalizeColor(initialColor);
            currentColor = base == 0 ? 0xFF4FC3F7 : base;
        }
    }

    public static void show(Context context, int color,
                            OnColorSelectedListener listener) {
        // The shorter overloads default to the generic color title and no alpha control.
        show(context, R.string.dialog_color_title, color, false, listener);
    }

    public static void show(Context context, int titleResId, int color,
                            OnColorSelectedListener listener) {
        show(context, titleResId, color, false, listener);
    }

    public static void show(Context context, int titleResId, int color,
                            boolean showAlpha, OnColorSelectedListener listener) {
        new ColorPickerDialog(color, showAlpha)
                .open(context, titleResId, listener);
    }

    private void open(Context context, int cardTitleResId, OnColorSelectedListener listener) {
        CouiBottomSheet.Palette palette = CouiBottomSheet.Palette.fromModuleTheme(context);
        CouiBottomSheet.SheetHandle handle = CouiBottomSheet.create(context, palette);
        Dialog dialog = handle.dialog;

        if (palette.livingFlow) {
            // A zero title id falls back to the generic color title.
            String title = cardTitleResId != 0
                    ? context.getString(cardTitleResId)
                    : context.getString(R.string.dialog_color_title);
            CouiBottomSheet.addLivingFlowTopBar(context, handle, title,
                    context.getString(R.string.btn_cancel),
                    context.getString(R.string.btn_apply_color),
                    1,
                    v -> {
                        // Dismiss first, then deliver currentColor. With a null listener, apply
                        // only closes the sheet.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onColorSelected(currentColor);
                        }
                    });

            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout group = CouiBottomSheet.createSubcardGroup(context, palette);
            // 18dp converted to pixels; at density 3.0 this is 54px on each side.
            int pad = Math.round(18f * density);
            group.setPadding(pad, pad, pad, pad);

            CouiHsvColorPickerView pickerPreview = new CouiHsvColorPickerView(context);
            pickerPreview.setShowAlpha(showAlpha);
            pickerPreview.setColor(currentColor);
            pickerPreview.setOnColorChangeListener(new CouiHsvColorPickerView.OnColorChangeListener() {
                @Override
                public void onColorChanged(int color, boolean fromUser) {
                    // Both callbacks store the color, so apply sees changes made mid-drag as well
                    // as after release.
                    currentColor = color;
                }

                @Override
                public void onTrackingStopped(int color) {
                    currentColor = color;
                }
            });
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
            LinearLayout.LayoutParams pvParams = new LinearLayout.LayoutParams(-1, -2);
            group.addView(pickerPreview, pvParams);

            LinearLayout.LayoutParams gwParams = new LinearLayout.LayoutParams(-1, -2);
            gwParams.topMargin = Math.round(6f * density);
            handle.card.addView(group, gwParams);
            DynamicThemeHelper.applyAccent(handle.card, context);

            dialog.show();
            // Return so the inflated layout below is not added as well.
            return;
        }

        // Inflated against the card for layout params but not attached, then added explicitly. The
        // background and padding are cleared so only the card's own apply.
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, handle.card, false);
        content.setBackground(null);
        content.setPadding(0, 0, 0, 0);
        handle.card.addView(content);
        DynamicThemeHelper.applyAccent(handle.card, context);

        TextView title = content.findViewById(R.id.tvPickerTitle);
        // A zero id keeps the title defined in the layout.
        if (title != null && cardTitleResId != 0) {
            title.setText(cardTitleResId);
        }

        CouiHsvColorPickerView picker = content.findViewById(R.id.hsvColorPicker);
        picker.setShowAlpha(showAlpha);
        picker.setColor(currentColor);
        picker.setOnColorChangeListener(new CouiHsvColorPickerView.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {
                currentColor = color;
            }

            @Override
            public void onTrackingStopped(int color) {
                currentColor = color;
            }
        });

        Button cancel = content.findViewById(R.id.btnPickerCancel);
        Button apply = content.findViewById(R.id.btnPickerApply);
        // Cancel only dismisses; the listener is not called.
        cancel.setOnClickListener(v -> dialog.dismiss());
        apply.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onColorSelected(currentColor);
            }
        });

        dialog.show();
    }
}
