package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Mover
{
	public Vector2 position = new Vector2();
	public Vector2 velocity = new Vector2();
	
	public long speed, speedSquared;
	
	public Animation walker;
	
	public final void setWalker( Animation animation )
	{
		walker = animation;
		
		walker.setDirection( 0 );
	}
	
	public final void move( int direction )
	{
		if( walker.direction >= 0 && walker.direction <= 1 )
		{
			// For direction 0 or 1 the given argument is replaced by a step worked out from
			// velocity.
			long dist = (velocity.x >> 3) + (velocity.y >> 8);
			
			// Small horizontal speed counts as standing still, so the sprite neither turns nor
			// advances.
			if( GameUtil.absLong(velocity.x >> 3) < 1 )
			{
				dist = 0L;
			}
			
			if( dist >= 0 )
			{
				if( walker.direction != 0 )
				{
					// Changing direction resets the frame, so the current frame is saved and put
					// back to keep the walk cycle going.
					final int frame = walker.frame;
					walker.setDirection( 0 );
					walker.setFrame( frame );
				}
			}
			else
			{
				if( walker.direction != 1 )
				{
					final int frame = walker.frame;
					walker.setDirection( 1 );
					walker.setFrame( frame );
				}
				
				dist = -dist;
			}
			
			direction = (int)dist;
		}
		
		if( direction > 0 )
		{
			walker.advance( direction );
		}
	}
	
	public final void setSpeed( long maximumSpeed )
	{
		speed = maximumSpeed;
		// Kept squared so speed checks can compare with squared lengths and skip a square root.
		speedSquared = maximumSpeed*maximumSpeed;		
	}
		
	public final void draw( Graphics g )
	{
		final int x = Camera.scaleX(position.x);
		final int y = Camera.scaleY(position.y);
		
		walker.setPosition( x, y, Graphics.VCENTER|Graphics.HCENTER );
		walker.draw( g, Camera.offsetX, Camera.offsetY, Camera.viewWidth, Camera.viewHeight, 0, 0 );
		
	}
}
