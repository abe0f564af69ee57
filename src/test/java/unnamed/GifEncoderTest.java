/*
 * Encodes three solid 8×6 frames through GifEncoder into memory, then reads them back with the
 * JDK's ImageIO GIF reader. The checks cover the frame count, the delay of each frame, which comes
 * from the latest setDelay before its addFrame, and the colours after palette quantisation.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The animated share picture: the encoder writes one frame per addFrame with the delay set last,
 * in a GIF that another decoder reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

	/**
	 * Builds a bitmap of one colour, so any pixel shows the frame's quantised colour.
	 */
	static Bitmap frame(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void framesKeepTheirDelayAndColour() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GifEncoder encoder = new GifEncoder();
		encoder.start(out);
		encoder.setRepeat(0);
		encoder.setDelay(400);
		encoder.addFrame(frame(Color.RED));
		encoder.addFrame(frame(Color.GREEN));
		// The new delay applies only to frames added after it, so the first two keep 400 ms.
		encoder.setDelay(1600);
		encoder.addFrame(frame(Color.BLUE));
		encoder.finish();

		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
		ImageReader reader = readers.next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			reader.setInput(in);
			assertEquals(3, reader.getNumImages(true));

			int[] delays = new int[3];
			for (int i = 0; i < 3; i++) {
				IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				// GIF delays count hundredths of a second.
				delays[i] = Integer.parseInt(control.getAttribute("delayTime"));
			}
			// 400 ms and 1600 ms become 40 and 160 hundredths.
			assertArrayEquals(new int[] { 40, 40, 160 }, delays);

			// the palette keeps colours in 5-6-5 bits
			assertEquals(0xfff80000, reader.read(0).getRGB(3, 3));
			// A full 0xff channel cut to six bits keeps 0xfc; cut to five bits, as for red and
			// blue, it keeps 0xf8.
			assertEquals(0xff00fc00, reader.read(1).getRGB(3, 3));
			assertEquals(0xff0000f8, reader.read(2).getRGB(3, 3));
		}
	}
}
