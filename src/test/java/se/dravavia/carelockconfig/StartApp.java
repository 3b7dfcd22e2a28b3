/*
 * Runs Session through JUnitCore from a plain main method and turns its outcome into the exit
 * code. Session starts the CLD server, registers the devices through the StandIns constructor and
 * lets the launcher scan for 3 s. It then prints each row's visible text and saves a PNG. With the
 * open property set, it clicks that row, runs the opened screen for the wait property's
 * milliseconds and prints and saves that screen as well.
 */
package se.dravavia.carelockconfig;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric as the system would: Bluetooth on, permissions granted and the
 * stand-in devices of stubs/ advertising and the CLD stand-in running. It lets the launcher scan, prints what the list shows
 * and writes a screenshot to target/screenshots/device_scan.png. With -Dopen=N it then taps list
 * entry N (from 1), lets that screen connect, and writes its screenshot too.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        // Failures are printed with full traces, because JUnitCore run this way reports nothing by
        // itself.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw produce real pixels for the screenshots, and the fixed
     * qualifiers give every run the same screen size.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h900dp")
    public static class Session {
        @Test
        public void run() throws IOException {
            // Started first, so its system properties are set before any screen exists.
            StandIns.startCld();
            // The instance is not kept; its constructor alone registers the devices and starts
            // advertising them.
            new StandIns();
            ActivityController<DeviceScanActivity> scan = Robolectric.buildActivity(DeviceScanActivity.class).setup();
            StandIns.run(3000);

            RecyclerView list = scan.get().findViewById(R.id.rv);
            // getChildCount counts only rows laid out on screen, so a longer list prints fewer
            // rows than it holds.
            System.out.println("Devices listed: " + list.getChildCount());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println((i + 1) + ". " + texts(list.getChildAt(i)));
            }
            screenshot(scan.get(), "device_scan");

            String open = System.getProperty("open");
            if (open != null && !open.isEmpty()) {
                // N counts from 1 and must name a row on screen; a value that is not a number
                // throws NumberFormatException.
                list.getChildAt(Integer.parseInt(open) - 1).performClick();
                Activity screen = StandIns.startNext(scan.get());
                System.out.println("Opened " + screen.getLocalClassName());
                // Long.getLong reads -Dwait and falls back to 8000 ms when it is missing or not a
                // number.
                StandIns.run(Long.getLong("wait", 8000));
                System.out.println(texts(screen.getWindow().getDecorView()));
                screenshot(screen, screen.getLocalClassName());
            }
        }

        /**
         * Walks the tree depth first and joins every visible non-empty TextView text, each
         * followed by " | "; a hidden group drops its whole subtree. A visible layout holding
         * TextViews "Lock" and "" yields "Lock | ".
         */
        private static String texts(View view) {
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                return view.getVisibility() == View.VISIBLE && text.length() > 0 ? text + " | " : "";
            }
            StringBuilder sb = new StringBuilder();
            if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
            return sb.toString();
        }

        private static void screenshot(Activity activity, String name) throws IOException {
            View root = activity.getWindow().getDecorView();
            // Measures and lays out the decor view at its current size, so the draw below matches
            // what is on screen.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/" + name + ".png");
            // Creates target/screenshots under the working directory on first use; the name
            // becomes the file name.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getPath());
        }
    }
}
