/*
 * Reads and writes an iCCP chunk for pngj. The raw data holds a profile name, a zero terminator, a
 * compression byte that must be 0, and then the compressed profile. parseFromRaw splits that
 * layout into profileName and compressedProfile, and createRawChunk writes it back the same way.
 */
package unnamed;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngjException;
import ar.com.hjg.pngj.chunks.ChunkRaw;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkSingle;

public class PngChunkIccp extends PngChunkSingle {
    public String profileName;
    public byte[] compressedProfile;

    public PngChunkIccp(ImageInfo imageInfo) {
        super("iCCP", imageInfo);
    }

    @Override
    public PngChunk.ChunkOrderingConstraint getOrderingConstraint() {
        // Tells pngj that this chunk must come before PLTE and IDAT.
        return PngChunk.ChunkOrderingConstraint.BEFORE_PLTE_AND_IDAT;
    }

    @Override
    public void parseFromRaw(ChunkRaw pngChunkRaw) {
        int nullIndex = PngChunkUtil.indexOfNull(pngChunkRaw.data);
        this.profileName = PngChunkUtil.asciiStringRange(pngChunkRaw.data, 0, nullIndex);
        if ((pngChunkRaw.data[nullIndex + 1] & 255) != 0) {
            throw new PngjException("bad compression for ChunkTypeICCP");
        }
        // For example, 10 data bytes with the terminator at index 4 give name bytes 0 to 3, the
        // compression byte at 5, and 10 - 4 - 2 = 4 profile bytes copied from index 6.
        this.compressedProfile = new byte[((pngChunkRaw.data.length - nullIndex) - 2)];
        System.arraycopy(pngChunkRaw.data, nullIndex + 2, this.compressedProfile, 0, this.compressedProfile.length);
    }

    @Override
    public ChunkRaw createRawChunk() {
        // The 2 extra bytes are the terminator and the compression byte.
        ChunkRaw chunk = createEmptyChunk((this.profileName.length() + this.compressedProfile.length) + 2, true);
        System.arraycopy(PngChunkUtil.asciiBytes(this.profileName), 0, chunk.data, 0, this.profileName.length());
        chunk.data[this.profileName.length()] = (byte) 0;
        chunk.data[this.profileName.length() + 1] = (byte) 0;
        System.arraycopy(this.compressedProfile, 0, chunk.data, this.profileName.length() + 2, this.compressedProfile.length);
        return chunk;
    }
}
