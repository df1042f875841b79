/*
 * An HSV color picker built as a vertical stack: a preview bar, hue, saturation and value sliders,
 * an optional alpha slider, and a tappable row showing the hex value that opens a bottom-sheet
 * editor. Slider drags write the hue, sat, val and alpha fields and derive currentArgb from them.
 * setColor and the hex editor go the other way, from an ARGB value to those fields. Both paths end
 * in syncChildren, which pushes the state into every child while suppressSliderCallbacks is
 * raised. The listener gets onColorChanged only from slider drags or a confirmed hex entry, and
 * onTrackingStopped at the end of a drag or after a hex commit.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class CouiHsvColorPickerView extends LinearLayout {
    /**
     * Scratch [hue, sat, val] array shared by setColor and recomputeArgbAndNotify for Color
     * conversions, so no array is allocated per change.
     */
    private final float[] hsvTmp = new float[3];

    /**
     * Hue is in degrees, 0 to 360, and sat and val are 0 to 1. Hue and sat survive colors that
     * cannot express them (see setColor), so those sliders keep their positions on black or grey.
     */
    private float hue = 199f;
    private float sat = 0.68f;
    private float val = 0.97f;
    /**
     * Alpha is 0 to 255 and is forced back to 0xFF whenever showAlpha is false.
     */
    private int alpha = 0xFF;
    /**
     * Stays false until the first setColor or slider edit, so the first setColor runs fully even
     * when its target equals the default currentArgb.
     */
    private boolean initialized;
    private int currentArgb = 0xFF4FC3F7;
    /**
     * Raised only inside syncChildren so that programmatic setValue calls on the sliders are not
     * treated as new edits.
     */
    private boolean suppressSliderCallbacks;

    private OnColorChangeListener listener;
    private boolean showAlpha;
    private CouiColorSliderView previewBar;
    private CouiColorSliderView hueBar;
    private CouiColorSliderView satBar;
    private CouiColorSliderView valBar;
    private CouiColorSliderView alphaBar;
    private TextView tvHexValue;
    /** 底部「颜色值」可点击行 */
    private LinearLayout hexRow;

    /**
     * byUser is passed as true from every call site in this class.
     */
    public interface OnColorChangeListener {
        void onColorChanged(int argb, boolean byUser);

        void onTrackingStopped(int argb);
    }

    public CouiHsvColorPickerView(Context context) {
        this(context, null);
    }

    public CouiHsvColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CouiHsvColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Children are added in display order. The alpha bar starts hidden until setShowAlpha(true).
     * Listeners are attached before the first syncChildren, and the suppress flag keeps that first
     * sync from feeding back.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
        float density = context.getResources().getDisplayMetrics().density;

        previewBar = new CouiColorSliderView(context);
        previewBar.setMode(0);
        addView(previewBar, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(30 * density)));

        // Gaps above each slider scale with density. At density 3, the 10dp gap above the hue bar
        // becomes 30px.
        hueBar = createSlider(context, 1, Math.round(10 * density), density);
        satBar = createSlider(context, 2, Math.round(6 * density), density);
        valBar = createSlider(context, 3, Math.round(6 * density), density);
        alphaBar = createSlider(context, 4, Math.round(6 * density), density);
        alphaBar.setVisibility(GONE);

        // One UI mode uses fixed color resources, while the other resolves theme attributes with a
        // color resource as fallback.
        boolean livingFlow = ConfigStore.isLivingFlowUi(context);
        int valueTextColor = livingFlow
                ? context.getColor(R.color.lf_text_primary)
                : ConfigStore.resolveThemeColor(context, R.attr.couiTextPrimary, R.color.coui_text_primary);
        int labelSecondaryColor = livingFlow
                ? context.getColor(R.color.lf_text_secondary)
                : ConfigStore.resolveThemeColor(context, R.attr.couiTextSecondary, R.color.coui_text_secondary);

        hexRow = new LinearLayout(context);
        hexRow.setOrientation(VERTICAL);
        hexRow.setBackgroundResource(livingFlow ? R.drawable.bg_lf_list_item_press : R.drawable.bg_coui_item_ripple);
        hexRow.setClickable(true);
        hexRow.setFocusable(true);
        hexRow.setPadding(Math.round(2 * density), Math.round(6 * density),
                Math.round(2 * density), Math.round(4 * density));
        LayoutParams rowLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = Math.round(12 * density);
        addView(hexRow, rowLp);

        TextView labelHex = new TextView(context);
        labelHex.setText(R.string.label_color_value);
        labelHex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelHex.setTextColor(labelSecondaryColor);
        hexRow.addView(labelHex, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout valueRow = new LinearLayout(context);
        valueRow.setOrientation(HORIZONTAL);
        valueRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams valueRowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        valueRowLp.topMargin = Math.round(2 * density);
        hexRow.addView(valueRow, valueRowLp);

        tvHexValue = new TextView(context);
        tvHexValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        tvHexValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tvHexValue.setTextColor(valueTextColor);
        valueRow.addView(tvHexValue, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ImageView editIcon = new ImageView(context);
        editIcon.setImageResource(R.drawable.ic_chip_edit);
        editIcon.setColorFilter(labelSecondaryColor, PorterDuff.Mode.SRC_IN);
        LayoutParams editLp = new LayoutParams(Math.round(14 * density), Math.round(14 * density));
        editLp.setMarginStart(Math.round(6 * density));
        valueRow.addView(editIcon, editLp);

        hexRow.setOnClickListener(v -> {
            // Taps are ignored while the picker is disabled.
            if (!isEnabled()) return;
            openHexInputDialog();
        });

        attachChannelListeners();
        syncChildren();
    }

    /**
     * Each slider is full width and 36dp tall, and it is appended below whatever was added before
     * it.
     */
    private CouiColorSliderView createSlider(Context context, int mode, int topMargin, float density) {
        CouiColorSliderView slider = new CouiColorSliderView(context);
        slider.setMode(mode);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(36 * density));
        lp.topMargin = topMargin;
        addView(slider, lp);
        return slider;
    }

    private void attachChannelListeners() {
        hueBar.setOnValueChangeListener(new CouiColorSliderView.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean byUser) {
                // Both checks are needed: without them, setValue inside syncChildren would
                // re-enter recomputeArgbAndNotify and fire the listener on every sync.
                if (!byUser || suppressSliderCallbacks) return;
                hue = clampHue(value);
                recomputeArgbAndNotify();
            }

            @Override
            public void onTrackingStopped(float value) {
                // Reports the whole current color rather than the channel value.
                if (listener != null) listener.onTrackingStopped(currentArgb);
            }
        });
        satBar.setOnValueChangeListener(new CouiColorSliderView.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean byUser) {
                if (!byUser || suppressSliderCallbacks) return;
                sat = clamp01(value);
                recomputeArgbAndNotify();
            }

            @Override
            public void onTrackingStopped(float value) {
                if (listener != null) listener.onTrackingStopped(currentArgb);
            }
        });
        valBar.setOnValueChangeListener(new CouiColorSliderView.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean byUser) {
                if (!byUser || suppressSliderCallbacks) return;
                val = clamp01(value);
                recomputeArgbAndNotify();
            }

            @Override
            public void onTrackingStopped(float value) {
                if (listener != null) listener.onTrackingStopped(currentArgb);
            }
        });
        alphaBar.setOnValueChangeListener(new CouiColorSliderView.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean byUser) {
                if (!byUser || suppressSliderCallbacks) return;
                // Maps 0..1 to 0..255. For example, a value of 0.5 gives round(127.5) = 128.
                alpha = Math.max(0, Math.min(255, Math.round(clamp01(value) * 255)));
                recomputeArgbAndNotify();
            }

            @Override
            public void onTrackingStopped(float value) {
                if (listener != null) listener.onTrackingStopped(currentArgb);
            }
        });
    }

    /**
     * Hiding alpha makes the color opaque, for example 0x80112233 becomes 0xFF112233. The listener
     * is not notified of this change.
     */
    public void setShowAlpha(boolean show) {
        showAlpha = show;
        alphaBar.setVisibility(show ? VISIBLE : GONE);
        previewBar.setShowCheckerboard(show);
        if (!show) {
            alpha = 0xFF;
            currentArgb = 0xFF000000 | (currentArgb & 0x00FFFFFF);
        }
        syncChildren();
    }

    public void setColor(int argb) {
        // When alpha is hidden, the incoming alpha byte is replaced with 0xFF.
        int target = showAlpha ? argb : (0xFF000000 | (argb & 0x00FFFFFF));
        // An unchanged color still resyncs the children but leaves the HSV fields alone, so a drag
        // position is not snapped to a recomputed hue.
        if (initialized && target == currentArgb) {
            syncChildren();
            return;
        }
        initialized = true;
        currentArgb = target;
        alpha = showAlpha ? Color.alpha(target) : 0xFF;
        // Conversion is done on the opaque color because HSV carries no alpha, which is taken
        // separately on the line above.
        Color.colorToHSV(target | 0xFF000000, hsvTmp);
        // Hue and sat are kept for black, and hue alone is kept for greys. For example, 0xFF000000
        // only sets val to 0, and 0xFF808080 sets sat to 0 but keeps the old hue.
        if (hsvTmp[2] > 0.0005f) {
            if (hsvTmp[1] > 0.0005f) hue = hsvTmp[0];
            sat = hsvTmp[1];
        }
        val = hsvTmp[2];
        syncChildren();
    }

    public int getColor() {
        return currentArgb;
    }

    public void setOnColorChangeListener(OnColorChangeListener l) {
        listener = l;
    }

    /**
     * Builds the color from the fields after a slider edit. Alpha is used only when showAlpha is
     * true, and marking initialized lets a later setColor of the same color take the early return.
     */
    private void recomputeArgbAndNotify() {
        initialized = true;
        hsvTmp[0] = hue;
        hsvTmp[1] = sat;
        hsvTmp[2] = val;
        currentArgb = Color.HSVToColor(showAlpha ? alpha : 0xFF, hsvTmp);
        syncChildren();
        if (listener != null) listener.onColorChanged(currentArgb, true);
    }

    /**
     * The try/finally clears the suppress flag even if a child throws, so later user drags are not
     * silently ignored.
     */
    private void syncChildren() {
        suppressSliderCallbacks = true;
        try {
            previewBar.setPreviewColor(currentArgb);
            hueBar.setPreviewColor(currentArgb);
            hueBar.setHsvContext(hue, sat, val, alpha);
            hueBar.setValue(hue);

            satBar.setPreviewColor(currentArgb);
            satBar.setHsvContext(hue, sat, val, alpha);
            satBar.setValue(sat);

            valBar.setPreviewColor(currentArgb);
            valBar.setHsvContext(hue, sat, val, alpha);
            valBar.setValue(val);

            alphaBar.setPreviewColor(currentArgb);
            alphaBar.setHsvContext(hue, sat, val, alpha);
            // The alpha slider works on 0..1, so 128 becomes about 0.502.
            alphaBar.setValue(alpha / 255f);

            tvHexValue.setText(formatHex());
        } finally {
            suppressSliderCallbacks = false;
        }
    }

    /**
     * Locale.US keeps ASCII hex digits. For 0x80112233 the result is "#80112233" with alpha shown
     * and "#112233" without.
     */
    private String formatHex() {
        if (showAlpha) {
            return String.format(Locale.US, "#%08X", currentArgb);
        }
        return String.format(Locale.US, "#%06X", currentArgb & 0x00FFFFFF);
    }

    private static float clampHue(float v) {
        // NaN would pass through Math.max and Math.min unchanged, so it is mapped to 0 first.
        if (Float.isNaN(v)) return 0f;
        return Math.max(0f, Math.min(360f, v));
    }

    private static float clamp01(float v) {
        if (Float.isNaN(v)) return 0f;
        return Math.max(0f, Math.min(1f, v));
    }

    private void openHexInputDialog() {
        final Context context = getContext();
        CouiBottomSheet.Palette palette = CouiBottomSheet.Palette.fromModuleTheme(context);
        final CouiBottomSheet.SheetHandle sheet = CouiBottomSheet.create(context, palette);
        // A one-element holder lets the top-bar confirm callback, created before apply exists, run
        // apply once it is assigned further down.
        final Runnable[] commitConfirm = new Runnable[1];
        String hint = context.getString(showAlpha ? R.string.dialog_hex_alpha_input_hint : R.string.dialog_hex_input_hint);
        String preview = formatHex();

        // The two layouts differ in where confirm lives. One puts it in a top bar with the hint
        // text below, and the other uses a header followed later by a button row.
        if (palette.livingFlow) {
            float dp = context.getResources().getDisplayMetrics().density;
            int rev = 1;
            CouiBottomSheet.addLivingFlowTopBar(context, sheet,
                    context.getString(R.string.label_color_value),
                    context.getString(R.string.btn_cancel),
                    context.getString(R.string.btn_confirm),
                    rev,
                    v -> {
                        if (commitConfirm[0] != null) commitConfirm[0].run();
                    });
            TextView hintView = new TextView(context);
            hintView.setText(hint + "  \u00b7  " + preview);
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            hintView.setLineSpacing(0f, 1.25f);
            hintView.setTextColor(palette.textSecondary);
            hintView.setPadding(Math.round(4 * dp), 0, Math.round(4 * dp), 0);
            LayoutParams hintLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            hintLp.topMargin = Math.round(2 * dp);
            hintLp.bottomMargin = Math.round(10 * dp);
            sheet.card.addView(hintView, hintLp);
        } else {
            CouiBottomSheet.addHeader(context, sheet.card, palette,
                    context.getString(R.string.label_color_value),
                    hint,
                    preview);
        }

        // The prefill has no '#', but the length filter below leaves room for one if the user
        // types it.
        String prefill = showAlpha
                ? String.format(Locale.US, "%08X", currentArgb)
                : String.format(Locale.US, "%06X", currentArgb & 0x00FFFFFF);
        final EditText input = palette.livingFlow
                ? CouiBottomSheet.addLivingFlowBorderlessInputCard(context, sheet.card, palette, prefill, showAlpha ? "FF4FC3F7" : "4FC3F7")
                : CouiBottomSheet.addPillInputBox(context, sheet.card, palette, prefill, showAlpha ? "FF4FC3F7" : "4FC3F7");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTypeface(Typeface.MONOSPACE);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(showAlpha ? 9 : 7)});
        // Selects all of the prefilled text so that typing replaces it.
        input.setSelection(0, input.getText() != null ? input.getText().length() : 0);

        Runnable apply = new Runnable() {
            @Override
            public void run() {
                // Six digits replace the RGB bytes; with alpha shown the current alpha is kept,
                // otherwise the color is opaque. Eight digits are accepted only when alpha is
                // shown. For example, "#12AB34" with alpha 0x80 gives 0x8012AB34. Any other length
                // or a non-hex character leaves parsed null.
                String raw = input.getText() != null ? input.getText().toString().trim() : "";
                if (raw.startsWith("#")) raw = raw.substring(1).trim();
                Integer parsed = null;
                try {
                    if (raw.length() == 6) {
                        int rgb = Integer.parseInt(raw, 16) & 0x00FFFFFF;
                        parsed = showAlpha ? (alpha << 24) | rgb : 0xFF000000 | rgb;
                    } else if (showAlpha && raw.length() == 8) {
                        // Long.parseLong is used because eight digits at or above 80000000
                        // overflow Integer.parseInt. The int cast keeps the low 32 bits, so
                        // "FF000000" yields 0xFF000000.
                        parsed = (int) Long.parseLong(raw, 16);
                    }
                } catch (Throwable ignored) {
                }
                // The sheet closes on confirm even when the input is invalid, and in that case the
                // color is left unchanged.
                sheet.dialog.dismiss();
                if (parsed != null) {
                    // setColor does not notify, so both listener events are sent here after the
                    // new color is stored.
                    setColor(parsed.intValue());
                    if (listener != null) {
                        listener.onColorChanged(currentArgb, true);
                        listener.onTrackingStopped(currentArgb);
                    }
                }
            }
        };

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Commits on the IME Done action or on a hardware Enter key-down, and consumes the
                // event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    apply.run();
                    return true;
                }
                return false;
            }
        });

        if (palette.livingFlow) {
            commitConfirm[0] = apply;
        } else {
            CouiBottomSheet.addButtonRow(context, sheet.card, palette,
                    context.getString(R.string.btn_cancel), 0,
                    v -> sheet.dialog.dismiss(),
                    context.getString(R.string.btn_confirm), 1,
                    v -> apply.run());
        }

        // getWindow can be null, and the keyboard is only requested when a window exists.
        if (sheet.dialog.getWindow() != null) {
            sheet.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        sheet.dialog.show();
        // Focus is requested after show so the keyboard opens on the input.
        input.requestFocus();
    }
}
