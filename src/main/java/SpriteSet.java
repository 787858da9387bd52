import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared sprite definition loaded from a "/a"+N file (GameCanvas.loadSpriteSet); each Actor keeps
 * its own animation state and points at one set through spriteData.
 *
 * A set has frames (image parts plus a body box and an attack box) and animations (a list of
 * steps, each showing one frame for some ticks, plus a 5-byte action record).
 *
 * File layout, big-endian, counts unsigned:
 * <pre>
 * u8  flags             1 no images / not drawn, 2 solid body, 4 enemy side, 8 can be hit
 * u8  nImg
 * nImg x u16 imageId    index into GameCanvas.fxImages (first /i list)
 * u8  nFrames
 * nFrames x {
 *     u8  nParts
 *     nParts x { u8 slot; s16 sx; s16 sy; s16 w; s16 h; s16 dx; s16 dy }
 *     s16 body[4]       x1, y1, x2, y2 relative to the actor position
 *     s16 attack[4]     x1, y1, x2, y2 (all zero: no attack box)
 * }
 * u8  nAnims            animation ids are 0 .. nAnims-1
 * nAnims x {
 *     u8  action[5]     mask, vx, vy, vz, accel (signed); for UI sets bytes 1, 2 = box width, height
 *     u8  nSteps        at least 1
 *     nSteps x { u8 frame; u8 ticks }   ticks 0 is read as 1
 * }
 * </pre>
 * A part draws the region (sx, sy, w, h) of fxImages[imageIds[slot]] with its top-left
 * corner at (x + dx, y + dy); mirrored, at (x - dx - w, y + dy) with Sprite.TRANS_MIRROR.
 * Mirrored boxes use x1' = -x2 and x2' = -x1.
 *
 * An invisible set with K animations of one empty frame is 21 + 8K bytes:
 * 01 00 01 00, 16 x 00, K, then K x (d0 d1 d2 d3 d4 01 00 tt).
 */
public final class SpriteSet
{
    public SpriteSet()
    {

    }

    /** Set flags, see the layout above. Actors may change them at run time. */
    public int flags;

    /** Image ids of the set, copied into Actor.imageIds by Actor.loadFrames. */
    public int[] imageIds;

    /** 5 bytes per animation id: mask, vx, vy, vz, accel (UI sets: byte 1 width, byte 2 height). */
    public byte[] actionData;

    /** Part list of frame f is parts[partStart[f] .. partStart[f + 1]), 7 shorts per part. */
    private int[] partStart;
    private short[] parts;

    /** 8 shorts per frame: body x1, y1, x2, y2, then attack x1, y1, x2, y2. */
    private short[] boxes;

    private int frameCount;

    /** Steps of animation a are stepFrame/stepTicks[animStart[a] .. animStart[a + 1]). */
    private int[] animStart;
    private short[] stepFrame;
    private short[] stepTicks;

    private int animCount;

    /**
     * Reads a set in the layout of the class comment; returns this set.
     */
    public SpriteSet load(DataInputStream in) throws IOException
    {
        flags = in.readUnsignedByte();

        int nImg = in.readUnsignedByte();
        imageIds = new int[nImg];
        for (int i = 0; i < nImg; i++)
        {
            imageIds[i] = in.readUnsignedShort();
        }

        frameCount = in.readUnsignedByte();
        partStart = new int[frameCount + 1];
        boxes = new short[frameCount * 8];
        short[] buf = new short[16 * 7];
        int used = 0;
        for (int f = 0; f < frameCount; f++)
        {
            partStart[f] = used / 7;
            int nParts = in.readUnsignedByte();
            if (used + nParts * 7 > buf.length)
            {
                short[] grown = new short[(used + nParts * 7) * 2];
                System.arraycopy(buf, 0, grown, 0, used);
                buf = grown;
            }
            for (int p = 0; p < nParts; p++)
            {
                buf[used++] = (short) in.readUnsignedByte();
                for (int k = 0; k < 6; k++)
                {
                    buf[used++] = in.readShort();
                }
            }
            for (int k = 0; k < 8; k++)
            {
                boxes[f * 8 + k] = in.readShort();
            }
        }
        partStart[frameCount] = used / 7;
        parts = new short[used];
        System.arraycopy(buf, 0, parts, 0, used);

        animCount = in.readUnsignedByte();
        actionData = new byte[animCount * 5];
        animStart = new int[animCount + 1];
        short[] frames = new short[animCount * 4 + 4];
        short[] ticks = new short[frames.length];
        int steps = 0;
        for (int a = 0; a < animCount; a++)
        {
            in.readFully(actionData, a * 5, 5);
            animStart[a] = steps;
            int nSteps = in.readUnsignedByte();
            if (steps + nSteps > frames.length)
            {
                int length = (steps + nSteps) * 2;
                short[] grown = new short[length];
                System.arraycopy(frames, 0, grown, 0, steps);
                frames = grown;
                grown = new short[length];
                System.arraycopy(ticks, 0, grown, 0, steps);
                ticks = grown;
            }
            for (int s = 0; s < nSteps; s++)
            {
                frames[steps] = (short) in.readUnsignedByte();
                int t = in.readUnsignedByte();
                ticks[steps] = (short) (t < 1 ? 1 : t);
                steps++;
            }
        }
        animStart[animCount] = steps;
        stepFrame = new short[steps];
        stepTicks = new short[steps];
        System.arraycopy(frames, 0, stepFrame, 0, steps);
        System.arraycopy(ticks, 0, stepTicks, 0, steps);
        return this;
    }

