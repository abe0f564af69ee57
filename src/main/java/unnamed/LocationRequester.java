/*
 * Wraps one fused-location request so a caller can block until it ends. A subclass's
 * requestLocation can get a task from getCurrentLocation and pass it to attachTask, which
 * registers this object as the cancel, failure and success listener. Each callback sets succeeded
 * or failed under lock and calls notifyAll, waking waitForResult. Cancellation and failure also
 * store a cause and log an analytics event. A client is created only when DeviceUtil reports
 * location available.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public abstract class LocationRequester implements OnCanceledListener, OnFailureListener, OnSuccessListener {

    /**
     * Stays null when location is unavailable or client creation threw, and getCurrentLocation
     * dereferences it without a check.
     */
    public FusedLocationProviderClient locationClient = null;
    public Context context;

    /**
     * This flag and failed are written only under lock; waitForResult checks both to decide
     * whether to wait at all.
     */
    public boolean succeeded = false;
    public boolean failed = false;
    public Object lock = new Object();
    /**
     * Set by attachTask; waitForResult reports success from this task's state, not from the flags,
     * so with no attached task it returns false.
     */
    public Task task;
    public String failureCause = null;
    public Exception failureException = null;

    public LocationRequester(Context context, boolean requestImmediately) {
        this.context = context;

        if (DeviceUtil.isLocationAvailable(context)) {
            try {
                this.locationClient = LocationServices.getFusedLocationProviderClient(context);

                // When true, requestLocation runs inside this constructor, before any subclass
                // field initializers have run.
                if (requestImmediately) {
                    requestLocation();
                }
            } catch (Throwable th) {
                Log.w("SyreroCore", "ignoring when new GoogleApiClient " + th.getMessage());
                // Marking failed here lets a waiter return at once instead of sitting out the full
                // five-second timeout.
                synchronized (this.lock) {
                    this.failed = true;
                    this.lock.notifyAll();
                }
            }
        }
    }

    /* Waits up to five seconds for the task to finish and reports whether it succeeded. */
    public boolean waitForResult() throws InterruptedException {
        boolean successful;
        synchronized (this.lock) {
            // Waits at most once, and only if no callback has fired yet. If location was
            // unavailable, nothing ever notifies, so this waits the full 5000 ms and then returns
            // false because task is null.
            if (!this.succeeded && !this.failed) {
                this.lock.wait(5000);
            }
            Task current = this.task;
            successful = current != null && current.isSuccessful();
        }
        return successful;
    }

    public void reportFailure(Exception exception) {
        this.failureException = exception;
        logFailure("onFailure " + exception.getMessage());
    }

    /**
     * Keeps only the latest cause, and sends it under the key "cause" in a "geofence_fail" event.
     */
    public void logFailure(String str) {
        this.failureCause = str;
        Bundle bundle = new Bundle();
        bundle.putString("cause", str);
        Analytics.getInstance(this.context).logEvent("geofence_fail", bundle);
    }

    public Task getCurrentLocation(int priority, CancellationToken cancellationToken) {
        return this.locationClient.getCurrentLocation(priority, cancellationToken);
    }

    public abstract void requestLocation();

    public void attachTask(Task task) {
        this.task = task;
        // Chaining works because each add call returns the task itself.
        task.addOnCanceledListener(this).addOnFailureListener(this).addOnSuccessListener(this);
    }

    @Override
    public void onCanceled() {
        logFailure("onCanceled");
        synchronized (this.lock) {
            this.failed = true;
            this.lock.notifyAll();
        }
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
        reportFailure(exception);
        synchronized (this.lock) {
            this.failed = true;
            this.lock.notifyAll();
        }
    }

    @Override
    public void onSuccess(Object obj) {
        synchronized (this.lock) {
            this.succeeded = true;
            this.lock.notifyAll();
        }
    }
}
