// Stand-in for car-ui-lib's resource class (car-ui-lib is not served): the dimensions that the car
// screens read, defined in the app's res/values/dimens_auto.xml and linked by aapt with the app's.
package com.android.car.ui;

public final class R {
    public static final class dimen {
        public static final int car_ui_padding_0 = de.syrero.rain.usa.R.dimen.car_ui_padding_0;
        public static final int car_ui_padding_2 = de.syrero.rain.usa.R.dimen.car_ui_padding_2;
        public static final int car_ui_padding_3 = de.syrero.rain.usa.R.dimen.car_ui_padding_3;
        public static final int car_ui_padding_4 = de.syrero.rain.usa.R.dimen.car_ui_padding_4;
        public static final int car_ui_touch_target_height = de.syrero.rain.usa.R.dimen.car_ui_touch_target_height;
    }
}
