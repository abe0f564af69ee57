/*
 * Pins WeatherWidgetRenderer's dp thresholds and derived sizes. These are the width classes at
 * 120, 190 and 260 dp, the compact and short-height bounds, and how many 86 dp forecast slots fit
 * beside the current block. They also cover icon sizes, scale limits, minimum bitmap sizes, the
 * stacked details row and which styles count as dark. WidgetTheme's mapping of the automatic
 * background is checked alongside.
 */
package de.syrero.android.core.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The renderer's size rules, in dp (the current block beside the forecast is 120dp wide, 160dp
 * with a warning).
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetRendererTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void widthClassesAndHeightDecideTheLayout() {
        assertTrue(WeatherWidgetRenderer.isTiny(120));
        assertFalse(WeatherWidgetRenderer.isTiny(121));
        assertTrue(WeatherWidgetRenderer.isMediumNarrow(189));
        assertFalse(WeatherWidgetRenderer.isMediumNarrow(190));
        assertFalse(WeatherWidgetRenderer.isWide(259));
        assertTrue(WeatherWidgetRenderer.isWide(260));
        // Compactness and height classes are tested at the 120 dp edge, one dp either side where
        // it matters.
        assertFalse(WeatherWidgetRenderer.isTall(300, 120));
        assertTrue(WeatherWidgetRenderer.isCompactSize(300, 120));
        assertTrue(WeatherWidgetRenderer.isCompactSize(100, 300));
        assertFalse(WeatherWidgetRenderer.isCompactSize(300, 121));
        // tall widgets scroll their rows until they are high enough for five days
        assertFalse(WeatherWidgetRenderer.isShortHeight(300, 120));
        assertTrue(WeatherWidgetRenderer.isShortHeight(300, 359));
        assertFalse(WeatherWidgetRenderer.isShortHeight(300, 360));
    }

    @Test
    public void forecastDaysTakeThe86dpSlotsBesideTheCurrentBlock() {
        // 350 dp minus the 120 dp current block leaves 230 dp, two 86 dp slots; minus the 160 dp
        // block with a warning it leaves 190 dp, still two.
        assertEquals(2, WeatherWidgetRenderer.getForecastSlots(context, 350, false));
        assertEquals(2, WeatherWidgetRenderer.getForecastSlots(context, 350, true));
        // 240 dp leaves 120 dp without a warning, one slot, but only 80 dp with one, so no slot at
        // all.
        assertEquals(1, WeatherWidgetRenderer.getForecastSlots(context, 240, false));
        assertEquals(0, WeatherWidgetRenderer.getForecastSlots(context, 240, true));
        // Extra space follows the same split: at 240 dp the warning's wider block takes it away,
        // while 150 dp wide and 121 dp high still has some with a warning.
        assertTrue(WeatherWidgetRenderer.hasExtraSpace(context, 240, 100, false));
        assertFalse(WeatherWidgetRenderer.hasExtraSpace(context, 240, 100, true));
        assertTrue(WeatherWidgetRenderer.hasExtraSpace(context, 150, 121, true));
        // Without weather data no forecast day is counted, whatever the width.
        assertEquals(0, WeatherWidgetRenderer.getForecastCount(context, null, 400));
    }

    @Test
    public void iconsAndScaleStayWithinTheirBounds() {
        // the examples of the renderer's own documentation
        assertEquals(24, WeatherWidgetRenderer.getIconSize(200, 96, 2, -1, 3));
        assertEquals(24, WeatherWidgetRenderer.getSquareIconSize(200, 200, 2));
        assertEquals(17, WeatherWidgetRenderer.getSquareIconSize(100, 100, 2));
        assertEquals(7, WeatherWidgetRenderer.getIconSize(20, 20, 2, -1, 3));
        assertEquals(2, WeatherWidgetRenderer.limitScale(3, 600), 0);
        assertEquals(3, WeatherWidgetRenderer.limitScale(3, 0.5f), 0);
        // a bitmap is at least 1 px and the widget picture at least 40dp on each side
        assertEquals(1, WeatherWidgetRenderer.createBitmap(context, 0, -3).getWidth());
        // The 10 × 10 request is raised to the 40 dp floor, and at scale 2 that gives 80 px.
        assertEquals(80, WeatherWidgetRenderer.render(context, null, 10, 10, 2, 4, false).getHeight());
    }

    @Test
    public void detailsRowHoldsSummaryWindAndRainStackedBelow240dp() {
        // from 190dp to under 240dp the summary, wind and humidity, and rain take a 16dp line each
        WeatherData.Details details = new WeatherData.Details("Sunny", "NW 3.2 m/s", "54%", "20%");
        // 3 × 16 + 6 = 54 dp is the lowest height accepted for the stacked row at 200 dp.
        assertTrue(WeatherWidgetRenderer.getDetailsRowHeight(details, 200) >= 3 * 16 + 6);
    }

    @Test
    public void darkStylesAndTheAutomaticBackground() {
        assertTrue(WeatherWidgetRenderer.isDarkStyle(0));
        assertFalse(WeatherWidgetRenderer.isDarkStyle(1));
        assertTrue(WeatherWidgetRenderer.isDarkStyle(2));
        assertFalse(WeatherWidgetRenderer.isDarkStyle(5));
        // In this test environment 6 resolves to 5, while a fixed value such as 3 comes back
        // unchanged.
        assertEquals(5, WidgetTheme.resolve(context, 6));
        assertEquals(3, WidgetTheme.resolve(context, 3));
        assertFalse(WidgetTheme.isValidBackground(7));
    }
}
