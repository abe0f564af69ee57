package unnamed;

import java.io.OutputStream;

/**
 * Output stream that passes data on in blocks of at most {@link #maxBlockLen} bytes.
 */
public abstract class BlockOutputStream extends OutputStream {

	/** Maximum number of bytes per block. If negative, 4096 is used. */
	public final int maxBlockLen;

	/** Maximum number of total bytes. If negative, Long.MAX_VALUE is used. */
	public final long maxTotalLen;

	/** Total bytes written. */
	public long bytesWritten = 0;

	public long position = 0;

	/** Index of current block. */
	public int blockIndex = -1;

	public boolean finished = false;

	public boolean closed = false;

	/** Closed together with this stream. */
	public IdatWriter sink;

	public byte[] firstBytes;

	public boolean storeFirstByte = false;

	public BlockOutputStream(IdatWriter sink, int maxBlockLen, long maxTotalLen) {
		this.sink = sink;
		if(maxBlockLen < 0)
			maxBlockLen = 4096;
		if(maxTotalLen < 0)
			maxTotalLen = Long.MAX_VALUE;
		// After the defaults above, only zero can fail here. For example, -1 becomes 4096, but 0
		// throws.
		if(maxBlockLen < 1 || maxTotalLen < 1) {
			RuntimeErrors.throwRuntime(" maxBlockLen or totalLen invalid");
		}
		this.maxBlockLen = maxBlockLen;
		this.maxTotalLen = maxTotalLen;
	}

	public abstract void finish();

	public abstract void writeBlock(byte[] b, int offset, int len);

	@Override
	public void write(int b) {
		// A single byte goes through write(byte[]) as its own one-byte write, so it advances
		// blockIndex like any other call.
		byte[] data = new byte[1];
		data[0] = (byte)b;
		write(data);
	}

	@Override
	public final void write(byte[] data) {
		write(data, 0, data.length);
	}

	@Override
	public final void write(byte[] data, int offset, int len) {
		// This counts write calls, not blocks. A long write split into several blocks still
		// advances it by only one.
		blockIndex++;
		if(len <= maxBlockLen) {
			writeBlock(data, offset, len);
			//when enabled, keep the first byte of each block
			if(storeFirstByte && blockIndex < firstBytes.length)
				firstBytes[blockIndex] = data[offset];
		} else { //output in blocks of at most maxBlockLen bytes
			// With len 10000 and maxBlockLen 4096, the blocks are 4096, 4096 and 1808. Min keeps
			// the last block from reading past len.
			while(len > 0) {
				writeBlock(data, offset, Math.min(len, maxBlockLen));
				offset += maxBlockLen;
				len -= maxBlockLen;
			}
		}
		if(bytesWritten >= maxTotalLen)
			finish();
	}

	@Override
	public void close() {
		// finish runs before the sink is closed, so anything it passes on still reaches an open
		// sink.
		finish();
		if(sink != null)
			sink.close();
		closed = true;
	}
}
