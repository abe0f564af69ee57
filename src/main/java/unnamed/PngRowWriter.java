package unnamed;

import ar.com.hjg.pngj.FilterType;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngjOutputException;
import ar.com.hjg.pngj.PngHelperInternal;

import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Filters and compresses rows of PNG image data.
 */
public abstract class PngRowWriter {
	/**
	 * Deflater Compression level, between 0 (no compression) and 9 (high). Default
	 * is 6
	 */
	public int compressionLevel = 6;

	/**
	 * Deflater strategy, see {@link java.util.zip.Deflater}
	 */
	public int strategy = Deflater.DEFAULT_STRATEGY;

	/**
	 * The underlying OutputStream
	 */
	public OutputStream outputStream;

	/**
	 * The {@link BlockOutputStream} responsible for compressing and writing to the
	 * OutputStream
	 */
	public BlockOutputStream deflater;
	/**
	 * Whether the writer has been initialized. This is done before writing the
	 * first row, or by calling {@link #ensureStarted()}.
	 */
	public boolean initialized = false;
	/**
	 * The {@link ImageInfo} supplied at construction
	 */
	public final ImageInfo imageInfo;
	/**
	 * Bytes per row, without the filter byte
	 */
	public final int bytesPerRow;
	/**
	 * Length of a row buffer: the filter byte plus the row bytes
	 */
	public final int rowBufferLength;
	/**
	 * Bytes per pixel
	 */
	public final int bytesPerPixel;
	/**
	 * Index of the last written row, -1 before the first one.
	 */
	public int rowCount;
	public FilterType filterType;

	/**
	 * Total filter counters - [0] is total FILTER_NONE, [1] total FILTER_SUB, etc
	 */
	public int[] filterCounts;
	public int bufferSize;

	/**
	 * Constructs a new PngRowWriter ready to write rows of PNG data.
	 */
	public PngRowWriter(ImageInfo imageInfo) {
		// One counter per filter code 0 to 4, indexed by the filter byte in writeFilteredRow.
		this.filterCounts = new int[5];
		this.bufferSize = 32000;
		this.imageInfo = imageInfo;
		bytesPerRow = imageInfo.bytesPerRow;
		// Example: 100 pixels at 3 bytes each give bytesPerRow 300 and rowBufferLength 301.
		rowBufferLength = 1 + bytesPerRow;
		bytesPerPixel = imageInfo.bytesPixel;
		// Starts at -1 so the first processRow call brings it to 0.
		rowCount = -1;
		filterType = FilterType.FILTER_DEFAULT;
	}

	/**
	 * Closes the compressing stream, if any
	 */
	public void close() {
		if (deflater != null)
			deflater.close();
	}

	/**
	 * Applies the designated filter to a row
	 *
	 * @param ftype
	 *          Filter type to apply
	 * @param row
	 *          Pixel bytes of the row
	 * @param rowPrevious
	 *          Pixel bytes of the previous row
	 * @param output
	 *          Buffer to hold the filtered bytes
	 * @return The filtered bytes
	 */
	public final byte[] applyFilter(FilterType ftype, byte[] row, byte[] rowPrevious, byte[] output) {
		// For NONE the filter byte is written into the row itself, which is returned; the output
		// argument is ignored.
		if (ftype == FilterType.FILTER_NONE)
			output = row; // works inplace
		output[0] = (byte) ftype.val;

		int i;
		switch (ftype) {

		case FILTER_NONE:
			// warning: NONE works inplace | essentially do nothing
			break;
		case FILTER_SUB: {
			// Index 0 holds the filter byte, so pixel data starts at 1; the first pixel has no
			// left neighbour and is copied unchanged.
			for (i = 1; i <= bytesPerPixel; i++)
				output[i] = (row[i]);
			for (i = bytesPerPixel + 1; i <= bytesPerRow; i++)
				output[i] = ((byte) (row[i] - row[i - bytesPerPixel]));
			break;
		}
		case FILTER_UP: {
			for (i = 1; i <= bytesPerRow; i++)
				output[i] = ((byte) (row[i] - rowPrevious[i]));
			break;
		}
		case FILTER_AVERAGE: {
			// With no left neighbour the average is just up/2, e.g. up 200 gives 100. Bytes are
			// masked with 0xFF to read them as unsigned, and the byte cast wraps the difference
			// modulo 256.
			for (i = 1; i <= bytesPerPixel; i++)
				output[i] = ((byte) (row[i] - (rowPrevious[i] & 0xFF) / 2));
			for (i = bytesPerPixel + 1; i <= bytesPerRow; i++)
				output[i] = ((byte) (row[i] - ((row[i - bytesPerPixel] & 0xFF) + (rowPrevious[i] & 0xFF)) / 2));
			break;
		}
		case FILTER_PAETH: {
			// For the first pixel the left and upper-left neighbours are taken as 0.
			for (i = 1; i <= bytesPerPixel; i++)
				output[i] = (byte) PngHelperInternal.filterRowPaeth(row[i], 0, rowPrevious[i] & 0xFF, 0); // x,a,b,c
			for (i = bytesPerPixel + 1; i <= bytesPerRow; i++)
				output[i] = (byte) PngHelperInternal.filterRowPaeth(row[i], row[i - bytesPerPixel] & 0xFF, rowPrevious[i] & 0xFF,
						rowPrevious[i - bytesPerPixel] & 0xFF);
			break;
		}
		default: {
			throw new PngjOutputException("Filter type not recognized: " + ftype);
		}
		}

		return output;
	}

