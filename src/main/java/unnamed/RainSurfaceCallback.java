/*
 * Connects the car host's surface and gesture callbacks to a RainRenderer that draws on the host's
 * Surface. The renderer is created by createRenderer only once the screen is started, a surface
 * exists and none is present, and is released by stopRendering on screen stop or surface loss; the
 * renderer and screenActive are read and written under the shared lock object, which the scroll
 * threads also take. Each gesture records the interaction time (a redraw is scheduled 10 s later),
 * stops ongoing motion, and either calls the renderer directly (scroll, scale) or starts a
 * ScrollThread that plays a Scroller and feeds its movement to renderer.scrollBy. Host
 * visible-area changes are merged into adjustedVisibleArea, which the renderer receives and which
 * shifts tap and zoom focus down by getTopMargin.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;

import com.android.car.ui.R;

import de.syrero.rain.core.AlarmService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class RainSurfaceCallback implements SurfaceCallback, AppConstants {
    /**
     * Guards renderer and screenActive; held during drawing so a release cannot happen mid-frame.
     */
    public final Object lock = new Object();

    public RainRenderer.RenderCallbacks listener;
    public CarContext carContext;

    public Surface surface;
    public Rect surfaceBounds = new Rect();
    /**
     * Last area reported by the host, kept unadjusted so the next report is merged against host
     * values; null until the first report and after the surface is destroyed.
     */
    public Rect visibleArea = null;
    /**
     * Area actually given to the renderer; also null until the first report.
     */
    public Rect adjustedVisibleArea = null;

    public double[] currentLocation;
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    public Analytics analytics;

    public RainRenderer renderer;
    public Scroller scroller;
    public ScrollThread scrollThread = null;
    /**
     * Plays a Scroller on its own thread, turning its position changes into renderer.scrollBy
     * deltas until it finishes or is interrupted.
     */
    public class ScrollThread extends Thread {
        public volatile boolean canceled = false;
        public Scroller scroller;
        public Runnable onFinished;
        public Runnable onCanceled;

        public ScrollThread(Scroller scroller) {
            this(scroller, null, null);
        }

        public ScrollThread(Scroller scroller, Runnable onFinished, Runnable onCanceled) {
            this.scroller = scroller;
            this.onFinished = onFinished;
            this.onCanceled = onCanceled;
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            // Starting values are read before the loop so the first delta is measured from the
            // scroller's start position.
            int lastX = scroller.getCurrX();
            int lastY = scroller.getCurrY();

            while (!isInterrupted() && scroller.computeScrollOffset()) {
                final int currX = scroller.getCurrX();
                final int currY = scroller.getCurrY();

                // Delta is previous minus current, so a scroller moving from 0 to 10 sends -10 to
                // the renderer.
                final int dx = lastX - currX;
                final int dy = lastY - currY;

                // Unchanged frames are skipped without sleeping; the last position stays as it
                // was.
                if (dx == 0 && dy == 0)
                    continue;

                lastX = currX;
                lastY = currY;

                synchronized (lock) {
                    // If the renderer was released, the thread ends without running either action.
                    if (renderer == null)
                        return;
                    renderer.scrollBy(dx, dy);
                }
            }

            // A cancelled scroll still runs the finish action
            if (!isInterrupted() && onFinished != null) {
                onFinished.run();
            } else if (isInterrupted() && canceled && onFinished != null) {
                onFinished.run();
            } else if (isInterrupted() && onCanceled != null) {
                // An interrupt without cancel (plain stopMotion) runs onCanceled instead.
                onCanceled.run();
            }
        }
    }

    public RainSurfaceCallback(CarContext carContext, RainRenderer.RenderCallbacks listener) {
        this.carContext = carContext;
        this.listener = listener;
        // Location and preferences are read here; the renderer itself is only built later in
        // createRenderer.
        this.currentLocation = LocationHelper.queryCurrentLocation(carContext, null);
        preferences = LocationHelper.getPreferences(carContext, null);
        preferencesEditor = preferences.edit();
        analytics = Analytics.getInstance(carContext);
    }

    public Handler handler = new Handler(Looper.getMainLooper());
    public boolean screenActive = false;
    /**
     * True while a recenter animation runs; cleared by either of its end actions.
     */
    public AtomicBoolean animating = new AtomicBoolean(false);
    /**
     * Starts at construction time, so isIdleExpired is false for the first 10 s.
     */
    public AtomicLong lastInteraction = new AtomicLong(System.currentTimeMillis());
    public float density = 1f;

    /**
     * One redraw 10 s after the last interaction, so drawing that depends on isIdleExpired is
     * refreshed once idle.
     */
    public final Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            listener.requestRedraw();
        }
    };

    public void recordInteraction() {
        lastInteraction.set(System.currentTimeMillis());
        listener.requestRedraw();
        // Removing first keeps only one pending idleTask, always 10 s after the latest
        // interaction.
        handler.removeCallbacks(idleTask);
        handler.postDelayed(idleTask, 10000L);
    }

    public final void createRenderer(String source) {
        synchronized (lock) {
            // Called from both onScreenStart and onSurfaceAvailable, so whichever comes second
            // creates the renderer; the null check stops a second one.
            if (!screenActive || surface == null || renderer != null)
                return;
            // The flag is written before checkLocationService; stopRendering writes false before
            // the same call.
            preferencesEditor.putBoolean("foregroundAuto", true);
            preferencesEditor.apply();
            LocationHelper.checkLocationService(carContext, source);
            currentLocation = LocationHelper.queryCurrentLocation(carContext, null);
            renderer = new RainRenderer(carContext, this, currentLocation, density, preferences.getInt("transparency", 30), listener);
            // Applies a visible area that arrived before the renderer existed.
            if (adjustedVisibleArea != null)
                renderer.setVisibleArea(adjustedVisibleArea);
            renderer.start();
        }
    }

    public final void drawFrame() {
        // The surface is copied so the canvas is unlocked on the same surface it was locked on;
        // under the lock it is checked again against the field.
        Surface currentSurface = surface;
        if (currentSurface == null || renderer == null)
            return;

        Canvas canvas = null;
        try {
            synchronized (lock) {
                if (renderer == null || currentSurface != surface)
                    return;
                canvas = currentSurface.lockCanvas(null);
                if (canvas != null)
                    renderer.draw(canvas);
            }
        } catch (Exception e) {
            Log.w("RainAlarm", "Error drawing", e);
        } finally {
            // Posting happens outside the lock and also after a failed draw, so a locked canvas is
            // always released.
            if (canvas != null) {
                try {
                    currentSurface.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    Log.w("RainAlarm", "Error unlocking canvas", e);
                }
            }
        }
    }

    public void onScreenStart() {
        synchronized (lock) {
            screenActive = true;
        }
        createRenderer("MySurfaceCallback.onScreenStart");
    }

    public void onScreenStop() {
        synchronized (lock) {
            screenActive = false;
        }
        // clearSurface is false, so the surface stays and a later onScreenStart can build a new
        // renderer on it.
        stopRendering("MySurfaceCallback.onScreenStop", false);
    }

    @Override
    public void onSurfaceAvailable(@NonNull SurfaceContainer surfaceContainer) {
        recordInteraction();

        // stopMotion(true) cancels a running recenter so its finish action still settles the
        // scroll.
        stopMotion(true);
        surface = surfaceContainer.getSurface();
        surfaceBounds.set(0, 0, surfaceContainer.getWidth(), surfaceContainer.getHeight());

        // Density is read before createRenderer because the renderer is constructed with it.
        density = carContext.getResources().getDisplayMetrics().density;

        createRenderer("MySurfaceCallback.onSurfaceAvailable");

        boolean locationAutomatic = preferences.getBoolean("location_main_automatic", true);
        // At most one of the three warnings is shown; the last one is skipped on compact screens.
        if (!locationAutomatic) {
            CarToast.makeText(carContext, carContext.getString(Strings.diagnose_location_automatic_error) + "\n" + carContext.getString(Strings.auto_warning), CarToast.LENGTH_LONG).show();
        } else {
            if (!PermissionUtils.checkPermission(carContext, "android.permission.ACCESS_FINE_LOCATION") || !PermissionUtils.checkPermission(carContext, "android.permission.ACCESS_BACKGROUND_LOCATION")) {
                CarToast.makeText(carContext, carContext.getString(Strings.diagnose_location_permission_error) + "\n" + carContext.getString(Strings.auto_warning), CarToast.LENGTH_LONG).show();
            } else if (!LocationHelper.isValidLocation(LocationHelper.queryCurrentLocation(carContext, null)) && !ScreenUtils.isCompactScreen(carContext)) {
                CarToast.makeText(carContext, String.format(carContext.getString(Strings.diagnose_location_valid_error), LocationHelper.getName(carContext, null)) + "\n" + carContext.getString(Strings.auto_warning), CarToast.LENGTH_LONG).show();
            }
        }
        // The alarm service is stopped half a second later on the main thread.
        handler.postDelayed(() -> {
            AlarmService.stop(carContext, null);
        }, 500);

        Bundle params = new Bundle();
        params.putString("item_id", "onSurfaceAvailable");
        analytics.logEvent("auto", params);
    }

    @Override
    public void onVisibleAreaChanged(@NonNull Rect visibleArea) {
        // While locked the report is dropped entirely, and visibleArea is not updated either.
        if (listener.isLocked()) {
            return;
        }
        stopMotion(true);
        adjustedVisibleArea = new Rect(visibleArea);
        // The larger top and larger right win: previous top 100 and new top 80 give 100; previous
        // right 900 and new right 1000 give 1000.
        if (this.visibleArea != null) {
            // Merge with the previous area: the higher top and the farther right edge
            if (this.visibleArea.top < visibleArea.top)
                adjustedVisibleArea.top = this.visibleArea.top;
            else
                adjustedVisibleArea.top = visibleArea.top;
            if (this.visibleArea.right > visibleArea.right)
                adjustedVisibleArea.right = this.visibleArea.right;
            else
                adjustedVisibleArea.right = visibleArea.right;
        } else if (this.surfaceBounds != null && visibleArea.right < this.surfaceBounds.right) {
            int topDistance = carContext.getResources().getDimensionPixelSize(com.android.car.ui.R.dimen.car_ui_padding_3);
            int rightDistance = carContext.getResources().getDimensionPixelSize(com.android.car.ui.R.dimen.car_ui_padding_4);
            if (!ScreenUtils.isCompactScreen(carContext)) {
                topDistance += carContext.getResources().getDimensionPixelSize(com.android.car.ui.R.dimen.car_ui_padding_2);
                rightDistance += carContext.getResources().getDimensionPixelSize(com.android.car.ui.R.dimen.car_ui_padding_0);
            }
            adjustedVisibleArea.top = topDistance;
            adjustedVisibleArea.right = this.surfaceBounds.right - rightDistance;
        }
        this.visibleArea = visibleArea;
        synchronized (lock) {
            if (renderer != null)
                renderer.setVisibleArea(adjustedVisibleArea);
        }
    }

    /**
     * Needs adjustedVisibleArea non-null; both callers check first. Example: adjusted top 120 and
     * padding_4 of 24 give 96; if the raw top is 300 with item height 76, padding_2 16 and
     * padding_3 24, the result is max(96, 184) = 184, never below 0.
     */
    public final int getTopMargin() {
        Resources res = carContext.getResources();
        int margin = res.getDimensionPixelSize(com.android.car.ui.R.dimen.car_ui_padding_4);
        int topMargin = adjustedVisibleArea.top - margin;
        if (this.visibleArea != null && this.visibleArea.top > adjustedVisibleArea.top) {
            int itemHeight = res.getDimensionPixelSize(com.android.car.ui.R.dimen.car_ui_touch_target_height);
            int itemPadding = res.getDimensionPixelSize(com.android.car.ui.R.dimen.car_ui_padding_2);
            int screenPadding = res.getDimensionPixelSize(com.android.car.ui.R.dimen.car_ui_padding_3);
            topMargin = Math.max(topMargin, this.visibleArea.top - itemHeight - itemPadding - screenPadding);
        }
        return Math.max(0, topMargin);
    }

    public final void scaleAt(float focusX, float focusY, float multiplier, boolean noFocus) {
        if (listener.isBusy())
            return;
        recordInteraction();
        stopMotion();
        listener.onInteractionStart();
        // Button zooms (noFocus) use the centre as given; gesture focus is shifted by the top
        // margin like taps.
        if (!noFocus && adjustedVisibleArea != null)
            focusY += getTopMargin();
        synchronized (lock) {
            if (renderer != null) {
                renderer.scaleAt(focusX, focusY, multiplier, noFocus);
            }
        }
    }

    public final int getCenterX() {
        // On landscape or square surfaces the horizontal centre follows the visible area; on
        // portrait ones it is the full surface centre.
        if (surfaceBounds.height() <= surfaceBounds.width() && adjustedVisibleArea != null) {
            return adjustedVisibleArea.centerX();
        }
        return surfaceBounds.centerX();
    }

    public void zoomIn() {
        // Factor 2 doubles the scale; zoomOut uses 0.5 to halve it.
        scaleAt(getCenterX(), surfaceBounds.centerY(), 2f, true);
    }

    public void zoomOut() {
        scaleAt(getCenterX(), surfaceBounds.centerY(), 0.5f, true);
    }

    @Override
    public void onScale(float focusX, float focusY, float scaleFactor) {
        scaleAt(focusX, focusY, scaleFactor, false);
    }

    /**
     * clearSurface is true only from onSurfaceDestroyed, which also forgets both visible areas.
     */
    public final void stopRendering(String source, boolean clearSurface) {
        stopMotion();
        preferencesEditor.putBoolean("foregroundAuto", false);
        preferencesEditor.apply();
        LocationHelper.checkLocationService(carContext, source);
        synchronized (lock) {
            if (renderer != null) {
                // Animation is stopped before release, and the field is nulled under the lock so
                // the threads and drawFrame see the renderer gone.
                renderer.stopAnimation();
                renderer.release();
                renderer = null;
            }
        }
        handler.removeCallbacks(idleTask);
        if (clearSurface) {
            surface = null;
            visibleArea = null;
            adjustedVisibleArea = null;
        }
    }

    @Override
    public void onSurfaceDestroyed(@NonNull SurfaceContainer surfaceContainer) {
        stopRendering("MySurfaceCallback.onSurfaceDestroyed", true);
        Bundle params = new Bundle();
        params.putString("item_id", "onSurfaceDestroyed");
        analytics.logEvent("auto", params);
    }

    @Override
    public void onStableAreaChanged(@NonNull Rect stableArea) {
    }

    /**
     * The delta is read under the lock, but the animation runs outside it on a ScrollThread.
     */
    public void recenter(boolean withInactivity) {
        if (withInactivity)
            recordInteraction();
        stopMotion();
        listener.onInteractionStart();
        int dx = 0;
        int dy = 0;
        synchronized (lock) {
            if (renderer == null)
                return;
            int[] rescroll = renderer.getScrollDelta();
            dx = rescroll[0];
            dy = rescroll[1];
        }
        // A zero delta means already centred, so no animation starts and animating stays false.
        if (dx != 0 || dy != 0) {
            animating.set(true);
            listener.requestRedraw();
            scroller = new Scroller(carContext);
            scroller.startScroll(0, 0, dx, dy);
            // On finish (or cancel via stopMotion(true)) the renderer settles the scroll; a plain
            // interrupt only clears animating.
            scrollThread = new ScrollThread(scroller, () -> {
                synchronized (lock) {
                    if (renderer != null)
                        renderer.settleScroll();
                }
                animating.set(false);
                listener.requestRedraw();
            }, () -> {
                animating.set(false);
                listener.requestRedraw();
            });
            scrollThread.start();
        }
    }

    @Override
    public void onScroll(float distanceX, float distanceY) {
        if (listener.isBusy())
            return;
        recordInteraction();
        stopMotion();
        listener.onInteractionStart();
        synchronized (lock) {
            if (renderer != null) {
                renderer.scrollBy(distanceX, distanceY);
            }
        }
    }

    @Override
    public void onFling(float dx, float dy) {
        if (listener.isBusy())
            return;
        recordInteraction();
        stopMotion();
        scroller = new Scroller(carContext);
        // Fling starts at 0,0 with no bounds, so only the scroller's movement matters, fed as
        // deltas.
        scroller.fling(0, 0, (int) dx, (int) dy, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        // No end actions, so animating is unaffected by flings.
        scrollThread = new ScrollThread(scroller);
        scrollThread.start();
    }

    @Override
    public void onClick(float viewX, float viewY) {
        // The first tap after 10 s idle only wakes the screen: no pan and no onTapped.
        if (isIdleExpired()) {
            recordInteraction();
            stopMotion();
            return;
        }
        recordInteraction();
        stopMotion();
        if (adjustedVisibleArea != null) {
            viewY += getTopMargin();
        }
        int targetX = getCenterX();
        int targetY = surfaceBounds.centerY();
        scroller = new Scroller(carContext);
        // Scrolls by centre minus tap: a tap at x 300 with centre 500 moves the scroller to +200,
        // sending a total of -200 to scrollBy.
        scroller.startScroll(0, 0, targetX - (int) viewX, targetY - (int) viewY);
        scrollThread = new ScrollThread(scroller);
        scrollThread.start();

        double[] latLon = null;
        synchronized (lock) {
            if (renderer == null)
                return;
            // Uses the tap coordinates after the top-margin shift, as the scroll does.
            latLon = this.renderer.screenToLatLon(viewX, viewY);
        }
        if (latLon != null) {
            listener.onTapped(latLon);
        }
    }

    public Rect getVisibleArea() {
        return visibleArea;
    }

    public void redraw() {
        drawFrame();
    }

    public boolean isAnimating() {
        return animating.get();
    }

    public boolean isAutoAnimating() {
        synchronized (lock) {
            // Without a renderer the stored auto_animate preference is reported.
            return renderer != null ? renderer.isAutoAnimatingNow() : preferences.getBoolean("auto_animate", false);
        }
    }

    public boolean isIdle() {
        synchronized (lock) {
            // With no renderer the map counts as idle.
            return renderer != null ? renderer.isSettled() : true;
        }
    }

    public boolean isIdleExpired() {
        return System.currentTimeMillis() - lastInteraction.get() > 10000L;
    }

    public Rect getSurfaceBounds() {
        return surfaceBounds;
    }

    public List<String> getLabels() {
        synchronized (lock) {
            return renderer != null ? renderer.getLabelList() : new ArrayList(0);
        }
    }

    public void refreshRenderer() {
        synchronized (lock) {
            if (renderer != null)
                renderer.pause();
        }
    }

    public void toggleAutoAnimate() {
        synchronized (lock) {
            if (renderer != null) {
                // Toggles only when a renderer exists, and saves the new state so isAutoAnimating
                // can report it later without a renderer.
                boolean autoAnimate = !renderer.isAutoAnimatingNow();
                if (!autoAnimate) {
                    renderer.stopAnimation();
                } else {
                    renderer.setAutoAnimate(true);
                }
                preferencesEditor.putBoolean("auto_animate", autoAnimate);
                preferencesEditor.apply();
            }
        }
    }

    public void stopMotion() {
        stopMotion(false);
    }

    public void stopMotion(boolean stopAnimating) {
        // cancel is set only when asked and a recenter is running; the interrupted thread then
        // runs onFinished, settling the scroll, instead of onCanceled.
        if (stopAnimating && animating.get() && this.scrollThread != null)
            this.scrollThread.cancel();

        // The thread is interrupted first so it sees the interrupt after its loop. forceFinished
        // makes computeScrollOffset return false, so the loop ends even if the interrupt is seen
        // late.
        if (this.scrollThread != null)
            this.scrollThread.interrupt();
        if (this.scroller != null && !this.scroller.isFinished())
            this.scroller.forceFinished(true);
    }
}
