/*
 * Single-method contract that fills dst from off for len bytes and returns an int.
 */
package unnamed;

public interface ByteReader {
    public int read(byte[] dst, int off, int len);
}
