/*
 * Holds one PNG image row as int samples and converts it to and from the raw row bytes, whose
 * first byte carries the filter type. readFromPngRaw unpacks 8-bit, 16-bit and sub-byte samples
 * and can scatter them to interlaced pixel positions given by elem and step. writeToPngRaw packs
 * them back contiguously. The factory lets pngj create one of these for an image.
 */
package unnamed;

import ar.com.hjg.pngj.FilterType;
import ar.com.hjg.pngj.IImageLine;
import ar.com.hjg.pngj.IImageLineFactory;
import ar.com.hjg.pngj.ImageInfo;

public class PngRowBuffer implements IImageLine {
    public final ImageInfo sourceInfo; // contains original image info: bits etc
    public FilterType filterType;
    public final int[] samples;
    /**
     * Cached from sourceInfo at construction; every loop below stops at this count.
     */
    public final int samplesPerRow;

    public PngRowBuffer(ImageInfo sourceInfo) {
        this(sourceInfo, null);
    }

    public PngRowBuffer(ImageInfo sourceInfo, int[] buffer) {
        super();
        this.sourceInfo = sourceInfo;
        this.filterType = FilterType.FILTER_UNKNOWN;
        this.samplesPerRow = sourceInfo.samplesPerRow;
        // A caller's buffer is reused only if it holds at least samplesPerRow ints. A shorter one
        // or null gets a fresh array, so the caller's array may not be the one filled.
        samples = buffer == null || buffer.length < samplesPerRow ? new int[samplesPerRow] : buffer;
    }

    @Override
    public void writeToPngRaw(byte[] from) {
        // Byte 0 carries the filter type and samples start at index 1; the values are written as
        // they stand, with no filtering applied here.
        from[0] = (byte) filterType.val;
        int j = 1;
        int k, shi, v;

        if (sourceInfo.bitDepth == 8) {
            // this implementation valid for bitdepth==8 or 16
            for (k = 0; k < samplesPerRow; k++) {
                v = samples[k];
                from[j++] = (byte) v;
            }
        } else if (sourceInfo.bitDepth == 16) {
            // this implementation valid for bitdepth==8 or 16
            for (k = 0; k < samplesPerRow; k++) {
                v = samples[k];
                // High byte first; for example, 0x1234 becomes 0x12 then 0x34.
                from[j++] = (byte) (v >> 8);
                from[j++] = (byte) (v & 0xff);
            }
        } else { // lower bitdepths
            // Packs the first sample into the highest bits. For example, with bit depth 2, samples
            // 3, 1, 2 shift by 6, 4, 2 to give 192 + 16 + 8 = 216. The last sample flushes a
            // partial byte with its low bits zero.
            int pos = 0;
            v = 0;
            shi = 8 - sourceInfo.bitDepth;
            for (k = 0; k < samplesPerRow; k++) {
                // Each sample must fit in bitDepth bits, or its extra bits land in the
                // neighbouring sample's slot.
                v |= (samples[k] << shi);
                shi -= sourceInfo.bitDepth;
                if (shi < 0 || k == samplesPerRow - 1) {
                    from[j + pos++] = (byte) v;
                    shi = 8 - sourceInfo.bitDepth;
                    v = 0;
                }
            }
        }
    }

    public void setFilterType(FilterType filtertype) {
        this.filterType = filtertype;
    }

    @Override
    public void endReadFromPngRaw() {
    }

    @Override
    public void readFromPngRaw(byte[] row, int rowlen, int elem, int step) {
        int i, j, k, shi, mask, v;
        setFilterType(FilterType.getByVal(row[0]));

        if (sourceInfo.bitDepth == 8) {
            // With step 1, samples fill the array in order. Otherwise, after each pixel's
            // channels, j skips (step - 1) pixels. For example, with 3 channels, elem 1 and step
            // 2, indices 3, 4 and 5 are written, then j jumps to 9.
            if (step == 1)
                for (i = 1, j = 0; j < samplesPerRow; j++)
                    samples[j] = (row[i++] & 0xff);
            else
                for (i = 1, j = elem * sourceInfo.channels, k = 0; i <= rowlen - 1; i++) {
                    samples[j] = (row[i] & 0xff);
                    k++;
                    if (k == sourceInfo.channels) {
                        j += (step - 1) * sourceInfo.channels;
                        k = 0;
                    }
                    j++;
                }
        } else if (sourceInfo.bitDepth == 16) {
            if (step == 1) {
                for (i = 1, j = 0; j < samplesPerRow; j++) {
                    // Java evaluates the two row[i++] reads left to right, so the high byte comes
                    // first.
                    samples[j] = (((row[i++] & 0xff) << 8) | (row[i++] & 0xff));
                }
            } else {
                // Same scattering as the 8-bit case; i advances twice per sample, once inside the
                // expression and once by the loop.
                for (i = 1, j = elem != 0 ? elem * sourceInfo.channels : 0, k = 0; i <= rowlen - 1; i++) {
                    samples[j] = (((row[i++] & 0xff) << 8) | (row[i] & 0xff));
                    k++;
                    if (k == sourceInfo.channels) {
                        j += (step - 1) * sourceInfo.channels;
                        k = 0;
                    }
                    j++;
                }
            }
        } else { // lower bitdepths
            // v starts as the mask and moves down by bitDepth per sample, while shi moves each
            // extracted field down to the low bits.
            mask = BitMasks.forBitDepth(sourceInfo.bitDepth);
            for (i = 1, j = elem * sourceInfo.channels, k = 0; i < rowlen; i++) {
                shi = 8 - sourceInfo.bitDepth;
                v = mask;
                // at least one sample per byte; stops once the byte is used up or the row is full
                do {
                    samples[j] = (row[i] & v) >> shi;
                    j++;
                    k++;
                    if (k == sourceInfo.channels) {
                        j += (step - 1) * sourceInfo.channels;
                        k = 0;
                    }
                    v >>= sourceInfo.bitDepth;
                    shi -= sourceInfo.bitDepth;
                } while (v != 0 && j < samplesPerRow);
            }
        }
    }

    @Override
    public String toString() {
        String s = " cols=" + sourceInfo.cols;
        s += (" bpc=" + sourceInfo.bitDepth);
        s += (" size=" + samples.length);
        return s;
    }

    /**
     * Each call returns a new buffer with its own sample array.
     */
    public static IImageLineFactory<PngRowBuffer> createFactory() {
        return new IImageLineFactory<PngRowBuffer>() {
            @Override
            public PngRowBuffer createImageLine(ImageInfo imageInfo) {
                return new PngRowBuffer(imageInfo);
            }
        };
    }

}
