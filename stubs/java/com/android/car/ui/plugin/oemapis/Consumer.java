// Stand-in for car-ui-lib's plug-in Consumer type (car-ui-lib is not served): the type alone, as no
// member of it is called.
package com.android.car.ui.plugin.oemapis;

public interface Consumer<T> {
}
