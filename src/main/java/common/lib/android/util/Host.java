package common.lib.android.util;

/**
 * An activity that hosts the watch app's start.
 */
public interface Host {
}
