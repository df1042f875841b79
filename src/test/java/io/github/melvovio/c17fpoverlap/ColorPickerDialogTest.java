/*
 * Drives ColorPickerDialog.show on a plain Robolectric activity and checks what reaches its
 * callback, which stores the chosen colour in picked. Each test opens the picker, then acts by
 * touch, by typing hex into the sheet that the hex row opens, or by pressing Apply or Cancel.
 * After each action, idle() drains the main looper so that posted work and newly shown dialogs
 * exist before the next lookup. ShadowDialog.getLatestDialog always returns the dialog shown last,
 * so the order of open, click and lookup matters.
 */
package io.github.melvovio.c17fpoverlap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The colour picker through ColorPickerDialog.show, in both UI styles. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {
    private static final int START = 0xFF4FC3F7;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Stays null unless the callback runs, which is how cancelTest tells that nothing was handed
     * over.
     */
    private Integer picked;

    private Dialog open() {
        activity.setTheme(R.style.Theme_CouiFpOverlap_Light);
        ColorPickerDialog.show(activity, R.string.pref_fc_color_title, START, color -> picked = color);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first and pre-order, so the first match in child order wins. A null text matches any
     * view of the type, while a text match needs a TextView with equal text. Callers dereference
     * the result directly, so a view that is not found surfaces as a NullPointerException.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || (root instanceof TextView && text.contentEquals(((TextView) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), TextView.class, text).performClick();
        idle();
    }

    /** Types into the hex sheet that the picker's hex row opens, then confirms. */
    private static void typeHex(Dialog picker, String hex) {
        CouiHsvColorPickerView view = picker.findViewById(R.id.hsvColorPicker);
        // The picker's last child is taken to be the hex row, so this relies on that child order.
        view.getChildAt(view.getChildCount() - 1).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), EditText.class, null).setText(hex);
        click(sheet, "OK");
        // The sheet must close even for malformed input such as "12AB3Z"; refusal shows only in
        // the colour that Apply later hands over.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void dragThenApplyHandsTheNewColourOver() {
        Dialog dialog = open();
        // Child 1 is taken as the hue strip, and it is tapped near its left edge at mid height.
        View hue = ((CouiHsvColorPickerView) dialog.findViewById(R.id.hsvColorPicker)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        float y = hue.getHeight() / 2f;
        hue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2f, y, 0));
        hue.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2f, y, 0));
        dialog.findViewById(R.id.btnPickerApply).performClick();

        // START is 0xFF4FC3F7, with red 0x4F and blue 0xF7, so START fails the red-over-blue check
        // on its own and a changed colour must come from the drag.
        assertNotEquals(START, picked.intValue());
        // Hue 0 is red: the red channel leads.
        assertTrue(((picked >> 16) & 0xFF) > (picked & 0xFF));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void typedHexIsTakenAndAMalformedOneRefused() {
        Dialog dialog = open();
        typeHex(dialog, "#12AB34");
        typeHex(dialog, "12AB3Z");
        dialog.findViewById(R.id.btnPickerApply).performClick();
        // The leading # is accepted and alpha is filled to FF. The second entry, containing Z,
        // leaves the first one in place.
        assertEquals(0xFF12AB34, picked.intValue());
    }

    @Test
    public void cancelLeavesTheColour() {
        Dialog dialog = open();
        typeHex(dialog, "000000");
        dialog.findViewById(R.id.btnPickerCancel).performClick();
        // Even a colour typed into the sheet must not reach the callback once Cancel is pressed.
        assertNull(picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void livingFlowSheetIsBuiltInCodeAndApplies() {
        ConfigStore.setAppUiStyle(activity, ConfigStore.UI_STYLE_LIVING_FLOW);
        Dialog dialog = open();
        // The living-flow sheet has no btnPickerApply id, so its views are found by type and by
        // the text "Apply".
        assertNull(dialog.findViewById(R.id.btnPickerApply));
        CouiHsvColorPickerView view = find(dialog.getWindow().getDecorView(), CouiHsvColorPickerView.class, null);
        view.getChildAt(view.getChildCount() - 1).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), EditText.class, null).setText("FF0000");
        click(sheet, "OK");
        click(dialog, "Apply");
        assertEquals(0xFFFF0000, picked.intValue());
    }
}
