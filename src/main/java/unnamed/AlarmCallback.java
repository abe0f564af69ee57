package unnamed;

/**
 * The source of a location's rain state that AlarmBase draws and stores: the new result, the one
 * stored before it, and the state of the running update.
 */
public interface AlarmCallback {

    AlarmResult getResult() throws InterruptedException;

    AlarmResult getPrevious();

    int getIntervalMinutes();

    /**
     * Marks the update as stopped, for example after an interruption.
     */
    void cancel(boolean stopped);

    /**
     * Whether the update was stopped: the clean-up of removed widgets waits then.
     */
    boolean isRunning();

    void update(int state, float proximity, int strength, float area, float proximityBefore, int strengthBefore,
                float areaBefore);
}
