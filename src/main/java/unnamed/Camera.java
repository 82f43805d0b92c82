/*
 * Fits a square play view onto the screen and converts between world units, where 180224 spans the
 * view, and pixels. setup must run first. It sets the view rectangle, optional strips above and
 * below, and positions for score, lives and shots. The rest handles round movers against line
 * segments: nearestOffset finds the vector from a segment to the mover, collide pushes the mover
 * out and reflects its velocity, and overlaps only tests. Intermediate vectors live in shared
 * static scratch fields, so each returned vector is overwritten by the next call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Camera
{
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * True on tall screens with at least 28 spare rows; scoreY then sits in the top strip.
     */
    public static boolean topStrip;
    /**
     * Assigned only in the strip layouts and copied into barHeight.
     */
    public static int overflowOffset;
    /**
     * True on tall screens with at least 14 spare rows; it adds 16 rows below the view to
     * bottomLimit.
     */
    public static boolean bottomStrip;
    public static int bottomY;
    public static int barHeight;
    public static int bottomLimit;
    public static int menuY;
    public static int livesY;
    public static int livesX;
    public static int livesSpacing;
    /**
     * Eight-entry rows set by setup; topTiles is the same array as bottomTiles, so a change to one
     * shows in both.
     */
    public static int[] bottomTiles;
    public static int[] topTiles;
    public static int[] altTiles;
    public static int scoreX;
    public static int scoreY;
    public static int shotsX;
    public static int shotsY;
    /**
     * setup does not reset this value. Only its wide branch assigns it.
     */
    public static int stripOffset = 0;
    /**
     * Scratch vectors shared by nearestOffset and reflect.
     */
    public static Vector2 tmpPointA = new Vector2();
    public static Vector2 tmpPointB = new Vector2();
    public static Vector2 tmpPointC = new Vector2();
    public static Vector2 tmpPointD = new Vector2();
    public static Vector2 tmpPointE = new Vector2();
    public static Vector2 tmpPointF = new Vector2();
    /**
     * The last segment collide hit; collide sets it but never clears it.
     */
    public static TiledLine pendingLine = null;

    public static void setup(int screenWidth, int screenHeight)
    {
        topStrip = false;
        bottomStrip = false;
        
        // Wide or square screens: the view is a square the height of the screen, centered
        // horizontally.
        if (screenWidth >= screenHeight)
        {
            viewWidth = screenHeight;
            viewHeight = screenHeight;
            // For example, a 320x240 screen gives a 240 view at viewX 40.
            viewX = screenWidth - viewWidth >> 1;
            viewY = 0;
        }
        else
        {
            // Tall screens: the view is a square the width of the screen, with the spare rows
            // placed by the cases below.
            viewWidth = screenWidth;
            viewHeight = screenWidth;
            viewX = 0;
            int extra = screenHeight - viewHeight;
            // Fewer than 14 spare rows just centers the view.
            if (extra < 14)
            {
                viewY = extra >> 1;
            }
            else
            {
                bottomStrip = true;
                
                // From 14 to 27 spare rows the view moves up to leave 16 rows for the bottom
                // strip; for example, extra 20 gives viewY 2.
                if (extra < 28)
                {
                    viewY = extra - 16 >> 1;
                    overflowOffset = viewY;
                }
                else
                {
                    topStrip = true;
                    viewY = extra >> 1;
                    // For example, extra 28 gives viewY 14 and overflow -2. That halves to -1,
                    // so stripOffset is 1.
                    overflowOffset = viewY - 16;
                    
                    if (overflowOffset < 0)
                    {
                        overflowOffset /= 2;
                        stripOffset = -overflowOffset;
                    }
                }
            }
        }
        
        // For example, a 240x320 screen gives extra 80, viewY 40, overflowOffset 24, bottomY 280,
        // bottomLimit 296, scoreY 31, livesY 293 and shotsY 288.
        bottomY = viewY + viewHeight;
        // barHeight copies overflowOffset, which keeps its earlier value in layouts that do not
        // assign it.
        barHeight = overflowOffset;
        bottomLimit = bottomY + (bottomStrip ? 16 : 0);
        bottomLimit -= stripOffset;
        bottomY -= stripOffset;
        bottomTiles = new int[]
        {
            0, 1, 2, 2, 2, 2, 3, 0
        };
        topTiles = bottomTiles;
        altTiles = new int[]
        {
            0, 0, 0, 0, 0, 0, 0, 0
        };
        scoreX = viewX + viewWidth / 2;
        scoreY = topStrip ? barHeight + 7 : viewY + 1;
        
        long factor;
        if (bottomStrip)
        {
            livesY = bottomLimit - 3;
            shotsY = bottomLimit - 7 - 1;
            factor = 750L;
        }
        else
        {
            shotsY = viewY + viewHeight - 1;
            livesY = shotsY;
            factor = 700L;
        }
        
        // shotsX is factor/1024 of GameUtil.width, 750 with the bottom strip and 700 without. For
        // example, width 240 with the strip gives 175.
        shotsX = scale(factor, GameUtil.width);
        livesX = viewX + viewWidth - 2;
    }
    
    public static void clipView(Graphics g)
    {
        // Replaces any earlier clip with the view rectangle.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.clipRect(viewX, viewY, viewWidth, viewHeight);
    }
    
    public static int toScreenX(long value)
    {
        // 180224 world units map to the full view, so 90112 with viewWidth 240 gives 120; the long
        // product keeps large values from overflowing.
        return (int) (value * viewWidth / 180224L);
    }
    
    public static int toScreenY(long value)
    {
        return (int) (value * viewHeight / 180224L);
    }
    
    public static long toWorldX(long screenX)
    {
        // The inverse of toScreenX: pixel 120 with viewWidth 240 gives 90112. Both directions
        // truncate, so a round trip can differ from where it started.
        return screenX * 180224L / viewWidth;
    }
    
    public static long toWorldY(long y)
    {
        return y * 180224L / viewHeight;
    }
    
    public static int scale(long value, long factor)
    {
        // Multiplies by factor/1024; the product is cast to int before the division, so it must
        // fit in an int.
        return (int) (factor * value) / 1024;
    }
    
    public static int[] scaleAll(short[] src, long factor)
    {
        // src[0] counts groups of four values that follow it; for example, src[0] 2 scales src[1]
        // to src[8] into an eight-entry array.
        int count = src[0] * 4;
        int[] result = new int[count];
        
        for (int i = 0; i < count; ++i)
        {
            result[i] = scale(src[i + 1], factor);
        }
        
        return result;
    }
    
    private static Vector2 nearestOffset(Vector2 point, TiledLine segment)
    {
        // The result is the vector from the segment's nearest point to point, returned in
        // tmpPointA or tmpPointB.
        Vector2.subtract(tmpPointA, point, segment.start);
        
        // Behind the start, the nearest point is the start itself.
        if (Vector2.dot(tmpPointA, segment.direction) < 0L)
        {
            return tmpPointA;
        }
        else
        {
            Vector2.subtract(tmpPointB, point, segment.end);
            
            // Past the end, the nearest point is the end itself.
            if (Vector2.dot(tmpPointB, segment.direction) > 0L)
            {
                return tmpPointB;
            }
            else
            {
                // Between the ends, only the part of the start offset along the segment's normal
                // is kept, written into tmpPointB.
                return Vector2.project(tmpPointB, tmpPointA, segment.leftNormal);
            }
        }
    }
    
    /**
     * Keeps the tangential part of the velocity and reverses the normal part, scaled by
     * bounce/1024. 1024 reflects fully, 0 slides, and 512 bounces at half speed.
     */
    private static Vector2 reflect(Vector2 velocity, Vector2 normal, int bounce)
    {
        // tmpPointF is the normal turned a quarter turn with the same length, so tmpPointC gets
        // the part of the velocity along the surface.
        tmpPointF.x = normal.y;
        tmpPointF.y = -normal.x;
        tmpPointF.length = normal.length;
        
        Vector2.project(tmpPointC, velocity, tmpPointF);
        Vector2.project(tmpPointD, velocity, normal);
        
        tmpPointD.x = -tmpPointD.x;
        tmpPointD.y = -tmpPointD.y;
        
        tmpPointE.x = tmpPointC.x + (tmpPointD.x * bounce >> 10);
        tmpPointE.y = tmpPointC.y + (tmpPointD.y * bounce >> 10);
        
        return tmpPointE;
    }
    
    /**
     * The marker skips segments already tested with the same value, so a segment listed in several
     * cells is handled once. Each pass needs a new marker. radius is the collision radius.
     */
    public static boolean collide(Mover mover, int marker, TiledLine[] segments, int count)
    {
        boolean collided = false;
        
        for (int i = 0; i < count; ++i)
        {
            TiledLine segment = segments[i];
            // Each segment is marked before it is tested, so it counts as handled even if it
            // misses.
            if (segment.marker != marker)
            {
                segment.marker = marker;
                
                Vector2 offset = nearestOffset(mover.position, segment);
                
                // Squared distances avoid a square root until a hit is found.
                if (Vector2.dot(offset, offset) <= mover.radiusSquared)
                {
                    offset.updateLength();
                    // For example, radius 100 and distance 60 push the mover 40 along the offset.
                    long depth = mover.radius - offset.length;
                    pendingLine = segment;
                    mover.position.x += offset.x * depth / offset.length;
                    mover.position.y += offset.y * depth / offset.length;
                    
                    // The push direction serves as the surface normal for the bounce.
                    offset = reflect(mover.velocity, offset, segment.bounce);
                    mover.velocity.x = offset.x;
                    mover.velocity.y = offset.y;
                    // Later segments are still tested, so one call can resolve several contacts.
                    collided = true;
                }
            }
        }
        
        return collided;
    }
    
    /**
     * Same test as collide but without moving the mover. It returns at the first hit, leaving
     * later segments unmarked.
     */
    public static boolean overlaps(Mover mover, int marker, TiledLine[] segments, int count)
    {
        for (int i = 0; i < count; ++i)
        {
            TiledLine seg = segments[i];
            if (seg.marker == marker) continue;
            
            seg.marker = marker;
            
            Vector2 offset = nearestOffset(mover.position, seg);
            
            if (Vector2.dot(offset, offset) <= mover.radiusSquared)
            {
                offset.updateLength();
                
                if (mover.radius - offset.length >= 0L && offset.length >= 0L)
                {
                    return true;
                }
            }
        }
        
        return false;
    }
}
