package unnamed;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

public class GifEncoder
{
    public OutputStream out;
    public boolean firstFrame = true;

    public int repeat = 0;

    /**
     * Delay in ms for the frames added by addFrame(Bitmap), until it is set again.
     */
    public int delay = 0;

    /**
     * LZW encoder for the indexed pixels of a single frame.
     */
    public class LzwEncoder
    {
        // Image Pixels
        public byte[] pixels;
        public int remaining;
        public int curPixel;

        // Image Size
        public int width, height;

        // GIF Image Compression stuff
        public int initCodeSize;
        public int codeSize;
        public int minCodeSize;
        public int clearCode;
        public int endCode;
        public int freeEnt = 0;
        public boolean clearFlag = false;
        public int maxBits = 12;
        public int maxMaxCode = 1 << maxBits;
        public int maxCode;
        public int[] hashKeys = new int[5003];
        public int[] codeTable = new int[5003];
        public int hashSize = 5003;
        public int curAccum = 0;
        public int bitCount = 0;
        public int[] masks = {
                                   0x0000, 0x0001, 0x0003, 0x0007, 0x000F,
                                   0x001F, 0x003F, 0x007F, 0x00FF,
                                   0x01FF, 0x03FF, 0x07FF, 0x0FFF,
                                   0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF };
        public byte[] accumBuf = new byte[256];
        public int bufCount;

        /**
         * Constructs a LzwEncoder.
         *
         * @param width     image width
         * @param height    image height
         * @param indices   indices representing the image
         * @param minCodeSize   minimum size of the LZW codes
         */
        public LzwEncoder(int width, int height, byte[] indices, int minCodeSize)
        {
            this.width = width;
            this.height = height;
            this.pixels = indices;
            // GIF does not allow an initial LZW code size below 2.
            this.minCodeSize = Math.max(2, minCodeSize);
        }

        /**
         * Calculate the maximum value based on the number of bits.
         *
         * @param numBits   number of bits
         * @return max value
         */
        public final int maxValue(int numBits)
        {
            return (1 << numBits) - 1;
        }

        /**
         * Adds a byte to the buffer.
         *
         * @param value
         * @param os
         * @throws IOException
         */
        public void addToBuffer(byte value, OutputStream os) throws IOException
        {
            // GIF data sub-blocks hold at most 255 bytes after their length byte. Flushing at 254
            // keeps each chunk within that limit and inside the 256-byte buffer.
            accumBuf[bufCount++] = value;

            // Flush if maximum buffer size was reached
            if(bufCount >= 254)
            {
                flushChunk(os);
            }
        }

        /**
         * Resets the dictionary as necessary.
         *
         * @param os    output stream
         * @throws IOException
         */
        public void resetTable(OutputStream os) throws IOException
        {
            clearHash(hashSize);
            // clearFlag is set before the clear code is output, so the clear code still goes out
            // at the current width. Only after that does output drop codeSize back to
            // initCodeSize.
            freeEnt = clearCode + 2;
            clearFlag = true;
            output(clearCode, os);
        }

        /**
         * Used to initialize or reset the codeTable dictionary.
         *
         * @param hsize
         */
        public void clearHash(int hsize)
        {
            for(int i = 0; i < hsize; ++i)
                hashKeys[i] = -1;
        }

