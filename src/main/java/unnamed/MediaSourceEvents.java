package unnamed;

/** Events about media items. */
public interface MediaSourceEvents {

    interface Listener {
        void onItemUpdated(MediaSource item, int message);
    }
}