	/**
	 * Return the best filter type for a row based on heuristics.
	 *
	 * @return SUB, UP or PAETH; FILTER_NONE for indexed, low-bitdepth or small
	 *         images
	 */
	public FilterType chooseFilter() {
		if (imageInfo.indexed || imageInfo.bitDepth < 8)
			return FilterType.FILTER_NONE;
		// now choose a filter based on simple heuristics
		if (imageInfo.getTotalPixels() < 1024)
			return FilterType.FILTER_NONE;
		if (imageInfo.rows == 1)
			return FilterType.FILTER_SUB;
		if (imageInfo.cols == 1)
			return FilterType.FILTER_UP;
		return FilterType.FILTER_PAETH;
	}

	/**
	 * @return true if this is the last row
	 */
	public boolean isLastRow() {
		// True only once rowCount has reached the final row index.
		return rowCount == imageInfo.rows - 1;
	}

	/**
	 * Returns an array that can be used to hold a row's worth of pixel data.
	 *
	 * @return An array holding one row's worth of pixel bytes, plus an extra byte
	 *         with the filter byte as the 1st item.
	 */
	public abstract byte[] getRowBuffer();

	public final FilterType getFilterType() {
		return this.filterType;
	}

	/** Must be called before the first row is written (optional). */
	public final void ensureStarted() {
		if (!initialized) {
			createDeflater();
			initialized = true;
		}
	}

	public void createDeflater() {
		final IdatWriter idatWriter = new IdatWriter(outputStream, bufferSize);
		// A deflater assigned before starting is kept and not replaced.
		if (deflater == null)
			deflater = new ZlibDeflater(idatWriter, rowBufferLength, this.imageInfo.getTotalRawBytes(), compressionLevel, strategy);
	}

	public final void processRow(final byte[] row) {
		if (!initialized)
			ensureStarted();
		// Incremented before writeRow so that isLastRow reflects the row being written.
		rowCount++;
		writeRow(row);
	}

	public abstract void writeRow(byte[] row);

	public void writeFilteredRow(final byte[] rowb) {
		deflater.write(rowb, 0, rowb.length);
		// The filter byte must be 0 to 4 or the array index fails.
		filterCounts[rowb[0]]++;
	}

	/**
	 * @param compressionLevel
	 *          between 0 (no compression) and 9 (higher)
	 */
	public void setCompressionLevel(Integer compressionLevel) {
		// Unboxing a null argument throws NullPointerException.
		this.compressionLevel = compressionLevel;
	}

	/**
	 * @param filterType
	 *
	 *                   Sets The filter type, per row. NONE, SUB,UP,AVERAGE PAeTH
	 *                   default: FILTER_DEFAULT
	 */
	public final void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}

	public void setBufferSize(final int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * @param os
	 *          the os to set
	 */
	public final void setOutputStream(OutputStream os) {
		this.outputStream = os;
	}
}
