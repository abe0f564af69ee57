/*
 * Runs the deferred refresh after a reconnect, passing the listener's original callback.
 */
package unnamed;

public class RetryRunnable implements Runnable {
    public final InAppMessageListener listener;

    public RetryRunnable(InAppMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.billing.refresh(listener.callback);
    }
}
