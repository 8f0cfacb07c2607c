package potato.gpu;

import potato.cpu.z80.Z80Cpu;
import potato.driver.PotatoDriver;

/**
 * Emulated VDP
 */
public final class Gpu {
	private int[] screen = null; // Screen surface pointer
	private int spare;
	private int[] vram = null; // Video RAM [16Kb]
	private int tileDataBase = 0; // P Table Pattern Generator (Tile Data)
	private int tileMapBase = 0; // N Table Name Table (Tile Map)
	private int attrMapBase = 0; // C Table Color Table
	private int spriteBase = 0; // E Table Sprite Plain Generator (Tile Data)
	private int oamBase = 0; // E2 Table Sprite Attribute Table (OAM)
	private int unused; // Unmapped/Unused
	private int textColour = 0; // Text colour (high nibble of register 7)
	private int backdropColour = 0; // Backdrop colour (low nibble of register 7)
	private int displayMode = 0; // Current display mode

	// 8 internal registers, 1 BYTE each
	// 0: Mode Control 1
	// 1: Mode Control 2 (Bit 6=Enable screen, Bit 5=Frame interrupt, Bit 1=16x16 sprites)
	// 2: VRAM offset for Tile Map
	// 3: VRAM offset for Colour Table
	// 4: VRAM offset for Tile Data
	// 5: VRAM offset for OAM
	// 6: VRAM offset for Sprite Data
	// 7: Colours for Background & Objects
	private int[] registers = { 0, 16, 0, 0, 0, 0, 0, 0 };

	private int status = 0; // Status register
						   // 5: Collision detect flag (Sprite collision)
	private int pendingWrite = 0; // Control port write phase
	private int lastWrite = 0; // Last Control Write
	private int vramWriteAddr = 0; // 14 Bits
	private int vramReadAddr = 0; // 14 Bits

	private static final int[] paletteRed = { 0, 0, 2097152, 6291456, 2097152, 4194304, 10485760, 4194304,
                                      14680064, 14680064, 12582912, 12582912,
                                      2097152, 12582912, 10485760, 14680064 };
	private static final int[] paletteGreen = { 0, 0, 49152, 57344, 8192, 24576, 8192, 49152,
                                      8192, 24576, 49152, 49152, 32768, 16384, 40960, 57344 };
	private static final int[] paletteBlue = { 0, 0, 32, 96, 224, 224, 32, 224, 32, 96, 32, 128, 32, 160, 160, 224 };

	// Masks for VRAM select (Bitwise AND with the register)
	private static final int[][] modeMasks = { { 127, 0, 63, 0 },
											   { 127, 255, 63, 255 },
											   { 127, 128, 60, 255 },
											   { 127, 255, 0, 255 } };

	/**
	 * Constructor
	 * @param ref Reference to the Screen surface
	 */
	public Gpu(int[] ref) {
		// The VRAM array must exist before reset() runs, because reset() clears all 16384 entries.
		this.screen = ref;
		vram = new int[16384];
		reset();
	}

	/**
	 * Result = Port read
	 * @param port Port address to read from
	 */
	public final int readPort(int port) {
		int result = 0;

		if ((port & 0x01) == 0x01) {
			// Read the status register, toggle bit 7 and clear the collision flag
			result = status;
			// Reading the status register flips bit 7 and clears bit 5 (the collision flag), so
			// the next read sees the flag only if checkCollision sets it again.
			status = ((status ^ 128) & 223);
			// A status read resets the control port phase, so the next control byte is treated as
			// the first byte of a pair.
			pendingWrite = 1;
		} else {
			// Read from VRAM address
			result = vram[vramReadAddr++];
			// The read address wraps at 16 KB, so 0x3FFF followed by a read becomes 0x0000.
			vramReadAddr &= 0x3FFF;
		}

		// VRAM cells are not masked when written, so the result is cut to one byte here.
		return (result & 0xFF);
	}

