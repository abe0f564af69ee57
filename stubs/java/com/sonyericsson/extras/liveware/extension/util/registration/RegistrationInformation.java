// Stand-in for the Sony SmartExtension SDK (not served): what an extension tells the host when it registers.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;
import android.content.Context;

public abstract class RegistrationInformation {

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredSensorApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract ContentValues getExtensionRegistrationConfiguration();

    public ContentValues[] getSourceRegistrationConfigurations() {
        return new ContentValues[0];
    }

    public int getTargetControlApiVersion() {
        return getRequiredControlApiVersion();
    }

    public boolean controlInterceptsBackButton() {
        return false;
    }

    public boolean isDisplaySizeSupported(Context context, int width, int height) {
        return false;
    }

    public boolean isWidgetSizeSupported(int width, int height) {
        return false;
    }
}
