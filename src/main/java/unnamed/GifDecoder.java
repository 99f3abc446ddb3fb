/*
 * Decodes a whole GIF stream up front into a list of full-screen frames with their delays. read
 * resets the decoder state, and readHeader takes the logical screen size and the global color
 * table. readFrames then walks the blocks: graphic control extensions set delay, transparency and
 * disposal for the next image, and a NETSCAPE2.0 application extension sets the loop count. Each
 * image descriptor is LZW-decoded into pixelIndices and composited over the previous frame into an
 * RGB Image. Errors only set status, which stops the block loop; frames finished before an error
 * stay available through the accessors.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GifDecoder {
	/**
	 * Values returned by read. Anything other than STATUS_OK means the block walk stopped early.
	 */
	public final static int STATUS_OK                  = 0;
	public final static int STATUS_FORMAT_ERROR        = 1;
	public final static int STATUS_OPEN_ERROR          = 2;
	
	private InputStream input;
	private int status;
	
	private int width, height;          // Image size

	private boolean hasGlobalColorTable;
	
	private int globalColorTableSize;
	private int loopCount = 1; // iterations; 0 = repeat forever
	private int[] globalColorTable;     // Global color table
   	private int[] localColorTable;      // Local color table
   	/**
   	 * Points at the local or the global table itself, not a copy. The transparency patch in
   	 * readFrames therefore changes that table until it is restored after the frame.
   	 */
   	private int[] activeColorTable;     // Active color table

	private int backgroundIndex;
	private int backgroundColor;
	/**
	 * Background color that was current when the previous frame was added; used when that frame's
	 * disposal method 2 clears its rectangle.
	 */
	private int lastBackgroundColor;

	private boolean hasLocalColorTable;

	private boolean interlaced;
	private int localColorTableSize;

	private int frameLeft;     // current frame location
   	private int frameTop;
   	private int frameWidth;
   	private int frameHeight;

	/**
	 * Rectangle of the previous frame, cleared when its disposal method is 2.
	 */
	private int prevLeft;
	private int prevTop;
	private int prevWidth;
	private int prevHeight;

    private Image frameImage;
    /**
     * Composite that the next frame is drawn over. Disposal method 3 replaces it with an older
     * frame.
     */
    private Image previousImage;

	/**
	 * Holds one data sub-block. 256 bytes are enough because a sub-block's length byte is at most
	 * 255.
	 */
	private byte[] blockBuffer    = new byte[256]; // current data block
	private int blockSize         = 0;            // block size

	// last graphic control extension info
	private int disposalMethod    = 0;
	/**
	 * Disposal method of the frame just added; it decides how the next frame's canvas starts.
	 */
	private int lastDisposalMethod = 0;
	private boolean transparentFlag  = false;   // use transparent color
	private int delay             = 0;            // delay in milliseconds
	private int transparentIndex;                 // transparent color index

	// LZW decoder working arrays
	private short[] prefix;
	/**
	 * LZW table: code c expands to the string for prefix[c] followed by byte suffix[c]. stack
	 * collects a code's bytes in reverse order, and pixelIndices holds one palette index per frame
	 * pixel. Both tables have 4096 entries, the 12-bit code limit, and stack has one spare entry.
	 */
	private byte[] suffix;
	private byte[] stack;
	private byte[] pixelIndices;

	private Vector frames;                   // frames read from current file
	private int frameCount;

	//------------------------------------------------------------------------
	public final int getDelay(int n)
	{
		// An out-of-range n gives -1. The result is also left in the delay field.
		delay = -1;
		if ((n >= 0) && (n < frameCount)) {
			delay = ((GifFrame) frames.elementAt(n)).delay;
		}
		return delay;
	}

	//------------------------------------------------------------------------
	public final int getFrameCount()
	{
		return frameCount;
	}

	//------------------------------------------------------------------------
	public final Image getImage()
	{
		return getFrame(0);
	}

	//------------------------------------------------------------------------
	public final int getLoopCount()
	{
		return loopCount;
	}

	//------------------------------------------------------------------------
	public final Image getFrame(int n)
	{
		Image im = null;
		if ((n >= 0) && (n < frameCount)) {
			im = ((GifFrame) frames.elementAt(n)).image;
		}
		return im;
	}

   //------------------------------------------------------------------------
	public final int read(InputStream is)
	{
		// The LZW arrays and pixelIndices are not reset here; they are reused and only grown when
		// a larger frame needs more room.
		status = STATUS_OK;
		frameCount = 0;
		frames = new Vector();
		globalColorTable = null;
		localColorTable = null;
		// nothing of an earlier file carries over
		loopCount = 1;
		backgroundColor = 0;
		disposalMethod = 0;
		lastDisposalMethod = 0;
		transparentFlag = false;
		delay = 0;
		if (is != null) {
			input = is;
			readHeader();
			if (! hasError()) {
				readFrames();
				if (frameCount < 0) {
					status = STATUS_FORMAT_ERROR;
				}
			}
		} else {
			status = STATUS_OPEN_ERROR;
		}
		// The stream is closed here, so callers cannot read from it again after read returns.
		try {
			is.close();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return status;
	}

	//------------------------------------------------------------------------
	private boolean hasError()
	{
		return (status != STATUS_OK);
	}

	//------------------------------------------------------------------------
	private int readByte()
	{
		// At end of stream input.read returns -1 and status stays OK; only a thrown exception
		// marks a format error. readFrames then sees -1 as a bad block code and sets the error.
		int curByte = 0;
		try {
			curByte = input.read();
		}
		catch (Throwable t) {
			status = STATUS_FORMAT_ERROR;
		}
		return curByte;
	}

	//------------------------------------------------------------------------
	private int readBlock()
	{
		int b = 0;
		int n = 0;
		// A sub-block starts with its length byte. A length of 0 (the terminator) or -1 (end of
		// stream) reads nothing and returns 0. The inner loop retries because a single read may
		// return fewer bytes than asked for.
		blockSize = readByte();
		if (blockSize > 0) {
            try {
                while (n < blockSize) {
                    b = input.read(blockBuffer, n, blockSize-n);
                    if (b == -1) {
                        break;
                    }
                    n += b;
                }
            }
			catch (Throwable t) {
				t.printStackTrace();
			}
            if (n < blockSize) {
                status = STATUS_FORMAT_ERROR;
            }
        }
		return n;
	}

	//------------------------------------------------------------------------
	private int[] readColorTable(int ncolors)
	{
		// Each entry is three bytes, R, G, B, packed as opaque ARGB; for example the bytes 0x12
		// 0x34 0x56 give 0xff123456.
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			// a stream may give fewer bytes than asked for in one read
			while (n < nbytes) {
				int b = input.read(c, n, nbytes - n);
				if (b <= 0) {
					break;
				}
				n += b;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
        if (n < nbytes) {
        	status = STATUS_FORMAT_ERROR;
		}
		else {
			// With 256 slots, any 8-bit pixel index stays in range even for a smaller table;
			// entries past ncolors stay 0.
			tab = new int[256];     // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = ((int) c[j++]) & 0xff;
				int g = ((int) c[j++]) & 0xff;
				int b = ((int) c[j++]) & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	//------------------------------------------------------------------------
	private void readFrames()
	{
		boolean done = false;
		int code;
		// Each block is chosen by its introducer byte: 33 (0x21) is an extension, 44 (0x2C) an
		// image descriptor and 59 (0x3B) the trailer.
		while (! done && ! hasError()) {
			if (! hasError()) {
				code = readByte();
				switch (code) {
					case 0:               // padding byte, skip
						break;
					case 33:              // extension

						switch (readByte()) {
							case 249:     // graphics control extension
								readByte(); // block size
								int packed = readByte();

								// bits 2 - 4 : Disposal method
								// bit 0 : Transparency flag
								disposalMethod = (packed & 0x1c) >> 2;
								if (disposalMethod == 0) {
									disposalMethod = 1;     // elect to keep old image if discretionary
                                }
								transparentFlag = ((packed & 1) != 0);
								// The stored delay is in hundredths of a second; for example, a
								// stored 5 becomes 50 ms.
								delay = readShort() * 10; // delay in milliseconds
								transparentIndex = readByte();
								readByte();    // block terminator
								break;
							case 255:      // application extension
								readBlock();

								//0 - 7 : Application Identifier
								//8 - 10 : Application Authentication Code
								String app = "";
								// The identifier is the 8-byte name plus the 3-byte code at the
								// start of the first sub-block. readLoopExtension reads the
								// sub-blocks that follow it.
								for (int i = 0; i < 11; i++) {
									app += (char) blockBuffer[i];
								}
								if (app.equals("NETSCAPE2.0")) {
									readLoopExtension();
								}
								else {
									skipBlocks();
								}
								break;
							default:        // uninteresting extension
								skipBlocks();
								break;
						}
                        break;
					case 44: {            // image separator
                        // 0 - 1 : Left 
						frameLeft = readShort();
						// 2 - 3 : Top
						frameTop = readShort();
                        // 4 - 5 : Width
						frameWidth = readShort();
						// 6 - 7 : Height
						frameHeight = readShort();
						// Negative values come from readShort hitting end of stream. The product
						// check rejects frames whose pixel count would overflow an int.
						if ((frameLeft < 0) || (frameTop < 0) || (frameWidth < 0) || (frameHeight < 0)
								|| ((long) frameWidth * frameHeight > Integer.MAX_VALUE)) {
							status = STATUS_FORMAT_ERROR;
							break;
						}
						// bit 7 : Local Color Table Flag
						// bit 6 : Interlace Flag
						// bits 0 - 2 : Size of Local Color Table
						int packed = readByte();
						hasLocalColorTable = (packed & 0x80) != 0;
						interlaced = (packed & 0x40) != 0;
						// The table holds 2^(n+1) entries for the 3-bit n: n = 0 gives 2 and n = 7
						// gives 256.
						localColorTableSize = 2 << (packed & 7);
						if (hasLocalColorTable) {
							localColorTable = readColorTable(localColorTableSize);
							activeColorTable = localColorTable;
						}
						else {
							activeColorTable = globalColorTable;
							if (backgroundIndex == transparentIndex)
								backgroundColor = 0;
						}
						// An error is set when no color table applies to this frame, or when
						// transparency is on with a negative index, which comes from end of
						// stream.
						if ((activeColorTable == null) || (transparentFlag && (transparentIndex < 0)))
							status = STATUS_FORMAT_ERROR;
						int transNewColor = 0;
						if (transparentFlag && ! hasError()) {
							transNewColor = activeColorTable[transparentIndex];
							// The transparent entry is set to 0x00ffffff for this frame only. The
							// compositing loop treats that value as transparent, and transNewColor
							// keeps the real color so it can be put back.
							activeColorTable[transparentIndex] = 0x00ffffff;
						}
						if (! hasError()) {
							// The buffer only grows, so it may hold old indices beyond what this
							// frame decodes; those are zeroed after the decode loop.
							int pixelLength = (frameWidth * frameHeight);

							if ((pixelIndices == null) || (pixelIndices.length < pixelLength))
								pixelIndices = new byte[pixelLength];   // allocate new pixel array

							if (prefix == null)
								prefix = new short[4096];
							if (suffix == null)
								suffix = new byte[4096];
							if (stack == null)
								stack = new byte[4097];

							//  Initialize LZW decoder   
							int dataSize = readByte();
							// A minimum code size above 11 would start codes at 13 bits, which
							// could index past the 4096-entry tables.
							if ((dataSize < 0) || (dataSize > 11)) {
								status = STATUS_FORMAT_ERROR;
								break;
							}
							// For example, dataSize 8 gives clear code 256, end code 257 and first
							// free code 258, and codes start 9 bits wide with mask 511.
							int clear = 1 << dataSize;
							int endOfInformation = clear + 1;
							int available = clear + 2;
							int oldCode = -1;
							int codeSize = dataSize + 1;
							int codeMask = (1 << codeSize) - 1;
							for (int i = 0; i < clear; i++) {
								prefix[i] = 0;
								suffix[i] = (byte) i;
							}
							//  Decode GIF pixel stream.
							int datum = 0;
							int bits = 0;
							int count = 0;
							int first = 0;
							int top = 0;
							int pi = 0;
							int bi = 0;
							int inCode;
							// Each pass of the loop does one of three things: loads another byte
							// of bits, turns one code into bytes on stack, or pops one pixel from
							// stack. Decoding stops early at the end of the data, at the end code,
							// at a code beyond the table, or when the table is full.
							for (int i = 0; i < pixelLength; ) {
								if (top == 0) {
									if (bits < codeSize) {
										//  Load bytes until there are enough bits for a code.
										if (count == 0) {
											// Read a new data block.
											count = readBlock();
											if (count <= 0) {
												break;
                                            }
											bi = 0;
										}
										// Codes are packed least-significant bit first, so each
										// new byte goes above the bits already held.
										datum += (((int) blockBuffer[bi]) & 0xff) << bits;
										bits += 8;
										bi++;
										count--;
										continue;
									}
									//  Get the next code.
									code = datum & codeMask;
									datum >>= codeSize;
									bits -= codeSize;
									//  Interpret the code
									if ((code > available) || (code == endOfInformation)) {
										break;
                                    }
									if (code == clear) {
										//  Reset decoder.
										codeSize = dataSize + 1;
										codeMask = (1 << codeSize) - 1;
										available = clear + 2;
										oldCode = -1;
										continue;
									}
									// The first code after a clear is emitted as-is and becomes
									// oldCode without adding a table entry.
									if (oldCode == -1) {
										stack[top++] = suffix[code];
										oldCode = code;
										first = code;
										continue;
									}
									inCode = code;
									// This is the code being defined right now. Its string is
									// oldCode's string followed by its own first byte, so that
									// byte is pushed first and sits at the bottom of the stack.
									if (code == available) {
										//  code is not in table
										stack[top++] = (byte) first;
										code = oldCode;
                                    }
									// Follows prefix links and pushes the suffix bytes, so the
									// string sits reversed on the stack and pops out in order.
									// Codes up to clear are single-byte roots.
									while (code > clear) {
										stack[top++] = suffix[code];
										code = prefix[code];
									}
									first = ((int) suffix[code]) & 0xff;

									// Once 4096 entries exist, decoding of this frame stops;
									// pixels not yet decoded become index 0.
									if (available >= 4096) {
										break;
                                    }
									stack[top++] = (byte) first;
									//  Add a new string to the table, but only if space is available
									prefix[available] = (short) oldCode;
									suffix[available] = (byte) first;
									available++;
									// Codes widen when the next free code no longer fits. For
									// example, at 9 bits the mask is 511; when available reaches
									// 512 the size becomes 10 and the mask 1023 (511 + 512).
									if (((available & codeMask) == 0) && (available < 4096)) {
										codeSize++;
										codeMask += available;
									}
									oldCode = inCode;
								}
								top--;
								pixelIndices[pi++] = stack[top];
								i++;
							}
							for (int i = pi; i < pixelLength; i++) {
								pixelIndices[i] = 0; // clear missing pixels
                            }
							// Reads the rest of the image's data sub-blocks up to the terminator,
							// since decoding can stop before consuming them.
							skipBlocks();
							if (! hasError()) {
								frameCount++;
								frameImage = Image.createImage(width, height);
								// Every frame is a full logical-screen ARGB buffer. It starts all
								// 0 and is then filled from the previous composite according to
								// the previous frame's disposal method.
								int[] color = new int[width * height];
								// Disposal 1 starts from the previous composite and 2 does the
								// same but then clears the previous rectangle. For 3, frameCount
								// was already incremented, so when adding the fourth frame n is 2
								// and the base is frame index 1, the one before the frame being
								// disposed; early frames start blank.
								if (lastDisposalMethod > 0) { // fill old frame

									if (lastDisposalMethod == 3) {
										int n = frameCount - 2;
										if (n > 0) {
											previousImage = getFrame(n - 1);
										}
										else {
											previousImage = null;
										}
									}
									if (previousImage != null) {
										previousImage.getRGB(color, 0, width, 0, 0, width, height);
										// The fill color is 0xffffff (zero alpha) when the current
										// frame uses transparency; otherwise it is the previous
										// frame's background color.
										if (lastDisposalMethod == 2) { // fill last image rect area with background color
											int c = 0xffffff;
											if (! transparentFlag) {
												c = lastBackgroundColor;
                                            }
											
											for (int j = 0; j < prevHeight; j++) {
												int prevRow = prevTop + j;
												if (prevRow >= height) {
													break;
												}
												int n1 = prevRow * width + prevLeft;
												int n2 = n1 + prevWidth;
												// Clears stop at the bottom of the screen, and each
												// row is clipped at the right edge. For example,
												// with width 100, prevLeft 90 and prevWidth 20 on
												// row 3, n1 is 390 and n2 is cut from 410 to 400.
												if ((prevRow * width + width) < n2) {
													n2 = prevRow * width + width;
												}
												for (int k = n1; k < n2; k++) {
													color[k] = c;
                                                }
											}
										}
									}
								}
								// Interlaced rows arrive in four passes: every 8th row from 0,
								// every 8th from 4, every 4th from 2, then every 2nd from 1. For
								// example, a height of 8 gives the row order 0,4,2,6,1,3,5,7.
								int inc = 8;
								int frameRow = 0;
								int pass = 1;
								for (int sameRow = 0; sameRow < frameHeight; sameRow++) {

									int row = sameRow; // row index inside new frame

									if (interlaced) { // interlaced rows come in four passes
										if (frameRow >= frameHeight) {
											pass++;
											switch (pass) {
												case 2:
													frameRow = 4;
													break;
												case 3:
													frameRow = 2;
													inc = 4;
													break;
												case 4:
													frameRow = 1;
													inc = 2;
													break;
											}
										}
										row = frameRow;
										frameRow += inc;
									}
									// Source rows are read in stream order (sameRow), and row is
									// where each one lands. Rows below the screen are dropped, and
									// pixels past the right edge are not copied.
									int y = row + frameTop;					// real row index inside destination image
									if (y < height) {						// not out of bounds
										int j = sameRow * frameWidth; 		// row index inside new frame
										int pos = y * width + frameLeft;	// destination index inside destination image
										int pos2 = pos + frameWidth;
										if ((y * width + width) < pos2) {
											pos2 = y * width + width;
										}
										while (pos < pos2) {
											int k = ((int) pixelIndices[j++]) & 0xff; // color index
											int c = activeColorTable[k];
											// a transparent pixel (0x00ffffff) shows what lies beneath, or white over nothing
											if (c != 0 && (c != 0x00ffffff || color[pos] == 0)) {
												color[pos] = c;
											}
											pos++;
										}
									}
								}
								// With processAlpha false the image treats every pixel as opaque,
								// so zero-alpha values are shown with their RGB color.
								frameImage = Image.createRGBImage(color, width, height, false);
								frames.addElement(new GifFrame(frameImage, delay));
								// restore the transparent entry of the color table
								if (transparentFlag) {
									// Puts the real color back so the next frame that uses this
									// table sees it.
									activeColorTable[transparentIndex] = transNewColor;
								}
								// These saved values drive the next frame's disposal handling.
								// disposalMethod is then reset, so a following frame without its
								// own control extension gets disposal 0, and the frame after it
								// starts from a blank canvas.
								lastDisposalMethod = disposalMethod;
								prevLeft = frameLeft;
								prevTop = frameTop;
								prevWidth = frameWidth;
								prevHeight = frameHeight;
								previousImage = frameImage;
								lastBackgroundColor = backgroundColor;
								// Reset current graphic control extension info.
								disposalMethod = 0;
								transparentFlag = false;
								delay = 0;
								localColorTable = null;
							}
						}
						break;
					}
					case 59:             // terminator
						done = true;
						break;
					default:               // bad byte
						status = STATUS_FORMAT_ERROR;
				}
			}
		}
	}

	//------------------------------------------------------------------------
	private void readHeader()
	{
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		// Only the "GIF" prefix is checked; the three version characters are not.
		if (! id.startsWith("GIF")) {
			status = STATUS_FORMAT_ERROR;
			return;
		}

		width = readShort();
		height = readShort();
		if ((width <= 0) || (height <= 0) || ((long) width * height > Integer.MAX_VALUE)) {
			status = STATUS_FORMAT_ERROR;
			return;
		}

		//0 - 2 : Size of Global Color Table
		//3 : Color Table Sort Flag
		//4 - 6 : Color Resolution
		//7 : Global Color Table Flag
		int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0;        // 1 : global color table flag
		// For example, packed 0xF7 sets the flag and gives 2 << 7 = 256 entries.
		globalColorTableSize =  2 << (packed & 7);         // 2 : global color table size

		backgroundIndex = readByte(); // Background Color Index
		readByte(); // Pixel aspect ratio
		if (hasGlobalColorTable && ! hasError()) {
			globalColorTable = readColorTable(globalColorTableSize);
			// backgroundIndex is 0..255, or -1 at end of stream. The table has 256 slots, so any
			// non-negative index is in range.
			if ((globalColorTable != null) && (backgroundIndex >= 0)) {
				backgroundColor = globalColorTable[backgroundIndex];
			}
		}
	}

	//------------------------------------------------------------------------
	private void readLoopExtension()
	{
		// Read the Netscape extension to get the loop count.
		do {
			readBlock();
			// A sub-block whose first byte is 1 carries the loop count as a little-endian 16-bit
			// value. For example, the bytes 0x03 0x00 give 3, and a count of 0 means repeat
			// forever.
			if (blockBuffer[0] == 1) {
				int b1 = ((int) blockBuffer[1]) & 0xff;
				int b2 = ((int) blockBuffer[2]) & 0xff;
				loopCount = (b2 << 8) | b1;
			}
		} while ((blockSize > 0) && ! hasError());
	}

	//------------------------------------------------------------------------
	private int readShort()
	{
		// read 16-bit value, LSB first
		return readByte() | (readByte() << 8);
	}

	//------------------------------------------------------------------------
	private void skipBlocks()
	{
		// Reads sub-blocks until a zero-length terminator or an error. End of stream gives
		// blockSize -1, which also ends the loop.
		do {
			readBlock();
		} while ((blockSize > 0) && ! hasError());
	}
}