	/**
	 * Writes data to a port (If possible)
	 * Port: Id of the port
	 * Data: Data to be written
	 */
	public final void writePort(int port, int data) {
		// Check if we're reading/writing
		if ((port & 0x01) == 0x01) {
			// pendingWrite toggles between 1 (waiting for the first byte) and 0 (waiting for the
			// command byte). A status read or reset() forces it back to 1.
			if (pendingWrite != 0) {
				// First byte of a control write, store it until
				// the command byte arrives
				lastWrite = data;
				// The first byte takes effect only when the command byte arrives.
				pendingWrite -= 1;
				return;
			} else {
				// Increment the cycle counter to 1
				pendingWrite += 1;

				// Check what type of command we're dealing with
				switch (data & 0xC0) {
				case 0x0: // Set Address for "read"
					// The low address byte comes from the stored first byte and the high byte from
					// the command. For this command bits 7-6 are zero, so the address stays within
					// 14 bits.
					vramReadAddr = (vramReadAddr & 0xFF00) | (lastWrite & 0x00FF);
					vramReadAddr = (vramReadAddr & 0x00FF) | (data << 8);
					break;
				case 0x40: // Set Address for "write"
					// The command bits 0x40 are removed by the mask of 63, which keeps the write
					// address within 14 bits. For example, first byte 0x00 and command 0x78 give
					// address 0x3800.
					vramWriteAddr = (vramWriteAddr & 0xFF00) | (lastWrite & 0x00FF);
					vramWriteAddr = (vramWriteAddr & 0x00FF) | ((data & 63) << 8);
					break;
				case 0x80: // Register Write
					// The register number is the low 3 bits of the command, so it is always 0-7.
					// The value written is the earlier first byte.
					writeRegister(data & 0x7, lastWrite);
					break;
				}
			}
		} else // We're writing data to VRAM
		{
			// A data write that arrives between the two halves of a control pair (pendingWrite ==
			// 0) is dropped.
			if (pendingWrite > 0) {
				vram[vramWriteAddr++] = data;
				// The write address wraps at 16 KB in the same way as the read address.
				vramWriteAddr &= 0x3FFF;
			}
		}
	}

	/**
	 * Resets the GPU
	 */
	public final void reset() {
		// Setup default values
		int[] resetRegVals = { 0, 16, 0, 0, 0, 0, 0, 0 };

		// Reset VRAM & internal values
		for (int i = 0; i < 8; i++) { registers[i] = resetRegVals[i]; }
		// Setting pendingWrite to 1 puts the control port in the waiting-for-first-byte state.
		pendingWrite = 1; vramWriteAddr = 0; vramReadAddr = 0;
		status = 0; displayMode = 0; this.backdropColour = 0; textColour = 0;
		tileDataBase = 0; tileMapBase = 0; attrMapBase = 0;
		spriteBase = 0; oamBase = 0;

		for (int i = 0; i < 16384; i++) { vram[i] = 0; }
	}

	/**
	 * Renders the whole screen
	 * @param line Current line (not used)
	 */
	public final void renderScreen(int line) {
		// Locate the correct memory offset for the screen surface
		screen = PotatoDriver.getPixels();

		// displayMode is set only by writeRegister, which gives 0-3. Any other value falls through
		// to the blank fill.
		switch (this.displayMode) {
		case 0:	// Text
			// The surface pitch is fixed at 272: 256 active pixels plus an 8-pixel border on each
			// side.
			drawMode0(this.screen, 272);
			break;
		case 1:	// Graphics I
			drawMode1(this.screen, 272);
			break;
		case 2:	// Graphics II
			drawMode2(this.screen, 272);
			break;
		case 3:	// Multicolour
			drawMode3(this.screen, 272);
			break;
		default: // Unknown mode: blank screen
			drawBlankScreen(this.screen, 272);
			break;
		}
	}

	/**
	 * Updates the GPU
	 */
	public final void update(Z80Cpu cpu) {
		// Check for a collision
		if (displayMode > 0) { checkCollision(); }

		// Raise the frame interrupt if it is enabled; on the ColecoVision it is the Z80's NMI
		if ((registers[1] & 32) == 32) { cpu.triggerNmi(); }
	}

