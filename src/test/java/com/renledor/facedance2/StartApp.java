/*
 * Drives the app through its launch on Robolectric and reports the home screen both as printed
 * text and as a PNG. start builds the splash activity, then calls after3s twice to move the clock
 * and pick up each newly started activity, so the splash, loading, home order must hold. It then
 * binds every adapter row by hand, counts each row's filled stars, and presses OK on any dialog
 * that is showing. Finally, screenshot draws the window's decor view into a bitmap and writes it
 * out.
 */
package com.renledor.facedance2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledor.facedance2.activity.HomeActivity;
import com.renledor.facedance2.activity.LoadingActivity;
import com.renledor.facedance2.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, on Robolectric: SplashActivity, then, as the clock runs,
 * LoadingActivity and HomeActivity, on the device of AppTest (camera and microphone granted).
 * Prints what the home screen shows and saves it as target/home.png. Run it with the README's
 * command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("started " + splash.getLocalClassName());
        Activity loading = after3s(splash, LoadingActivity.class);
        Activity home = after3s(loading, HomeActivity.class);

        RecyclerView list = home.findViewById(R.id.my_recycler_view);
        // The unchecked cast lets createViewHolder and bindViewHolder accept the generic
        // ViewHolder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        System.out.println("home screen: " + adapter.getItemCount() + " songs, star total " + text(home, R.id.txtStar));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each index gets a fresh holder, so every item is printed whether or not the list has
            // laid it out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            int stars = 0;
            for (int id : new int[]{R.id.imgStar1, R.id.imgStar2, R.id.imgStar3, R.id.imgStar4, R.id.imgStar5}) {
                // Only the home_star image counts as filled, so a row with three such stars prints
                // "3 stars".
                stars += imageOf((ImageView) holder.itemView.findViewById(id)) == R.mipmap.home_star ? 1 : 0;
            }
            // The index is right-aligned in 3 columns, the name is padded to 26, the author to 14,
            // and the duration is right-aligned in 5.
            System.out.printf("%3s  %-26s %-14s %5s  %d stars  %s%n", text(holder.itemView, R.id.txt_index),
                    text(holder.itemView, R.id.txt_song_name), text(holder.itemView, R.id.txt_author),
                    text(holder.itemView, R.id.txt_duration), stars, text(holder.itemView, R.id.txt_unlock));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The message is read as the first child of the OK button's parent, so this depends on
            // that layout order.
            System.out.println("dialog: " + ((TextView) ((ViewGroup) dialog.findViewById(R.id.btn_ok).getParent()).getChildAt(0)).getText() + " -> OK");
            dialog.findViewById(R.id.btn_ok).performClick();
        }
        // This line comes after the click, so it shows the values once the dialog has been
        // handled.
        System.out.println("lives " + text(home, R.id.txt_live) + ", star total " + text(home, R.id.txtStar));
        screenshot(home, new File("target/home.png"));
        System.out.println("screenshot: target/home.png");
    }

    /** Runs the clock 3 s, and starts the activity that the given one started. */
    private static <T extends Activity> T after3s(Activity activity, Class<T> expected) {
        advance(3000);
        T next = next(activity, expected);
        // The finished note appears only when the earlier activity reports isFinishing.
        System.out.println("after 3 s: " + next.getLocalClassName() + (activity.isFinishing() ? ", " + activity.getLocalClassName() + " finished" : ""));
        return next;
    }

    private static String text(Activity activity, int id) {
        // String.valueOf prints a null text as "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        // Frames wait for the clock on this device: let one lay the screen out.
        advance(100);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument of 100 has no effect on PNG output, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
