/*
 * Base class for full-screen Nokia canvases that turns key presses into bit masks and a queue of
 * action codes, and runs either a selectable item list or paged rich text from those codes. Key
 * presses flow from keyPressed through queueKeys into keyQueue, and processMenuKeys turns queued
 * codes into onItemAction calls for the subclass, which also implements paint. Rich text is built
 * once by layoutMarkup, handed to setText, drawn a page at a time by drawText and paged with
 * getPageFlags. The class also reads length-prefixed resources from streams, plays MIDI or Nokia
 * sounds, keeps save data in a record store and offers small random and string helpers.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class MenuCanvas extends FullCanvas implements PlayerListener
{
	/**
	 * Positions line up with keyBits, so a code found at index i maps to keyBits[i]. Entry 0 pairs
	 * code 0 with an empty mask, and the negative codes are the direction, select and soft keys as
	 * labelled.
	 */
	private static final int[] keyCodeMap =
	{
		0,
		Canvas.KEY_NUM0,
		Canvas.KEY_NUM1,
		Canvas.KEY_NUM2,
		Canvas.KEY_NUM3,
		Canvas.KEY_NUM4,
		Canvas.KEY_NUM5,
		Canvas.KEY_NUM6,
		Canvas.KEY_NUM7,
		Canvas.KEY_NUM8,
		Canvas.KEY_NUM9,
		-1, // up
		-2, // down
		-3, // left
		-4, // right
		-5, // select
		-6, // left soft key
		-7, // right soft key
	};

	/**
	 * One bit per physical key, in keyCodeMap order. For example, KEY_NUM3 sits at index 4 and
	 * gets 0x0008, and select gets 0x10000.
	 */
	private static final int[] keyBits =
	{
		0x0000,
		0x0001,
		0x0002,
		0x0004,
		0x0008,
		0x0010,
		0x0020,
		0x0040,
		0x0080,
		0x0100,
		0x0200,
		0x0400,
		0x0800,
		0x1000,
		0x2000,
		0x10000,
		0x4000,
		0x8000,
	};

	/**
	 * Each code joins a group bit (0x80000 for digits, 0x100000 for navigation) with the key bits
	 * that trigger it. For example, 0x00100404 fires for the up bit 0x0400 or the NUM2 bit 0x0004,
	 * and 0x00110020 fires for select 0x10000 or NUM5 0x0020.
	 */
	private static final int[] keyActionCodes =
	{
		0x00080001, // key 0
		0x00080002, // key 1
		0x00080004, // key 2
		0x00080008, // key 3
		0x00080010, // key 4
		0x00080020, // key 5
		0x00080040, // key 6
		0x00080080, // key 7
		0x00080100, // key 8
		0x00080200, // key 9
		0x00100404, // up or 2
		0x00100900, // down or 8
		0x00101010, // left or 4
		0x00102040, // right or 6
		0x00110020, // select or 5
		0x00104000, // left soft key
		0x00108000, // right soft key
	};

	/**
	 * Compared with blockUntil in keyPressed; nothing in this class updates it.
	 */
	public long currentTime;

	/**
	 * 0 means no menu input is handled, 1 an item list from setItems, and 2 paged text from
	 * setText. keyPressed and processMenuKeys branch on it.
	 */
	public int menuMode = 0;
	public int menuType;
	private BitmapFont font;
	private boolean wrapAround;
	public int itemCount;
	public String[] items;
	public int maxItemWidth;
	public int scrollRange;
	public int[] itemWidths;
	public int lineHeight;
	public int selectedIndex;

	private int actionId;
	private String text;
	private int[] textLayout;
	private BitmapFont textFont;
	private AnimSprite[] sprites;
	private int pageIndex;
	private int[] pageStarts;

	/**
	 * While this is later than currentTime, key presses are dropped.
	 */
	public long blockUntil;
	/**
	 * Bits from keyBits for keys currently held: set on press, cleared on release.
	 */
	public int keyState;
	public int queueHead;
	public int queueTail;
	/**
	 * Ring buffer of action codes: queueTail is the next write slot, queueHead the next read slot,
	 * and head == tail means empty. It therefore holds at most 19 codes.
	 */
	public int[] keyQueue = new int[20];

	public int sequenceCount;
	public int[][] sequences;
	/**
	 * Number of steps already matched for each entry of sequences.
	 */
	public int[] sequencePos;

	private static Random random = new Random();

	/**
	 * Count of loaded items for media type 0 (MIDI) and type 1 (Nokia Sound); playMedia ignores
	 * ids at or above it.
	 */
	public int[] soundCounts = new int[2];
	private static Sound[] sounds = null;
	private static Sound currentSound = null;
	public byte[][] midiData;
	public Player[] midiPlayers;
	public Player currentPlayer;

	/**
	 * Only zero has an effect here: playMedia does nothing when it is 0.
	 */
	public int volume = 255;
	public boolean firstKey = true;

	public int bytesRead, resourceCount;

	public abstract void paint(Graphics g);

	public final void repaintNow()
	{
		// let other threads run, then paint immediately
		Thread.yield();

	    repaint();
	    serviceRepaints();
	}

	/**
	 * Reads count length-prefixed blobs for one media type. If a MediaException occurs for one
	 * MIDI clip, only that Player is left null; its bytes stay in midiData.
	 */
	public final void loadMedia(DataInputStream dis, final int type, final int count) throws IOException
	{
		soundCounts[type] = count;

		switch (type)
		{
			case 0: midiPlayers = new Player[count];
					midiData = new byte[count][];

					for (int i = 0; i < count; i++)
					{
						midiData[i] = readByteArray(dis);

						try
						{
							final ByteArrayInputStream bais = new ByteArrayInputStream(midiData[i]);
							midiPlayers[i] = Manager.createPlayer(bais, "audio/midi");
							midiPlayers[i].addPlayerListener(this);
							// Realizing and prefetching every clip at load time leaves start in
							// playMedia with as little setup as possible.
							midiPlayers[i].realize();
							midiPlayers[i].prefetch();
						}
						catch (MediaException e)
						{
							e.printStackTrace();
						}
					}
					break;

			// The Sound array is static, so every instance of this canvas shares the loaded
			// sounds.
			case 1: sounds = new Sound[count];

					for (int i = 0; i < count; i++)
					{
						final byte[] data = readByteArray(dis);
						sounds[i] = new Sound(data, 1);
					}
					break;
		}

	}

	/**
	 * Stops whatever this class is playing before starting the new item, so at most one Player and
	 * one Sound started here run at once.
	 */
	public final void playMedia(final int type, final int id, int loopCount)
	{
		if (volume == 0) return;
		if (id >= soundCounts[type]) return;
		stopMedia();

		switch (type)
		{
			// For MIDI, a loop count of 0 becomes -1, which MMAPI's setLoopCount treats as looping
			// until stopped; other counts pass through unchanged.
			case 0: if (loopCount == 0) loopCount--;
					currentPlayer = midiPlayers[id];
					try
					{
						currentPlayer.setLoopCount(loopCount);
						currentPlayer.start();
					}
					catch (MediaException e)
					{
						e.printStackTrace();
					}
					break;
			case 1: currentSound = sounds[id];
					try
					{
						currentSound.play(loopCount);
					}
					catch (Exception e) {}
					break;

		}
   	}

	public final void stopMedia()
	{
		if (currentPlayer != null) {try {currentPlayer.stop(); } catch (MediaException e) {}; currentPlayer = null;}
		if (currentSound != null) {currentSound.stop(); currentSound = null;}
	}

	/**
	 * Registered on each MIDI player in loadMedia. At end of media the player is stopped and
	 * rewound to 0, so the next start plays from the beginning.
	 */
	public final void playerUpdate(final Player player, final String event, final Object data)
	{
		try
		{
			if (event == PlayerListener.END_OF_MEDIA)
			{
				player.stop();
				player.setMediaTime(0);
			}
		}
		catch (MediaException e) {}
	}

	public final void keyPressed(int keyCode)
	{
		if (keyCode == -11) keyCode = -7; // treated as the right soft key

		// Only the first key press after construction sets GameField.instance.introTimer.
		if (firstKey)
		{
			GameField.instance.introTimer = 10;
			firstKey = false;
		}

		// A press during a block changes neither keyState nor the queue.
		if (blockUntil > currentTime) return;
		final int bit = keyCodeToMask(keyCode);
		// Codes missing from keyCodeMap give mask 0 and are dropped.
		if (bit == 0) return;

		keyState |= bit;
		// Sequences are matched only in menu mode 1, one pressed bit per call.
		if (menuMode == 1) checkSequences(bit);
		queueKeys(bit);
	}

	public final void keyReleased(int keyCode)
	{
		final int bit = keyCodeToMask(keyCode);
		keyState &= ~bit;
	}

	/**
	 * Searches keyCodeMap from the end and returns keyBits at the matching index, or 0 for an
	 * unknown code. For example, KEY_NUM7 is at index 8 and yields 0x0080.
	 */
	public static int keyCodeToMask(final int keyCode)
	{
		int i = keyCodeMap.length;
		while (--i >= 0) if (keyCode == keyCodeMap[i]) return keyBits[i];
		return 0;
	}

	/**
	 * Enqueues every action code whose key bits overlap keyMap, scanning from the last code down,
	 * so one key can queue two codes. For example, NUM2 (0x0004) queues 0x00100404 (up) before
	 * 0x00080004 (key 2).
	 */
	public final void queueKeys(final int keyMap)
	{
		int i = keyActionCodes.length;

		while (--i >= 0)
		{
			final int code = keyActionCodes[i];

			if ((code & keyMap) > 0)
			{
				keyQueue[queueTail++] = code;
				if (queueTail >= keyQueue.length) queueTail = 0;
				// When the write position catches up with the read position the buffer is full, so
				// head moves on and the oldest code is lost. This keeps head == tail meaning
				// empty.
				if (queueTail == queueHead)
				{
					if (++queueHead >= keyQueue.length) queueHead = 0;
				}
			}
		}
	}

	/**
	 * Returns and removes the oldest code, or 0 when the queue is empty; no action code is 0.
	 */
	public final int pollKey()
	{
		if (queueHead == queueTail) return 0;
		final int key = keyQueue[queueHead++];
		if (queueHead >= keyQueue.length) queueHead = 0;
		return key;
	}

	/**
	 * Discards queued codes by moving tail onto head, and forgets held keys.
	 */
	public final void clearKeys()
	{
		queueTail = queueHead;
		keyState = 0;
	}

	/**
	 * Each sequence is a list of keyBits masks; every match position starts at 0.
	 */
	public final void setSequences(final int[][] sequences)
	{
		sequenceCount = sequences.length;
		this.sequences = sequences;
		sequencePos = new int[sequenceCount];
	}

	/**
	 * Advances each sequence whose next expected mask equals the pressed bit and resets the rest.
	 * A completed sequence reports onItemAction(2, sequence index, bit) and starts over. For
	 * example, with {0x0400, 0x0400, 0x0800}, pressing up, up, down fires on the down press.
	 */
	public final void checkSequences(final int state)
	{
		int i = sequenceCount;

		while (--i >= 0)
		{
			final int[] sequence = sequences[i];
			int pos = sequencePos[i];

			if (state == sequence[pos])
			{
				if (++pos == sequence.length)
				{
					onItemAction(2, i, state);
					sequencePos[i] = 0;
				}
				else sequencePos[i]++;
			}
			else sequencePos[i] = 0;
		}
	}

	// save records using javax.microedition.rms
	public static byte[] loadRecord(final int slot)
	{
		// Record ids start at 1, so slot n is record n + 1. The result is null when the store has
		// too few records or any exception occurs.
		byte[] bytes = null;
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore("RS", true);
			if (rs.getNumRecords() > slot) bytes = rs.getRecord(slot + 1);
		}
		catch (Exception e) { }
		// The store is closed on both paths, and close errors are ignored.
		if (rs != null) try { rs.closeRecordStore(); } catch (Exception e) { }
		return bytes;
	}

	public static boolean saveRecord(final int slot, final byte[] bytes)
	{
		boolean success = false;
		RecordStore rs = null;

		try
		{
			// The store is recreated on every save, so only the record written by this call
			// remains, after empty records that keep it at record slot + 1.
			try { RecordStore.deleteRecordStore("RS"); } catch (RecordStoreNotFoundException e) { }
			rs = RecordStore.openRecordStore("RS", true);
			while (rs.getNumRecords() < slot) rs.addRecord(null, 0, 0);

			// After padding, the fresh store holds exactly slot records, so the data is added as
			// record slot + 1, and only if the store reports enough free space.
			if (rs.getNumRecords() <= slot)
			{
				if (rs.getSizeAvailable() >= bytes.length)
				{
					rs.addRecord(bytes, 0, bytes.length);
					success = true;
				}
			}
			else
			{
				rs.setRecord(slot + 1, bytes, 0, bytes.length);
				success = true;
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		if (rs != null) try { rs.closeRecordStore(); } catch (Exception e) { }
		return success;
	}


	// resources

	public static DataInputStream openResource(final String path)
	{
		// The lookup goes through String's Class, so a name without a leading slash resolves
		// relative to the java.lang package. A missing resource gives a null stream that fails on
		// its first read.
		final InputStream is = path.getClass().getResourceAsStream(path);
		return new DataInputStream(is);
	}

	/**
	 * Consumes count length-prefixed blobs, still counting them in bytesRead and resourceCount.
	 */
	public final void skipResources(final DataInputStream dis, final int count) throws IOException
	{
		int i = count;
		while (--i >= 0) readByteArray(dis);
	}

	public final Image readImage(final DataInputStream dis) throws IOException
	{
		final byte[] data = readByteArray(dis);
		return Image.createImage(data, 0, data.length);
	}

	// the images share one header that is stored only once before them
	public final Image[] readImages(final DataInputStream dis) throws IOException
	{
		// The stream holds an int count, an int header length, the shared header, then for each
		// image an int total length and only the bytes after the header. Images are filled from
		// the last index down, so the first image in the stream lands in images[count - 1]. The
		// whole group counts as one resource.
		int count = dis.readInt();
		final Image[] images = new Image[count];
		final int headerLength = dis.readInt();
		// The 8 covers the count and header-length ints; the 4 per image below covers its length
		// int.
		bytesRead += headerLength + 8;
		final byte[] header = new byte[headerLength];
		readFully(dis, header);

		while (--count >= 0)
		{
			final int length = dis.readInt();
			final int rest = length - headerLength;
			bytesRead += rest + 4;
			final byte[] data = new byte[length];
			System.arraycopy(header, 0, data, 0, headerLength);
			readBytes(dis, data, headerLength, rest);
			images[count] = Image.createImage(data, 0, length);
		}

		resourceCount++;
		return images;
	}

	/**
	 * The file is an int count followed by that many strings in DataInput UTF format.
	 */
	public final String[] readStrings(final String path) throws IOException
	{
		final DataInputStream dis = openResource(path);
		final int count = dis.readInt();
		final String[] strings = new String[count];
		for (int i = 0; i < count; i++) strings[i] = dis.readUTF();
		dis.close();
		return strings;
	}

	/**
	 * Skips the count and reads index + 1 strings, returning the last one read. Index 0 gives the
	 * first string, and a negative index gives null.
	 */
	public final String readString(final String path, int index) throws IOException
	{
		final DataInputStream dis = openResource(path);
		dis.readInt();
		String s = null;
		for (; index >= 0; index--) s = dis.readUTF();
		dis.close();
		return s;
	}

	/**
	 * The caller's buffer must be at least as long as the block's stored length.
	 */
	public final void readBlock(final DataInputStream dis, final byte[] buffer) throws IOException
	{
		final int length = dis.readInt();
		bytesRead += 4 + length;
		resourceCount++;
		readBytes(dis, buffer, 0, length);
	}

	public final byte[] readByteArray(final DataInputStream dis) throws IOException
	{
		final int length = dis.readInt();
		bytesRead += 4 + length;
		resourceCount++;
		final byte[] data = new byte[length];
		readFully(dis, data);
		return data;
	}

	/**
	 * Loops because read may return fewer bytes than asked. At end of stream it returns quietly
	 * and leaves the rest of the buffer unchanged.
	 */
	public static void readBytes(final DataInputStream dis, final byte[] buffer, int offset, int length) throws IOException
	{
		int read;

		for (; length > 0; length -= read)
		{
			if ((read = dis.read(buffer, offset, length)) < 0) return;
			offset += read;
		}
	}

	public final void readFully(final DataInputStream dis, final byte[] buffer) throws IOException
	{
		readBytes(dis, buffer, 0, buffer.length);
	}


	// gui

	// reports menu and text page actions for the queued keys without removing them
	public final void processMenuKeys()
	{
		if (menuMode == 0) return;

		// Works on local copies of head and tail, so the same codes are reported again on the next
		// call unless they are polled or cleared.
		int head = queueHead;
		final int tail = queueTail;
		boolean canAdvance = true;

		while (head != tail)
		{
			// This wraps the local read position like pollKey does.
			if (head >= keyQueue.length)
			{
				head = 0;
				continue;
			}

			final int key = keyQueue[head++];
			int action = -1;
			int arg1 = 0;
			int arg0 = 0;

			// Menu events use arg0 = menuType: action 0 when the selection moved (arg1 is the new
			// index), action 1 when select or the left soft key chooses it. Without wrapAround,
			// moving past an end clamps and reports nothing; for example, index 2 of 3 plus down
			// stays at 2.
			if (menuMode == 1)
			{
				arg0 = menuType;

				switch (key)
				{
					case 0x00100404: action = 0;
									 selectedIndex--;
									 if (selectedIndex < 0)
									 {
										 if (wrapAround) selectedIndex = itemCount - 1;
										 else {selectedIndex = 0; action = -1;}
									 }
									 arg1 = selectedIndex;
									 break;

					case 0x00100900: action = 0;
									 selectedIndex++;
									 if (selectedIndex >= itemCount)
									 {
										 if (wrapAround) selectedIndex = 0;
										 else {selectedIndex = itemCount - 1; action = -1;}
									 }
									 arg1 = selectedIndex;
									 break;

					case 0x00104000:
					case 0x00110020: action = 1;
									 arg1 = selectedIndex;
									 break;
				}
			}
			else if (menuMode == 2)
			{
				// Text events use arg0 = actionId: 3 for page back, 4 for page forward, 5 for the
				// right soft key.
				arg0 = actionId;
				final int flags = getPageFlags();

				switch (key)
				{
					case 0x00100404: if ((flags & 1) > 0)
									 {
										 pageIndex--;
										 action = 3;
									 }
									 break;

					case 0x00100900:
					// Only one forward step is allowed per call. The entry after the new page is
					// filled only when drawText runs; until then it is 0, which getPageFlags would
					// read as another page.
					case 0x00110020: if ((flags & 2) > 0 && canAdvance)
									 {
										 pageIndex++;
										 action = 4;
										 canAdvance = false;
									 }
									 break;

					case 0x00108000: action = 5;
									 break;
				}
			}

			if (action >= 0) onItemAction(action, arg0, arg1);
		}
	}

	/**
	 * Measures each item with the BitmapFont to fill itemWidths and maxItemWidth, resets the
	 * selection and enters mode 1. scrollRange omits the trailing gap: 3 items, height 10 and gap
	 * 4 give lineHeight 14 and scrollRange 38.
	 */
	public final void setItems(final int menuType, final String[] items, final BitmapFont font, final int gap, final boolean wrapAround)
	{
		this.menuType = menuType;
		this.items = items;
		this.font = font;
		this.wrapAround = wrapAround;

		itemCount = items.length;
		itemWidths = new int[itemCount];
		maxItemWidth = 0;

		int i = itemCount;

		while (--i >= 0)
		{
			final int width;

			if ((width = font.stringWidth(items[i])) > maxItemWidth) maxItemWidth = width;
			itemWidths[i] = width;
		}

		lineHeight = font.height + gap;
		scrollRange = itemCount * lineHeight - gap;
		selectedIndex = 0;
		menuMode = 1;
	}

	public final void hideMenu()
	{
		menuMode = 0;
	}

	/**
	 * Gives x, y, width and height relative to the list origin, centring the item in a column
	 * maxItemWidth wide. For example, width 40 in a 60 column starts at x 10, and index 2 with
	 * lineHeight 14 starts at y 28.
	 */
	public final int[] getItemBounds(final int index)
	{
		final int[] region = new int[4];
		region[0] = (maxItemWidth - itemWidths[index]) >> 1;
		region[1] = index * lineHeight;
		region[2] = itemWidths[index];
		region[3] = font.height;
		return region;
	}

	/**
	 * Draws with the Graphics font, one lineHeight apart, while the widths and lineHeight came
	 * from the BitmapFont given to setItems.
	 */
	public final void drawItems(final Graphics g, int x, int y)
	{
		x += maxItemWidth >> 1;
		g.setColor(255, 0, 0);

		for (int i = 0; i < itemCount; i++)
		{
			g.drawString(items[i], x, y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight;
		}
	}

	/**
	 * Expects a layout from layoutMarkup, whose element 0 is the height, so page 0 starts at index
	 * 1. pageStarts needs one slot beyond the last page, because drawText writes
	 * pageStarts[pageIndex + 1].
	 */
	public final void setText(final int actionId, final String text, final int[] layout, final BitmapFont font, final AnimSprite[] sprites, final int maxPages)
	{
		this.actionId = actionId;
		this.text = text;
		this.textLayout = layout;
		this.textFont = font;
		this.sprites = sprites;
		this.pageIndex = 0;
		pageStarts = new int[maxPages];
		pageStarts[0] = 1;
		menuMode = 2;
	}

	public final void drawText(final Graphics g, final int x, final int y, final int width, final int height)
	{
		setClipRegion(x, y, width, height, pageStarts[pageIndex]);
		textFont.align = 2;
		final int nextPageStart = layoutText(g, textFont, text, sprites, textLayout, 0);
		// Stores the start of the next page, or -1 when this page reaches the end; getPageFlags
		// reads it.
		pageStarts[pageIndex + 1] = nextPageStart;
	}

	/**
	 * Valid only after drawText has run for the current page, since bit 2 depends on the slot it
	 * fills.
	 */
	public final int getPageFlags()
	{
		int flags = 0;

		if (pageIndex > 0) // has previous page
		{
			flags = 1;
		}

		if (pageStarts[pageIndex + 1] >= 0) // has next page
		{
			flags |= 2;
		}

		return flags;
	}

	public abstract void onItemAction(int action, int arg0, int arg1);

	private int clipX, clipY, clipW, clipH;
	private int firstVisible;

	/**
	 * firstVisible is the layout index where a page starts, or negative to draw from the top and
	 * stop below the clip.
	 */
	public final void setClipRegion(final int x, final int y, final int width, final int height, final int firstVisible)
	{
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
		this.firstVisible = firstVisible;
	}

	// layout entries: 0 = text line, 1 = sprite, 2 = page break
    public final int layoutText(final Graphics g, final BitmapFont font, final String text, final AnimSprite[] sprites, final int[] layout, int offsetY)
	{
		// A text entry is 5 ints (type, x, y, start, length), a sprite 4 (type, x, y, sprite
		// index) and a page break 1. With firstVisible >= 0, drawing stops at a page break and
		// returns the index after it, or returns the first entry that crosses the clip bottom.
		// With a negative firstVisible, it stops at the first entry below the clip and returns -1.
		int firstInvisible = -1;
		final int maxY = clipY + clipH;
		int index = firstVisible;

		while (index < layout.length)
		{
			// Index 0 holds the layout's total height, not an entry.
			if (index <= 0) index = 1;
			final int function = layout[index++];

			if (function == 2)
			{
				if (firstVisible < 0 || index == firstVisible) continue;

				firstInvisible = index;
				break;
			}

			final int x = clipX + layout[index++];
			int y = clipY + layout[index++] + offsetY;

			// move the page up so its first entry starts at the top of the clip
			if (index == firstVisible + 3)
			{
				// For example, a first entry at layout y 120 with clipY 10 gives y 130, offsetY
				// -120 and a drawn y of 10; later entries get the same shift.
				offsetY = -(y - clipY);
				y += offsetY;
			}

			if (firstVisible < 0 && y > maxY) break;

			switch (function)
			{
				case 0:  final int start = layout[index++];
						 final int length = layout[index++];
						 final int textBottom = y + font.height;
						 if (textBottom < clipY) continue;
						 // index - 5 points back to this entry's type, so the next page starts
						 // with the line that did not fit; index - 4 does the same for sprites.
						 if (textBottom >= maxY && firstVisible >= 0) {firstInvisible = index - 5; continue;}
						 g.setColor(0xffffff);
						 g.drawSubstring(text, start, length, x, y + 20, Graphics.LEFT | Graphics.BOTTOM);
						 break;

				case 1:  final AnimSprite sprite = sprites[layout[index++]];
						 final int spriteBottom = y + sprite.frameHeight;
						 if (spriteBottom < clipY) continue;
						 if (spriteBottom >= maxY && firstVisible >= 0) {firstInvisible = index - 4; continue;}
						 sprite.paint(g, x, y);
						 // The clip is reset after each sprite, so later entries stay inside the
						 // region whatever clip paint left.
						 g.setClip(clipX, clipY, clipW, clipH);
						 break;
			}
		}

		return firstInvisible;
	}

	/**
	 * Searches for tag only between position and the next '>', then returns the text between the
	 * following '=' and ';'. For example, "<spr=3;hal=1;>" with tag "hal" gives "1"; a tag absent
	 * before '>' gives null.
	 */
	public static String findTagValue(final String text, final String tag, final int position)
	{

		String value = null;
		int gt = text.indexOf(">", position); // find end of tag

		int index = text.indexOf(tag, position); // find tag

		if (index >= 0 && index < gt)
		{
			int eq = text.indexOf('=', index); // find = of tag
			int sc = text.indexOf(';', eq); // find ; of tag

			value = text.substring(eq + 1, sc); // extract value string between = and ;
		}

		return value;
	}

	/**
	 * A missing tag gives 0; a value that is not a number makes parseInt throw.
	 */
	public final int findTagInt(final String text, final String tag, final int position)
	{
		int value = 0;
		final String stringValue;

		if ((stringValue = findTagValue(text, tag, position)) != null)
		{
			value = Integer.parseInt(stringValue);
		}

		return value;
	}

	/**
	 * Splits the value at commas into count ints. For example, "xs=0,60;" with count 2 gives {0,
	 * 60}; a missing tag leaves all zeros.
	 */
	public final int[] findTagInts(final String text, final String tag, int position, final int count)
	{
		final int[] values = new int[count];

		final String stringValue;

		if ((stringValue = findTagValue(text, tag, position)) != null)
		{
			int index = 0;

			for (int i = 0; i < count; i++)
			{
				int ci;

				if ((ci = stringValue.indexOf(',', index)) < 0) ci = stringValue.length();
				final String number = stringValue.substring(index, ci);
				values[i] = Integer.parseInt(number);
				index = ci + 1;
			}
		}

		return values;
	}

	// result[0] = total height, followed by the layout entries
	public final int[] layoutMarkup(final BitmapFont font, final String text, final AnimSprite[] sprites, final int maxWidth)
	{
		// Breaks text at spaces into lines no wider than width and acts on tags named by the three
		// letters after '<'. New entries wait in adds and are copied into layout at the top of a
		// later pass, so branches can set flags and restart the loop first. The layout grows by 50
		// ints when full.
		int[] layout = new int[50];
		int size = 1;
		int capacity = 50;
		final char[] c = text.toCharArray();

		boolean nextLine = false;
		boolean done = false;
		boolean restartLine = false;
		boolean nextCell = false;

		int lineStart = 0;
		int nextStart = 0;
		int end = 0;
		int lastChar = 0;
		int lineWidth = 0;
		int maxY = 0;
		int l = 0;
		int indent = 0;
		int ty = 0;
		int align = 0;

		boolean insets = false;
		int insetBottom = 0;

		int tbl = 0;
		int[] xs = null;
		int[] ws = null;
		int[] vsps = null;
		int[] hals = null;
		int col = 0;
		int tby = 0;
		int th = 0;

		int width = maxWidth;
		int addn = 0;
		final int[] adds = new int[5];
		int i = 0;

		// Each pass handles, in order, a pending line end, a rescan, a pending table cell, queued
		// output, completion, and then one character.
		lineloop: while (true)
		{
			if (nextLine)
			{
				nextLine = false;

				// line reaches below an inset sprite: go on under it at full width
				if (insets && ty + font.height > insetBottom)
				{
					indent = 0;
					width = maxWidth;
					insets = false;
					ty = insetBottom;
					restartLine = true;
					continue lineloop;
				}

				// With no word end inside the line, the line ends just before the current
				// character.
				if (end < lineStart) end = i - 1;

				int ax;

				// Alignment 0 is left, 1 centred and 2 right. For example, width 100 and lineWidth
				// 60 give indent + 20 centred or indent + 40 right.
				switch (align)
				{
					case 1:  ax = indent + ((width - lineWidth) >> 1);
							 break;

					case 2:  ax = indent + width - lineWidth;
							 break;

					default: ax = indent;
							 break;
				}

				addn = 5;
				adds[0] = 0;
				adds[1] = ax;
				adds[2] = ty;
				adds[3] = lineStart;
				adds[4] = 1 + end - lineStart;
				lineStart = nextStart;

				if (ty + font.height > maxY) maxY = ty + font.height;
				ty += font.lineSpacing;
				// The rescan starts from the new lineStart, so characters measured past the break
				// are measured again on the next line.
				restartLine = true;
				continue lineloop;
			}

			if (restartLine)
			{
				restartLine = false;
				i = lineStart;
				l = 0;
				lineWidth = 0;
			}

			// th keeps the tallest cell in the row. After the last column, the row bottom plus
			// that column's spacing becomes the next row's top, and indent, width, ty and align
			// come from the new column's entries.
			if (nextCell)
			{
				nextCell = false;
				col++;

				if (ty - tby > th) th = ty - tby;

				int cellY;

				if (col >= tbl)
				{
					th += vsps[col - 1];
					if ((cellY = tby + th) > maxY) maxY = cellY;
					tby = cellY;
					th = 0;
					col = 0;
				}
				else cellY = tby;

				indent = xs[col];
				width = ws[col];
				ty = cellY + vsps[col];
				align = hals[col];
			}

			if (addn > 0)
			{
				if (size + addn > capacity)
				{
					capacity += 50;
					final int[] old = layout;
					layout = new int[capacity];
					for (int k = old.length; --k >= 0;) layout[k] = old[k];
				}

				for (int j = 0; j < addn;) layout[size++] = adds[j++];
				addn = 0;
			}

			if (done)
			{
				layout[0] = maxY;
				final int[] a = new int[size];
				for (int k = size; --k >= 0;) a[k] = layout[k];
				return a;
			}

			final char ch = c[i];

			// charSpacing is added before every character except the first on the line.
			if (lineStart != i) l += font.charSpacing;

			if (ch == '<')
			{
				// Text before a tag is emitted as its own line, and nextStart = i makes the rescan
				// resume at the tag.
				if (lineStart < i)
				{
					nextLine = true;
					nextStart = i;
					end = lastChar;
					lineWidth = l;
					continue lineloop;
				}

				final String tag = new String(c, i + 1, 3);

				if (tag.equals("pag"))
				{
					addn = 1;
					adds[0] = 2;
				}

				else if (tag.equals("brk"))
				{
					ty += font.lineSpacing;
				}

				else if (tag.equals("vsp"))
				{
					ty += findTagInt(text, "vsp", i);
				}

				else if (tag.equals("cel"))
				{
					nextCell = true;
				}

				else if (tag.equals("tbe"))
				{
					width = maxWidth;
					indent = 0;
					// Ending a table returns to full width at the top of the current row.
					ty = tby;
					align = 0;
				}

				else if (tag.equals("hal"))
				{
					align = findTagInt(text, "hal", i);
				}

				else if (tag.equals("tbl"))
				{
					tbl = findTagInt(text, "tbl", i);
					xs = findTagInts(text, "xs", i, tbl);
					ws = findTagInts(text, "ws", i, tbl);
					vsps = findTagInts(text, "vsp", i, tbl);
					hals = findTagInts(text, "hal", i, tbl);
					tby = ty;
					// col -1 makes the nextCell step pick column 0 at row top tby.
					col = -1;
					nextCell = true;
				}

				else if (tag.equals("spr"))
				{
					final int spriteId = findTagInt(text, "spr", i);
					final int spriteAlign = findTagInt(text, "hal", i);
					final int hspace = findTagInt(text, "hsp", i);
					final int vspace = findTagInt(text, "vsp", i);
					int inset = findTagInt(text, "wrp", i);

					final AnimSprite sprite = sprites[spriteId];
					final int w = sprite.frameWidth + (hspace << 1);
					final int h = sprite.frameHeight + (vspace << 1);

					int ax;

					// A centred sprite never wraps. A left sprite with wrp=1 pushes the text
					// indent past it, and any wrapping sprite narrows width until text passes
					// insetBottom. Without wrapping, ty moves below the sprite.
					switch (spriteAlign)
					{
						case 1:  ax = indent + ((width - w) >> 1);
								 inset = 0;
								 break;

						case 2:  ax = indent + width - w;
								 break;

						default: ax = indent + hspace;
								 if (inset == 1) indent = w;
								 break;
					}

					final int imgy = ty + vspace;

					if (inset == 0) ty += h;
					else {width = maxWidth - w; insets = true; insetBottom = ty + h;}

					if (imgy + h > maxY) maxY = imgy + h;

					addn = 4;
					adds[0] = 1;
					adds[1] = ax;
					adds[2] = imgy;
					adds[3] = spriteId;
				}

				while (c[i] != '>') i++;
				// The loop leaves i on '>', and the i++ below steps past it so text resumes at
				// lineStart.
				lineStart = i + 1;
			}
			else if (ch == ' ')
			{
				// When a word has just ended, end and lineWidth record the line up to that word,
				// without the space.
				if (end != lastChar)
				{
					end = lastChar;
					lineWidth = l;
				}

				// A space at line start is skipped by moving lineStart forward.
				if (lineStart == i) lineStart++;
				else l += font.spaceWidth;
			}
			else
			{
				lastChar = i;

				// An overflow breaks the line after the last complete word, at end + 1.
				if ((l += font.charWidth(ch)) > width)
				{
					nextLine = true;
					restartLine = true;
					nextStart = end + 1;
				}
			}

			i++;

			// The remaining characters form the last line, and done makes the pass after it
			// returns the trimmed layout.
			if (i >= c.length)
			{
				nextLine = true;
				done = true;
				end = lastChar;
				lineWidth = l;
			}
		}
	}

	/**
	 * For example, replaceWithInt("Score: #", "#", 42) gives "Score: 42".
	 */
	public final String replaceWithInt(final String text, final String tag, final int value)
	{
		return replaceAll(text, tag, Integer.toString(value));
	}

	public static String replaceAll(String text, final String tag, final String value)
	{
		int index;

		// Each pass rebuilds the string around the first match and searches again from the start.
		while ((index = text.indexOf(tag)) >= 0)
		{
		   final StringBuffer sb = new StringBuffer();
		   sb.append(text.substring(0, index));
		   sb.append(value);
		   sb.append(text.substring(index + tag.length()));
		   text = sb.toString();
		}

		return text;
	}

	/**
	 * Gives a value from 0 to limit - 1 for a positive limit.
	 */
	public static int randomBelow(final int limit)
	{
	   int n;
	   n = random.nextInt();
	   if (n < 0) n = -n;
	   return n % limit;
	}

	/**
	 * sum must equal the total of arr. For example, with {3, 1, 6} and sum 10, n = 5 passes 3
	 * (leaving 2) and 1 (leaving 1), then returns index 2.
	 */
	public static int pickWeighted(final int[] arr, final int sum)
	{
		int n = randomBelow(sum);
		int i = 0;

		while (true)
		{
			final int a = arr[i];
			if (n < a) return i;
			n -= a;
			i++;
		}
	}

	/**
	 * Makes power random swaps; draws that pick the same index swap nothing.
	 */
	public static void shuffle(final int[] arr, final int power)
	{
		final int len = arr.length;
		int times = power;
		while (--times >= 0)
		{
			final int a = randomBelow(len), b = randomBelow(len);
			if (a == b) continue;
			final int n = arr[a];
			arr[a] = arr[b];
			arr[b] = n;
		}
	}

} // menucanvas
