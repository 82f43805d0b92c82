// Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): drawImage with
// FLIP_HORIZONTAL (8192) mirrors the image through MIDP 2.0's drawRegion; 0 draws it plainly.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		// Other or combined manipulations draw unchanged here, unlike Nokia's, which also flips
		// vertically and rotates.
		int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
