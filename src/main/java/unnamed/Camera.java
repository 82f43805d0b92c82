package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Camera
{
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean wideLayout;
    public static int overflowOffset;
    public static boolean hasMargin;
    public static int bodyTop;
    public static int marginOffset;
    public static int bottomLimit;
    public static int bandHeight;
    public static int lowerBound;
    public static int rightEdge;
    public static int hudSlot;
    public static int[] segmentKinds;
    public static int[] segmentKindsRef;
    public static int[] segmentTimes;
    public static int centerX;
    public static int centerY;
    public static int frameTime;
    public static int baseLine;
    /**
     * layoutViewport does not reset this value. Only its wide branch assigns it.
     */
    public static int clipShift = 0;
    public static Vector2 tmpPointA = new Vector2();
    public static Vector2 tmpPointB = new Vector2();
    public static Vector2 tmpPointC = new Vector2();
    public static Vector2 tmpPointD = new Vector2();
    public static Vector2 tmpPointE = new Vector2();
    public static Vector2 tmpPointF = new Vector2();
    public static TiledLine lastEdge = null;

    /**
     * Fits a square view into the screen, using the shorter side as its edge and centring it along
     * the longer one. In portrait, 14 or more spare rows reserve a 16-pixel band.
     */
    public static void layoutViewport(int screenWidth, int screenHeight)
    {
        wideLayout = false;
        hasMargin = false;
        
        if (screenWidth >= screenHeight)
        {
            viewWidth = screenHeight;
            viewHeight = screenHeight;
            // For example, a 320x240 screen gives a 240 view at offsetX 40.
            viewOffsetX = screenWidth - viewWidth >> 1;
            viewOffsetY = 0;
        }
        else
        {
            viewWidth = screenWidth;
            viewHeight = screenWidth;
            viewOffsetX = 0;
            int extra = screenHeight - viewHeight;
            if (extra < 14)
            {
                viewOffsetY = extra >> 1;
            }
            else
            {
                hasMargin = true;
                
                if (extra < 28)
                {
                    // Subtraction binds before the shift. For example, extra 20 gives (20 - 16) >>
                    // 1 = 2.
                    viewOffsetY = extra - 16 >> 1;
                    overflowOffset = viewOffsetY;
                }
                else
                {
                    wideLayout = true;
                    viewOffsetY = extra >> 1;
                    // For example, extra 28 gives offsetY 14 and overflow -2. That halves to -1,
                    // so clipShift is 1.
                    overflowOffset = viewOffsetY - 16;
                    
                    if (overflowOffset < 0)
                    {
                        overflowOffset /= 2;
                        clipShift = -overflowOffset;
                    }
                }
            }
        }
        
        bodyTop = viewOffsetY + viewHeight;
        marginOffset = overflowOffset;
        bottomLimit = bodyTop + (hasMargin ? 16 : 0);
        bottomLimit -= clipShift;
        bodyTop -= clipShift;
        segmentKinds = new int[]
        {
            0, 1, 2, 2, 2, 2, 3, 0
        };
        segmentKindsRef = segmentKinds;
        segmentTimes = new int[]
        {
            0, 0, 0, 0, 0, 0, 0, 0
        };
        centerX = viewOffsetX + viewWidth / 2;
        centerY = wideLayout ? marginOffset + 7 : viewOffsetY + 1;
        
        long factor;
        if (hasMargin)
        {
            lowerBound = bottomLimit - 3;
            baseLine = bottomLimit - 7 - 1;
            factor = 750L;
        }
        else
        {
            baseLine = viewOffsetY + viewHeight - 1;
            lowerBound = baseLine;
            factor = 700L;
        }
        
        // width * factor / 1024. For example, width 240 with factor 750 gives 175.
        frameTime = scaleByFactor(factor, GameUtil.width);
        rightEdge = viewOffsetX + viewWidth - 2;
    }
    
    public static void applyClip(Graphics g)
    {
        g.setClip(viewOffsetX, viewOffsetY, viewWidth, viewHeight);
        g.clipRect(viewOffsetX, viewOffsetY, viewWidth, viewHeight);
    }
    
    /**
     * 180224 units span the view. For example, viewWidth 240 maps 90112 to 120. Long arithmetic
     * holds the product.
     */
    public static int scaleX(long value)
    {
        return (int) (value * viewWidth / 180224L);
    }
    
    public static int scaleY(long value)
    {
        return (int) (value * viewHeight / 180224L);
    }
    
    public static long unscaleX(long screenX)
    {
        return screenX * 180224L / viewWidth;
    }
    
    public static long unscaleY(long y)
    {
        return y * 180224L / viewHeight;
    }
    
    public static int scaleByFactor(long value, long factor)
    {
        // The product is narrowed to int before dividing, so it must fit in 32 bits.
        return (int) (factor * value) / 1024;
    }
    
    /**
     * src[0] is a group count, followed by four values per group. For example, src[0] = 2 reads
     * src[1..8].
     */
    public static int[] scaleArray(short[] src, long factor)
    {
        int count = src[0] * 4;
        int[] result = new int[count];
        
        for (int i = 0; i < count; ++i)
        {
            result[i] = scaleByFactor(src[i + 1], factor);
        }
        
        return result;
    }
    
    /**
     * Gives the vector from the segment's nearest point to point: from start when before it, from
     * end when past it, otherwise its component along leftNormal. The result is a shared temporary
     * that the next call overwrites.
     */
    private static Vector2 clipEdgeEnd(Vector2 point, TiledLine segment)
    {
        Vector2.subtract(tmpPointA, point, segment.start);
        
        if (Vector2.dot(tmpPointA, segment.direction) < 0L)
        {
            return tmpPointA;
        }
        else
        {
            Vector2.subtract(tmpPointB, point, segment.end);
            
            if (Vector2.dot(tmpPointB, segment.direction) > 0L)
            {
                return tmpPointB;
            }
            else
            {
                return Vector2.project(tmpPointB, tmpPointA, segment.leftNormal);
            }
        }
    }
    
    /**
     * Keeps the tangential part of the velocity and reverses the normal part, scaled by
     * direction/1024. 1024 reflects fully, 0 slides, and 512 bounces at half speed.
     */
    private static Vector2 extrudePoint(Vector2 velocity, Vector2 normal, int direction)
    {
        tmpPointF.x = normal.y;
        tmpPointF.y = -normal.x;
        tmpPointF.length = normal.length;
        
        Vector2.project(tmpPointC, velocity, tmpPointF);
        Vector2.project(tmpPointD, velocity, normal);
        
        tmpPointD.x = -tmpPointD.x;
        tmpPointD.y = -tmpPointD.y;
        
        tmpPointE.x = tmpPointC.x + (tmpPointD.x * direction >> 10);
        tmpPointE.y = tmpPointC.y + (tmpPointD.y * direction >> 10);
        
        return tmpPointE;
    }
    
    /**
     * The marker skips segments already tested with the same value, so a segment listed in several
     * cells is handled once. Each pass needs a new marker. speed acts as the collision radius.
     */
    public static boolean sweepCollide(Mover mover, int marker, TiledLine[] segments, int count)
    {
        boolean collided = false;
        
        for (int i = 0; i < count; ++i)
        {
            TiledLine segment = segments[i];
            if (segment.lastIndex != marker)
            {
                segment.lastIndex = marker;
                
                Vector2 offset = clipEdgeEnd(mover.position, segment);
                
                if (Vector2.dot(offset, offset) <= mover.speedSquared)
                {
                    offset.updateLength();
                    // For example, speed 100 and distance 60 push the mover 40 along the offset.
                    long depth = mover.speed - offset.length;
                    lastEdge = segment;
                    mover.position.x += offset.x * depth / offset.length;
                    mover.position.y += offset.y * depth / offset.length;
                    
                    offset = extrudePoint(mover.velocity, offset, segment.limit);
                    mover.velocity.x = offset.x;
                    mover.velocity.y = offset.y;
                    collided = true;
                }
            }
        }
        
        return collided;
    }
    
    /**
     * Same test as sweepCollide but without moving the mover. It returns at the first hit, leaving
     * later segments unmarked.
     */
    public static boolean hasOverlap(Mover mover, int marker, TiledLine[] segments, int count)
    {
        boolean result = false;
        
        for (int i = 0; i < count; ++i)
        {
            TiledLine seg = segments[i];
            if (seg.lastIndex == marker) continue;
            
            seg.lastIndex = marker;
            
            Vector2 v1 = clipEdgeEnd(mover.position, seg);
            
            if (Vector2.dot(v1, v1) <= mover.speedSquared)
            {
                v1.updateLength();
                
                long diff = mover.speed - v1.length;
                if (diff >= 0L && v1.length >= 0L)
                {
                    return true;
                }
            }
        }
        
        return result;
    }
}
