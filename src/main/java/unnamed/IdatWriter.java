/*
 * Collects image bytes in a fixed buffer and writes them out as IDAT chunks. The caller fills
 * getBuffer() from getUsedBytes() onward and reports each write through advance; a full buffer is
 * written at once, and close writes what is left and drops the buffer.
 */
package unnamed;

import ar.com.hjg.pngj.PngjOutputException;
import ar.com.hjg.pngj.chunks.ChunkRaw;

import java.io.OutputStream;

public class IdatWriter {
    public final OutputStream outputStream;
    public final int bufferSize;
    public int usedBytes = 0;
    public int remaining;
    public long bytesWritten = 0;
    public int chunkCount = 0;
    public byte[] buffer;

    public IdatWriter(OutputStream outputStream, int size) {
        this.outputStream = outputStream;
        // A size of zero or less falls back to 32768 bytes.
        size = size <= 0 ? 32768 : size;
        this.bufferSize = size;
        this.buffer = new byte[this.bufferSize];
        this.remaining = this.bufferSize;
        onNewChunk();
    }

    public void close() {
        flushChunk();
        this.usedBytes = 0;
        this.buffer = null;
    }

    public final void flushChunk() {
        // The limit is 1, so any non-empty buffer is written and an empty one is not.
        if (usedBytes > 0 && usedBytes >= getChunkLimit()) {
            ChunkRaw pngChunkRaw = new ChunkRaw(usedBytes, getChunkId(), false);
            pngChunkRaw.data = this.buffer;
            pngChunkRaw.writeChunk(this.outputStream);
            // Adds the 4-byte length, type and CRC fields around the data, so a full 32768-byte
            // chunk counts 32780.
            this.bytesWritten += pngChunkRaw.len + 4 + 8;
            this.chunkCount++;
            usedBytes = 0;
            this.remaining = this.bufferSize;
            onNewChunk();
        }
    }

    public void onNewChunk() {
    }

    public int getRemaining() {
        return this.remaining;
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public byte[] getChunkId() {
        return PngChunkUtil.CHUNK_IDAT;
    }

    public int getUsedBytes() {
        return usedBytes;
    }

    public void advance(int n) {
        usedBytes += n;
        this.remaining -= n;
        // Writing past the buffer end throws, and landing exactly on it flushes.
        if (this.remaining < 0) {
            throw new PngjOutputException("Anomalous situation");
        } else if (this.remaining == 0) {
            flushChunk();
        }
    }

    public int getChunkLimit() {
        return 1;
    }
}