        /**
         * This is where all the GIF compression goes down.
         *
         * @param initBits
         * @param os
         * @throws IOException
         */
        public void compress(int initBits, OutputStream os) throws IOException
        {
            int fcode;
            int c;

            // Setup the global variables used in compression
            clearFlag = false;
            codeSize = initBits;
            initCodeSize = codeSize;
            maxCode = maxValue(codeSize);
            // With the 8-bit code length that addFrame passes, initBits is 9. That gives clear
            // code 256, end code 257, first free code 258 and maxCode 511.
            clearCode = 1 << (initCodeSize - 1);
            endCode = clearCode + 1;
            freeEnt = clearCode + 2;
            bufCount = 0;

            int ent = nextPixel();
            int hsize = hashSize;
            int hshift = 0;
            // fcode is only scratch here. 5003 doubles to 10006, 20012, 40024 and then 80048,
            // which passes 65536, so hshift becomes 4 and 8 - 4 = 4 below.
            for(fcode = hsize; fcode < 65536; fcode *= 2)
                ++hshift;
            hshift = 8 - hshift; // Set hash code range bound

            // Clear image string table
            clearHash(hsize);

            output(clearCode, os);

            int disp;
            int i;
            outer_loop:
            while((c = nextPixel()) != -1)
            {
                // Gives a unique number for concatenating codes
                fcode = (c << maxBits) + ent;
                // fcode = (c << 12) + ent is unique per (prefix, pixel) pair because ent stays
                // below 4096. With hshift 4 the slot is (c << 4) ^ ent, and both operands are
                // below 4096, so the slot is always inside the 5003-entry table.
                i = (c << hshift) ^ ent; // XOR hashing

                if(hashKeys[i] == fcode)
                {
                    ent = codeTable[i];
                    continue;
                }
                else if(hashKeys[i] >= 0) // Non-empty slot
                {
                    // On a collision, step backwards by hsize - i and wrap around. Slot 0 would
                    // give a step of hsize and never move, so it steps by 1 instead. At most 3838
                    // entries are ever stored in 5003 slots, so the probe always reaches an empty
                    // slot.
                    disp = hsize - i; // Secondary hash
                    if(i == 0)
                        disp = 1;
                    do
                    {
                        if((i -= disp) < 0)
                            i += hsize;

                        if(hashKeys[i] == fcode)
                        {
                            ent = codeTable[i];
                            continue outer_loop;
                        }
                    }
                    while(hashKeys[i] >= 0);
                }

                output(ent, os);
                ent = c;
                // Codes stop at 4096, the 12-bit limit. Once full, a clear code is emitted and the
                // dictionary restarts, so this pixel's pair is not stored.
                if(freeEnt < maxMaxCode)
                {
                    codeTable[i] = freeEnt++;
                    hashKeys[i] = fcode;
                }
                else
                {
                    resetTable(os);
                }
            }

            output(ent, os);
            output(endCode, os);
        }

        /**
         * Encodes the image provided upon construction and writes it to the OutputStream.
         *
         * @param os    output stream
         * @throws IOException
         */
        public void encodeStream(OutputStream os) throws IOException
        {
            os.write(minCodeSize); // Write "initial code size" byte

            // The pixel array must hold at least width * height entries.
            remaining = width * height; // Reset navigation variables
            curPixel = 0;

            compress(minCodeSize + 1, os); // Compress and write the pixel data

            os.write(0); // Write block terminator
        }

        /**
         * Flushes the buffer.
         *
         * @param os    output stream
         * @throws IOException
         */
        public void flushChunk(OutputStream os) throws IOException
        {
            if(bufCount > 0)
            {
                os.write(bufCount);
                os.write(accumBuf, 0, bufCount);
                bufCount = 0;
            }
        }

        public final int nextPixel()
        {
            // -1 marks the end after width * height pixels. The & 0xff turns byte indices above
            // 127 back into 128..255.
            if(remaining == 0)
                return -1;

            --remaining;

            byte pix = pixels[curPixel++];

            return pix & 0xff;
        }

        public void output(int code, OutputStream os) throws IOException
        {
            // Keep only the bitCount pending bits. The new code is then shifted in above them,
            // least significant bit first, as GIF packs codes.
            curAccum &= masks[bitCount];

            if(bitCount > 0)
                curAccum |= (code << bitCount);
            else
                curAccum = code;
            bitCount += codeSize;

            // Move every completed byte into the sub-block buffer. Up to 7 bits stay pending for
            // the next code.
            while(bitCount >= 8)
            {
                addToBuffer((byte)(curAccum & 0xff), os);
                curAccum >>= 8;
                bitCount -= 8;
            }

            // If the next entry is going to be too big for the code size,
            // then increase it, if possible.
            if(freeEnt > maxCode || clearFlag)
            {
                // Width changes happen after the current code is written, so a decoder sees the
                // new width starting with the next code. For example, freeEnt 512 over maxCode 511
                // moves codeSize from 9 to 10 bits.
                if(clearFlag)
                {
                    maxCode = maxValue(codeSize = initCodeSize);
                    clearFlag = false;
                }
                else
                {
                    // At 12 bits maxCode becomes 4096, which freeEnt never exceeds, so the width
                    // stops growing there.
                    ++codeSize;
                    if(codeSize == maxBits)
                        maxCode = maxMaxCode;
                    else
                        maxCode = maxValue(codeSize);
                }
            }

            // The end code forces out the last partial byte, padded with zero bits, and then the
            // final short sub-block.
            if(code == endCode)
            {
                while(bitCount > 0)
                {
                    addToBuffer((byte)(curAccum & 0xff), os);
                    curAccum >>= 8;
                    bitCount -= 8;
                }

                flushChunk(os);
            }
        }
    }

