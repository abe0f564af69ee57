// Stand-in for car-ui-lib's toolbar adapter (car-ui-lib is not served): the type alone, as no member
// of it is called.
package com.android.car.ui.toolbar;

public class ToolbarControllerAdapterV3 {
}
