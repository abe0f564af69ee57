package unnamed;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.car.app.CarContext;

import de.syrero.rain.core.util.Util;
import de.syrero.rain.osm.AnimatedMapView;
import de.syrero.rain.osm.Main;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the radar on the car screen's surface with the OSM engine's map view, which loads the base
 * map and the radar frames through CachedLoader. As on the phone (osm.Main), the view lies in a
 * frame of the surface's size whose scroll is the panned position. Scroll threads call in under
 * RainSurfaceCallback.lock; the frame itself is only touched while drawing.
 */
public class RainRenderer {

    public interface RenderCallbacks {
        void requestRedraw();

        /** While true, visible area changes are ignored. */
        boolean isLocked();

        /** While true, gestures are ignored. */
        boolean isBusy();

        void onInteractionStart();

        void onTapped(double[] latLon);
    }

    public final RainSurfaceCallback surfaceCallback;
    public final RenderCallbacks callbacks;
    public final SharedPreferences preferences;
    public final double[] location;
    public final TextView copyright;
    public final AnimatedMapView map;
    public final FrameLayout frame;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int zoom;
    public float scrollX, scrollY;
    public String time;
    public boolean centered = true;
    public boolean settled = true;
    public float focusX, focusY, pinchX, pinchY;

    /** Turns a gesture's pinch into whole zoom levels once the gesture pauses. */
    public final Runnable settle = new Runnable() {
        @Override
        public void run() {
            synchronized (surfaceCallback.lock) {
                if (settled)
                    return;
                int newZoom = map.resetPinchScale();
                double factor = Math.pow(2, newZoom - zoom);
                zoom = newZoom;
                map.setZoom(zoom);
                scrollX = (float) (pinchX * factor) - focusX;
                scrollY = (float) (pinchY * factor) - focusY;
                settled = true;
                if (centered)
                    settleScroll();
                else
                    clamp();
            }
            callbacks.requestRedraw();
        }
    };

    public RainRenderer(CarContext carContext, RainSurfaceCallback surfaceCallback, double[] location, float density, int transparency, RenderCallbacks callbacks) {
        this.surfaceCallback = surfaceCallback;
        this.callbacks = callbacks;
        this.preferences = surfaceCallback.preferences;
        this.location = LocationHelper.isValidLocation(location) ? location : LocationHelper.getCountryLocation(carContext);
        zoom = Math.max(Main.ZOOMS[0], Math.min(Main.ZOOMS[Main.ZOOMS.length - 1], (int) preferences.getFloat("zoomF", Util.getDefaultZoom(carContext))));
        // Every finished load redraws; the time handler gets the label of the frame shown.
        Handler loads = new Handler(Looper.getMainLooper(), message -> {
            callbacks.requestRedraw();
            return true;
        });
        Handler times = new Handler(Looper.getMainLooper(), message -> {
            time = (String) message.obj;
            callbacks.requestRedraw();
            return true;
        });
        copyright = new TextView(carContext);
        // The view is shown on the car surface, not in a window: it counts as shown while the
        // renderer lives, and its invalidations draw the surface again.
        map = new AnimatedMapView(carContext, this.location, loads, 5, preferences.getInt("animationLength", 4), preferences.getInt("animationRate", 6), density, false, 0, zoom, preferences.getBoolean("timeAgo", false), transparency, times, false, copyright) {
            @Override
            public boolean isShown() {
                return true;
            }

            @Override
            public void invalidate() {
                super.invalidate();
                callbacks.requestRedraw();
            }
        };
        // The palette chosen in PaletteScreen picks the radar layer, as the main map's palette does.
        map.layer = PaletteScreen.getPalette(preferences) == 0 ? "rain/" : "snow/";
        frame = new FrameLayout(carContext);
        frame.addView(map);
    }

    public void start() {
        settleScroll();
        if (preferences.getBoolean("auto_animate", false))
            map.start(true);
    }