	/**
	 * Internal: Renders the tile mode graphics
	 * @param surface Pointer to the screen surface
	 * @param sPitch Screen surface pitch in pixels
	 */
	private final void drawMode0(final int[] surface, int sPitch) {
		// Each draw mode renders into a frame of 272 x 208 pixels: 192 active lines plus 8 border
		// lines above and below.
		int ptr = 0; // Screen pointer

		// Activate the screen?
		if ((registers[1] & 64) == 64) {
			// Skip past borders
			ptr += ((sPitch * 16) >> 1);
			// Text mode is 40 columns x 6 pixels = 240 wide, so the left border is 16 pixels: 16 +
			// 240 + 16 = 272.
			ptr += 16;

			// Text mode: 40 x 24 tiles of 6 x 8 pixels
			int name = tileMapBase, pattern, pptr;
			// In this mode the high nibble of register 7 colours set pixels and the low nibble
			// colours clear pixels. Each colour index 0-15 is the OR of the red, green and blue
			// palette tables.
			int fgColour = paletteRed[textColour] | paletteGreen[textColour] | paletteBlue[textColour];
			int bgColour = paletteRed[backdropColour] | paletteGreen[backdropColour] | paletteBlue[backdropColour];
			int yBlk = 24, xBlk;

			while (yBlk != 0) {
				xBlk = 40;

				while (xBlk > 0) {
					// Each pattern is 8 bytes, one per line. Only the top 6 bits of each byte are
					// drawn.
					pptr = tileDataBase + (vram[name] << 3);

					// Draw the tile here
					for (int y = 8; y > 0; y--) {
						pattern = vram[pptr++];

						// Assign a pixel
						surface[ptr++] = ((pattern & 0x80) == 0x80) ? fgColour : bgColour;
						surface[ptr++] = ((pattern & 0x40) == 0x40) ? fgColour : bgColour;
						surface[ptr++] = ((pattern & 0x20) == 0x20) ? fgColour : bgColour;
						surface[ptr++] = ((pattern & 0x10) == 0x10) ? fgColour : bgColour;
						surface[ptr++] = ((pattern & 0x08) == 0x08) ? fgColour : bgColour;
						// The sixth pixel does not advance ptr, so the next step (pitch - 5) lands
						// on the first column of the next line.
						surface[ptr] = ((pattern & 0x04) == 0x04) ? fgColour : bgColour;

						// Flip to next line
						ptr += (sPitch - 5);
					}

					// Flip back
					ptr += (6 - (sPitch * 8));
					xBlk -= 1;
					name += 1;
				}

				// Next block
				yBlk -= 1;
				// After a row of 40 tiles, ptr is 240 pixels right of the row start, still on the
				// row's top line. This step moves it down 8 lines and back to the left edge.
				ptr += ((sPitch * 8) - 240);
			}
		} else {
			// Render a blank screen
			int colour = paletteRed[backdropColour] | paletteGreen[backdropColour] | paletteBlue[backdropColour];

			for (int y = 0; y < 208; y += 1) {
				// The blank fill covers the whole 272 x 208 frame, border included.
				for (int x = 0; x < 272; x++) { surface[ptr + x] = colour; }
				ptr += sPitch;
			}
		}
	}

	/**
	 * Internal: Renders the tile mode graphics
	 * @param surface Pointer to the screen surface
	 * @param sPitch Screen surface pitch in pixels
	 */
	private final void drawMode1(final int[] surface, int sPitch) {
		int ptr = 0; // Screen pointer

		// Activate the screen?
		if ((registers[1] & 64) == 64) {
			// Skip past borders
			ptr += ((sPitch * 16) >> 1);
			// In 256-pixel modes the left border is 8 pixels: 8 + 256 + 8 = 272.
			ptr += 8;

			int name = tileMapBase, ptrn, pptr;
			int fgColour, bgColour, colour;
			int yBlk = 24, xBlk;

			while (yBlk != 0) {
				xBlk = 32;

				while (xBlk > 0) {
					pptr = tileDataBase + (vram[name] << 3);
					// The colour table has one byte for each group of 8 tile names. For example,
					// names 0x08-0x0F share colour byte 1. The high nibble is the foreground
					// colour and the low nibble the background colour.
					colour = vram[attrMapBase + (vram[name] >> 3)];
					fgColour = colour >> 4;
					bgColour = colour & 0x0F;
					fgColour = paletteRed[fgColour] | paletteGreen[fgColour] | paletteBlue[fgColour];
					bgColour = paletteRed[bgColour] | paletteGreen[bgColour] | paletteBlue[bgColour];

					// Draw the tile here
					for (int y = 8; y > 0; y--) {
						ptrn = vram[pptr++];

						// Assign a pixel
						surface[ptr++] = ((ptrn & 0x80) == 0x80) ? fgColour : bgColour;
						surface[ptr++] = ((ptrn & 0x40) == 0x40) ? fgColour : bgColour;
						surface[ptr++] = ((ptrn & 0x20) == 0x20) ? fgColour : bgColour;
						surface[ptr++] = ((ptrn & 0x10) == 0x10) ? fgColour : bgColour;
						surface[ptr++] = ((ptrn & 0x08) == 0x08) ? fgColour : bgColour;
						surface[ptr++] = ((ptrn & 0x04) == 0x04) ? fgColour : bgColour;
						surface[ptr++] = ((ptrn & 0x02) == 0x02) ? fgColour : bgColour;
						surface[ptr] = ((ptrn & 0x01) == 0x01) ? fgColour : bgColour;

						// Flip to next line
						ptr += (sPitch - 7);
					}

					// Flip back
					ptr += (8 - (sPitch * 8));
					xBlk -= 1;
					name += 1;
				}

				// Next block
				yBlk -= 1;
				// After 32 tiles of 8 pixels, ptr is 256 pixels right of the row start. This step
				// moves it down one tile row and back to the left edge.
				ptr += ((sPitch * 8) - 256);
			}

			// Draw the sprite layer
			drawSprites(surface, sPitch);
		} else {
			// Render a blank screen
			int colour = paletteRed[backdropColour] | paletteGreen[backdropColour] | paletteBlue[backdropColour];

			for (int y = 0; y < 208; y += 1) {
				for (int x = 0; x < 272; x++) { surface[ptr + x] = colour; }
				ptr += sPitch;
			}
		}
	}

