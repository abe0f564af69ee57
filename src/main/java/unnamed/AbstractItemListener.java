/*
 * Makes onItemUpdated a no-op, so subclasses need not handle item updates.
 */
package unnamed;

public abstract class AbstractItemListener implements MediaSourceEvents.Listener {
    @Override
    public void onItemUpdated(MediaSource item, int message) {
    }

}
