package unnamed;

/** Masks for rows packed with several samples per byte. */
final class BitMasks {

    /** The bits of the first (highest) sample of a byte: 0x80 at depth 1, 0xc0 at 2, 0xf0 at 4. */
    static int forBitDepth(int bitDepth) {
        return (0xff << (8 - bitDepth)) & 0xff;
    }
}
