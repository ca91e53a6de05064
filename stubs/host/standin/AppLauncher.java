/*
 * The start command's host: runs one screen of the app under Robolectric as Android would
 * (AndroidHost), with one TH100A and one JPL100 in range (Peripherals), lets some seconds pass,
 * then prints the screen's visible text and saves it as target/screen.png. Screen:
 * -Dactivity=<class name> (MainActivity by default); seconds: -Dseconds=<n> (20 by default).
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "com.android.mcm.interrupterconfig.MainActivity");
        long seconds = Long.getLong("seconds", 20);
        AndroidHost.prepare();
        Peripherals.th100a("00:80:25:10:00:01", "20110042");
        Peripherals.jpl100("00:80:25:20:00:02", "20220017");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        AndroidHost.advance(seconds * 1000);

        StringBuilder text = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        collectText(root, text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("[dialog]\n");
            collectText(dialog.getWindow().getDecorView(), text);
        }
        System.out.println("=== " + screen.getSimpleName() + " ===\n" + text + "===");
        save(root, "target/screen.png");
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.length() > 0) {
                out.append(value).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    private static void save(View root, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
