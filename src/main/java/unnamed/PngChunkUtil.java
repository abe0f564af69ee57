/*
 * Static helpers for the PNGJ chunk model: zlib compression and decompression of byte ranges,
 * equivalence and filtering of chunks, tests on the letter case of four-letter chunk ids, and
 * Latin-1 conversion between strings and bytes. Every stream copy goes through one shared
 * 4096-byte buffer and synchronizes on it, so concurrent copies run one after another. Charset
 * failures surface as PngBadCharsetException, and any failure inside zlibTransform surfaces as
 * PngjException.
 */
package unnamed;

import ar.com.hjg.pngj.PngHelperInternal;
import ar.com.hjg.pngj.PngjException;
import ar.com.hjg.pngj.chunks.PngBadCharsetException;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkSPLT;
import ar.com.hjg.pngj.chunks.PngChunkSingle;
import ar.com.hjg.pngj.chunks.PngChunkTextVar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class PngChunkUtil {

    /**
     * Shared by every copyStream call and locked for the whole of each copy.
     */
    public static byte[] copyBuffer = new byte[4096];
    /**
     * Chunk-type ids are encoded with the same Latin-1 conversion used for ids read from files, so
     * the byte arrays compare directly.
     */
    public static final byte[] CHUNK_IHDR = PngChunkUtil.asciiBytes("IHDR");
    public static final byte[] CHUNK_PLTE = PngChunkUtil.asciiBytes("PLTE");
    public static final byte[] CHUNK_IDAT = PngChunkUtil.asciiBytes("IDAT");
    public static final byte[] CHUNK_IEND = PngChunkUtil.asciiBytes("IEND");

    /**
     * When compress is true, only the output is wrapped in a deflater; when it is false, only the
     * input is wrapped in an inflater. The other side passes through unchanged.
     */
    public static byte[] zlibTransform(byte[] buf, int offset, int len, boolean compress) {
        try {
            InputStream ins = new ByteArrayInputStream(buf, offset, len);
            InputStream insDecomp = compress ? ins : new InflaterInputStream(ins);
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            OutputStream outsDecomp = compress ? new DeflaterOutputStream(outs) : outs;
            PngChunkUtil.copyStream(insDecomp, outsDecomp);
            insDecomp.close();
            // Closing the deflater stream writes the final compressed block, so the close must
            // come before toByteArray or the output would be truncated.
            outsDecomp.close();
            return outs.toByteArray();
        } catch (Exception e) {
            throw new PngjException(e);
        }
    }

    public static final byte[] zlibTransformWhole(byte[] buf, boolean compress) {
        return PngChunkUtil.zlibTransform(buf, 0, buf.length, compress);
    }

    /**
     * Two chunks are equivalent if they are the same object. Otherwise they must share an id, be
     * non-critical and be of the same class. Singles then always match, text chunks match by
     * keyword and sPLT chunks match by palette name, and any other kind does not. Distinct
     * critical chunks are never equivalent.
     */
    public static final boolean chunksEquivalent(PngChunk chunk1, PngChunk chunk2) {
        if (chunk1 == chunk2) {
            return true;
        } else if (chunk1 == null || chunk2 == null || !chunk1.id.equals(chunk2.id)) {
            return false;
        } else if (chunk1.crit) {
            return false;
        } else if (chunk1.getClass() != chunk2.getClass()) {
            return false;
        } else if (chunk2 instanceof PngChunkSingle) {
            return true;
        } else if (chunk1 instanceof PngChunkTextVar) {
            return ((PngChunkTextVar) chunk1).getKey().equals(((PngChunkTextVar) chunk2).getKey());
        } else if (chunk1 instanceof PngChunkSPLT) {
            return ((PngChunkSPLT) chunk1).getPalName().equals(((PngChunkSPLT) chunk2).getPalName());
        } else {
            return false;
        }
    }

    public static List<PngChunk> filterChunks(List<PngChunk> chunks, ItemFilter filter) {
        List<PngChunk> chunks2 = new ArrayList<>();
        for (PngChunk chunk : chunks) {
            if (filter.accept(chunk)) {
                chunks2.add(chunk);
            }
        }
        return chunks2;
    }

    /**
     * Follows the PNG naming rule that letter case carries properties: an uppercase first letter
     * means critical, an uppercase second letter means public, and a lowercase fourth letter means
     * safe to copy. For example, "sBIT" is ancillary and public. Ids shorter than four characters
     * throw.
     */
    public static boolean isCriticalChunk(String id) {
        return Character.isUpperCase(id.charAt(0));
    }

    public static boolean isPublicChunk(String id) {
        return Character.isUpperCase(id.charAt(1));
    }

    public static boolean isSafeToCopy(String id) {
        return !Character.isUpperCase(id.charAt(3));
    }

    public static boolean isTextChunkInstance(PngChunk chunk) {
        return chunk instanceof PngChunkTextVar;
    }

    /**
     * Returns the position of the first zero byte, or -1 when there is none.
     */
    public static int indexOfNull(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            if (b[i] == (byte) 0) {
                return i;
            }
        }
        return -1;
    }

    public static void copyStream(InputStream ins, OutputStream outs) throws IOException {
        synchronized (copyBuffer) {
            int nread;
            // Stops when read returns 0 as well as at end of stream (-1).
            while ((nread = ins.read(copyBuffer)) > 0) {
                outs.write(copyBuffer, 0, nread);
            }
        }
    }

    /**
     * Identical to latin1Bytes, so "ASCII" ids are encoded as Latin-1.
     */
    public static byte[] asciiBytes(String s) {
        try {
            return s.getBytes(PngHelperInternal.charsetLatin1name);
        } catch (UnsupportedEncodingException e) {
            throw new PngBadCharsetException(e);
        }
    }

    public static byte[] latin1Bytes(String s) {
        try {
            return s.getBytes(PngHelperInternal.charsetLatin1name);
        } catch (UnsupportedEncodingException e) {
            throw new PngBadCharsetException(e);
        }
    }

    /**
     * Decodes as Latin-1 rather than ASCII, so bytes above 127 become the matching Latin-1
     * characters and are not replaced.
     */
    public static String asciiString(byte[] s) {
        try {
            return new String(s, PngHelperInternal.charsetLatin1name);
        } catch (UnsupportedEncodingException e) {
            throw new PngBadCharsetException(e);
        }
    }

    public static String asciiStringRange(byte[] s, int i, int l) {
        try {
            return new String(s, i, l, PngHelperInternal.charsetLatin1name);
        } catch (UnsupportedEncodingException e) {
            throw new PngBadCharsetException(e);
        }
    }

    public static String latin1String(byte[] s) {
        try {
            return new String(s, PngHelperInternal.charsetLatin1name);
        } catch (UnsupportedEncodingException e) {
            throw new PngBadCharsetException(e);
        }
    }

    public static String latin1StringRange(byte[] s, int i, int l) {
        try {
            return new String(s, i, l, PngHelperInternal.charsetLatin1name);
        } catch (UnsupportedEncodingException e) {
            throw new PngBadCharsetException(e);
        }
    }

}
