// Stand-in for the Sony SmartExtension SDK (not served): the extension's service. It takes the host app's
// broadcasts (forwarded by the extension's receiver), registers through the host's registration contract,
// and runs the controls and widgets the subclass creates. The host itself is not part of this build.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

import java.util.HashMap;

public abstract class ExtensionService extends Service {
    public static final String ACTION_REGISTER_REQUEST = "com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST";
    public static final String ACTION_VIEW_EVENT = "com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL";
    public static final String ACTION_REFRESH_REQUEST = "com.sonyericsson.extras.liveware.aef.notification.REFRESH_REQUEST";
    public static final String ACTION_WIDGET_PREFIX = "com.sonyericsson.extras.aef.widget.";
    public static final String ACTION_WIDGET_SCHEDULED_REFRESH = "com.sonyericsson.extras.liveware.extension.util.widget.scheduled.refresh";
    public static final String EXTRA_HOST = "aha_package_name";

    private final HashMap<String, ControlExtension> controls = new HashMap<String, ControlExtension>();
    private final HashMap<String, WidgetExtension> widgets = new HashMap<String, WidgetExtension>();

    protected abstract RegistrationInformation getRegistrationInformation();

    public ControlExtension createControlExtension(String hostAppPackageName) {
        return null;
    }

    public WidgetExtension createWidgetExtension(String hostAppPackageName) {
        return null;
    }

    /** Whether the service stays started while a control or widget of a host runs. */
    protected boolean keepRunningWhenConnected() {
        return true;
    }

    protected void onControlError(String hostAppPackageName, int error) {
    }

    protected void onRefreshRequest() {
    }

    public void onRegisterResult(boolean result) {
    }

    protected void onViewEvent(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        String host = intent.getStringExtra(EXTRA_HOST);
        if (ACTION_REGISTER_REQUEST.equals(action)) {
            // Registration runs here at once on the main thread, with all its provider reads and
            // writes, unlike the SmartExtension library, which registers in a background task and
            // reports the result once that finishes.
            onRegisterResult(register());
        } else if (ACTION_VIEW_EVENT.equals(action)) {
            onViewEvent(intent);
        } else if (ACTION_REFRESH_REQUEST.equals(action)) {
            onRefreshRequest();
        } else if (action.startsWith(ControlExtension.ACTION_PREFIX)) {
            onControlIntent(action.substring(ControlExtension.ACTION_PREFIX.length()), host, intent);
        } else if (action.startsWith(ACTION_WIDGET_PREFIX) || ACTION_WIDGET_SCHEDULED_REFRESH.equals(action)) {
            onWidgetIntent(action.substring(action.lastIndexOf('.') + 1), host, intent);
        } else {
            return;
        }
        stopSelfCheck(startId);
    }

    private void onControlIntent(String event, String host, Intent intent) {
        ControlExtension control = controls.get(host);
        if ("START".equals(event)) {
            if (control == null && (control = createControlExtension(host)) != null) {
                controls.put(host, control);
                control.onStart();
            }
        } else if ("ERROR".equals(event)) {
            onControlError(host, intent.getIntExtra("error_code", 0));
        } else if (control == null) {
            return;
        } else if ("RESUME".equals(event)) {
            control.onResume();
        } else if ("PAUSE".equals(event)) {
            control.onPause();
        } else if ("STOP".equals(event)) {
            controls.remove(host);
            control.onStop();
            control.onDestroy();
        } else if ("TOUCH_EVENT".equals(event)) {
            control.onTouch(new ControlTouchEvent(intent.getIntExtra("touch_action", 0),
                    intent.getLongExtra("timestamp", 0), intent.getIntExtra("x_pos", 0), intent.getIntExtra("y_pos", 0)));
        } else if ("KEY_EVENT".equals(event)) {
            control.onKey(intent.getIntExtra("event_type", 0), intent.getIntExtra("key_code", 0),
                    intent.getLongExtra("timestamp", 0));
        } else if ("SWIPE_EVENT".equals(event)) {
            control.onSwipe(intent.getIntExtra("swipe_direction", 0));
        } else if ("MENU_ITEM_SELECTED".equals(event)) {
            control.onMenuItemSelected(intent.getIntExtra("menu_item_id", 0));
        }
    }

