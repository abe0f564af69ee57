/*
 * Callback that decides, one pngj PNG chunk at a time, whether that chunk is accepted.
 */
package unnamed;

import ar.com.hjg.pngj.chunks.PngChunk;

public interface ItemFilter {
    boolean accept(PngChunk item);
}