    public void draw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (frame.getWidth() != width || frame.getHeight() != height || frame.isLayoutRequested()) {
            frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            frame.layout(0, 0, width, height);
        }
        frame.scrollTo(Math.round(scrollX), Math.round(scrollY));
        canvas.drawColor(Color.LTGRAY);
        // View.draw leaves a root view's own scroll to its caller, as a window does.
        canvas.translate(-frame.getScrollX(), -frame.getScrollY());
        frame.draw(canvas);
    }

    /**
     * The middle of the area, where the location is kept, is read through
     * RainSurfaceCallback.getCenterX.
     */
    public void setVisibleArea(Rect visibleArea) {
        if (centered)
            settleScroll();
        callbacks.requestRedraw();
    }

    public void scrollBy(float dx, float dy) {
        scrollX += dx;
        scrollY += dy;
        clamp();
        centered = false;
        callbacks.requestRedraw();
    }

    /**
     * The scroll from here to the location in the middle of the view, negated: scrolling by minus
     * the delta centres the location.
     */
    public int[] getScrollDelta() {
        int[] target = target();
        return new int[] { Math.round(scrollX) - target[0], Math.round(scrollY) - target[1] };
    }

    public void settleScroll() {
        int[] target = target();
        scrollX = target[0];
        scrollY = target[1];
        centered = true;
        callbacks.requestRedraw();
    }

    /**
     * A gesture's factors multiply until it pauses; the zoom buttons (noFocus) apply at once.
     */
    public void scaleAt(float focusX, float focusY, float multiplier, boolean noFocus) {
        if (settled) {
            this.focusX = focusX;
            this.focusY = focusY;
            pinchX = scrollX + focusX;
            pinchY = scrollY + focusY;
            map.setPinchXY(pinchX, pinchY);
            settled = false;
        }
        map.setPinchScale(multiplier);
        handler.removeCallbacks(settle);
        handler.postDelayed(settle, noFocus ? 0 : 500);
        callbacks.requestRedraw();
    }

    public boolean isSettled() {
        return settled;
    }

    public double[] screenToLatLon(float x, float y) {
        return map.convertPixelLocation(new int[] { Math.round(scrollX + x), Math.round(scrollY + y) });
    }

    /**
     * The time of the frame shown, then the sources' copyright, as far as known.
     */
    public List<String> getLabelList() {
        List<String> labels = new ArrayList<>(2);
        if (time != null)
            labels.add(time);
        if (copyright.getText().length() > 0)
            labels.add(copyright.getText().toString());
        return labels;
    }

    public boolean isAutoAnimatingNow() {
        return map.isRunning();
    }

    public void setAutoAnimate(boolean autoAnimate) {
        if (autoAnimate)
            map.start(false);
        else
            map.pause();
    }

    public void pause() {
        map.pause();
    }

    /** Stops the animation on the newest frame. */
    public void stopAnimation() {
        map.pause();
        map.last();
    }

    public void release() {
        handler.removeCallbacks(settle);
        map.recycle();
    }

    int[] target() {
        int[] pixel = map.calculatePixelLocation(location);
        int x = Math.max(0, Math.min(pixel[0] - surfaceCallback.getCenterX(), map.getIntrinsicWidth() - surfaceCallback.getSurfaceBounds().width()));
        int y = Math.max(0, Math.min(pixel[1] - surfaceCallback.getSurfaceBounds().centerY(), map.getIntrinsicHeight() - surfaceCallback.getSurfaceBounds().height()));
        return new int[] { x, y };
    }

    void clamp() {
        scrollX = Math.max(0, Math.min(scrollX, map.getIntrinsicWidth() - surfaceCallback.getSurfaceBounds().width()));
        scrollY = Math.max(0, Math.min(scrollY, map.getIntrinsicHeight() - surfaceCallback.getSurfaceBounds().height()));
    }
}
