/*
 * Runs the rain radar screen on a car head unit. The constructor hands a RainSurfaceCallback to
 * the host's AppManager, so the host sends surface events to it, and it observes its own lifecycle
 * so that the callback draws only while the screen is started. The callback reports back through
 * RenderCallbacks. requestRedraw merges requests into one pending redraw on the main looper, and
 * each redraw renews the template only when the callback's labels differ from those last shown.
 * onGetTemplate shows those labels beside the map, with palette, legal notices and play/pause in
 * one action strip and zoom, recentre and pan in the map strip.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapController;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import de.syrero.rain.core.AlarmService;

import java.util.List;
import java.util.Locale;

/**
 * The car's main screen: the radar on the surface, drawn by RainSurfaceCallback while the screen
 * is started, the time of the frame shown and the sources beside it, the palette and legal notices
 * in the action strip, and zoom, recentre and pan on the map.
 */
public class RainScreen extends Screen implements RainRenderer.RenderCallbacks, DefaultLifecycleObserver {
    public final RainSurfaceCallback surfaceCallback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The labels the current template shows, stored by onGetTemplate and compared by redraw. They
     * are null until the first template is built.
     */
    public List<String> labels;

    /** Draws on the main looper; a change of the labels also renews the template. */
    public final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            surfaceCallback.drawFrame();
            // While labels is still null, equals(null) is false, so a redraw before the first
            // template also asks for one.
            if (!surfaceCallback.getLabels().equals(labels))
                invalidate();
        }
    };

    public RainScreen(@NonNull CarContext carContext) {
        super(carContext);
        surfaceCallback = new RainSurfaceCallback(carContext, this);
        // From here on the host delivers surface creation, size changes and gestures to
        // surfaceCallback rather than to this screen.
        carContext.getCarService(AppManager.class).setSurfaceCallback(surfaceCallback);
        // Registering the observer is what makes onStart and onStop below follow the screen's
        // lifecycle.
        getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        surfaceCallback.onScreenStart();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        surfaceCallback.onScreenStop();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        CarContext context = getCarContext();
        // Keeping this snapshot lets redraw tell whether the next frame changed the text, so the
        // template is not rebuilt on every frame.
        labels = surfaceCallback.getLabels();
        ActionStrip actions = new ActionStrip.Builder()
                .addAction(new Action.Builder().setTitle(context.getString(StringRes.strengthScale))
                        .setOnClickListener(() -> getScreenManager().push(new PaletteScreen(context))).build())
                .addAction(new Action.Builder().setTitle(context.getString(StringRes.help_legalNotices))
                        .setOnClickListener(() -> getScreenManager().push(new CopyrightScreen(context, LegalNoticesFragment.buildLegalText(context)))).build())
                .addAction(action(surfaceCallback.isAutoAnimating() ? R.drawable.baseline_pause_24 : R.drawable.baseline_play_arrow_24, () -> {
                    // The template is built again so the button swaps between the pause and play
                    // icons to match the new state.
                    surfaceCallback.toggleAutoAnimate();
                    invalidate();
                }))
                .build();
        ActionStrip mapActions = new ActionStrip.Builder()
                .addAction(action(R.drawable.baseline_add_24, surfaceCallback::zoomIn))
                .addAction(action(R.drawable.baseline_remove_24, surfaceCallback::zoomOut))
                .addAction(action(R.drawable.baseline_my_location_24, () -> {
                    surfaceCallback.recenter(true);
                    AlarmService.stop(context, null);
                }))
                .addAction(Action.PAN)
                .build();
        // With no labels yet the loading text is shown. Otherwise there is one label per line, so
        // ["12:40", "Source A"] becomes "12:40\nSource A".
        MessageTemplate content = new MessageTemplate.Builder(labels.isEmpty() ? context.getString(StringRes.main_loading) : String.join("\n", labels))
                .setTitle(context.getString(StringRes.app_name))
                .build();
        return new MapWithContentTemplate.Builder()
                .setContentTemplate(content)
                .setActionStrip(actions)
                .setMapController(new MapController.Builder().setMapActionStrip(mapActions).build())
                .build();
    }

    /**
     * Builds an icon-only action from a drawable resource, used for play/pause and the map
     * buttons.
     */
    public Action action(int icon, androidx.car.app.model.OnClickListener listener) {
        return new Action.Builder().setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), icon)).build())
                .setOnClickListener(listener).build();
    }

    @Override
    public void requestRedraw() {
        // Removing before posting keeps at most one redraw queued, so ten requests between two
        // frames still draw only once.
        handler.removeCallbacks(redraw);
        handler.post(redraw);
    }

    @Override
    public boolean isLocked() {
        // Locked before onStart and after onStop, while the lifecycle is below STARTED.
        return !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    @Override
    public boolean isBusy() {
        // Busy for as long as the surface callback reports an animation running.
        return surfaceCallback.isAnimating();
    }

    @Override
    public void onInteractionStart() {
        // Asks the host for a fresh template as soon as the user starts touching the map.
        invalidate();
    }

    @Override
    public void onTapped(double[] latLon) {
        // Prints element 1 before element 0 with four decimals. Locale.US keeps the decimal point
        // a dot, so {8.68215, 50.11092} shows "50.1109, 8.6822".
        CarToast.makeText(getCarContext(), String.format(Locale.US, "%.4f, %.4f", latLon[1], latLon[0]), CarToast.LENGTH_SHORT).show();
    }
}
