/*
 * Implements the car UI plugin Consumer type and holds a ToolbarControllerAdapterV3 that is fixed
 * at construction.
 */
package unnamed;

import com.android.car.ui.plugin.oemapis.Consumer;
import com.android.car.ui.toolbar.ToolbarControllerAdapterV3;

public final class ToolbarConsumerAdapter implements Consumer {
    public final ToolbarControllerAdapterV3 adapter;

    public ToolbarConsumerAdapter(ToolbarControllerAdapterV3 adapter) {
        this.adapter = adapter;
    }

}
