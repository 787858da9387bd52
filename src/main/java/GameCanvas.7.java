/*
 * Implements the game's main canvas: a fixed-rate loop, buffered key input, scrolling text and
 * list widgets, a stack of Panel components, resource-file readers and bitmap-font text drawing on
 * a 240x320 screen. run() enters scene 102, then calls updateScene, updateMenu and a synchronous
 * repaint each frame until paused becomes true, and then stops music and exits through connection.
 * Key events become bit flags in rawKeys, and a snapshot is queued on every change; updateKeys
 * later turns one snapshot per frame into held, pressed and released masks. The scroll box, the
 * list and the input masks live in shared static fields, so the setter (setText, setList) must run
 * before the matching draw or scroll method.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	public boolean alive = true;

	// input
	public static int keyState;
	public static int lastY;
	public static int lastZ;
	public static int lastW;
	public static int lastH;
	public static int lastDirection;
	/**
	 * Bits of the mapped keys held right now, changed at once by key events; keyQueue receives a
	 * copy after every change.
	 */
	public static int rawKeys;
	/**
	 * Ring buffer of key snapshots; its length must be at least 32, because every index here is
	 * taken modulo 32.
	 */
	public static int[] keyQueue;
	/**
	 * Write index into keyQueue; passA is the read index, and the two are equal when the queue is
	 * empty.
	 */
	public static int passB;
	public static int passA;
	public static int leftSoftKey;
	public static int rightSoftKey;

	private void drawWrappedText(Graphics g, int x, int y)
	{
		// Scrollbar thumb height scales the box height by the visible fraction: a box 100 high
		// over content 400 high gives a thumb of 25.
		int vbarHeight = retryC * retryC / contentHeight;
	 	
		g.setClip(x, y, retryB, retryC);
		g.setColor(retryLimit);
		for (int i = 0; i < retryNames.length; i++) 
			g.drawString(retryNames[i], x, y + -retryCount + i * lineHeight, 0);
		if (contentHeight > retryC && !hideScrollbar)
		{
			g.setColor(0x929292);
			g.fillRect(x + retryB - 2, y, 1, retryC + 1);
			g.setColor(0x2270ff);
			// Thumb top moves in proportion to the scroll offset: an offset of 300 of 400 in a
			// 100-high box puts it 75 pixels down.
			g.fillRect(x + retryB - 2, y + (retryC * retryCount / contentHeight), 1, vbarHeight);
		}
		// Restores the full-screen clip so later drawing is not confined to the text box.
		g.setClip(0, 0, 240, 320);
	}

	private void setText(String s, int fontColor, int scrollStep, int w, int h, int speed, boolean autoScroll, boolean hideScrollbar)
	{
		retryCount = scrollStep;
		// Wraps 2 pixels narrower than the box to leave room for the scrollbar drawn at its right
		// edge; '^' in the text forces a line break.
		retryNames = wrapText(s, smallFont2, w - 2, '^');
		retryB = w;
		retryC = h;
		// Counts one line more than were wrapped, so the last line can be scrolled fully into
		// view.
		contentHeight = (1 + retryNames.length) * lineHeight;
		retryD = speed;
		this.autoScroll = autoScroll;
		retryLimit = fontColor;
		this.hideScrollbar = hideScrollbar;
	}

	// scrolling text
	private String retryNames[];
	private int contentHeight;
    private int retryB;
    private int retryC;
    private int retryD;
	private int retryCount = 0;
	private boolean hideScrollbar;
	private boolean autoScroll;
	private int retryLimit;

	private void scrollByKeys()
	{
	    int msg = retryD;
		// Key bit 4 is the mapped up key; the offset is clamped at 0 so the text never scrolls
		// above its first line.
		if (isPressed(4) && retryCount > 0)
        {
            retryCount -= msg;
			if (retryCount <= 0)
            {
                retryCount = 0;
				return;
            }
        } else
        if (isPressed(8) && contentHeight > retryC)
        {
            retryCount += msg;
			// Clamps so the last line of content stays at the bottom of the box rather than
			// scrolling past it.
			if (atScrollEnd())
                retryCount = contentHeight - retryC;
        }
	}

	private void autoScrollStep()
	{
		if (autoScroll)
		{
			// Advances by the same step that key scrolling uses, but only when setText enabled
			// autoScroll; it stops at the end without wrapping.
			retryCount += retryD;
			if (atScrollEnd())
				retryCount = contentHeight - retryC;
		}
	}

	private boolean atScrollEnd()
    {
		// True once the offset reaches the largest useful value, content height minus box height.
		return retryCount >= contentHeight - retryC;
	}

	public XConnection connection;

	public boolean running, paused, dialogOpen;

	public boolean paused2, dialogOpen2;

	public static String lastMessage;

	public boolean initialized = false;

	public static Font smallFont;
	public static Font smallFont2;
	public static final int fontHeight;
	public static final int lineHeight;
	public static final int largeFontHeight;
	public static int globalState;
	public int stage = 1;
	public Entity entity;
	public String title;
	public static final int[] valueTable;
	public int counter;
	public static int mode;
	public static String heroName;
	public static final int BASE_VALUE;
	public static final int STEP_VALUE;
	public static final int MAX_VALUE;
	public static int volume;
	public static boolean soundOn;
	public static Player[] players;
	public static String[] soundFiles;
	public static int currentTrack;
	public static int sceneIndex;
	public static int dialogFrame;
	public static long frameStart;
	public static byte[] indexTable;
	public static int indexCount;
	public static int centerY;

	public final void run() {
		// Scene 102 is entered before the first frame, so the first update always has a scene to
		// work on.
		enterScene(102, 4, null);
		// The loop ends only when paused is set, and each pass is one frame.
		while (paused == false) {
			try {
				frameStart = System.currentTimeMillis();

				updateScene();
				updateMenu();
				repaint();
				// Forces the pending paint to finish before timing the frame, so the measured time
				// includes drawing.
				serviceRepaints();

				long stop = System.currentTimeMillis();
				// Caps the loop at one frame per 50 ms (about 20 fps); a frame that runs longer is
				// not slept at all.
				if ((stop - frameStart) < 50L) {
					Thread.sleep(50L - (stop - frameStart));
				}
			} catch (Exception e) {
				// An exception fails only the current frame; the loop goes on with the next one.
				e.printStackTrace();
			}
		}
		stopTrack(currentTrack);

		// When dirty is set, a platform request is made before exit; this needs connection to also
		// be a MIDlet, or the cast throws ClassCastException.
		if(dirty)
			try
			{
				((MIDlet) connection).platformRequest("http://wap.example");
			}
			catch(ConnectionNotFoundException ex)
			{
				ex.printStackTrace();
			}
		// Hands control back through connection once the loop and the music have stopped.
		connection.exitGame();
	}

	public final void hideNotify() {
		if (running == false) {
			// Marks the canvas as having been hidden; music stops on every hide, while showNotify
			// restarts nothing.
			running = true;
		}
		stopTrack(currentTrack);
	}

	public final void showNotify() {
	}

	public boolean dirty;
	
    public static String strPath = "/str";
    public static String binPath = "/bin";
    public static String mapPath = "/a";
    public static String imagePath = "/i";
    public static String midiPath = "/f";

	private static DataInputStream openResource(String s) {
		// The stream is opened through String's class, so s is resolved as a path from the
		// resource root; no index is read.
		return new DataInputStream(s.getClass().getResourceAsStream(s));
	}

	// reads the index table at the start of the file and skips to the start of record i
	private static DataInputStream openRecord(String s, int i) throws Exception
	{
		DataInputStream stream = new DataInputStream(s.getClass().getResourceAsStream(s));
		// The file starts with an unsigned 16-bit record count, followed by 6 bytes per record: a
		// 4-byte end offset and a 2-byte link index.
		indexCount = stream.readUnsignedShort();
		indexTable = new byte[indexCount * 6];
		stream.readFully(indexTable, 0, indexCount * 6);
		int j = 0;
		short linkedIndex;
		// A link of 0xFFFF reads as -1 after the short cast and means the record holds its own
		// data, starting where record i-1 ends.
		if((linkedIndex = (short)readBigEndian(indexTable, i * 6 + 4, 2)) == -1)
		{
			if(i > 0)
				j = readBigEndian(indexTable, (i - 1) * 6, 4);
			// An end offset of -1 marks an empty entry, so the loop walks back through earlier
			// entries until it finds a real end offset.
			for(int l = i - 1; j == -1; j = readBigEndian(indexTable, l-- * 6, 4));
		} else
		{
			if(linkedIndex > 0)
				j = readBigEndian(indexTable, (linkedIndex - 1) * 6, 4);
			for(int k = linkedIndex - 1; j == -1; j = readBigEndian(indexTable, k-- * 6, 4));
		}
		// Skips relative to the position just after the index table, so offsets are counted from
		// the first data byte.
		stream.skip(j);
		return stream;
	}

	/**
	 * Returns the byte length of record i as its end offset minus the previous end offset, from
	 * the indexTable filled by the last openRecord call; with ends 100 and 250, record 1 is 150
	 * bytes.
	 */
	private static int recordOffset(int i)
	{
		int j = 0;
		if(i > 0)
			j = readBigEndian(indexTable, (i - 1) * 6, 4);
		int k = readBigEndian(indexTable, i * 6, 4);
		return k - j;
	}

	/**
	 * Packs j bytes from position i, most significant first: bytes 0x01 0x02 give 258.
	 */
	private static int readBigEndian(byte bytes[], int i, int j) {
		int k = 0;
		for (int l = 0; l < j; l++) {
			k = k << 8 | (bytes[i + l] & 0xff);
		}
		return k;
	}

	private static int readValue(DataInputStream stream, int i, boolean unsigned) throws IOException
    {
        // The size code picks the width: 1 reads a byte, 0 reads a short, and any other value
        // reads a 4-byte int.
        if(i == 1)
            if(unsigned)
				return stream.readUnsignedByte();
			else
				return stream.readByte();
        if(i == 0)
			if(unsigned)
				return stream.readUnsignedShort();
			else
            	return stream.readShort();
        else
			return stream.readInt();
    }

    public static void drawOkButton(Graphics g)
    {
		g.setColor(0);
		// Black copy one pixel lower and to the right, then white on top, gives a drop shadow;
		// this label is left-aligned at x 0.
		drawText(g, "确定", 1, centerY + 320 - baseline + 1, 0);
		g.setColor(0xffffff);
		drawText(g, "确定", 0, centerY + 320 - baseline, 0);
	}

	private static void drawBackButton(Graphics g)
    {
		g.setColor(0);
		// Right-aligned by subtracting the measured text width from the screen width of 240.
		drawText(g, "返回", 240 - measureText("返回") + 1, centerY + 320 - baseline + 1, 0);
		g.setColor(0xffffff);
		drawText(g, "返回", 240 - measureText("返回"), centerY + 320 - baseline, 0);
	}

	public static void drawCancelButton(Graphics g)
    {
		g.setColor(0);
		drawText(g, "取消", 240 - measureText("取消") + 1, centerY + 320 - baseline + 1, 0);
		g.setColor(0xffffff);
		drawText(g, "取消", 240 - measureText("取消"), centerY + 320 - baseline, 0);
	}

	public static void drawCloseButton(Graphics g)
    {
		g.setColor(0);
		drawText(g, "关闭", 240 - measureText("关闭") + 1, centerY + 320 - baseline + 1, 0);
		g.setColor(0xffffff);
		drawText(g, "关闭", 240 - measureText("关闭"), centerY + 320 - baseline, 0);
	}

	/**
	 * Looks up a class by a name built from bytes; lastMessage is set to an empty string only if
	 * the lookup throws.
	 */
	private static void probeMessageClass() {
		try {
			Class.forName(new String(new byte[] { 0x58, 0x4d, 0x65, 0x73, 0x73,
					0x61, 0x67, 0x65 }));
		} catch (Exception exception) {
			lastMessage = "";
		}
	}

    public static Object listItems[];
    public static int listRowHeight;
    public static int listTop;
    public static int listWidth;
    public static int listHeight;
    public static int listVisibleRows;
    public static int listSelected;

    /**
     * listSelected counts rows inside the visible window, so listTop is added to reach the item
     * index.
     */
    private static Object selectedItem()
    {
        return listItems[listSelected + listTop];
    }

    /**
     * listTop and listSelected are kept as they were, so a new list starts at the previous
     * position.
     */
    public static void setList(Object orderedObjects[], int height, int width, int orderedYCoords)
    {
        listItems = orderedObjects;
        listRowHeight = height;
        listWidth = width;
        listHeight = orderedYCoords;
        // Integer division: a 100-pixel list with 20-pixel rows shows 5 rows.
        listVisibleRows = listHeight / listRowHeight;
    }

    public static void drawList(Graphics g, int x, int y)
    {
    	// An empty list draws nothing, not even a scrollbar.
    	if (listItems.length == 0) return;
        int d = listVisibleRows > listItems.length ? listItems.length : listVisibleRows + listTop;
        g.setColor(0x909090);
        // Grey selection bar, offset 2 pixels to line up with the text drawn below.
        g.fillRect(x, y + listRowHeight * listSelected + 2, listWidth, listRowHeight);
		g.setColor(0xffffff);
        g.setClip(x, y, listWidth, listHeight);
    	int c2 = 0;
        for (int e = listTop; e < d; e++)
        {
			// Items are drawn by runtime type; an item that is neither a String nor a PlayerData
			// takes up a row but draws nothing.
			if (listItems[e] instanceof String)
           	{
           		String s3 =(String) listItems[e];
            	if (listSelected == c2)
            	{
                	g.setColor(0xfffac0);
                	g.fillRect(x, y + listRowHeight * listSelected + 2, listWidth, listRowHeight);
                	g.setColor(0xff0000);
                	// The selected String row is drawn in red over a light highlight that covers
                	// the grey bar.
                	s3 =(String)selectedItem();
            	} else
            		g.setColor(0xffffff);
            	g.drawString(s3, x + 10, y + listRowHeight * c2 + 2, 0);
			}
			else if (listItems[e] instanceof PlayerData)
			{
				// PlayerData rows show only their name, indented 10 pixels more than strings.
				PlayerData bd = (PlayerData) listItems[e];
				int c1 = 0xffffff;
				if (listSelected == c2) {
					c1 = 0xff0000;
				}
				g.setColor(c1);
            	g.drawString(bd.name, x + 20, y + listRowHeight * c2 + 2, 0);
			}
            c2++;
        }

        g.setClip(0, 0, 240, 320);
        // The scrollbar uses the last 2 pixels of the list width and the window's first item as
        // its position.
        drawScrollbar(g, x + listWidth - 2, y, 2, listHeight, listTop, listVisibleRows, listItems.length);
    }

    private static void drawScrollbar(Graphics g, int x, int y, int width, int height, int index, int pageSize, int maxSize)
    {
        // c is how many items lie beyond one page; when everything fits, no bar is drawn.
        int c = maxSize - pageSize;
        if (c <= 0)
            return;
        // Thumb length is proportional to the page fraction and is set to 2 pixels when rounding
        // gives 0: height 100, page 5 of 20 items gives 25.
        int d = (height * pageSize) / maxSize;
        if (d == 0)
            d = 2;
        // With 15 hidden items and the window at item 15, the thumb sits at (100-25)*15/15 = 75,
        // at the bottom.
        int e = ((height - d) * index) / c;
        g.setColor(0xc75d12);
        g.fillRect(x, y, width, height);
        g.setColor(0xffd200);
        g.fillRect(x, y + e, width, d);
    }

    public static void clearList()
    {
        // After this, drawList and moveSelection throw until setList is called again, since both
        // read listItems.length.
        listItems = null;
    }

    public static boolean moveSelection()
    {
        boolean c = false;
		// An empty list takes no input.
		if(listItems.length == 0)
			return false;
        if(isPressed(4))
        {
            listSelected--;
            c = true;
        } else
        if(isPressed(8))
        {
            listSelected++;
            c = true;
        }
        // Rows that can be selected: the whole list when it is shorter than a page, else one page.
        int d = listVisibleRows < listItems.length ? listVisibleRows : listItems.length;
        // Moving past the last visible row scrolls the window down one item.
        if(listSelected > d - 1)
        {
            listTop++;
            listSelected = (byte)(d - 1);
        }
        // Moving above the top scrolls up, or, at the very top, wraps to the last page: 8 items
        // with 5 rows give listTop 3 and listSelected 4, item 7.
        if(listSelected < 0)
            if(listTop > 0)
            {
                listSelected = 0;
                listTop--;
            } else
            {
                listTop = listItems.length - d;
                listSelected = d - 1;
            }
		// Moving past the last item wraps back to the first.
		if(listTop + listSelected > listItems.length - 1)
		{
			listTop = 0;
            listSelected = 0;
		}
        return c;
    }

    /**
     * Matches by identity and removes only the first match; an absent panel leaves the list as it
     * is.
     */
    public final void removeComponent(Panel ui)
    {
        for(int i = 0; i < componentCount; i++)
        {
            Panel ui1;
			if((ui1 = components[i]) == ui)
            {
                removeComponentAt(i);
                return;
            }
        }
    }

	private void removeComponentAt(int i)
    {
        // Number of entries after i that shift left by one.
        int j = (componentCount - 1) - i;
        System.arraycopy(components, i + 1, components, i, j);
        // Clears the vacated last slot so the array holds no stale reference.
        components[--componentCount] = null;
    }

    private void addComponent(Panel ui)
    {
        // null is ignored, and so is a panel already present by equals, so a panel is never added
        // twice.
        if(ui == null)
            return;
		for(int i = 0; i < componentCount; i++)
        {
            if(ui.equals(components[i]))
                return;
        }

        // A full array grows by 4 slots, copying the live entries.
        if(components.length == componentCount)
        {
            Panel grown[] = new Panel[componentCount + 4];
            System.arraycopy(components, 0, grown, 0, componentCount);
            components = grown;
        }
        // Each added panel gets a back-reference to this canvas.
        ui.game = this;
        components[componentCount] = ui;
        componentCount++;
    }

    private void setFocus(Panel uilabel, boolean flag, boolean flag1)
    {
        // With flag1, every panel is hidden first, so only uilabel remains visible.
        if(flag1)
        {
            for(int i = 0; i < componentCount; i++)
                components[i].visible = false;

        }
        uilabel.visible = true;
        alive = flag;
    }

	public final Panel topComponent()
    {
		// The most recently added panel counts as the top; null when there are none.
		if(componentCount >= 1)
            return components[componentCount - 1];
        else
            return null;
    }

    /**
     * Holds componentCount live panels from index 0; slots beyond that are null or unused.
     */
    public Panel components[] = new Panel[4];
    public int componentCount;

    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        int offset = anchorOffset(anchor, transform, width, height);
        // The packed offset from anchorOffset is split into x (high half) and y (low half) and
        // subtracted, and then the region is drawn with TOP|LEFT (20).
        g.drawRegion(image, srcX, srcY, width, height, transform, x - ((short)(offset >> 16) & 0xffff), y - (short)(offset & 0xffff), 20);
    }

    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        drawRegion(g, image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    // draws tile number "tile" of an image cut into tiles of tileWidth x tileHeight
    private static void drawTile(Graphics g, int tile, Image image, int x, int y, int transform, int anchor, int tileWidth, int tileHeight)
    {
        if (tile == -1)
            return;
        // Tiles are numbered row by row: an image 64 wide with 16-pixel tiles has 4 columns, so
        // tile 6 lies at column 2, row 1.
        int columns = image.getWidth() / tileWidth;
        int srcX = tile % columns * tileWidth;
        int srcY = tile / columns * tileHeight;
        image.getWidth();
        image.getHeight();
        drawImageRegion(g, image, srcX, srcY, tileWidth, tileHeight, transform, x, y, anchor);
    }

    // draws value with digit images, the glyph of each character taken from its position in digits
    public static void drawNumber(Graphics g, Image image, String value, String digits, int x, int y, int digitWidth, int digitHeight, int anchor,
            int spacing, int minLength)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(value);
        // Pads on the left with '0' up to minLength: value "7" with minLength 3 becomes "007".
        for (int length = buffer.length(); length < minLength; length++)
            buffer.insert(0, "0");
        String text = buffer.toString();
        int length = text.length();
        // Anchors the whole number as one block of length*digitWidth+spacing wide.
        int offset = anchorOffset(anchor, 0, length * digitWidth + spacing, digitHeight);
        int drawX = x - ((offset & ~0xffff) >> 16);
        int drawY = y - (offset & 0xffff);
        image.getWidth();
        image.getHeight();
        for (int i = 0; i < length; i++)
        {
            int index;
            // A character's index in digits picks its glyph column in the strip; a character not
            // found is skipped but still advances x.
            if ((index = digits.indexOf(text.charAt(i))) != -1)
                drawImageRegion(g, image, index * digitWidth, 0, digitWidth, digitHeight, 0, drawX, drawY, 0);
            drawX += digitWidth + spacing;
        }
    }

    private static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    // returns the x offset in the high 16 bits and the y offset in the low 16 bits
    public static int anchorOffset(int anchor, int transform, int width, int height)
    {
        int dx = 0;
        int dy = 0;
        // Transforms with bit 4 set swap the axes, so width and height are swapped before
        // anchoring.
        if ((transform & 4) != 0)
        {
            int swap = width;
            width = height;
            height = swap;
        }
        // Graphics.BASELINE (64) has no meaning for images, so it is rejected.
        if ((anchor & 0x40) != 0)
            throw new IllegalArgumentException();
        if ((anchor & 1) != 0)
            dx = width >> 1;
        else if ((anchor & 8) != 0)
            dx = width;
        if ((anchor & 2) != 0)
            dy = height >> 1;
        else if ((anchor & 0x20) != 0)
            dy = height;
        // HCENTER|VCENTER (3) on a 40x20 box gives dx 20, dy 10, packed as (20<<16)|10; LEFT and
        // TOP leave an offset of 0.
        return dx << 16 | dy;
    }

    public static void resetKeys()
    {
        // Keys pressed this frame are carried into the released mask before the masks are cleared.
        lastZ |= lastY;
        lastW = lastH = keyState = lastY = 0;
        lastDirection = 0;
        rawKeys = 0;
        // Setting both ring indices to 0 below also empties the queue.
        for(int i = 0; i < 32; i++)
            keyQueue[i] = 0;

        passA = passB = 0;
    }

    private static boolean pushKeys(int i)
    {
        // Full when the write index is one step behind the read index, so 31 snapshots fit; a
        // snapshot that does not fit is dropped.
        if((passB + 1) % 32 == passA)
        {
            return false;
        } else
        {
            keyQueue[passB] = i;
            passB = (passB + 1) % 32;
            return true;
        }
    }

    private static int popKeys()
    {
        // With nothing queued, the live rawKeys is returned, so keys still held keep reading as
        // held.
        if(passB == passA)
            return rawKeys;
        int i = keyQueue[passA];
        passA = (passA + 1) % 32;
        return i;
    }

    private static void updateKeys()
    {
        int i = popKeys();
        // Pressed means set now but not in the previous state; released means the reverse.
        lastY = ~keyState & i;
        lastZ = keyState & ~i;
        keyState = i;
        // Counts frames since the last press started a new sequence.
        lastDirection++;
        if(lastY != 0)
        {
            // The same press repeated fewer than 4 frames after the previous one sets lastW to
            // those bits for one frame; any other press starts a new count.
            if((lastH != 0) && lastDirection < 4 && lastH == lastY)
            {
                lastW = lastY;
                lastH = 0;
            } else
            {
                lastDirection = 0;
                lastW = 0;
                lastH = lastY;
            }
            return;
        }
        // lastW lasts a single frame and is cleared on the next frame with no new press.
        if(lastW != 0)
            lastW = 0;
    }

    public static boolean isHeld(int i)
    {
        if((keyState & i) != 0)
			return true;
        else
            return false;
    }

    public static boolean anyKeyPressed()
    {
        if(lastY != 0)
            return true;
        else
            return false;
    }

    public static boolean isPressed(int i)
    {
        if((lastY & i) != 0)
            return true;
        else
            return false;
    }

    public static boolean isReleased(int i)
    {
        if((lastZ & i) != 0)
			return true;
        else
            return false;
    }

	public final void keyPressed(int i)
	{
		// Key code 48 ('0') also adds 10000 to dialogFrame, on top of its normal mapping.
		if(i == 48)		// key '0'
			dialogFrame += 10000;
		pressKey(mapKeyCode(i));
	}

	public final void keyReleased(int i)
	{
		releaseKey(mapKeyCode(i));
	}

	private static void pressKey(int i) {
		rawKeys |= i;
		pushKeys(rawKeys);
	}

	private static void releaseKey(int i) {
		rawKeys &= ~i;
		pushKeys(rawKeys);
	}

	private int mapKeyCode(int i)
	{
		int key = 0;
		int action = 0;
		try
		{
			// getGameAction throws on an invalid key code; the catch leaves action 0, so such
			// codes fall through to the raw-code checks.
			action = getGameAction(i);
		}
		catch(Exception e) {}
		switch(action)
		{
		case 1:
			key = 4;
			break;
		case 2:
			key = 1;
			break;
		case 5:
			key = 2;
			break;
		case 6:
			key = 8;
			break;
		case 8:
			key = 16;
			break;
		default:
			break;
		}
		int abs = Math.abs(i);
		if(key == 0 && abs == 5 || abs == 20 || abs == 26)
			return 16;
		// Soft keys are compared by absolute value, so a negative device code still matches the
		// stored value.
		if(abs == leftSoftKey)
			return 32;
		if(abs == rightSoftKey)
			return 64;
		// Keys with no game action fall back to number keys: '2','4','6','8' copy the direction
		// bits, and the other keys get their own bits from 128 to 8192.
		if(key == 0)
		{
			// number keys, '*' and '#'
			switch(i)
			{
			case 35:
				key = 8192;
				break;
			case 42:
				key = 4096;
				break;
			case 48:
				key = 2048;
				break;
			case 49:
				key = 128;
				break;
			case 50:
				key = 4;
				break;
			case 51:
				key = 256;
				break;
			case 52:
				key = 1;
				break;
			case 54:
				key = 2;
				break;
			case 55:
				key = 512;
				break;
			case 56:
				key = 8;
				break;
			case 57:
				key = 1024;
				break;
			default:
				break;
			}
		}
		return key;
	}

	public static String[] wrapText(String s, Font font, int width, char lineBreak)
	{
		StringList lines = new StringList();
		StringBuffer buffer = new StringBuffer();
		// replace the name placeholder with the hero's name
		if(heroName != "\u4ed9\u5c06 \u8fc7\u5929")
		{
			// Each pass copies the text up to the next placeholder plus heroName, and ends once no
			// placeholder remains.
			while(true)
			{
				int index;
				if((index = s.indexOf("\u4ed9\u5c06 \u8fc7\u5929")) == -1)
				{
					buffer.append(s);
					s = buffer.toString();
					break;
				}
				buffer.append(s.substring(0, index) + heroName);
				s = s.substring(index + "\u4ed9\u5c06 \u8fc7\u5929".length());
			}
		}
		try
		{
			// The trailing break character makes the last line flush through the same path as an
			// explicit break.
			String text = s + lineBreak;
			int breakAt = 0;
			int lineStart = 0;
			for(int i = 0; i < text.length(); i++)
			{
				char c;
				boolean isBreak = (c = text.charAt(i)) == lineBreak;
				// A narrow space or comma, a forced break, or any wide character marks a place
				// where the line may break.
				if((c == ' ' || c == ',') && isNarrowChar(c) || isBreak || !isNarrowChar(c))
					breakAt = i;
				boolean tooWide;
				// Measures from the line start through i; going over width, or reaching a forced
				// break, closes the line.
				if((tooWide = font.stringWidth(text.substring(lineStart, i + 1)) > width) || isBreak)
				{
					if(tooWide)
						breakAt = i;
					// An overflow breaks at i, so the character that overflowed starts the next
					// line.
					lines.add(text.substring(lineStart, breakAt));
					// After a forced break the break character is skipped; after an overflow,
					// nothing is skipped.
					if(isBreak)
						lineStart = breakAt + 1;
					else
						lineStart = breakAt;
				}
			}
		}
		catch(Exception e) {}
		// Also reached after a swallowed exception, returning the lines collected up to that
		// point.
		String[] result = new String[lines.size];
		lines.copyInto(result);
		return result;
	}

    public final void pointerPressed(int i, int j)
    {
    }

    public final void pointerReleased(int i, int j)
    {
        // Releases every held key at once, which queues an all-zero snapshot.
        releaseKey(rawKeys);
    }

    public static int baseline;
    private static String fontChars;
    private static byte fontBits[];

    private static void loadStringTable(String s)
            throws Exception
    {
        DataInputStream stream;
        // The stream holds a UTF character list, a 1-byte size, a 4-byte data length and then that
        // many bytes of glyph data.
        String chars = (stream = new DataInputStream("".getClass().getResourceAsStream(s))).readUTF();
        fontSize = stream.readByte();
        baseline = fontSize;
        charSpacing = fontSize;
        // A size of 12 gives a full advance of 12 for wide characters and 6 for narrow ones.
        halfSpacing = fontSize / 2;
        byte data[] = new byte[stream.readInt()];
        stream.read(data);
        stream.close();
        fontChars = chars;
        fontBits = data;
    }

    public static int fontSize;

    public static void drawInt(Graphics g, int i, int x, int y, int anchor)
    {
        drawTextAligned(g, String.valueOf(i), x, y, anchor, false, false);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        drawTextAligned(g, s, x, y, anchor, false, false);
    }

    public static int colorPhase;
    public static int charSpacing;
    public static int halfSpacing;
    public static int pageLimit;

 	private static void drawTextAligned(Graphics g, String s, int x, int y, int anchor, boolean isColored, boolean isPage)
    {
		// Anchor 0 means x and y are the top-left corner; otherwise the box is the measured width
		// by lineHeight.
		if(anchor != 0)
        {
            int offset = anchorOffset(anchor, 0, measureText(s), lineHeight);
            x -= (short)(offset >> 16) & 0xffff;
            y -= (short)(offset & 0xffff);
        }
        if(isColored)
        {
            for(int i = 0; i < s.length(); i++)
            {
                char c;
                boolean isNarrow = isNarrowChar(c = s.charAt(i));
                // Wide characters are drawn 2 pixels lower than narrow ones in the colored path.
                if(drawFontCharColored(g, c, x, y + (isNarrow ? 0 : 2)))
                {
                    x += (isNarrow ? halfSpacing : charSpacing);
                } else
                {
                    // When the bitmap draw reports false, x advances by smallFont2's width for
                    // that character.
                    x += smallFont2.charWidth(c);
                }
            }
            if(isPage)
            {
                // Counts calls in page mode and wraps to 0 on reaching pageLimit.
                colorPhase++;
				if(colorPhase >= pageLimit)
				{
					colorPhase = 0;
					return;
				}
            }
        } else
        {
            for(int j = 0; j < s.length(); j++)
            {
                char c1;
                boolean isNarrow = isNarrowChar(c1 = s.charAt(j));
                if(drawFontChar(g, c1, x, y))
                {
                    x += (isNarrow ? halfSpacing : charSpacing);
                } else
                {
                    x += smallFont2.charWidth(c1);
                }
            }

        }
    }
}
