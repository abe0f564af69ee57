// Stand-in for an obfuscated measurement-library internal (not served): a message parse error.
package com.google.android.gms.internal.measurement;

import java.io.IOException;

public class zzaeh extends IOException {
    public zzaeh(String message) {
        super(message);
    }
}
