/*
 * The app-start example (README): starts MainActivity as Android would, with the framework's
 * service stand-in connected, in the classic and then the living-flow UI style, opens each page,
 * subpage and the colour picker, and writes a PNG of each screen under target/screens/, printing
 * the paths. Run under Robolectric (the app's host here) with native graphics, so the PNGs show
 * what the views draw.
 */
package io.github.melvovio.c17fpoverlap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stub.framework.XposedFramework;
import stub.framework.XposedService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h840dp-xhdpi")
public class AppStartExample {

    private static void shot(View root, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  " + name + ": " + file.getAbsolutePath());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        XposedFramework.reset();
        XposedService.connect(RuntimeEnvironment.getApplication());
        String[] styles = {"classic", "living-flow"};
        for (int style = 0; style < styles.length; style++) {
            ConfigStore.setAppUiStyle(RuntimeEnvironment.getApplication(), style);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            String prefix = styles[style] + "-";
            System.out.println("MainActivity started (" + styles[style] + " UI); screens:");
            shot(root, prefix + "lockscreen");
            click(activity, R.id.navAppearance);
            shot(root, prefix + "appearance");
            int[] menus = {R.id.rowFcMenuOpacityBlur, R.id.rowFcMenuHighlight, R.id.rowFcMenuMasks};
            String[] names = {"subpage-opacity-blur", "subpage-highlight", "subpage-masks"};
            for (int i = 0; i < menus.length; i++) {
                click(activity, menus[i]);
                shot(root, prefix + names[i]);
                click(activity, R.id.btnSubpageBack);
            }
            click(activity, R.id.rowFcCustomColor);
            shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), prefix + "color-picker");
            ShadowDialog.getLatestDialog().dismiss();
            // The living-flow About backdrop reposts a frame callback from each frame while it
            // plays, so idle() would not return: from here frames run only as the clock moves on.
            ShadowChoreographer.setPaused(true);
            click(activity, R.id.navAbout);
            shot(root, prefix + "about");
        }
    }
}
