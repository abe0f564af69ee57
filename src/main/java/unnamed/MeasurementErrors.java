package unnamed;

import com.google.android.gms.internal.measurement.zzaeh;

/** Helper to throw com.google.android.gms.internal.measurement.zzaeh with the given message. */
public final class MeasurementErrors {

    /**
     * Always throws zzaeh with the given message.
     */
    public static void throwMeasurementException(String msg) throws zzaeh {
        throw new zzaeh(msg);
    }
}