    /**
     * Adds the provided Bitmap to the GIF.
     *
     * @param bitmap    Bitmap to add
     * @throws IOException
     */
    public void addFrame(Bitmap bitmap) throws IOException
    {
        addFrame(bitmap, delay);
    }

    public void setDelay(int ms)
    {
        delay = ms;
    }

    public void addFrame(Bitmap bitmap, int delayms) throws IOException
    {
        if(bitmap == null)
            return;

        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        // Read the pixels from the Bitmap
        int[] dest = new int[sourceWidth * sourceHeight];
        bitmap.getPixels(dest, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

        // Build the palette and the indexed frame data
        int[] palette = new int[256];
        byte[] colorTable = new byte[palette.length * 3];
        int[][][] count = buildPalette(dest, palette);

        // Palette slots that are never filled stay 0 and are written as black.
        for(int i = 0; i < palette.length; ++i)
        {
            int palentry = palette[i];

            byte red = (byte)((palentry >> 16) & 0xff);
            byte green = (byte)((palentry >> 8) & 0xff);
            byte blue = (byte)(palentry & 0xff);

            int p = i * 3;
            colorTable[p] = red;
            colorTable[p + 1] = green;
            colorTable[p + 2] = blue;
        }

        byte[] indexedPixels = indexPixels(dest, count);

        // If this is the first frame then we have to write the headers
        int colorTableSize = (int)(Math.sqrt(palette.length) - 1) & 0x07;
        // colorTableSize is (int)(sqrt(256) - 1) & 7 = 15 & 7 = 7, which a reader takes as 2^(7+1)
        // = 256 entries. Only the first frame writes the screen descriptor, the global table and
        // the loop extension. Every frame also carries its own local table.
        if(firstFrame)
        {
            // Only the low 16 bits of the size reach the file.
            writeLogicalScreenDescriptor(out, (short)sourceWidth, (short)sourceHeight, colorTableSize);
            writeColorTable(out, colorTable);

            // A negative repeat leaves out the loop extension. A count of 0 means loop forever.
            if(repeat >= 0)
            {
                writeNetscapeExt(out, repeat);
            }
        }
        writeGraphicControlExt(out, delayms);
        writeImageDescriptor(out, (short)0, (short)0, (short)sourceWidth, (short)sourceHeight, true, colorTableSize);
        writeColorTable(out, colorTable);

        // Add the image data
        final int codeLength = 8;
        writePixels(out, (short)(sourceWidth), (short)sourceHeight, indexedPixels, codeLength);

        // Flip the flag so that we don't write any more headers
        firstFrame = false;
    }

    /**
     * Goes through the pixels and populates the provided palette.
     * Colors are reduced to 5-6-5 bits, ranked by how often they occur and merged
     * with an existing palette entry when they are close enough to it.
     *
     * @param pixels    pixels of the original image
     * @param palette   predefined palette, will populate
     * @return map from reduced red, green and blue to the palette index
     */
    public final int[][][] buildPalette(int[] pixels, int[] palette)
    {
        final int PACKED_COLOR_LENGTH = 1 << 16;
        final int dist = 2;

        int[] count = new int[PACKED_COLOR_LENGTH];
        int[] packedColors = new int[PACKED_COLOR_LENGTH];
        for(int i = 0; i < packedColors.length; ++i)
            packedColors[i] = i;

        // Count the number of identical colors to rank the most common
        for(int pixel : pixels)
        {
            // Packs ARGB into 5-6-5 bits and drops alpha and the low bits. Red bits 19-23 go to
            // 11-15, green bits 10-15 go to 5-10, and blue bits 3-7 go to 0-4. For example,
            // 0xFF8040 becomes 31 << 11 | 32 << 5 | 8 = 64520.
            int color = (pixel >> 5 & 0b11111100000 | pixel >> 8 & 0b1111100000000000) | pixel >> 3 & 0b11111;
            // The count saturates instead of wrapping negative, which would break the ranking.
            if(count[color] < Integer.MAX_VALUE)
                ++count[color];
        }

        // Remove colors that weren't used and their corresponding values in packedColors
        int j = 0;
        // Compacts the used colors to the front in place. This is possible because j never passes
        // i. Ascending packed order is kept.
        for(int i = 0; i < PACKED_COLOR_LENGTH; ++i)
        {
            count[j] = count[i];
            packedColors[j] = packedColors[i];

            if(count[j] != 0)
                ++j;
        }
        final int colorsUsed = j;

        // Sort all arrays from greatest to least
        boolean swapped = true;
        // A bubble sort by descending count. It swaps only on a strict less-than, so equal counts
        // keep ascending packed order.
        while(swapped)
        {
            swapped = false;

            for(int i = 0, iThis = 0; i < colorsUsed; ++i)
            {
                final int iThat = i + 1;

                if(iThat >= colorsUsed)
                    break;
                else if(count[iThis] < count[iThat])
                {
                    // Swap
                    int tempCount = count[iThat];
                    count[iThat] = count[iThis];
                    count[iThis] = tempCount;

                    int tempColor = packedColors[iThat];
                    packedColors[iThat] = packedColors[iThis];
                    packedColors[iThis] = tempColor;

                    swapped = true;
                }

                ++iThis;
            }
        }

        // Go through and assign colors to the palette and index map
        final int bluePalstHack = 0b11111111;
        final int blueMask = 0b00000000_00000000_00011111;
        final int[][][] colorMap = new int[1 << 5][1 << 6][1 << 5];
        int paletteLength = 0;
        int i = 0;
        inserter:
        for(; i < colorsUsed; ++i)
        {
            final int packedColor = packedColors[i];
            final int blue = packedColor & blueMask;
            final int green = packedColor >> 5 & bluePalstHack >> 2;
            final int red = packedColor >> 11 & blueMask;

            for(int c = 0; c < paletteLength; ++c)
            {
                int existingColor = palette[c];

                // Reads the 5-6-5 components back out of a palette entry stored in 8-bit channel
                // positions.
                byte existingGreen = (byte)(existingColor >> 10 & bluePalstHack >> 2);
                byte existingRed = (byte)(existingColor >> 19 & blueMask);
                byte existingBlue = (byte)(existingColor >> 3 & blueMask);

                final int minDistance = dist;
                // Manhattan distance in reduced units. A color within 2 steps of an earlier, more
                // frequent entry reuses that entry instead of taking a new slot.
                final int distance = Math.abs((existingBlue - blue)) + Math.abs(existingGreen - green)
                                         + Math.abs((existingRed - red));
                if(distance <= minDistance)
                {
                    // Found a match
                    colorMap[red][green][blue] = c;
                    continue inserter;
                }
            }

            // No match
            colorMap[red][green][blue] = paletteLength;
            // Expands back to 8-bit channel positions with the low bits zero. For example, red 31,
            // green 32 and blue 8 become 0xF88040.
            palette[paletteLength] = blue << 3 | green << 10 | red << 19;
            // The palette holds 256 entries. The current color is already placed, so the next loop
            // starts at the following color.
            if(++paletteLength >= 256)
            {
                ++i;
                break;
            }
        }

        // Map the colors left over once the palette is full to the nearest entry
        for(; i < colorsUsed; ++i)
        {
            final int packedColor = packedColors[i];
            final int blue = packedColor & blueMask;
            final int green = packedColor >> 5 & bluePalstHack >> 2;
            final int red = packedColor >> 11 & blueMask;

            // Nearest entry by the same distance. On a tie the lower index wins.
            int bestIndex = 0;
            int leastDist = -1;
            for(int c = 0; c < paletteLength; ++c)
            {
                int existingColor = palette[c];

                byte existingGreen = (byte)(existingColor >> 10 & bluePalstHack >> 2);
                byte existingRed = (byte)(existingColor >> 19 & blueMask);
                byte existingBlue = (byte)(existingColor >> 3 & blueMask);
                int curDist = Math.abs((existingBlue - blue)) + Math.abs(existingGreen - green)
                                         + Math.abs((existingRed - red));
                if(leastDist < 0 || leastDist > curDist)
                {
                    leastDist = curDist;
                    bestIndex = c;
                }
            }

            colorMap[red][green][blue] = bestIndex;
        }

        return colorMap;
    }

    public void finish()
    {
        // ';' (0x3B) is the GIF trailer. The stream is closed even if that write fails. Errors are
        // printed, not thrown.
        try
        {
            out.write(';'); // Gif trailer
            out.flush();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                out.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans through the color array and replaces the colors with their indices in the color
     * table.
     *
     * @param pixels    pixels to scan
     * @param count     count used to map the colors to their corresponding indices
     * @return palette index of each pixel
     */
    public final byte[] indexPixels(int[] pixels, int[][][] count)
    {
        final int len = pixels.length;

        byte[] result = new byte[len];

        for(int idx = 0; idx < len; ++idx)
        {
            int p = pixels[idx];
            int packedColor = (p >> 5 & 0b11111100000 | p >> 8 & 0b1111100000000000) | p >> 3 & 0b11111;
            final int blueMask = 0b00000000_00000000_00011111;
            final int greenMask = 0b00000000_00000000_00111111;
            // Every packed color that occurs in the pixels was given a map entry by buildPalette,
            // provided the same pixel array was used.
            result[idx] = (byte)count[packedColor >> 11 & blueMask][packedColor >> 5 & greenMask][packedColor
                                                                                                      & blueMask];
        }

        return result;
    }

    /**
     * Setter for the loop count written to the NETSCAPE2.0 extension.
     * A negative value leaves the extension out.
     *
     * @param repeat
     */
    public void setRepeat(int repeat)
    {
        this.repeat = repeat;
    }

    /**
     * Starts the GIF writer.
     *
     * @param os
     * @return true if successful
     */
    public boolean start(OutputStream os)
    {
        if(os == null)
            return false;

        out = os;

        try
        {
            // Only the signature is written here. The screen descriptor follows on the first
            // addFrame, so start must come first.
            writeString(os, "GIF89a");
        }
        catch(IOException e)
        {
            return false;
        }

        return true;
    }

    public final void writeGraphicControlExt(OutputStream os, int delayms) throws IOException
    {
        os.write(0x21); // Write extension introducer
        os.write(0xF9); // Write graphic control label

        os.write(4); // Write block size

        // Write packed byte, all flags cleared
        os.write(0);

        // The 16-bit delay field counts hundredths of a second, so 400 ms is written as 40.
        writeShort(os, delayms / 10); // Write GIF delay time

        os.write(0); // Write transparent color index
        os.write(0); // Write block terminator
    }

    public final void writeImageDescriptor(OutputStream os, short left, short top, short width, short height,
                                         boolean useColorTable, int colorTableSize) throws IOException
    {
        // ',' (0x2C) starts an image descriptor.
        os.write(',');

        // Write frame position
        writeShort(os, left);
        writeShort(os, top);

        // Write frame size
        writeShort(os, width);
        writeShort(os, height);

        // Write packed byte: local color table flag and table size
        if(useColorTable)
            os.write(0x80 | colorTableSize);
        else
            os.write(0);
    }

    /**
     * Packed byte 0xF0 | 7 = 0xF7 means a global table with 8-bit color resolution and 256
     * entries.
     */
    public final void writeLogicalScreenDescriptor(OutputStream os, short width, short height, int colorTableSize)
                                                                                                                 throws
                                                                                                                 IOException
    {
        // Write screen size
        writeShort(os, width);
        writeShort(os, height);

        // Write packed byte
        os.write(0xF0 | colorTableSize); // Global color table flag + color resolution

        os.write(0); // Background color index
        os.write(0); // Pixel aspect ratio
    }

    public final void writeNetscapeExt(OutputStream os, int repeat) throws IOException
    {
        os.write(0x21); // Extension introducer
        os.write(0xFF); // Application extension
        os.write(11); // Block size
        writeString(os, "NETSCAPE2.0");
        os.write(3); // Sub-block size
        os.write(1); // Loop sub-block ID
        writeShort(os, repeat); // Loop count
        os.write(0); // Block terminator
    }

    public final void writeColorTable(OutputStream os, byte[] colorTable) throws IOException
    {
        os.write(colorTable, 0, colorTable.length);

        // Pad the table to 256 colors
        int missingChannels = 768 - colorTable.length;
        // 768 is 256 entries * 3 bytes. addFrame always passes 768 bytes, so nothing is padded
        // there.
        for(int i = 0; i < missingChannels; ++i)
        {
            os.write(0);
        }
    }

    public final void writePixels(OutputStream os, int width, int height, byte[] pixels, int colorDepth)
                                                                                                        throws IOException
    {
        new LzwEncoder(width, height, pixels, colorDepth).encodeStream(os);
    }

    /**
     * Writes a value to an OutputStream using little-endian byte order.
     *
     * @param os
     * @param value
     * @throws IOException
     */
    public final void writeShort(OutputStream os, int value) throws IOException
    {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
    }

    /**
     * Writes a string to an OutputStream.
     * This is essentially the same as writing each individual byte.
     *
     * @param os
     * @param string
     * @throws IOException
     */
    public final void writeString(OutputStream os, String string) throws IOException
    {
        for(int i = 0; i < string.length(); ++i)
        {
            // The cast keeps the low 8 bits of each char, which matches ASCII text such as the
            // signature.
            byte b = (byte)string.charAt(i);

            os.write(b);
        }
    }
}
