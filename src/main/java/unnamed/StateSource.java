/*
 * Read-only view of a source's flags (updating, locked, selected, flagged, enabled, ready) and its
 * index and count. A nested listener receives start, stop, reset, update and change callbacks. The
 * change overloads carry zero to three ints, one or two longs, a StateDetail or a boolean.
 */
package unnamed;

public interface StateSource {
    interface StateListener {
        void onStarted(StateSource state);
        void onStopped(StateSource state);
        void onReset(StateSource state);
        void onChanged(StateSource state);
        void onChanged(StateSource state, int a);
        void onChanged(StateSource state, int a, int b);
        void onChanged(StateSource state, int a, int b, int c);
        void onChanged(StateSource state, long a);
        void onChanged(StateSource state, long a, long b);
        void onChanged(StateSource state, StateDetail detail);
        void onChanged(StateSource state, boolean value);
        void onUpdated(StateSource state);
        void onUpdated(StateSource state, int value);
    }

    boolean isUpdating();
    boolean isLocked();
    boolean isSelected();
    boolean isFlagged();
    boolean isEnabled();
    boolean isReady();

    int getIndex();
    int getCount();
}
