/*
 * Draws game graphics from one sprite sheet and two background images on a 240 by 320 screen.
 * setSheet supplies the sheet and a flat table of frame rectangles. Each frame draw clips to a
 * rectangle, draws the whole sheet shifted so the wanted region falls inside it, then resets the
 * clip to the full screen. The drawSpriteN methods and drawSpreadSprites only pick a frame and an
 * offset and hand them to drawRegionAt or a mirrored variant. loadBackgrounds must run before
 * either background draw, and setSheet before any frame draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAtlas
{
	/**
	 * Four shorts per frame: x and y on the sheet, then width and height, so frame n starts at
	 * index n*4.
	 */
	private short[] regions;
	private Image sheet;

	/**
	 * Two images set by loadBackgrounds; the background draws index into it with 0 or 1.
	 */
	private Image[] backgrounds;

	/**
	 * A score below 3 picks one pair of images, anything else the other. A failed load is
	 * swallowed, so the failing slot and any slot after it stay null.
	 */
	public final void loadBackgrounds(int score)
	{
		// A new array on every call, so earlier images are dropped even when the new loads fail.
		backgrounds = new Image[2];
	  try
	  {
		 if (score < 3)
		 {
		    backgrounds[0] = Image.createImage("/bgr2.png");
		    backgrounds[1] = Image.createImage("/bgr1.png");
		 }
		 else
		 {
		    backgrounds[0] = Image.createImage("/bgr4.png");
		    backgrounds[1] = Image.createImage("/bgr3.png");
		 }
	  }
	  catch (Exception e) {}
	}

	/**
	 * Fixed sizes, not read from the region table.
	 */
	public static int getFrameWidth()
	{
		return 62;
	}

	public static int getFrameHeight()
	{
		return 52;
	}

	/**
	 * The colour stays set on graphics afterwards, which is the colour drawDiagonalWipe then uses.
	 */
	public static void fillRectColor(int x, int y, int width, int height, int color, Graphics graphics) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Uses the current colour. Draws size+1 one-pixel rows from bottom-size down to bottom, each one
	 * pixel wider than the last, starting at width 0. This forms a right triangle anchored at x.
	 * With size 3 the widths are 0,1,2,3.
	 */
	public static void drawDiagonalWipe(int x, int bottom, int size, Graphics graphics) {
		int width = 0;
		for(int row = bottom - size; row <= bottom; row++) {
			// MIDP fillRect draws nothing when width is 0, so the first row is empty and only size
			// rows show.
			graphics.fillRect(x, row, width, 1);
			width++;
		}
	}

	/**
	 * Both are kept by reference, and every frame draw reads them, so this must be called first.
	 */
	public final void setSheet(final short[] frames, final Image image)
	{
		regions = frames;
		sheet = image;
	}

	public static String getSheetPath()
	{
		return "/snowboarding_s60.png";
	}

	public static String getDataPath()
	{
		return "/snowboarding_s60.bin";
	}

	/**
	 * Frame indices into regions; drawCenteredFrame uses the idle frame.
	 */
	public static int getIdleFrame() { return 0; }
	public static int getJumpFrame() { return 20; }
	public static int getCrashFrame() { return 82; }
	public static int getSmokeFrame() { return 5; }
	public static int getLandFrame() { return 31; }

	/**
	 * Halving with >>1 centres the image: a 100-pixel-wide image at centerX 120 gets its left edge
	 * at 70. Anchor 0 means top-left in MIDP.
	 */
	public final void drawBackground(final Graphics g, final int centerX, final int centerY, int index)
	{
	  g.drawImage(backgrounds[index], centerX - (backgrounds[index].getWidth() >> 1), centerY - (backgrounds[index].getHeight() >> 1), 0);
	}

	public final void drawMirroredBackground(final Graphics g, final int centerX, final int centerY, int index)
	{
	  // clipRect intersects any clip the caller had, and the later setClip discards it, so callers
	  // cannot keep a clip across this call.
	  g.clipRect(centerX - (backgrounds[index].getWidth() >> 1), centerY - (backgrounds[index].getHeight() >> 1), backgrounds[index].getWidth(), backgrounds[index].getHeight());
	  g.drawRegion(backgrounds[index], 0, 0, backgrounds[index].getWidth(), backgrounds[index].getHeight(), Sprite.TRANS_MIRROR, centerX - (backgrounds[index].getWidth() >> 1), centerY - (backgrounds[index].getHeight() >> 1), 0);
	  g.setClip(0, 0, 240, 320);
	}

	public final void drawCenteredFrame(final Graphics g, final int y)
	{
		final int index = getIdleFrame();
		// The shift binds looser than the subtraction, so this is (240 - width) >> 1, centring on
		// the screen: width 40 gives x 100.
		drawMirroredY(g, index, 240 - getSpriteWidth(index) >> 1, y);
	}

	public final void drawSprite25(final Graphics g, final int x, final int y)
	{
		// Each drawSpriteN subtracts fixed offsets so that (x, y) lands at a chosen point inside
		// frame N rather than at its top-left corner.
		drawRegionAt(g, 25, x - 21, y - 23);
	}

	public final void drawSprite26(final Graphics g, final int x, final int y)
	{
		// The offset nets to y + 5, placing the frame below y.
		drawRegionAt(g, 26, x - 27, y - 10 + 15);
	}

	public final void drawSprite88(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 88, x - 14, y - 26);
	}

	public final void drawSprite89(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 89, x - 19, y - 21);
	}

	public final void drawSprite49(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 49, x - 23, y - 14);
	}

	public final void drawSprite6(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 6, x - 8, y - 17);
	}

	public final void drawSprite12(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 12, x - 22, y - 20);
	}

	public final void drawSprite13(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 13, x - 26, y - 16);
	}

	public final void drawSprite14(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 14, x - 22, y - 19);
	}

	public final void drawSprite15(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 15, x - 19, y - 21);
	}

	public final void drawSprite16(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 16, x - 18, y - 19);
	}

	public final void drawSprite17(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 17, x - 10, y - 18);
	}
	public final void drawSprite18(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 18, x - 10, y - 17);
	}
	public final void drawSprite19(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 19, x - 28, y - 16);
	}

	public final void drawSprite7(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 7, x - 16, y - 24);
	}

	public final void drawSprite8(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 8, x - 21, y - 27);
	}

	public final void drawSprite9(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 9, x - 27, y - 24);
	}

	public final void drawSprite10(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 10, x - 19, y - 21);
	}

	public final void drawSprite11(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 11, x - 9, y - 20);
	}

	public final void drawSprite23(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 23, x - 16, y - 24);
	}

	public final void drawSprite24(final Graphics g, final int x, final int y)
	{
		// Nets to y + 4.
		drawRegionAt(g, 24, x - 24, y - 11 + 15);
	}

	public final void drawSprite21(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 21, x - 24, y - 25);
	}

	public final void drawSprite22(final Graphics g, final int x, final int y)
	{
		// Nets to y + 15.
		drawRegionAt(g, 22, x - 21, y - 13 + 28);
	}

	public final void drawSprite86(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 86, x - 7, y - 20);
	}

	public final void drawSprite87(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 87, x - 14, y - 10);
	}

	public final void drawSprite50(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 50, x - 17, y - 20);
	}

	public final void drawSprite51(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 51, x - 11, y - 13);
	}

	public final void drawSprite83(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 83, x - 15, y - 17);
	}

	public final void drawSprite85(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 85, x - 13, y - 11);
	}

	public final void drawSprite32(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 32, x - 3, y - 14);
	}

	public final void drawSprite38(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 38, x - 4, y - 31);
	}

	public final void drawSprite39(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 39, x - 8, y - 30);
	}

	public final void drawSprite40(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 40, x - 16, y - 25);
	}

	public final void drawSprite41(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 41, x - 16, y - 27);
	}

	public final void drawSprite42(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 42, x - 16, y - 24);
	}

	public final void drawSprite43(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 43, x - 11, y - 19);
	}

	public final void drawSprite44(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 44, x - 16, y - 12);
	}

	public final void drawSprite45(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 45, x - 15, y - 31);
	}

	public final void drawSprite33(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 33, x - 19, y - 27);
	}

	public final void drawSprite34(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 34, x - 16, y - 25);
	}

	public final void drawSprite35(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 35, x - 9, y - 34);
	}

	public final void drawSprite36(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 36, x - 3, y - 23);
	}

	public final void drawSprite37(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 37, x - 4, y - 17);
	}

	public final void drawSprite46(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 46, x - 13, y - 18);
	}

	public final void drawSprite47(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 47, x - 11, y - 22);
	}

	public final void drawSprite72(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 72, x - 21, y - 20);
	}

	public final void drawSprite73(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 73, x - 18, y - 20);
	}

	public final void drawSprite63(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 63, x - 5, y - 19);
	}

	public final void drawSprite64(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 64, x - 12, y - 18);
	}

	public final void drawSprite68(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 68, x - 11, y - 18);
	}

	public final void drawSprite65(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 65, x - 5, y - 18);
	}

	public final void drawSprite66(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 66, x - 7, y - 20);
	}

	public final void drawSprite67(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 67, x - 10, y - 20);
	}

	public final void drawSprite69(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 69, x - 10, y - 12);
	}

	public final void drawSprite70(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 70, x - 17, y - 11);
	}

	public final void drawSprite71(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 71, x - 20, y - 8);
	}

	public final void drawSprite48(final Graphics g, final int x, final int y)
	{
		drawRegionAt(g, 48, x - 7, y - 16);
	}

	/**
	 * Frames 76..78 are picked by (phase*i)&3, with 3 folded to 2, so frame 78 is chosen twice as
	 * often. sineTable needs at least 256 entries. The horizontal sway is entry × amplitude / 256,
	 * for example entry 128 with amplitude 13 gives 6. bossIndex -1 draws two sprites at amplitude
	 * 13, any other value draws four at amplitude 22.
	 */
	public final void drawSpreadSprites(final Graphics graphics, final int centerX, final int y, int phase, final int bossIndex, final int[] sineTable)
	{
		if (bossIndex == -1)
		{
			for(int i = 1; i < 3; i++) {
				// Masking with 3 keeps only the low two bits, so negative phases still give 0 to
				// 3.
				int variant = (phase * i) & 3;
				if(variant == 3) variant = 2;
				int frame = 76 + variant;
				// Masking with 0xff keeps the table index in 0 to 255 for any phase. The >>8 shift
				// is arithmetic, so a negative entry rounds down: -128 times 13 is -1664, giving
				// -7.
				drawRegionAt(graphics, frame, centerX - (getSpriteWidth(frame) >> 1) + ((sineTable[(phase * i) & 0xff] * 13) >> 8), y + 18);
			}

			return;
		}
		for(int i = 1; i < 5; i++)
		{
			int variant = (phase * i) & 3;
			if(variant == 3) variant = 2;
			int frame = 76 + variant;
			// Same as the two-sprite branch, but with wider sway and 3 pixels higher.
			drawRegionAt(graphics, frame, centerX - (getSpriteWidth(frame) >> 1) + ((sineTable[(phase * i) & 0xff] * 22) >> 8), y + 15);
		}
	}

	public final void drawSprite74(final Graphics g, final int x, final int y)
	{
		// Centres frame 74 horizontally on x and puts it 24 pixels below y.
		drawRegionAt(g, 74, x - (getSpriteWidth(74) >> 1), y + 24);
	}

	public final void drawSprite75Offset(final Graphics g, final int x, final int y)
	{
		// Frame 75 is centred and moved 13 right; drawSprite75Left draws its mirror 13 left, which
		// drawMirroredX moves one pixel back.
		drawRegionAt(g, 75, x - (getSpriteWidth(75) >> 1) + 13, y + 10);
	}

	public final void drawSprite75Left(final Graphics g, final int x, final int y)
	{
		drawMirroredX(g, 75, x - (getSpriteWidth(75) >> 1) - 13, y + 10);
	}

	/** Draw a region with additional offset. */
	public final void drawClippedRegion(final Graphics g, final int frameIndex, final int clipX, final int clipY,
			final int offsetX, final int offsetY, final int clipW, final int clipH)
	{
		// The clip uses the caller's width and height, not the frame's, so a clip larger than the
		// frame shows neighbouring sheet pixels. With region (100, 40), clip at (10, 10) and
		// offset (5, 0), the sheet lands at (-95, -30), so sheet pixel (105, 40) appears at (10,
		// 10).
		final int base = frameIndex << 2;
		final short regX = regions[base];
		final short regY = regions[base + 1];
		g.clipRect(clipX, clipY, clipW, clipH);
		g.drawImage(sheet, clipX - regX - offsetX, clipY - regY - offsetY, 0);
		g.setClip(0, 0, 240, 320);
	}

	/** Draw region at exact screen position (no centering). */
	public final void drawRegionAt(final Graphics g, final int frameIndex, final int px, final int py)
	{
		final int base = frameIndex << 2;
		final short regX = regions[base];
		final short regY = regions[base + 1];
		// Only the frame's own width by height around (px, py) is painted, intersected with any
		// clip already set.
		g.clipRect(px, py, regions[base + 2], regions[base + 3]);
		// Shifting the whole sheet by the region origin puts sheet pixel (regX, regY) exactly at
		// (px, py).
		g.drawImage(sheet, px - regX, py - regY, 0);
		// Resets to the full screen, not to the clip that was set before the call.
		g.setClip(0, 0, 240, 320);
	}

	/** Mirror a sprite horizontally. */
	private void drawMirroredX(final Graphics g, final int frameIndex, final int screenX, final int screenY)
	{
		final int base = frameIndex * 4;
		final short regX = regions[base];
		final short regY = regions[base + 1];
		final short regW = regions[base + 2];
		final short regH = regions[base + 3];
		// The mirrored frame is drawn one pixel right of screenX.
		final int dx = screenX + 1;
		g.clipRect(dx, screenY, regW, regH);
		// Mirroring the whole sheet moves the region's left edge to sheetWidth - regX - regW. For
		// a 200-wide sheet, regX 50 and regW 30, that is 120, so drawing at dx - 120 puts the
		// flipped region at dx.
		final int adjustedX = sheet.getWidth() - regX - regW;
		g.drawRegion(sheet, 0, 0, sheet.getWidth(), sheet.getHeight(),
				Sprite.TRANS_MIRROR, dx - adjustedX, screenY - regY, 0);
		g.setClip(0, 0, 240, 320);
	}

	/** Mirror a sprite vertically. */
	private void drawMirroredY(final Graphics g, final int frameIndex, final int screenX, final int screenY)
	{
		final int base = frameIndex * 4;
		final short regX = regions[base];
		final short regY = regions[base + 1];
		final short regW = regions[base + 2];
		final short regH = regions[base + 3];
		final int dx = screenX + 1;
		g.clipRect(dx, screenY, regW, regH);
		// TRANS_MIRROR_ROT180 flips top to bottom and leaves x unchanged, so only the y origin
		// moves to sheetHeight - regY - regH. For a 300-high sheet, regY 100 and regH 40, that is
		// 160.
		final int adjustedY = sheet.getHeight() - regY - regH;
		g.drawRegion(sheet, 0, 0, sheet.getWidth(), sheet.getHeight(),
				Sprite.TRANS_MIRROR_ROT180, dx - regX, screenY - adjustedY, 0);
		g.setClip(0, 0, 240, 320);
	}

	private int getSpriteWidth(final int regionIndex)
	{
		// Offset 2 within a frame's four entries holds its width.
		return regions[(regionIndex << 2) + 2];
	}
}