    private void onWidgetIntent(String event, String host, Intent intent) {
        WidgetExtension widget = widgets.get(host);
        if (widget == null && !"STOP_REFRESH_IMAGE_REQUEST".equals(event)) {
            if ((widget = createWidgetExtension(host)) == null) {
                return;
            }
            widgets.put(host, widget);
        }
        if ("START_REFRESH_IMAGE_REQUEST".equals(event)) {
            widget.onStartRefresh(intent);
        } else if ("refresh".equals(event)) {
            widget.onScheduledRefresh(intent);
        } else if ("ONTOUCH".equals(event)) {
            widget.onTouch(intent.getIntExtra("widget_touch_type", 0), intent.getIntExtra("x_pos", 0),
                    intent.getIntExtra("y_pos", 0));
        } else if (widget != null) {
            widgets.remove(host);
            widget.onStopRefresh();
            widget.onDestroy();
        }
    }

    /**
     * Writes the extension row, then one API registration per host app with a display the extension
     * supports, and the notification sources when the notification API is used. False when no host app is
     * installed or the host refuses.
     */
    private boolean register() {
        RegistrationInformation info = getRegistrationInformation();
        ContentResolver resolver = getContentResolver();
        try {
            boolean registered = false;
            long extensionId = ExtensionUtils.getExtensionId(this);
            for (HostApplicationInfo host : RegistrationAdapter.getHostApplications(this)) {
                if (!supports(info, host)) {
                    continue;
                }
                if (extensionId == -1) {
                    Uri uri = resolver.insert(Registration.Extension.URI, info.getExtensionRegistrationConfiguration());
                    if (uri == null) {
                        return false;
                    }
                    extensionId = ContentUris.parseId(uri);
                }
                String[] args = new String[] { "" + extensionId, host.getPackageName() };
                resolver.delete(Registration.ApiRegistration.URI, "extensionId = ? AND hostAppPackageName = ?", args);
                ContentValues values = new ContentValues();
                values.put("extensionId", extensionId);
                values.put("hostAppPackageName", host.getPackageName());
                values.put("controlApiVersion", info.getRequiredControlApiVersion());
                values.put("widgetApiVersion", info.getRequiredWidgetApiVersion());
                values.put("sensorApiVersion", info.getRequiredSensorApiVersion());
                values.put("notificationApiVersion", info.getRequiredNotificationApiVersion());
                registered |= resolver.insert(Registration.ApiRegistration.URI, values) != null;
            }
            if (registered && info.getRequiredNotificationApiVersion() > 0) {
                for (ContentValues source : info.getSourceRegistrationConfigurations()) {
                    String[] id = new String[] { source.getAsString("extension_specific_id") };
                    if (resolver.update(Notification.Source.URI, source, "extension_specific_id = ?", id) == 0) {
                        resolver.insert(Notification.Source.URI, source);
                    }
                }
            }
            return registered;
        } catch (SQLException | SecurityException | IllegalArgumentException e) {
            Log.w("SmartExtension", "registration failed", e);
            return false;
        }
    }

    private boolean supports(RegistrationInformation info, HostApplicationInfo host) {
        for (DeviceInfo device : host.getDevices()) {
            for (DisplayInfo display : device.getDisplays()) {
                if (info.isDisplaySizeSupported(this, display.getWidth(), display.getHeight())
                        || info.getRequiredWidgetApiVersion() > 0 && info.isWidgetSizeSupported(display.getWidth(), display.getHeight())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Asks the host app to start this extension's control on its accessory. */
    protected void controlStartRequest(String hostAppPackageName) {
        Intent intent = new Intent(ControlExtension.ACTION_PREFIX + "START_REQUEST");
        intent.putExtra("aea_package_name", getPackageName());
        intent.setPackage(hostAppPackageName);
        sendBroadcast(intent, ControlExtension.HOSTAPP_PERMISSION);
    }

    /** Stops the service for this start once no control or widget runs, unless it keeps running while connected. */
    protected void stopSelfCheck(int startId) {
        if (!keepRunningWhenConnected() && controls.isEmpty() && widgets.isEmpty()) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        for (ControlExtension control : controls.values()) {
            control.onDestroy();
        }
        controls.clear();
        for (WidgetExtension widget : widgets.values()) {
            widget.onDestroy();
        }
        widgets.clear();
        super.onDestroy();
    }
}
