package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Mover
{
	public Vector2 position = new Vector2();
	public Vector2 velocity = new Vector2();
	
	public long radius, radiusSquared;
	
	public Animation anim;
	
	public final void setAnimation( Animation animation )
	{
		anim = animation;
		
		anim.setSequence( 0 );
	}
	
	public final void update( int ticks )
	{
		if( anim.sequence >= 0 && anim.sequence <= 1 )
		{
			// For sequence 0 or 1 the given argument is replaced by a step worked out from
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
				if( anim.sequence != 0 )
				{
					// Changing direction resets the frame, so the current frame is saved and put
					// back to keep the walk cycle going.
					final int frame = anim.frame;
					anim.setSequence( 0 );
					anim.setFrame( frame );
				}
			}
			else
			{
				if( anim.sequence != 1 )
				{
					final int frame = anim.frame;
					anim.setSequence( 1 );
					anim.setFrame( frame );
				}
				
				dist = -dist;
			}
			
			ticks = (int)dist;
		}
		
		if( ticks > 0 )
		{
			anim.update( ticks );
		}
	}
	
	public final void setRadius( long ballRadius )
	{
		radius = ballRadius;
		// Kept squared so distance checks can compare with squared lengths and skip a square root.
		radiusSquared = ballRadius*ballRadius;		
	}
		
	public final void draw( Graphics g )
	{
		final int x = Camera.toScreenX(position.x);
		final int y = Camera.toScreenY(position.y);
		
		anim.place( x, y, Graphics.VCENTER|Graphics.HCENTER );
		anim.drawClipped( g, Camera.viewX, Camera.viewY, Camera.viewWidth, Camera.viewHeight, 0, 0 );
		
	}
}
