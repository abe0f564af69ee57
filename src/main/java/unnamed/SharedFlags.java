/*
 * Holds one process-wide flag, volatile so every thread sees writes.
 */
package unnamed;

public class SharedFlags {
    public static volatile boolean ready = false;
}
