/*
 * Plays sprite animations cut from one horizontal image strip, where region r spans
 * frameOffsets[r] to frameOffsets[r + 1] and its visible rows start at frameBases[r]. load fills
 * the tables through readData and attaches the image. setSequence picks a row of frame ids, update
 * steps through it by tick counts and follows jumpTargets when a row ends, and setFrame turns each
 * frame id into width, height and draw position. moveTo, place, moveBy and setTransform change
 * position or mirroring, and each change to a visible sprite sets dirty, which drawClipped clears
 * after painting. A frame shows either one region or two stacked regions.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    /**
     * Region boundaries along the image's x axis: region r covers frameOffsets[r] up to
     * frameOffsets[r + 1].
     */
    public short[] frameOffsets;
    /**
     * Top row of each region's visible pixels; rows above it are clipped away when drawing.
     */
    public short[] frameBases;
    /**
     * Per frame id: [0] type and [1] first region. Two-part types add [2] second region, [3] and
     * [4] x offsets of the parts and [5] rows of overlap taken off the height. Type 2 also has [6]
     * and [7], flags that invert the mirroring of each part.
     */
    public short[][] frames;
    /**
     * Per frame id, the x and y offsets added to x and y to get drawX and drawY.
     */
    public short[][] anchors;
    /**
     * Starts at -1, so the first setFrame always counts as a change.
     */
    public int frame = -1;
    public int sequence = -1;
    public int sequenceRow = -1;
    /**
     * Rows of frame ids; a sequence plays one row from position 0 to its end.
     */
    public short[][] sequences;
    /**
     * Tick duration for each row and position, copied into frameTime by updateFrame.
     */
    public short[][] frameDurations;
    /**
     * frameTicks counts ticks spent on the current frame; update steps on once it reaches
     * frameTime.
     */
    public int frameTicks;
    public int frameTime;
    public int position;
    /**
     * Per sequence id: [0] row in sequences and frameDurations, [1] mirror flag.
     */
    public short[][] sequenceLinks;
    /**
     * Per sequence id, the sequences that can follow it; entry 0 is taken when a row ends with no
     * pendingJump.
     */
    public short[][] jumpTargets;
    /**
     * Index into the current sequence's jumpTargets, used once when the row ends and then set back
     * to -1; nothing here sets it otherwise.
     */
    public int pendingJump = -1;
    /**
     * Set when a visible sprite changes frame, place or mirroring, or when visibility toggles;
     * only drawClipped clears it.
     */
    public boolean dirty;
    public short[] sequenceInfo;
    public boolean visible = false;
    public Image image;
    public int x;
    public int y;
    public int drawX;
    public int drawY;
    public int width;
    public int height;
    /**
     * Width that mirrored anchors are measured against in updateX; reset is the only method here
     * that sets it.
     */
    public int fullWidth;
    /**
     * lastX, lastWidth and lastHeight keep the position and size from the most recent draw.
     */
    public int lastX;
    public int lastWidth;
    public int lastHeight;
    /**
     * 0 draws as is and 2 mirrors horizontally.
     */
    public int flipMode = 0;
    /**
     * frameTop is the top row of the first region, secondTop that of the second region.
     */
    public int frameTop;
    public int secondTop;
    public int imageHeight;
    public short[] state;
    /**
     * The frames entry of the current frame id, read by drawClipped.
     */
    public short[] currentAnimation;
    
    public final void setImage(Image image)
    {
        this.image = image;
        
        if (this.image != null)
        {
            this.imageHeight = this.image.getHeight();
            // With a single region the strip's right edge is the image width, so the second
            // boundary is taken from the image.
            if (this.frameOffsets.length == 2)
            {
                this.frameOffsets[1] = (short) this.image.getWidth();
            }
        }
    }
    
    public final void reset()
    {
        // Mirrored anchors use fullWidth, so calling this after setFrame ties mirroring to that
        // frame's width.
        this.fullWidth = this.width;
    }
    
    public static Animation load(int resourceId, int imageResourceId)
    {
        Animation sprite = new Animation();
        
        // Any exception is dropped and the sprite is returned as far as it got filled.
        try
        {
            GameUtil.resources.open(resourceId);
            sprite.readData(GameUtil.resources);
            
            // A negative image id leaves image null, so one must be supplied through setImage or
            // copyFrom before drawing.
            if (imageResourceId >= 0)
            {
                sprite.setImage(GameUtil.resources.loadRawImage(imageResourceId));
            }
        }
        catch (Exception e)
        {
        }
        
        return sprite;
    }
    
    public final void setFrame(int animationId)
    {
        // A negative id hides the sprite and sets frame to 0 without recomputing geometry.
        if (animationId < 0)
        {
            this.setActive(false);
            this.frame = 0;
            return;
        }
        
        if (!this.visible)
        {
            this.setActive(true);
            
            // When a hidden sprite is shown again with the same id, bumping frame forces
            // the branch below to recompute geometry.
            if (this.frame == animationId)
            {
                ++this.frame;
            }
        }
        
        // Geometry is recomputed only when the id changes, so repeating the same id costs nothing.
        if (this.frame != animationId)
        {
            this.frame = animationId;
            
            if (this.visible)
            {
                this.dirty = true;
            }
            
            this.currentAnimation = this.frames[animationId];
            short[] animation = this.currentAnimation;
            int animationType = animation[0];
            int region = animation[1];
            
            switch (animationType)
            {
                // One-region frames: width is the region's width and height runs from frameTop to
                // the image bottom. For example, boundaries 0, 16 and 40 give region 1 a width of
                // 24.
                case 0:
                case 4:
                    this.frameTop = this.frameBases[region];
                    this.width = this.frameOffsets[region + 1] - this.frameOffsets[region];
                    this.height = this.imageHeight - this.frameTop;
                    break;
                // Two-part frames: width is the wider part including its x offset, and height is
                // both part heights less the overlap in animation[5]. For example, imageHeight 40,
                // frameTop 10, secondTop 5 and overlap 3 give 30 + 35 - 3 = 62.
                case 1:
                case 2:
                case 5:
                case 6:
                    int firstWidth = this.frameOffsets[region + 1] - this.frameOffsets[region] + animation[3];
                    this.frameTop = this.frameBases[region];
                    region = animation[2];
                    this.secondTop = this.frameBases[region];
                    int secondWidth = this.frameOffsets[region + 1] - this.frameOffsets[region] + animation[4];
                    this.width = firstWidth > secondWidth ? firstWidth : secondWidth;
                    this.height = 2 * this.imageHeight - this.secondTop - this.frameTop - animation[5];
                    break;
                case 3:
            }
            
            // The cached draw position depends on the new frame's anchors and height, so it is
            // recomputed after the size.
            this.updateX();
            this.updateY();
        }
    }
    
    /**
     * Without duration tables, frameTime keeps its previous value.
     */
    private void updateFrame()
    {
        if (this.frameDurations != null)
        {
            this.frameTime = this.frameDurations[this.sequenceRow][this.position];
            // Resets the tick count so the new frame gets its full duration.
            this.frameTicks = 0;
        }
    }
    
    private void updateX()
    {
        boolean flipped = this.flipMode == 2;
        // When mirrored, the anchor is measured from the right. For example, fullWidth 30,
        // width 20 and anchor 4 give an offset of 6.
        this.drawX = this.x + (flipped ? this.fullWidth - this.width - this.anchors[this.frame][0] : this.anchors[this.frame][0]);
    }
    
    private void updateY()
    {
        boolean centered = this.sequenceInfo != null && this.sequenceInfo[0] == 1;
        // With sequenceInfo[0] == 1, y is the bottom edge and the frame is drawn above it.
        this.drawY = this.y - (centered ? this.height : 0) + this.anchors[this.frame][1];
    }
    
    /**
     * A negative id stops advancing, and -2 also hides the sprite. state[0] selects the
     * row in sequences and frameDurations. A nonzero state[1] mirrors the sprite.
     */
    public final void setSequence(int sequenceId)
    {
        if (sequenceId >= 0)
        {
            this.state = this.sequenceLinks[sequenceId];
            this.sequence = sequenceId;
            this.sequenceRow = this.state[0];
            this.position = 0;
            this.setFrame(this.sequences[this.sequenceRow][this.position]);
            this.updateFrame();
            
            if (this.state[1] == 0)
            {
                this.setTransform(0);
            }
            else
            {
                this.setTransform(2);
            }
        }
        else
        {
            if (sequenceId == -2)
            {
                this.setActive(false);
            }
            
            // A negative id stays in sequence, which makes update and trigger do nothing until a
            // valid sequence is set.
            this.sequence = sequenceId;
        }
    }
    
    private void setActive(boolean active)
    {
        // Only a real change of visibility marks the sprite dirty.
        if (this.visible != active)
        {
            this.visible = active;
            this.dirty = true;
        }
    }
    
    public final boolean trigger(int jumpIndex)
    {
        // Jumps at once to jumpTargets[sequence][jumpIndex]. A target equal to the current
        // sequence is allowed and restarts it from position 0.
        return this.trigger(jumpIndex, false);
    }
    
    // skipSelf rejects a jump that leads back into the current sequence
    private boolean trigger(int jumpIndex, boolean skipSelf)
    {
        // Fails when no sequence is running or the index is past this sequence's list; a negative
        // target also fails and leaves the sequence running.
        if (this.sequence >= 0 && this.jumpTargets[this.sequence].length > jumpIndex)
        {
            short target = this.jumpTargets[this.sequence][jumpIndex];
            if (target >= 0 && (!skipSelf || target != this.sequence))
            {
                this.setSequence(target);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * The argument is used as a frame number. position is set one before it, and a
     * full-duration advance steps onto it, but only while a sequence is active.
     */
    public final void setTime(int frameNumber)
    {
        this.position = frameNumber - 1;
        this.update(this.frameTime);
    }
    
    /**
     * Adds delta ticks and steps at most one frame. It returns the sequence id afterwards, so a
     * caller can see when a row ended and another sequence, or a negative stop id, took over.
     */
    public final int update(int delta)
    {
        if (this.sequence >= 0)
        {
            this.frameTicks += delta;
            
            // A delta larger than frameTime still steps only one frame, and the excess ticks
            // are dropped.
            if (this.frameTicks >= this.frameTime)
            {
                this.frameTicks = 0;
                ++this.position;
                
                // Past the row's end the next sequence starts at position 0; otherwise the row's
                // next frame id is shown and timed.
                if (this.position >= this.sequences[this.sequenceRow].length)
                {
                    if (this.pendingJump != -1)
                    {
                        short target = this.jumpTargets[this.sequence][this.pendingJump];
                        
                        // A negative pending target falls back to the default entry 0 instead of
                        // stopping.
                        if (target >= 0)
                        {
                            this.setSequence(target);
                        }
                        else
                        {
                            this.setSequence(this.jumpTargets[this.sequence][0]);
                        }
                        
                        this.pendingJump = -1;
                    }
                    else
                    {
                        this.setSequence(this.jumpTargets[this.sequence][0]);
                    }
                }
                else
                {
                    this.setFrame(this.sequences[this.sequenceRow][this.position]);
                    this.updateFrame();
                }
            }
        }
        
        return this.sequence;
    }
    
    private void readData(ResourceReader reader)
    {
        try
        {
            // The tables are read in this fixed order, so the resource must store them in the same
            // order.
            this.frameOffsets = reader.readShorts(2);
            this.frameBases = reader.readShorts(1);
            this.frames = reader.readShortMatrix(1);
            this.anchors = reader.readShortMatrix(1);
            this.sequences = reader.readShortMatrix(1);
            this.frameDurations = reader.readShortMatrix(2);
            this.sequenceLinks = reader.readShortMatrix(1);
            this.jumpTargets = reader.readShortMatrix(1);
            this.sequenceInfo = reader.readShorts(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public final void copyFrom(Animation other)
    {
        // The other sprite's tables and image are shared by reference, but position, frame and
        // sequence are not copied, so both sprites can play separately from the same data.
        this.frameOffsets = other.frameOffsets;
        this.frameBases = other.frameBases;
        this.frames = other.frames;
        this.anchors = other.anchors;
        this.sequences = other.sequences;
        this.frameDurations = other.frameDurations;
        this.sequenceLinks = other.sequenceLinks;
        this.jumpTargets = other.jumpTargets;
        this.sequenceInfo = other.sequenceInfo;
        this.setImage(other.image);
    }
    
    public final void moveTo(int newX, int newY)
    {
        this.x = newX;
        this.y = newY;
        // drawX and drawY are cached, so every position change must recompute them.
        this.updateX();
        this.updateY();
        
        if (this.visible)
        {
            this.dirty = true;
        }
    }
    
    public final void place(int targetX, int targetY, int alignment)
    {
        // Subtracts GameUtil's offsets for the current width, height and alignment from the target
        // point.
        this.moveTo(targetX - GameUtil.alignedOffsetX(this.width, alignment), targetY - GameUtil.alignedOffsetY(this.height, alignment));
    }
    
    public final void moveBy(int deltaX, int deltaY)
    {
        this.moveTo(this.x + deltaX, this.y + deltaY);
    }
    
    public final void setTransform(int newFlipMode)
    {
        if (this.flipMode != newFlipMode)
        {
            this.flipMode = newFlipMode;
            // Only the x position depends on mirroring, so y is left as it is.
            this.updateX();
            
            if (this.visible)
            {
                this.dirty = true;
            }
        }
    }
    
    public static void drawTransformed(Image image, Graphics graphics, int x, int y, int align, int flip)
    {
        // The unflipped case draws through plain Graphics without DirectGraphics.
        if (flip == 0)
        {
            graphics.drawImage(image, x, y, align);
            return;
        }
        
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Any flip value other than 0 or 2 draws unmirrored.
        directGraphics.drawImage(image, x, y, align, flip == 2 ? DirectGraphics.FLIP_HORIZONTAL : 0);
    }
    
    public final void draw(Graphics g)
    {
        this.drawClipped(g, 0, 0, GameUtil.width, GameUtil.height, 0, 0);
    }
    
    public final void drawClipped(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int outX, int outY)
    {
        // Hidden sprites draw nothing and leave dirty as it is.
        if (!this.visible)
        {
            return;
        }
        
        // The sprite is shifted by clipX - outX and clipY - outY; for example, clipX 10 with outX
        // 0 moves it 10 pixels right.
        int drawX = clipX - outX + this.drawX;
        int drawY = clipY - outY + this.drawY;
        int frameH = this.imageHeight;
        int regionIndex = this.currentAnimation[1];
        int frameW = this.frameOffsets[regionIndex + 1] - this.frameOffsets[regionIndex];
        // Starts from the caller's clip, and each part then narrows it to its own region box so
        // only that region of the strip shows.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        this.lastX = this.drawX;
        this.lastWidth = this.width;
        this.lastHeight = this.height;
        int imageW = this.image.getWidth();
        int animationType = this.currentAnimation[0];
        int flip = this.flipMode;
        
        switch (animationType)
        {
            case 0:
            case 4:
                g.clipRect(drawX, drawY, frameW, this.lastHeight);
                
                // Type 4 draws with the opposite of flipMode.
                if (animationType == 4)
                {
                    flip = this.flipMode == 2 ? 0 : 2;
                }
                
                if (flip == 2)
                {
                    // The whole image is flipped, so the position is counted from the region's
                    // right edge. For example, with image width 100 and region 30..50, the image
                    // goes at drawX - 50 and the flipped region lands at drawX.
                    GameUtil.directGraphics.drawImage(this.image, drawX - imageW + this.frameOffsets[regionIndex + 1], drawY - this.frameTop, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                else
                {
                    // Shifts the image so the region's left edge and frameTop row land at drawX
                    // and drawY.
                    g.drawImage(this.image, drawX - this.frameOffsets[regionIndex], drawY - this.frameTop, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 1:
            case 2:
            case 5:
            case 6:
                if (animationType == 2 && this.currentAnimation[6] == 1)
                {
                    flip = this.flipMode == 2 ? 0 : 2;
                }
                
                // When mirrored, the first part's x offset counts from the right side of the frame
                // box. For example, width 40, part width 24 and offset 4 put it at drawX + 12.
                int leftStartX = this.flipMode == 2 ? drawX + this.width - frameW - this.currentAnimation[3] : drawX + this.currentAnimation[3];
                g.clipRect(leftStartX, drawY, frameW, frameH - this.frameTop);
                
                if (flip == 2)
                {
                    GameUtil.directGraphics.drawImage(this.image, leftStartX - imageW + this.frameOffsets[regionIndex + 1], drawY - this.frameTop, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                else
                {
                    g.drawImage(this.image, leftStartX - this.frameOffsets[regionIndex], drawY - this.frameTop, Graphics.TOP | Graphics.LEFT);
                }
                
                regionIndex = this.currentAnimation[2];
                frameW = this.frameOffsets[regionIndex + 1] - this.frameOffsets[regionIndex];
                // Goes back to the caller's clip, since the first part's clipRect narrowed it.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                // The second part's flip starts again from flipMode, not from the first part's
                // choice.
                flip = this.flipMode;
                
                if (animationType == 2 && this.currentAnimation[7] == 1)
                {
                    flip = this.flipMode == 2 ? 0 : 2;
                }
                
                int rightStartX = this.flipMode == 2 ? drawX + this.width - frameW - this.currentAnimation[4] : drawX + this.currentAnimation[4];
                // The second part is bottom-aligned within height.
                g.clipRect(rightStartX, drawY + this.height - frameH + this.secondTop, frameW, frameH - this.secondTop);
                
                if (flip == 2)
                {
                    GameUtil.directGraphics.drawImage(this.image, rightStartX - imageW + this.frameOffsets[regionIndex + 1], drawY + this.height - frameH, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                else
                {
                    g.drawImage(this.image, rightStartX - this.frameOffsets[regionIndex], drawY + this.height - frameH, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 3:
        }
        
        // Reached for type 3 as well, which draws nothing.
        this.dirty = false;
    }
}
