/*
 * Draws the rain widget shown on a Sony SmartWatch and redraws it on start and scheduled
 * refreshes. Each refresh goes through updateWidget, which builds an SWWidgetImage from one of
 * three sources. With no manual extra it uses the values stored in the global preferences (-1).
 * With the manual and state extras it uses the current and previous values carried in the intent.
 * With only the manual extra it shows a bare refresh image. A touch inside the active area asks
 * the host app to start the full control extension.
 */
package de.syrero.rain.core.smartwatch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sonyericsson.extras.liveware.extension.util.SmartWatchConst;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

import de.syrero.rain.core.util.Util;

public class SWWidget extends WidgetExtension {
    public static final int WIDTH = 128;
    public static final int HEIGHT = 110;
    
    /**
     * Keys for the manual update intent; INTENT_EXTRA_MANUAL is only tested for presence, and its
     * value is never read.
     */
    public static final String INTENT_EXTRA_PROXIMITY = "ra_sw_proximity";
    public static final String INTENT_EXTRA_AREA = "ra_sw_area";
    public static final String INTENT_EXTRA_STRENGTH = "ra_sw_strength";
    public static final String INTENT_EXTRA_STATE = "ra_sw_state";
    public static final String INTENT_EXTRA_PREVIOUSPROXIMITY = "ra_sw_previousProximity";
    public static final String INTENT_EXTRA_PREVIOUSAREA = "ra_sw_previousArea";
    public static final String INTENT_EXTRA_PREVIOUSSTRENGTH = "ra_sw_previousStrength";
    public static final String INTENT_EXTRA_MANUAL = "ra_sw_manual";


    SWWidget(String hostAppPackageName, Context context) {
        super(context, hostAppPackageName);
    }
    
    @Override
    public void onDestroy() {

        onStopRefresh();
    }

    @Override
    public void onStartRefresh(Intent intent) {
        updateWidget(intent);
    }

    @Override
    public void onStopRefresh() {
    }

    @Override
    public void onScheduledRefresh(Intent intent) {
        updateWidget(intent);
    }

    /**
     * Shows the widget image, either from the stored values or from the values
     * passed with a manual update.
     */
    private void updateWidget(Intent intent) {
        
        // The stored path passes the current values again as the previous ones, so every trend
        // indicator in the image shows the unchanged state.
        if (!intent.hasExtra(INTENT_EXTRA_MANUAL)) {
            
            SharedPreferences preferences = Util.getPreferences(mContext, -1);
            int state = preferences.getInt("state", 0);
            int strength = preferences.getInt("strength", 0);
            float proximity = preferences.getFloat("proximityNew", 0);
            float area = preferences.getFloat("areaNew", 0);
            
            SWWidgetImage image = new SWWidgetImage(mContext, preferences, state, strength, proximity, area, strength, proximity, area);
            showBitmap(image.getBitmap());
            
            // The interval preference counts 5-minute steps: the default 6 gives 6 * 5 * 60 * 1000
            // = 1,800,000 ms, i.e. 30 minutes.
            long rate = preferences.getInt("interval", 6) * 5 * 60 * 1000;
            
            long time = preferences.getLong("time", 0);
            
            /*
             * Make sure a refresh request is in place, but not for a value
             * between scheduled refreshes
             */
            if (System.currentTimeMillis() - time > rate + 60 * 1000) {
                
                // Runs only when the last stored refresh time is older than the rate plus one
                // minute (31 minutes by default). A missing "time" reads as 0, so the first run
                // always requests a refresh.
                Util.alternativeBroadcast(mContext, -1, "SWWidget.updateWidget");
                
            }
        } else if (intent.hasExtra(INTENT_EXTRA_STATE)) {
            // Extras that are absent fall back to -1. A missing state is not possible here because
            // the branch requires it.
            int state = intent.getIntExtra(INTENT_EXTRA_STATE, -1);
            int strength = intent.getIntExtra(INTENT_EXTRA_STRENGTH, -1);
            float proximity = intent.getFloatExtra(INTENT_EXTRA_PROXIMITY, -1);
            float area = intent.getFloatExtra(INTENT_EXTRA_AREA, -1);
            int previousStrength = intent.getIntExtra(INTENT_EXTRA_PREVIOUSSTRENGTH, -1);
            float previousProximity = intent.getFloatExtra(INTENT_EXTRA_PREVIOUSPROXIMITY, -1);
            float previousArea = intent.getFloatExtra(INTENT_EXTRA_PREVIOUSAREA, -1);
            
            SharedPreferences preferences = Util.getPreferences(mContext, -1);
            
            SWWidgetImage image = new SWWidgetImage(mContext, preferences, state, strength, proximity, area, previousStrength, previousProximity, previousArea);
            
            showBitmap(image.getBitmap());
        } else {
            // Manual request without data: the image shows only the refresh icon.
            SWWidgetImage image = new SWWidgetImage(mContext);
            showBitmap(image.getBitmap());
        }
        
    }
    
    @Override
    public void onTouch(int type, int xPos, int yPos) {
        
        // Only touches inside the library's active widget area count, and of those only type 0
        // starts the control.
        if (SmartWatchConst.ACTIVE_WIDGET_TOUCH_AREA.contains(xPos, yPos)) {
        
            if (type == 0) {
                
                        // Asks the host app, and only receivers holding the host app permission,
                        // to start this package's control extension.
                        Intent intent = new Intent("com.sonyericsson.extras.aef.control.START_REQUEST");
                        intent.putExtra("aea_package_name", mContext.getPackageName());
                        intent.setPackage(mHostAppPackageName);
                        mContext.sendBroadcast(intent, "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION");
                 
            }
            
        }
    }

}
