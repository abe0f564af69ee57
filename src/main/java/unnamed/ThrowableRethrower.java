package unnamed;

import com.google.android.gms.internal.ads.zzfmd;

/** Helper to throw the given Throwable wrapped in zzfmd. */
public final class ThrowableRethrower {

    /**
     * Always throws, wrapping the given throwable in zzfmd.
     */
    public static void rethrow(Throwable throwable) throws zzfmd {
        throw new zzfmd(throwable);
    }
}
