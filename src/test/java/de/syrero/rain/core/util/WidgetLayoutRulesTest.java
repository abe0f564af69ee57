package de.syrero.rain.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.syrero.android.core.util.PrefsUtil;
import de.syrero.rain.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AlarmScheduler;
import unnamed.WidgetIdLookup;

/**
 * The rules that pick a rain widget's layout (host family, thin, dark or bright, theme type) and its
 * size classes.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetLayoutRulesTest {

    @Test
    public void familyGoesByLockscreenThenMarginsThenGoogleTv() {
        // the lock screen wins over margins and Google TV, and has no thin layout
        assertEquals(R.layout.rain_appwidget_lock_holo_dark, WidgetUtil.getWidgetLayout(true, 1, true, true, true, WidgetUtil.TYPE_HOLO));
        assertEquals(R.layout.rain_appwidget_alt_thin_holo_dark, WidgetUtil.getWidgetLayout(true, 1, false, true, true, WidgetUtil.TYPE_HOLO));
        assertEquals(R.layout.rain_appwidget_alt2_holo_dark, WidgetUtil.getWidgetLayout(true, 2, false, false, true, WidgetUtil.TYPE_HOLO));
        assertEquals(R.layout.rain_appwidget_alt3_thin_holo_dark, WidgetUtil.getWidgetLayout(false, 3, false, true, true, WidgetUtil.TYPE_HOLO));
        // margins not yet known (-1) or default (0): Google TV, else the default family
        assertEquals(R.layout.rain_appwidget_gtv_thin_holo_dark, WidgetUtil.getWidgetLayout(true, -1, false, true, true, WidgetUtil.TYPE_HOLO));
        assertEquals(R.layout.rain_appwidget_holo_dark, WidgetUtil.getWidgetLayout(false, 0, false, false, true, WidgetUtil.TYPE_HOLO));
    }

    @Test
    public void themeAndTypePickTheLayoutAndAnUnknownTypeTakesClassicDark() {
        assertEquals(R.layout.rain_appwidget_classic_dark, WidgetUtil.getWidgetLayout(false, 0, false, false, true, WidgetUtil.TYPE_CLASSIC));
        assertEquals(R.layout.rain_appwidget_classic_bright, WidgetUtil.getWidgetLayout(false, 0, false, false, false, WidgetUtil.TYPE_CLASSIC));
        assertEquals(R.layout.rain_appwidget_gb_dark, WidgetUtil.getWidgetLayout(false, 0, false, false, true, WidgetUtil.TYPE_GINGERBREAD));
        assertEquals(R.layout.rain_appwidget_thin_gb_bright, WidgetUtil.getWidgetLayout(false, 0, false, true, false, WidgetUtil.TYPE_GINGERBREAD));
        assertEquals(R.layout.rain_appwidget_holo_bright, WidgetUtil.getWidgetLayout(false, 0, false, false, false, WidgetUtil.TYPE_HOLO));
        // an unknown type (the umbrella, 4) takes the classic dark layout of its family, bright or not
        assertEquals(R.layout.rain_appwidget_classic_dark, WidgetUtil.getWidgetLayout(false, 0, false, false, false, 4));
        assertEquals(R.layout.rain_appwidget_thin_classic_dark, WidgetUtil.getWidgetLayout(false, 0, false, true, false, 4));
        assertEquals(R.layout.rain_appwidget_lock_classic_dark, WidgetUtil.getWidgetLayout(false, 0, true, false, false, 4));
    }

    @Test
    public void rainWidgetLayoutFollowsItsThemeAndHeight() {
        int[] oneRow = {250, 40};
        int[] twoRows = {250, 110};
        // thin only for a rain widget one row high
        assertEquals(R.layout.rain_appwidget_thin_holo_dark, AlarmScheduler.getLayoutId(true, oneRow, true, WidgetUtil.TYPE_HOLO));
        assertEquals(R.layout.rain_appwidget_holo_dark, AlarmScheduler.getLayoutId(true, twoRows, true, WidgetUtil.TYPE_HOLO));
        assertEquals(R.layout.rain_appwidget_holo_dark, AlarmScheduler.getLayoutId(false, oneRow, true, WidgetUtil.TYPE_HOLO));
        // white text (black or transparent background) takes the dark layouts, black text the bright ones
        assertEquals(R.layout.rain_appwidget_gb_bright, AlarmScheduler.getLayoutId(false, twoRows, false, WidgetUtil.TYPE_GINGERBREAD));
        // material (3) draws on the holo layout
        assertEquals(R.layout.rain_appwidget_thin_holo_bright, AlarmScheduler.getLayoutId(true, oneRow, false, 3));
        assertEquals(R.layout.rain_appwidget_classic_dark, AlarmScheduler.getLayoutId(false, twoRows, false, 4));
    }

    @Test
    public void sizeClassesHaveTheirBounds() {
        assertTrue(AlarmScheduler.isCompact(new int[]{109, 200}));
        assertFalse(AlarmScheduler.isCompact(new int[]{110, 40}));
        assertTrue(AlarmScheduler.isTallSize(new int[]{40, 110}));
        assertFalse(AlarmScheduler.isTallSize(new int[]{400, 109}));
        assertTrue(AlarmScheduler.isLocationOnly(new int[]{109, 109}));
        assertFalse(AlarmScheduler.isLocationOnly(new int[]{110, 109}));
        assertFalse(AlarmScheduler.isLocationOnly(new int[]{109, 110}));
        assertTrue(AlarmScheduler.isLargeText(new int[]{250, 110}));
        assertFalse(AlarmScheduler.isLargeText(new int[]{249, 400}));
        assertFalse(AlarmScheduler.isLargeText(new int[]{400, 109}));
        assertTrue(WidgetIdLookup.isWideSize(new int[]{220, 110}));
        assertFalse(WidgetIdLookup.isWideSize(new int[]{219, 110}));
        assertTrue(WidgetIdLookup.isThin(new int[]{250, 59}));
        assertFalse(WidgetIdLookup.isThin(new int[]{250, 60}));
        // a host that gives no size: the widget keeps its provider's size
        assertTrue(PrefsUtil.isDefaultSize(new int[]{0, 110}));
        assertTrue(PrefsUtil.isDefaultSize(new int[]{110, 0}));
        assertFalse(PrefsUtil.isDefaultSize(new int[]{110, 110}));
    }
}