	/**
	 * Internal: Renders the tile mode graphics
	 * @param surface Pointer to the screen surface
	 * @param sPitch Screen surface pitch in pixels
	 */
	private final void drawMode2(final int[] surface, int sPitch) {
		int ptr = 0; // Screen pointer

		// Activate the screen?
		if ((registers[1] & 64) == 64) {
			// Skip past borders
			ptr += (sPitch * 16) >> 1;
			ptr += 8;

			// Render each screen block
			int name = tileMapBase, colourPtr, pptr;
			int pBase = tileDataBase;
			int colourBase = attrMapBase;
			int fgColour, bgColour, colour, pattern;
			int yBlk, xBlk;

			// The 24 tile rows are split into three bands of 8 rows. Each band reads its own 2 KB
			// of patterns and colours, so a tile name refers to different data in each band.
			for (int z = 0; z < 3; z += 1) {
				yBlk = 8;
				while (yBlk != 0) {
					xBlk = 32;

					while (xBlk > 0) {
						pptr = pBase + (vram[name] << 3);
						// Colours are looked up per pattern line: colour byte n goes with pattern
						// byte n of the same tile.
						colourPtr = colourBase + (vram[name] << 3);

						// Draw the tile line
						for (int y = 8; y > 0; y--) {
							colour = vram[colourPtr++];
							pattern = vram[pptr++];
							fgColour = (colour >> 4) & 0xFF;
							bgColour = colour & 0x0F;
							fgColour = paletteRed[fgColour] | paletteGreen[fgColour] | paletteBlue[fgColour];
							bgColour = paletteRed[bgColour] | paletteGreen[bgColour] | paletteBlue[bgColour];

							// Assign a pixel
							surface[ptr++] = ((pattern & 0x80) == 0x80) ? fgColour : bgColour;
							surface[ptr++] = ((pattern & 0x40) == 0x40) ? fgColour : bgColour;
							surface[ptr++] = ((pattern & 0x20) == 0x20) ? fgColour : bgColour;
							surface[ptr++] = ((pattern & 0x10) == 0x10) ? fgColour : bgColour;
							surface[ptr++] = ((pattern & 0x08) == 0x08) ? fgColour : bgColour;
							surface[ptr++] = ((pattern & 0x04) == 0x04) ? fgColour : bgColour;
							surface[ptr++] = ((pattern & 0x02) == 0x02) ? fgColour : bgColour;
							surface[ptr] = ((pattern & 0x01) == 0x01) ? fgColour : bgColour;

							// Flip to next line
							ptr += (sPitch - 7);
						}

						// Flip back
						ptr += (8 - (sPitch * 8));
						xBlk -= 1;
						name += 1;
					}

					// Next block
					yBlk -= 1;
					ptr += (sPitch * 8) - 256;
				}

				// Increment all offsets
				pBase += 0x0800;
				colourBase += 0x0800;
			}

			// Draw the sprite layer
			drawSprites(surface, sPitch);
		} else {
			// Render a blank screen
			int colour = paletteRed[backdropColour] | paletteGreen[backdropColour] | paletteBlue[backdropColour];

			for (int y = 0; y < 208; y += 1) {
				for (int x = 0; x < 272; x++) { surface[ptr + x] = colour; }
				ptr += sPitch;
			}
		}
	}

