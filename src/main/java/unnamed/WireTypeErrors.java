package unnamed;

import com.google.android.gms.internal.measurement.zzaeg;

/**
 * Always throws zzaeg with a fixed message about an invalid protocol message wire type.
 */
public final class WireTypeErrors {

    public static void throwInvalidWireType() throws zzaeg {
        throw new zzaeg("Protocol message tag had invalid wire type.");
    }

}
