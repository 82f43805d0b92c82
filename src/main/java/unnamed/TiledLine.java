/*
 * Models a straight segment, with endpoints, a direction vector and two perpendicular normals,
 * drawn as a pixel staircase of tiled images. The constructor computes the derived vectors once
 * and gives each instance an index from a shared static counter. move shifts only the endpoints.
 * Translation does not change the direction or the normals. draw picks the horizontal tile for
 * mostly horizontal lines and the vertical tile otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledLine
{	
	public int instanceIndex = 0;
	public static int instanceCount = 0;
	
	/**
	 * The value 700 is set here only; no method in this class reads it.
	 */
	public int bounce = 700;
	public Image horizontalTile;
	public Image verticalTile;
	public Vector2 start = new Vector2();
	public Vector2 end = new Vector2();
	public Vector2 leftNormal = new Vector2();
	public Vector2 rightNormal = new Vector2();
	public Vector2 direction = new Vector2();
	
	public boolean visible = true;
	
	public int type = 0;
	public int marker = 0;
	
	public final void move( long deltaX, long deltaY )
	{
		start.x += deltaX;
		start.y += deltaY;
		end.x += deltaX;
		end.y += deltaY;
	}
	
	public TiledLine( long startX, long startY, long endX, long endY )
	{
		setEndpoints( startX, startY, endX, endY );
		
		instanceIndex = instanceCount;
		++instanceCount;
	}
	
	private void setEndpoints( long startX, long startY, long endX, long endY )
	{
		start.x = startX;
		start.y = startY;
		end.x = endX;
		end.y = endY;
		
		direction.x = endX - startX;
		direction.y = endY - startY;
		
		// The vector (dy, -dx) is direction turned by a right angle; rightNormal is its negation.
		leftNormal.x = direction.y;
		leftNormal.y = -direction.x; 
		
		rightNormal.x = -direction.y;
		rightNormal.y = direction.x;
		
		direction.updateLength();
		// Turning a vector by a right angle keeps its length, so both normals copy direction's
		// length instead of recomputing it.
		leftNormal.length = direction.length;
		rightNormal.length = direction.length;
	}
	
	public final void setImages( Image horizontal, Image vertical )
	{
		horizontalTile = horizontal;
		verticalTile = vertical;
	}
	
	public final void draw( Graphics g, int viewX, int viewY, int viewWidth, int viewHeight )
	{
		if( !visible )
		{
			return;
		}

		g.setColor(0);
		
		if( Math.abs(direction.x) >= Math.abs(direction.y) )
		{
			// Gives one step for each screen pixel of vertical travel, and each step draws one
			// horizontal run.
			int steps = Math.abs(Camera.toScreenY(direction.y));
			int stepDirection = direction.y >= 0 ? 1 : -1;

			// A flat line would give zero steps and a division by zero below; forcing 1 draws a
			// single run.
			steps = steps != 0 ? steps : 1;
			
			long startX = start.x, startY = start.y;
			
			// Drawing always moves from the left end toward the right. When the end lies to the
			// left, the start point is swapped and the vertical step is reversed.
			if( end.x < start.x )
			{
				startX = end.x;
				startY = end.y;
				stepDirection *= -1;
			}
		
			final int tileHeight = horizontalTile.getHeight();
			final int tileWidth = horizontalTile.getWidth();			

			// Subtracting half the tile height centres the tile on the line.
			int y = viewY + Camera.toScreenY(startY) - (tileHeight >> 1);
			// Adding one pixel makes neighbouring runs overlap, so rounding in toScreenX leaves no
			// gaps.
			final int stepSize = Camera.toScreenX(Math.abs(direction.x)/steps) + 1;

			for( int i = 0; i < steps; ++i )
			{
				final int startPoint = viewX + Camera.toScreenX(startX + i*Math.abs(direction.x)/steps);
				final int endPoint = startPoint + stepSize;

				int x = startPoint;

				while( x < endPoint )
				{
					// The tile is aligned to multiples of its width on screen, so the pattern does
					// not slide. With tileWidth 16 and x=37, the offset is 5, the image is drawn
					// at 32 and clipped from 37, and the next x is 48.
					final int offset = x % tileWidth;

					// clipRect only narrows the current clip, so the view clip is restored before
					// each tile.
					g.setClip( viewX, viewY, viewWidth, viewHeight );
					g.clipRect( x, y, endPoint-x, tileHeight );
					g.drawImage( horizontalTile, x - offset, y, Graphics.TOP|Graphics.LEFT );

					x += tileWidth - offset;
				}
				
				y += stepDirection;
			}
		}
		else
		{
			// Mirrors the horizontal case with the axes swapped: one run per screen pixel of
			// horizontal travel, drawn from the top end downward.
			int steps = Math.abs(Camera.toScreenX(direction.x));
			int stepDirection = direction.x >= 0 ? 1 : -1;

			steps = steps != 0 ? steps : 1;

			long startY = start.y, startX = start.x;
			
			if( end.y < start.y )
			{
				startX = end.x;
				startY = end.y;
				stepDirection *= -1;
			}
			
			final int tileWidth = verticalTile.getWidth();
			final int tileHeight = verticalTile.getHeight();
			
			int x = viewX + Camera.toScreenX(startX) - (tileWidth >> 1);
			final int stepSize = Camera.toScreenY(Math.abs(direction.y)/steps) + 1;

			for( int i = 0; i < steps; ++i )
			{
				final int startPoint = viewY + Camera.toScreenY(startY + i*Math.abs(direction.y)/steps);
				final int endPoint = startPoint + stepSize;

				int y = startPoint;

				while( y < endPoint )
				{
					final int offset = y % tileHeight;
					
					g.setClip( viewX, viewY, viewWidth, viewHeight );					
					g.clipRect( x, y, tileWidth, endPoint-y );
					g.drawImage( verticalTile, x, y - offset, Graphics.TOP|Graphics.LEFT );
					
					y += tileHeight - offset;
				}
				
				x += stepDirection;
			}
		}
	}
}