	/**
	 * Internal: Renders the tile mode graphics
	 * @param surface Pointer to the screen surface
	 * @param sPitch Screen surface pitch in pixels
	 */
	private final void drawMode3(final int[] surface, int sPitch) {
		int ptr = 0; // Screen pointer

		// Activate the screen?
		if ((registers[1] & 64) == 64) {
			// Skip past borders
			ptr += (sPitch * 16) >> 1;
			ptr += 8;

			int name = tileMapBase;
			int fgColour = 0, bgColour = 0;
			int yBlk = 0, xBlk;

			while (yBlk < 24) {
				xBlk = 32;

				while (xBlk > 0) {
					// Colours for the top half of the tile
					int colourPtr = attrMapBase + (vram[name] << 3) + ((yBlk & 0x03) << 1);
					fgColour = vram[colourPtr] >> 4 & 0x0F;
					bgColour = vram[colourPtr] & 0x0F;

					fgColour = paletteRed[fgColour] | paletteGreen[fgColour] | paletteBlue[fgColour];
					bgColour = paletteRed[bgColour] | paletteGreen[bgColour] | paletteBlue[bgColour];

					// Render top half of tile
					for (int y = 4; y > 0; y--) {
						// Draw the line
						surface[ptr++] = fgColour;
						surface[ptr++] = fgColour;
						surface[ptr++] = fgColour;
						surface[ptr++] = fgColour;

						surface[ptr++] = bgColour;
						surface[ptr++] = bgColour;
						surface[ptr++] = bgColour;
						surface[ptr] = bgColour;

						ptr += (sPitch - 7);
					}

					// Colours for the bottom half of the tile
					colourPtr++;
					fgColour = vram[colourPtr] >> 4 & 0x0F;
					bgColour = vram[colourPtr] & 0x0F;

					fgColour = paletteRed[fgColour] | paletteGreen[fgColour] | paletteBlue[fgColour];
					bgColour = paletteRed[bgColour] | paletteGreen[bgColour] | paletteBlue[bgColour];

					// Draw the line
					for (int y = 4; y > 0; y--) {
						surface[ptr++] = fgColour;
						surface[ptr++] = fgColour;
						surface[ptr++] = fgColour;
						surface[ptr++] = fgColour;

						surface[ptr++] = bgColour;
						surface[ptr++] = bgColour;
						surface[ptr++] = bgColour;
						surface[ptr] = bgColour;

						ptr += (sPitch - 7);
					}

					// Flip back
					ptr += (8 - (sPitch * 8));
					xBlk--;
					name++;
				}

				// Next block
				yBlk++;
				ptr += (sPitch * 8) - 256;
			}

			// Draw the sprite layer
			drawSprites(surface, sPitch);
		} else {
			// Render a blank screen
			int colour = paletteRed[backdropColour] | paletteGreen[backdropColour] | paletteBlue[backdropColour];

			for (int y = 0; y < 208; y += 1) {
				for (int x = 0; x < 272; x++) { surface[ptr + x] = colour; }
				ptr += sPitch;
			}
		}
	}

	/**
	 * Internal: Renders a blank screen
	 * @param surface Pointer to the screen surface
	 * @param sPitch Screen surface pitch in pixels
	 */
	private final void drawBlankScreen(final int[] surface, int sPitch) {
		// Render a blank screen
		int ptr = 0;
		int colour = paletteRed[backdropColour] | paletteGreen[backdropColour] | paletteBlue[backdropColour];

		for (int y = 0; y < 208; y += 1) {
			// This loop writes columns ptr + 1 to ptr + 272, counting down from x = 272.
			for (int x = 272; x > 0; x--) { surface[ptr + x] = colour; }
			ptr += sPitch;
		}
	}

