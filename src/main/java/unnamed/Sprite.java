/*
 * A game object in world units held as longs and turned into pixels by Camera. setShape builds its
 * outline from groups of x1, y1, x2, y2 as TiledLine segments and takes width and height from
 * their bounding box. move shifts the position, every segment and the animation together, so none
 * should be changed alone. setAnimation gives the sprite its own copy of an animation, and draw
 * renders it clipped to the camera view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	public int type;
	public int linkId;
	public long x;
	public long y;
	public long width;
	public long height;
	public TiledLine[] lines;
	public int lineCount;
	public boolean hit = false;
	public boolean arrived = false;
	public int motion;
	public int speedX;
	public int speedY;
	public long minPos;
	public long maxPos;
	public long stepX;
	public long stepY;
	public Animation anim;


	public Sprite(long x, long y, int type, int linkId)
	{
		this.x = x;
		this.y = y;
		this.type = type;
		this.linkId = linkId;
	}

	// Centers the attached animation on the sprite's bounds.
	public final void updateView()
	{
		if (anim != null)
		{
			int left = Camera.toScreenX(x);
			int top = Camera.toScreenY(y);
			// The span is halved in pixels, and the animation is centred on that middle point.
			int halfX = Camera.toScreenX(width) >> 1;
			int halfY = Camera.toScreenY(height) >> 1;
			anim.place(left + halfX, top + halfY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void setAnimation(Animation animation)
	{
		// A fresh copy, so frame changes here leave the source animation and other sprites
		// untouched.
		anim = new Animation();
		anim.copyFrom(animation);
		anim.setFrame(0);
		updateView();
	}

	public final void setMotion(int motion, int speedX, int speedY, int minPos, int maxPos)
	{
		this.motion = motion;
		this.speedX = speedX;
		this.speedY = speedY;
		this.minPos = minPos;
		this.maxPos = maxPos;
	}

	// A struck target lets go of its path; the reaction that follows may set a new motion.
	public final void release()
	{
		motion = 0;
	}

	public final void move(long dx, long dy)
	{
		x += dx;
		y += dy;

		for (int i = 0; i < lineCount; i++)
		{
			lines[i].move(dx, dy);
		}

		updateView();
	}

	public final void setShape(int[] points)
	{
		// Entries past the last full group of four are ignored, and at least two entries must
		// exist for the initial bounds.
		lineCount = points.length / 4;
		int minX = points[0];
		int maxX = points[0];
		int maxY = points[1];
		int minY = points[1];

		for (int i = 0; i < lineCount * 4; i += 2)
		{
			if (points[i] < minX)
			{
				minX = points[i];
			}

			if (points[i] > maxX)
			{
				maxX = points[i];
			}

			if (points[i + 1] > maxY)
			{
				maxY = points[i + 1];
			}

			if (points[i + 1] < minY)
			{
				minY = points[i + 1];
			}
		}

		width = maxX - minX;
		height = maxY - minY;
		lines = new TiledLine[lineCount];

		for (int i = 0; i < lineCount; i++)
		{
			int off = i * 4;
			// Segments are shifted so the bounding box's top-left lands on x, y. Example: {10, 20,
			// 30, 5} gives width 20, height 15 and a segment from (x, y+15) to (x+20, y).
			lines[i] = new TiledLine(x + points[off] - minX, y + points[off + 1] - minY, x + points[off + 2] - minX, y + points[off + 3] - minY);
		}
	}

	public final void draw(Graphics g)
	{
		if (anim != null)
		{
			anim.drawClipped(g, Camera.viewX, Camera.viewY, Camera.viewWidth, Camera.viewHeight, 0, 0);
		}
	}
	
}
