/*
 * Runs the game's frame loop and offers static helpers for drawing, sound, random numbers,
 * fixed-point math, index stepping and a single saved record. run asks for a repaint about every
 * 70 ms until stop is called, then ends the MIDlet. Each paint first shows a loading image while
 * StartScreen loads, then hands state updates and drawing to StartScreen every frame. Key events
 * are buffered in static fields and handed to one frame at a time. The draw helpers use the
 * Graphics and the shared Sprite stored by paint, so they work only once paint has run, and
 * readPacked and writePacked need loadRecords to have filled recordData.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class MainCanvas
    extends FullCanvas
    implements Runnable
{

    /**
     * Small plain system font, set on the Graphics at every paint.
     */
    static final Font font = Font.getFont(0, 0, 8);

    /**
     * The key delivered to the current frame; 0xfffffff means no key.
     */
    public static int frameKey;
    /**
     * Last pressed key, kept until a release is seen after a frame, so screens can read it as
     * held.
     */
    public static int keyPressed;
    private static int releasedKey;
    /**
     * Frames painted since the last key press.
     */
    public static int idleFrames;
    private static int pendingKey;
    private StartScreen screen;
    private static boolean stopped;
    /**
     * Zero or more while loading; paint switches to the game branch once it is set to -100.
     */
    private int loadPhase;
    public static Graphics graphics;
    private static Sprite sprite;
    private static Image spriteImage;
    private int frameTick;
    private Image loadedImage;
    private static SoundPlayer currentSound;
    private static boolean soundLooping;
    private static boolean hidden;
    /**
     * Sound switch: zero makes playLoop and playOnce return at once and blocks the resume in
     * paint.
     */
    static int enabled = 80;
    private static Random random;
    /**
     * Save buffer of 2362 bytes, filled by loadRecords.
     */
    private static byte recordData[];

    public MainCanvas()
    {
        loadPhase = 0;
        screen = new StartScreen(this);
        frameKey = 0xfffffff;
        keyPressed = 0xfffffff;
        releasedKey = 0xfffffff;
        pendingKey = 0xfffffff;
        idleFrames = 0;
        stopped = false;
        random = new Random(System.currentTimeMillis());
    }

    public static void stop()
    {
        stopped = true;
    }

    public synchronized void run()
    {
        try
        {
            long frameEnd;
            do
            {
                if(stopped)
                    break;
                // Waits by yielding until the deadline, so each pass lasts at least 70 ms; repaint
                // only queues a paint and does not wait for it.
                frameEnd = System.currentTimeMillis() + 70L;
                repaint();
                for(; frameEnd > System.currentTimeMillis(); Thread.yield());
            } while(true);
        }
        catch(Exception e) { }
        // Reached when stop is called or the loop throws.
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify()
    {
    }

    /**
     * stopSound() clears currentSound and soundLooping, so both are restored after stopping. With
     * hidden set, the next paint restarts the loop.
     */
    protected final void hideNotify()
    {
        hidden = true;
        screen.pause();
        if(soundLooping)
        {
            SoundPlayer replay = currentSound;
            stopSound();
            currentSound = replay;
            soundLooping = true;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // pendingKey is taken by a single frame only, while keyPressed stays set until a release
        // is handled.
        pendingKey = keyCode;
        keyPressed = keyCode;
        idleFrames = 0;
    }

    protected final void keyReleased(int keyCode)
    {
        // Only recorded here; paint clears keyPressed after the next frame, so even a quick tap is
        // seen for one frame.
        releasedKey = keyCode;
    }

    public final void paint(Graphics g)
    {
        graphics = g;
        // The shared Sprite gets a 10x10 placeholder image; every helper swaps its own image in
        // and puts this one back.
        if(sprite == null)
        {
            spriteImage = Image.createImage(10, 10);
            sprite = new Sprite(spriteImage);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        if(loadPhase < 0)
        {
            screen.updateState();
            // Only a loop started by playLoop sets soundLooping, so only looped sound resumes after
            // the canvas was hidden.
            if(enabled != 0 && currentSound != null && soundLooping && hidden)
                playLoop(currentSound);
            // Copying and then clearing pendingKey hands each press to exactly one frame.
            frameKey = pendingKey;
            pendingKey = 0xfffffff;
            screen.paint(graphics);
            idleFrames++;
            // The release takes effect only after the frame is painted, so a press is always seen
            // for at least that frame.
            if(releasedKey != 0xfffffff)
            {
                releasedKey = 0xfffffff;
                keyPressed = 0xfffffff;
            }
            frameTick++;
            // frameTick runs from 0 to 679, so the collector is asked to run every 680 frames,
            // about 47.6 s at 70 ms a frame.
            frameTick %= 680;
            if(frameTick == 0)
                System.gc();
        } else
        {
            try
            {
                if(loadedImage == null)
                {
                    BinImageBank loadbin = new BinImageBank('l', 0, 0);
                    loadedImage = loadbin.readImage();
                    loadbin.close();
                }
                fillScreen(0xffffff);
                // Anchor 3 is HCENTER|VCENTER, which puts the image at the middle of the 240x320
                // area.
                graphics.drawImage(loadedImage, 120, 160, 3);
                // StartScreen.animFrame serves as the loading counter: loading runs in the paint
                // where it is 1, and counting goes on until it passes 20.
                if(StartScreen.animFrame == 1)
                {
                    screen.load();
                    screen.loadImages();
                }
                if(++StartScreen.animFrame > 20)
                {
                    // Sets state 7 and leaves the loading branch; the loading image is released.
                    screen.setNextState(7);
                    loadedImage = null;
                    loadPhase = -100;
                }
            }
            catch(Exception e) { }
            // Key presses made during loading are thrown away.
            pendingKey = 0xfffffff;
        }
    }

    public static void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void drawSprite(Image image, int x, int y, int transform)
    {
        // The sprite's image and transform are restored right after painting, so the next helper
        // starts from the placeholder with no transform.
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setImage(spriteImage, 10, 10);
        sprite.setTransform(0);
    }

    // Draws the image mirrored horizontally, positioned by the Graphics anchor bits.
    public static void drawMirrored(Image img, int x, int y, int anchor)
    {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(img, imgWidth, imgHeight);
        // Masks the HCENTER (1), LEFT (4) and RIGHT (8) bits; for example, width 30 with anchor 1
        // at x 100 gives a left edge of 85, and any other mix leaves x as the left edge.
        switch(anchor & 0xd)
        {
        case 1:
            drawX -= imgWidth >> 1;
            break;

        case 8:
            drawX -= imgWidth;
            break;
        }
        // Masks VCENTER (2), TOP (16) and BOTTOM (32); height 20 with BOTTOM at y 50 gives a top
        // edge of 30.
        switch(anchor & 0x32)
        {
        case 2:
            drawY -= imgHeight >> 1;
            break;

        case 32:
            drawY -= imgHeight;
            break;
        }
        // Transform 2 is TRANS_MIRROR.
        sprite.setTransform(2);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(spriteImage, 10, 10);
        sprite.setTransform(0);
    }

    // Draws the image flipped vertically, always centred on (x, y).
    public static void drawFlippedVertical(Image img, int x, int y, int anchor)
    {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(img, imgWidth, imgHeight);
        // Transform 1 is TRANS_MIRROR_ROT180, which gives the vertical flip.
        sprite.setTransform(1);
        drawX -= imgWidth >> 1;
        drawY -= imgHeight >> 1;
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(spriteImage, 10, 10);
        sprite.setTransform(0);
    }

    public static void playLoop(SoundPlayer player)
    {
        if(enabled == 0)
            return;
        // Any current sound is stopped first, so passing null just stops the sound.
        stopSound();
        if(player == null)
            return;
        try
        {
            // currentSound and soundLooping are set only when prepare returns true; on failure
            // both stay cleared.
            if(player.prepare())
            {
                player.playLooped();
                currentSound = player;
                soundLooping = true;
                // Clearing hidden tells paint the loop is running again, so it is not restarted.
                hidden = false;
            }
        }
        catch(Exception e) { }
    }

    public static void playOnce(SoundPlayer player)
    {
        if(enabled == 0)
            return;
        stopSound();
        if(player == null)
            return;
        try
        {
            if(player.prepare())
            {
                player.playOnce();
                // soundLooping stays false here, so a one-shot sound is not resumed after the
                // canvas was hidden.
                currentSound = player;
            }
        }
        catch(Exception e) { }
    }

    public static void stopSound()
    {
        if(currentSound != null)
        {
            try
            {
                currentSound.stop();
            }
            catch(Exception e) { }
            currentSound = null;
        }
        soundLooping = false;
    }

    public static int randomInt(int low, int high)
    {
        int raw = Math.abs(random.nextInt());
        // Both ends count: randomInt(3, 5) gives range 3, a remainder from 0 to 2, and a result
        // from 3 to 5; high must be at least low, because a range of zero would divide by zero.
        int range = (high - low) + 1;
        int value = raw;
        value %= range;
        value += low;
        return value;
    }

    // Bitwise integer square root of the value scaled by 2^20 (fixed point).
    static final long fixedSqrt(long value)
    {
        // Scaling by 2^20 gives the root 10 fraction bits: value 4 returns 2048, which is 2.0, and
        // value 1 returns 1024.
        long number = value << 20;
        long remainder = 0L;
        long root = 0L;
        // Each of the 32 passes takes the top two bits of number and settles one bit of the root,
        // covering all 64 bits.
        for(int i = 0; i < 32; i++)
        {
            root <<= 1;
            remainder <<= 2;
            remainder += number >>> 62;
            number <<= 2;
            long trial = (root << 1) + 1L;
            if(trial <= remainder)
            {
                remainder -= trial;
                root++;
            }
        }

        return (int)root;
    }

    public static int nextIndex(int cur, int count, boolean wrap)
    {
        cur++;
        // With count 5, nextIndex(4, 5, true) gives 0 and nextIndex(4, 5, false) stays at 4.
        if(cur >= count)
            cur = wrap ? 0 : count - 1;
        return cur;
    }

    public static int previousIndex(int cur, int count, boolean wrap)
    {
        cur--;
        // previousIndex(0, 5, true) gives 4; without wrap it stays at 0.
        if(cur < 0)
            cur = wrap ? count - 1 : 0;
        return cur;
    }

    public static void saveRecords()
    {
        Object handle = null;
        try
        {
            RecordStore rms;
            // The store is created if it is missing, and the whole buffer is written over record
            // 1; any exception is swallowed, so a failed save is silent.
            if((rms = RecordStore.openRecordStore("ffsea2_mo_v6", true)) == null)
                return;
            try
            {
                rms.setRecord(1, recordData, 0, recordData.length);
            }
            finally
            {
                if(rms != null)
                    rms.closeRecordStore();
            }
        }
        catch(Exception e) { }
    }

    public static void loadRecords()
    {
        Object handle = null;
        try
        {
            RecordStore rms;
            if((rms = RecordStore.openRecordStore("ffsea2_mo_v6", true)) == null)
                return;
            // A new store gets a zero-filled buffer added as its first record, id 1, which is the
            // record that saveRecords and the read below use.
            if(rms.getNumRecords() == 0)
            {
                recordData = null;
                recordData = new byte[2362];
                rms.addRecord(recordData, 0, 2362);
            } else
            {
                recordData = null;
                recordData = rms.getRecord(1);
            }
            if(rms != null)
                rms.closeRecordStore();
        }
        catch(Exception e) { }
    }

    public static byte readLastByte(int i)
    {
        return recordData[2361];
    }

    // The low nibble of id is the value's width in bytes, the rest its base offset.
    public static int readPacked(int id, int idx)
    {
        int r = 0;
        // Example: id 0x1234 gives width 4 and base 0x123 (291), so idx 2 reads bytes 299 to 302,
        // low byte first.
        int offset = id & 0xf;
        int begin = id >> 4;
        int i;
        if((i = begin + idx * offset) >= 2362)
            return 0;
        for(int s = 0; i < 2362 && s < offset; s++)
        {
            r |= (0xff & recordData[i]) << (s << 3);
            i++;
        }

        return r;
    }

    public static void writeLastByte(byte x, int i)
    {
        recordData[2361] = x;
    }

    /**
     * Same id layout as readPacked; the low byte of x goes first, and bytes that would fall past
     * 2361 are dropped.
     */
    public static void writePacked(int x, int id, int idx)
    {
        int offset = id & 0xf;
        int begin = id >> 4;
        int i;
        if((i = begin + idx * offset) >= 2362)
        {
            return;
        } else
        {
            for(int s = 0; i < 2362 && s < offset; s++)
            {
                // Example: x 0x0102 with width 2 at offset 10 writes 0x02 to byte 10 and 0x01 to
                // byte 11.
                recordData[i] = (byte)(0xff & x);
                x >>= 8;
                i++;
            }

            return;
        }
    }

}
