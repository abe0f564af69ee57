/*
 * Starts the radar server from Stand.radar() and attaches the weather, proxy and version servers
 * to it. It then finds the launcher activity through the package manager and builds it with
 * Robolectric. The paused main looper runs for three seconds before the decor view is drawn into a
 * PNG. A recursive walk writes each visible, non-empty text to the text file, followed by the
 * texts of any dialog that is showing.
 */
package de.syrero.rain.usa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.RadarServer;

/**
 * The program's start on its host: starts the stand-in servers on this machine, points the app at them,
 * opens the launcher activity that the manifest names and writes what the screen shows to
 * target/screen.png and target/screen.txt. Run: mvn -B test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartScreen {

    @Test
    public void start() throws Exception {
        RadarServer radar = de.syrero.rain.core.Stand.radar();
        // The relative file paths resolve against the process's working directory.
        stubs.server.WeatherServer.attach(radar, new File("stubs/server/weather/forecast.txt"));
        stubs.server.ProxyServer.attach(radar);
        stubs.server.VersionServer.attach(radar, new File("stubs/server/versions.json"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Several activities in the package may answer MAIN/LAUNCHER.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // the app's own launcher (named by the app's label; the weather launcher has its own)
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        CharSequence appLabel = RuntimeEnvironment.getApplication().getApplicationInfo().loadLabel(pm);
        // Prefers the entry whose label equals the application's label and falls back to the first
        // result. An empty result throws at found.get(0).
        String name = found.stream().filter(r -> appLabel.toString().equals(r.loadLabel(pm).toString()))
                .findFirst().orElse(found.get(0)).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
        // setup() runs create, start, resume and visible; the window then gets focus, as a real
        // screen would give it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get();
        // With the looper paused, posted and delayed work runs only when the looper is idled. This
        // runs everything due within the next three seconds so that late UI updates appear before
        // the capture.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out reports zero size, which createBitmap rejects, so
        // each side is at least 1.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file's first line is the activity's class name; the texts follow in depth-first
        // order.
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            out.println(name);
            texts(root, out);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                out.println("-- dialog --");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
    }

    /**
     * Walks the tree depth-first, parent before children. An INVISIBLE or GONE view is skipped
     * with its whole subtree, and every TextView subclass, such as a Button, counts as text.
     */
    private static void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