	/**
	 * Internal: Draws the sprite layer
	 */
	private final void drawSprites(final int[] surface, int pitch) {
		// Each sprite attribute entry is 4 bytes: Y, X, pattern name, and a colour/flags byte.
		int ptr = this.oamBase;
		int colour, colourIndex, xPos, yPos, cCount = 0;
		int ptrn;
		int py, px;

		// Figure out how many sprites to draw
		while (cCount < 32) {
			// Check if we've reached the end
			if (vram[ptr] == 0xD0) { break; } else { cCount += 1; ptr += 4; }
		}

		// Are we 16x16?
		if ((registers[1] & 0x2) == 0x02) {
			// Render from highest priority to lowest
			ptr = ptr - 4;

			while (cCount != 0) {
				// Load X & Y positions
				xPos = ((vram[ptr + 3] & 0x80) == 0x80) ? (vram[ptr + 1] - 32) : vram[ptr + 1];

				// Quick boundaries Check for no pixels to draw
				if (xPos > 240 || xPos < 0) { } // Off the screen
				else if ((colourIndex = (vram[ptr + 3] & 0xF)) == 0) { } // Invisible to the naked eye
				else {
					// Calculate the offset
					int sprOffset = 8 + xPos;
					// The 8 + xPos offset and the pitch * 8 term both skip the border.
					sprOffset = sprOffset + (pitch * 8);
					// A 16x16 sprite uses four consecutive 8x8 patterns, so the low 2 bits of the
					// name are ignored. The left column is read at px and the right column at px +
					// 16.
					px = spriteBase + ((vram[ptr + 2] & 252) << 3);
					// The sprite is drawn one line below the stored Y.
					yPos = vram[ptr] + 1;

					if (yPos < 192) {
						sprOffset = sprOffset + (pitch * yPos);
						// Rows are clipped at the bottom of the 192 active lines. For example,
						// yPos 180 draws 12 rows.
						py = (yPos > 176) ? (192 - yPos) : 16;
					} else {
						// For yPos 192 and above, the sprite is treated as partly above the top
						// edge. The top (256 - yPos) pattern rows are skipped and drawing starts
						// at the first active line.
						px = px + (256 - yPos);
						// This gives (yPos - 240) rows when yPos is above 240, and 0 rows (nothing
						// drawn) for yPos 192-240. For example, yPos 250 skips 6 rows and draws
						// 10.
						py = yPos - ((yPos > 240) ? 240 : yPos);
					}

					// Get the foreground sprite colour from the palette
					colour = paletteRed[colourIndex] | paletteGreen[colourIndex] | paletteBlue[colourIndex];

					// Draw!
					while (py != 0) {
						// Assign a pixel to each line
						xPos = 0;
						yPos = vram[px];
						ptrn = vram[px + 16];

						while (xPos < 8) {
							// Assign pixels if they were set
							if ((yPos & 0x80) == 0x80) { surface[sprOffset] = colour; }
							// The right half is taken from the pattern 16 bytes further on and
							// drawn 8 pixels to the right.
							if ((ptrn & 0x80) == 0x80) { surface[sprOffset + 8] = colour; }

							// Move to the next pixel
							xPos++;
							yPos = yPos << 1;
							ptrn = ptrn << 1;
							sprOffset++;
						}

						// Move to the next line
						py -= 1;
						px += 1;
						// After 8 pixels, this step moves to the start of the same columns on the
						// next line.
						sprOffset = sprOffset + (pitch - 8);
					}
				}

				// Move to the next Sprite
				cCount -= 1;
				ptr = ptr - 4;
			}
		} else {
			ptr = ptr - 4;

			while (cCount != 0) {
				// Load X & Y positions
				xPos = ((vram[ptr + 3] & 0x80) == 0x80) ? (vram[ptr + 1] - 32) : vram[ptr + 1];

				// Quick boundaries Check for no pixels to draw
				if (xPos > 248 || xPos < 0) { } // Off the screen
				else if ((colourIndex = (vram[ptr + 3] & 0xF)) == 0) { } // Invisible to the naked eye
				else {
					// Calculate the offset
					int sprOffset = 8 + xPos;
					sprOffset = sprOffset + (pitch * 8);
					px = spriteBase + (vram[ptr + 2] << 3);
					yPos = vram[ptr] + 1;

					if (yPos < 192) {
						sprOffset = sprOffset + (pitch * yPos);
						// For 8x8 sprites, rows are clipped at line 192. For example, yPos 188
						// draws 4 rows.
						py = (yPos > 184) ? (192 - yPos) : 8;
					} else {
						px = px + (256 - yPos);
						// This gives (yPos - 248) rows when yPos is above 248. For yPos 192-248
						// nothing is drawn.
						py = yPos - ((yPos > 248) ? 248 : yPos);
					}

					// Get the foreground sprite colour from the palette
					colour = paletteRed[colourIndex] | paletteGreen[colourIndex] | paletteBlue[colourIndex];

					// Draw!
					while (py != 0) {
						// Assign a pixel to each line
						xPos = 0;
						yPos = vram[px];

						while (xPos < 8) {
							// Assign pixels if they were set
							if ((yPos & 0x80) == 0x80) { surface[sprOffset] = colour; }

							// Move to the next pixel
							xPos++;
							yPos = yPos << 1;
							sprOffset++;
						}

						// Move to the next line
						py -= 1;
						px += 1;
						sprOffset = sprOffset + (pitch - 8);
					}
				}

				cCount -= 1;
				ptr = ptr - 4;
			}
		}
	}

