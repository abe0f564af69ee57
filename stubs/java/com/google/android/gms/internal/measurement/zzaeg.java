// Stand-in for an obfuscated measurement-library internal (not served): a wire-type parse error.
package com.google.android.gms.internal.measurement;

public class zzaeg extends zzaeh {
    public zzaeg(String message) {
        super(message);
    }
}