    private int stepCount(int anim)
    {
        if (anim < 0 || anim >= animCount)
        {
            return 0;
        }
        return animStart[anim + 1] - animStart[anim];
    }

    /**
     * Frame shown at the given step of an animation; the step is clamped to the animation, and an
     * unknown animation (or one without steps) gives frame 0.
     */
    public int frameAt(int anim, int step)
    {
        int n = stepCount(anim);
        if (n == 0)
        {
            return 0;
        }
        if (step < 0)
        {
            step = 0;
        }
        else if (step >= n)
        {
            step = n - 1;
        }
        return stepFrame[animStart[anim] + step];
    }

    /**
     * Advances one tick. state is Actor.frameState: [0] frame shown, [1] animation id, [2] step,
     * [3] ticks spent on the step. A step is left once its ticks have passed. Returns true when
     * the animation has reached its end: a looping animation then wraps to step 0 and reports the
     * end once per pass; a non-looping one holds its last step and keeps returning true.
     * An unknown animation returns true.
     */
    public boolean advance(int[] state, boolean loop)
    {
        int anim = state[1];
        int n = stepCount(anim);
        if (n == 0)
        {
            return true;
        }
        int step = state[2];
        if (step < 0 || step >= n)
        {
            step = n - 1;
            state[2] = step;
        }
        int ticks = stepTicks[animStart[anim] + step];
        if (state[3] < ticks)
        {
            state[3]++;
        }
        if (state[3] < ticks)
        {
            return false;
        }
        if (step + 1 < n)
        {
            state[2] = step + 1;
            state[3] = 0;
            state[0] = frameAt(anim, step + 1);
            return false;
        }
        if (loop)
        {
            state[2] = 0;
            state[3] = 0;
            state[0] = frameAt(anim, 0);
        }
        return true;
    }

    /**
     * Draws a frame at (x, y) with the actor's images GameCanvas.fxImages[imageIds[slot]];
     * missing images and parts outside their image are skipped. mirror flips the frame
     * horizontally around x. preserve keeps the caller's clip and colour (restored afterwards);
     * drawing does not change them anyway, and every caller passes false.
     */
    public void draw(Graphics g, short[] imageIds, int x, int y, int frame, boolean mirror, boolean preserve)
    {
        if (frame < 0 || frame >= frameCount || imageIds == null)
        {
            return;
        }
        Image[] images = GameCanvas.fxImages;
        if (images == null)
        {
            return;
        }
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        int color = 0;
        if (preserve)
        {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            color = g.getColor();
        }
        for (int p = partStart[frame]; p < partStart[frame + 1]; p++)
        {
            int base = p * 7;
            int slot = parts[base];
            if (slot >= imageIds.length)
            {
                continue;
            }
            int id = imageIds[slot];
            if (id < 0 || id >= images.length || images[id] == null)
            {
                continue;
            }
            Image img = images[id];
            int sx = parts[base + 1];
            int sy = parts[base + 2];
            int w = parts[base + 3];
            int h = parts[base + 4];
            int dx = parts[base + 5];
            int dy = parts[base + 6];
            if (w <= 0 || h <= 0 || sx < 0 || sy < 0
                    || sx + w > img.getWidth() || sy + h > img.getHeight())
            {
                continue;
            }
            if (mirror)
            {
                g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_MIRROR, x - dx - w, y + dy,
                        Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x + dx, y + dy,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (preserve)
        {
            g.setClip(clipX, clipY, clipW, clipH);
            g.setColor(color);
        }
    }

    /**
     * Body box coordinate idx (0 x1, 1 y1, 2 x2, 3 y2) of a frame, relative to the actor
     * position; flip mirrors it around x = 0. An unknown frame or idx gives 0.
     */
    public int bodyCoord(int frame, int idx, boolean flip)
    {
        return boxCoord(frame, 0, idx, flip);
    }

    /**
     * Attack box coordinate idx (0 x1, 1 y1, 2 x2, 3 y2), as bodyCoord.
     */
    public int attackCoord(int frame, int idx, boolean flip)
    {
        return boxCoord(frame, 4, idx, flip);
    }

    private int boxCoord(int frame, int box, int idx, boolean flip)
    {
        if (frame < 0 || frame >= frameCount || idx < 0 || idx > 3)
        {
            return 0;
        }
        int base = frame * 8 + box;
        if (flip)
        {
            if (idx == 0)
            {
                return -boxes[base + 2];
            }
            if (idx == 2)
            {
                return -boxes[base];
            }
        }
        return boxes[base + idx];
    }
}