	/**
	 * Checks the sprites for collisions and sets the status flag
	 */
	private final void checkCollision() {
		int ptr = this.oamBase;
		int first, second, yDiff, line1, line2, xDiff, base1, base2, cCount = 0;

		// Clear collision flags
		status = status & 0x80;

		// Find out how many sprites are valid
		while (cCount < 32) {
			// Check if we reached the end of the table
			if (vram[ptr] == 0xD0) { break; } else { cCount += 1; ptr += 4; }
		}

		// Are we 16x16?
		if ((registers[1] & 0x2) == 0x02) {
			// Check each sprite pair
			int oPtr = this.oamBase;

			// Only pairs in which both sprites have colour 15 are tested. Each pair is visited
			// once (second index greater than first).
			for (first = 0; first < cCount; first += 1, oPtr += 4) {
				// Get the sprite colour
				int colour = vram[oPtr + 3] & 0xF;

				// Only sprites of colour 15 are checked
				if (colour != 15) { continue; }

				// Check colliding sprites
				int aPtr = oPtr + 4;
				for (second = (first + 1); second < cCount; second += 1, aPtr += 4) {
					// Get colour value
					if ((vram[aPtr + 3] & 0xF) != 15) { continue; }

					// Check Y & X
					if ((yDiff = ((vram[oPtr + 0] - vram[aPtr + 0]) & 0xFF)) < 16 || yDiff > 240) {
						// The differences are taken modulo 256, so a value above 240 stands for a
						// negative offset of less than 16.
						if ((xDiff = ((vram[oPtr + 1] - vram[aPtr + 1]) & 0xFF)) < 16 || xDiff > 240) {
							// sprites may intersect
							base1 = spriteBase + ((vram[oPtr + 2] & 252) << 3);
							base2 = spriteBase + ((vram[aPtr + 2] & 252) << 3);

							// Work out scanning start position
							if (yDiff < 16) { base2 = base2 + yDiff; }
							else { yDiff = 256 - yDiff; base1 = base1 + yDiff; }
							// The pointers are swapped so that the sprite shifted right by xDiff is
							// always base1. For example, X difference 250 gives xDiff 6.
							if (xDiff > 240) { xDiff = 256 - xDiff; int swap = base1; base1 = base2; base2 = swap;}

							// Check if collision
							while (yDiff < 16) {
								// Check if any point there matches the other
								line1 = (vram[base1] << 8) + vram[base1 + 16];
								line2 = (vram[base2] << 8) + vram[base2 + 16];

								if ((line2 & (line1 >> xDiff)) != 0) { break; }

								// No collision
								yDiff++; base1++; base2++;
							}

							// Check if there was a collision
							if (yDiff < 16) { status = status | 0x20; return; }
						}
					}
				}
			}
		} else {
			// Check each sprite pair
			int oPtr = this.oamBase;

			for (first = 0; first < cCount; first += 1, oPtr += 4) {
				// Get the sprite colour
				int colour = vram[oPtr + 3] & 0xF;

				// Only sprites of colour 15 are checked
				if (colour != 15) { continue; }

				// Check colliding sprites
				int aPtr = oPtr + 4;
				for (second = (first + 1); second < cCount; second += 1, aPtr += 4) {
					// Get colour value
					if ((vram[aPtr + 3] & 0xF) != 15) { continue; }

					// Check Y & X
					if ((yDiff = ((vram[oPtr + 0] - vram[aPtr + 0]) & 0xFF)) < 8 || yDiff > 248) {
						if ((xDiff = ((vram[oPtr + 1] - vram[aPtr + 1]) & 0xFF)) < 8 || xDiff > 248) {
							// sprites may intersect
							base1 = spriteBase + (vram[oPtr + 2] << 3);
							base2 = spriteBase + (vram[aPtr + 2] << 3);

							// Work out scanning start position
							if (yDiff < 8) { base2 = base2 + yDiff; }
							else { yDiff = 256 - yDiff; base1 = base1 + yDiff; }
							// This is the same alignment as the 16x16 case, using the 8-pixel
							// limits (8 and 248).
							if (xDiff > 248) { xDiff = 256 - xDiff; int swap = base1; base1 = base2; base2 = swap;}

							// Check if collision
							while (yDiff < 8) {
								// Check if any point there matches the other
								if ((vram[base2] & (vram[base1] >> xDiff)) != 0) { break; }

								// No collision
								yDiff++; base1++; base2++;
							}

							// Check if there was a collision
							if (yDiff < 8) { status = status | 0x20; return; }
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the specified data to the target register
	 * Reg: The identity of the register
	 * Data: Value to write
	 */
	private void writeRegister(int reg, int data) {
		int newMode;

		// Compare which register we're writing to
		switch (reg & 0xFF) {
		case 0: // Mode register 1
			// Only care about specific bits. Otherwise mask means no change.
			newMode = ((data & 0xE) >> 1) | (registers[1] & 0x18);

			// Translate the return value into a valid TMS VDP Mode
			switch (newMode) {
			case 0x00: newMode = 1; break; // Graphics I
		    case 0x01: newMode = 2; break; // Graphics II
		    case 0x08: newMode = 3; break; // Multicolour
		    case 0x10: newMode = 0; break; // Text
		    // Any unrecognised combination keeps the current mode and its table bases.
		    default: newMode = displayMode; break; // Treat as no change
			}

			// Check if anything changed
			if (newMode != displayMode) {
				// When the mode changes, the table bases are rebuilt from the stored registers
				// using the new mode's masks. Register 2 selects a 1 KB unit, so 0x0E gives
				// 0x3800.
				tileMapBase = (registers[2] & modeMasks[newMode][0]) << 10;
				// Register 3 selects a 64-byte unit, register 4 a 2 KB unit, register 5 a 128-byte
				// unit, and register 6 a 2 KB unit.
				attrMapBase = (registers[3] & modeMasks[newMode][1]) << 6;
				tileDataBase = (registers[4] & modeMasks[newMode][2]) << 11;
				oamBase = (registers[5] & modeMasks[newMode][3]) << 7;
				spriteBase = (registers[6] << 11);
				displayMode = newMode;
			}

			break;
		case 1: // Mode register 2
			// Only care about specific bits. Otherwise mask means no change.
			newMode = ((registers[0] & 0xE) >> 1) | (data & 0x18);

			// Translate the return value into a valid TMS VDP Mode
			switch (newMode) {
			case 0x00: newMode = 1; break; // Graphics I
			case 0x01: newMode = 2; break; // Graphics II
			case 0x08: newMode = 3; break; // Multicolour
			case 0x10: newMode = 0; break; // Text
			default: newMode = displayMode; break; // Treat as no change
			}

			// Check if anything changed
			if (newMode != displayMode) {
				tileMapBase = (registers[2] & modeMasks[newMode][0]) << 10;
				attrMapBase = (registers[3] & modeMasks[newMode][1]) << 6;
				tileDataBase = (registers[4] & modeMasks[newMode][2]) << 11;
				oamBase = (registers[5] & modeMasks[newMode][3]) << 7;
				spriteBase = (registers[6] << 11);
				displayMode = newMode;
			}
			break;
		case 2: // Base Address of Name Tables
			// The base is masked with the current mode's row of modeMasks. A later mode change
			// recomputes it from the stored register value.
			tileMapBase = (data & modeMasks[displayMode][0]) << 10;
			break;
		case 3: // Base Address of Colour Tables
			attrMapBase = (data & modeMasks[displayMode][1]) << 6;
			break;
		case 4: // Base Address of Tile Pattern Tables
			tileDataBase = (data & modeMasks[displayMode][2]) << 11;
			break;
		case 5: // Base Address of Sprite Attribute Tables
			oamBase = (data & modeMasks[displayMode][3]) << 7;
			break;
		case 6: // Base Address of Sprite Pattern Tables
			// Only the low 6 bits are used
			data = data & 0x3F;
			// Register 6 is stored masked, because the masked value is what reaches registers[6]
			// below.
			spriteBase = (data << 11);
			break;
		case 7: // Text colour (high nibble) & backdrop colour (low nibble)
			// Set this register
			textColour = (data >> 4) & 0x0F;
			// In text mode the high nibble is the foreground colour. The low nibble is the
			// backdrop and the blank-screen colour in every mode.
			backdropColour = (data & 0x0F);
			break;
		default: break; // Ignore
		}

		// Store the data
		registers[reg] = data & 0xFF;
	}
}
