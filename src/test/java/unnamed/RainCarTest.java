package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Session;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.LongMessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import de.syrero.rain.core.AlarmService;
import de.syrero.rain.core.Stand;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.RadarServer;

/**
 * The car screens on the app-testing host: the session's radar screen draws the stand-in's frames
 * onto a bitmap-backed surface, the gestures move the drawn area, the action strip opens the
 * palette, whose choice picks the radar layer drawn, and the legal notices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RainCarTest {
    static final double[] WASHINGTON = { -77.03, 38.89 };

    /** A surface whose canvas draws into a bitmap. */
    static class BitmapSurface extends Surface {
        final Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    @Rule
    public TemporaryFolder frames = new TemporaryFolder();
    RadarServer radar;
    Application app = RuntimeEnvironment.getApplication();
    TestCarContext carContext;
    RainScreen screen;
    RainSurfaceCallback callback;
    BitmapSurface surface = new BitmapSurface();

    @Before
    public void openCarScreen() throws Exception {
        // the tile loader and WorkManager are singletons that outlive a test's application
        Stand.freshCache();
        // the native graphics look up their JNI classes on first use: here, not on a tile thread
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocateDirect(4));
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        // a shower at the location in the intensity layer, the type layer green all over
        radar = Stand.radar(frames.getRoot(), WASHINGTON[0], WASHINGTON[1]);
        Files.copy(new File("stubs/server/frames/map.png").toPath(), new File(frames.getRoot(), "map.png").toPath());
        BufferedImage snow = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        snow.setRGB(0, 0, 0xc800ff00);
        ImageIO.write(snow, "png", new File(frames.getRoot(), "snow_0.png"));
        // the main map's palette, intensity, which the car's falls back to
        LocationHelper.getPreferences(app, null).edit().putString("palette", "0").putBoolean("location_main_automatic", false)
                .putString("longitude_new", "" + WASHINGTON[0]).putString("latitude_new", "" + WASHINGTON[1])
                .putFloat("zoomF", 6).commit();

        carContext = TestCarContext.createCarContext(app);
        Session session = Robolectric.setupService(RainCarAppService.class).onCreateSession();
        new SessionController(session, carContext, new Intent()).moveToState(Lifecycle.State.CREATED);
        screen = (RainScreen) carContext.getCarService(TestScreenManager.class).getTop();
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
        callback = (RainSurfaceCallback) carContext.getCarService(TestAppManager.class).getSurfaceCallback();
        callback.onSurfaceAvailable(new SurfaceContainer(surface, 800, 480, 160));
    }

    @After
    public void close() {
        callback.onSurfaceDestroyed(new SurfaceContainer(surface, 800, 480, 160));
        Stand.stop(radar);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the posted and delayed work, e.g. a scroll animation or the end of a pinch. */
    void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        if (callback.scrollThread != null)
            callback.scrollThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The surface's pixel dx right of the location. */
    int at(int dx) {
        return surface.bitmap.getPixel(callback.getCenterX() + dx, callback.getSurfaceBounds().centerY());
    }

    static boolean blue(int pixel) {
        return Color.blue(pixel) > Color.red(pixel) + 40;
    }

    double[] centre() {
        return callback.renderer.screenToLatLon(callback.getCenterX(), callback.getSurfaceBounds().centerY());
    }

    static void click(Action action) {
        action.getOnClickDelegate().sendClick(new OnDoneCallback() {
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionShowsTheRainAtTheLocationOnTheSurface() throws Exception {
        assertTrue(screen.onGetTemplate() instanceof MapWithContentTemplate);
        // Washington lies in tile 9, 12 of zoom 5 (level 6): the newest scan comes from the stand-in
        // and its shower is drawn over the base map where the location is, and only there
        await(() -> radar.requests.contains("/rain/g2/z5/1_1/9_12.png") && blue(at(0)));
        assertFalse(blue(at(40)));
        // the sources of the area shown stand beside the map
        await(() -> callback.getLabels().stream().anyMatch(label -> label.endsWith("NOAA")));
    }

    @Test
    public void scrollFlingScaleAndRecentreMoveTheDrawnArea() throws Exception {
        double[] start = centre();
        assertEquals(WASHINGTON[0], start[0], 0.1);
        assertEquals(WASHINGTON[1], start[1], 0.1);

        callback.onScroll(200, 0);
        double[] scrolled = centre();
        assertTrue(scrolled[0] > start[0]);
        assertEquals(start[1], scrolled[1], 0.01);

        callback.onFling(0, 2000);
        settle();
        assertTrue(centre()[1] > scrolled[1]);

        double span = callback.renderer.screenToLatLon(800, 240)[0] - callback.renderer.screenToLatLon(0, 240)[0];
        callback.onScale(400, 240, 2.2f);
        settle();
        double zoomed = callback.renderer.screenToLatLon(800, 240)[0] - callback.renderer.screenToLatLon(0, 240)[0];
        assertEquals(span / 2, zoomed, span / 100);

        // recentre from the map's action strip: the location goes back to the middle and a ringing
        // alarm stops
        while (shadowOf(app).getNextStartedService() != null) ;
        MapWithContentTemplate template = (MapWithContentTemplate) screen.onGetTemplate();
        click(template.getMapController().getMapActionStrip().getActions().get(2));
        settle();
        assertEquals(WASHINGTON[0], centre()[0], 0.05);
        assertEquals(WASHINGTON[1], centre()[1], 0.05);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra(AlarmService.KEY_STOP, false));
        await(() -> blue(at(0)));
    }

    @Test
    public void theLocationStaysInTheMiddleOfTheVisibleArea() {
        // the host's first area, narrower than the surface, reaches up and right to the paddings
        // (16 and 24 dp on this compact screen)
        callback.onVisibleAreaChanged(new Rect(300, 100, 700, 480));
        assertEquals(new Rect(300, 16, 776, 480), callback.adjustedVisibleArea);
        // a later area merges with the previous one: the higher top, the farther right edge
        callback.onVisibleAreaChanged(new Rect(200, 150, 750, 480));
        assertEquals(new Rect(200, 100, 750, 480), callback.adjustedVisibleArea);
        double[] middle = callback.renderer.screenToLatLon(475, 240);
        assertEquals(WASHINGTON[0], middle[0], 0.05);
        assertEquals(WASHINGTON[1], middle[1], 0.05);
    }

    @Test
    public void actionStripOpensPaletteAndLegalNotices() throws Exception {
        TestScreenManager screens = carContext.getCarService(TestScreenManager.class);
        MapWithContentTemplate template = (MapWithContentTemplate) screen.onGetTemplate();
        await(() -> blue(at(0)));

        click(template.getActionStrip().getActions().get(0));
        PaletteScreen palette = (PaletteScreen) screens.getTop();
        // the host starts the screen on top
        new ScreenController(palette).moveToState(Lifecycle.State.RESUMED);
        ListTemplate list = (ListTemplate) palette.onGetTemplate();
        assertEquals(app.getString(StringRes.palette_intensity), ((Row) list.getSingleList().getItems().get(0)).getTitle().toString());
        assertEquals(app.getString(StringRes.palette_type), ((Row) list.getSingleList().getItems().get(1)).getTitle().toString());
        list.getSingleList().getOnSelectedDelegate().sendSelected(1, new OnDoneCallback() {
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PaletteScreen.getPalette(palette.preferences));
        // back on the map, the type layer's tiles are asked for and drawn, not the cached ones of
        // the intensity layer at the same place
        screens.pop();
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
        await(() -> radar.requests.contains("/snow/g2/z5/1_1/9_12.png") && Color.green(at(40)) > Color.red(at(40)) + 40);
        palette.preferences.edit().putString("auto_palette", "x").commit();
        assertEquals(1, PaletteScreen.getPalette(palette.preferences));

        click(template.getActionStrip().getActions().get(1));
        CopyrightScreen legal = (CopyrightScreen) screens.getTop();
        LongMessageTemplate notices = (LongMessageTemplate) legal.onGetTemplate();
        assertEquals(app.getString(StringRes.help_legalNotices), notices.getTitle().toString());
        assertTrue(notices.getMessage().toString().startsWith(app.getString(StringRes2.main_disclaimer)));
    }
}
