package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	public int width;
	public int height;
	public long posX;
	public long posY;
	public long spanX;
	public long spanY;
	public TiledLine[] segments;
	public int segmentCount;
	public boolean hidden = false;
	public boolean flipped = false;
	public int frame;
	public int frameCount;
	public int animFrame;
	public long velX;
	public long velY;
	public long minX;
	public long minY;
	public Animation view;


	public Sprite(long x, long y, int width, int height)
	{
		posX = x;
		posY = y;
		this.width = width;
		this.height = height;
	}

	// Centers the attached animation on the sprite's bounds.
	public final void updateView()
	{
		if (view != null)
		{
			int left = Camera.toPixelX(posX);
			int top = Camera.toPixelY(posY);
			// The span is halved in pixels, and alignment 3 centers the animation on that middle
			// point.
			int halfX = Camera.toPixelX(spanX) >> 1;
			int halfY = Camera.toPixelY(spanY) >> 1;
			view.setPosition(left + halfX, top + halfY, 3);
		}
	}

	public final void attachView(Animation animation)
	{
		// Copies the animation so that each sprite keeps its own frame and position.
		view = new Animation();
		view.copyFrom(animation);
		view.setFrame(0);
		updateView();
	}

	public final void setAnimation(int frame, int frameCount, int animFrame, int velX, int velY)
	{
		this.frame = frame;
		this.frameCount = frameCount;
		this.animFrame = animFrame;
		this.velX = velX;
		this.velY = velY;
	}

	public final void move(long dx, long dy)
	{
		posX += dx;
		posY += dy;

		for (int i = 0; i < segmentCount; i++)
		{
			segments[i].move(dx, dy);
		}

		updateView();
	}

	/**
	 * Takes groups of four values (x1,y1,x2,y2) per segment. Segments are placed relative to the
	 * bounding box's top-left, offset by the sprite position. An empty array throws.
	 */
	public final void setSegments(int[] points)
	{
		segmentCount = points.length / 4;
		int minX = points[0];
		int maxX = points[0];
		int maxY = points[1];
		int minY = points[1];

		for (int i = 0; i < segmentCount * 4; i += 2)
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

		spanX = maxX - minX;
		spanY = maxY - minY;
		segments = new TiledLine[segmentCount];

		for (int i = 0; i < segmentCount; i++)
		{
			int off = i * 4;
			segments[i] = new TiledLine(posX + points[off] - minX, posY + points[off + 1] - minY, posX + points[off + 2] - minX, posY + points[off + 3] - minY);
		}
	}

	public final void draw(Graphics g)
	{
		if (view != null)
		{
			view.draw(g, Camera.viewX, Camera.viewY, Camera.viewWidth, Camera.viewHeight, 0, 0);
		}
	}
	
}
