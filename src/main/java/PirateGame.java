/*
 * Runs the game shell as a MIDlet, keeping every asset, screen and battle value in static tables.
 * It loads images, palette sprites, fonts, sounds and tile sets from plain or packed resources
 * into fixed slots, and shows an eight-slot screen system on two layers. The entry points
 * paintScreenState, pressKey, releaseKey and updateScreen switch on state. In state 1 each update
 * runs one event from a 32-entry queue and a percentage is painted; in state 2 keys, ticks and
 * painting go to the topmost layer's slot. Queued events are resource loads picked by their high
 * 16 bits or small command numbers that open screens, mostly through PirateGame2. Screen code
 * builds a dialog, adds one content slot, sets soft-key buttons and passes it to showDialog or
 * showPopup, while the battle code moves two PirateGame2 ships on a 20 by 20 grid in 8.8 fixed
 * point and record stores keep settings and one high score.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The constructor publishes the single instance and every other member is static, so screens,
 * assets and battle data live for the whole process and are shared by all methods.
 */
public final class PirateGame extends MIDlet {

    /**
     * Set by the constructor so that static code such as exitGame can reach destroyApp and
     * notifyDestroyed.
     */
    public static PirateGame instance;
    /**
     * Created once, on the first startApp. startApp uses a non-null value to tell a resume from
     * the first start, and pauseApp and destroyApp use it to decide whether there is anything to
     * pause or stop.
     */
    public static GameCanvas canvas;
    /**
     * 0 until the first event is queued. 1 while the load queue holds events: paintScreenState
     * then shows the loading percentage and keys are ignored. 2 once processNextEvent finds the
     * queue empty and the layered screens take over.
     */
    private static int state;
    // per image slot: format tag at [slot], width at [16 + slot], height at [32 + slot]
    private static int[] imageInfo = new int[48];
    /**
     * Platform-decoded Image per image slot. convertToPixels sets it to null once the pixels are
     * copied out, and releaseImage clears it too.
     */
    private static Image[] images = new Image[16];
    /**
     * 4444 pixel copy of an image slot, filled only by convertToPixels. drawSpriteFrame draws from
     * it when the slot's tag is the raw tag 1095911234.
     */
    private static short[][] imagePixels = new short[16][];
    // per font slot: type at [slot], spacing at [2 + slot], baseline at [4 + slot], glyph sprite at [6 + slot]
    private static int[] fontInfo = new int[8];
    /**
     * Per-glyph advance widths of a bitmap font, indexed by glyph number. Null means every glyph
     * is as wide as one frame of the font's glyph sprite.
     */
    private static final byte[][] fontWidths = new byte[2][];
    /**
     * Maps a character code minus 32 to a glyph number for bitmap fonts. When it is null,
     * glyphIndex uses the code minus 32 directly.
     */
    private static final byte[][] fontCharMap = new byte[2][];
    /**
     * Platform Font objects for the slots made by createSystemFont; releaseFont clears them.
     */
    private static final Font[] fonts = new Font[2];
    /**
     * Shared expansion buffer for palette sprite frames. ensureScratch only ever grows it, and
     * each drawPaletteFrame call overwrites its start before drawing, so its contents mean
     * something only during one draw.
     */
    public static short[] scratchPixels;
    /**
     * Quarter sine wave in 8.8 fixed point: entry i holds the sine of i/256 of a turn times 256,
     * from 0 at index 0 to 256 (1.0) at index 64. sinFixed mirrors it for the other three
     * quarters, and inverseSinFixed searches it.
     */
    private static final short[] sineTable = new short[]
    { 0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 
      120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 
      197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234, 236, 238, 241, 243, 
      244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255, 256 };
    /**
     * 1 once a sound slot has been loaded through ensureSound, 0 after releaseSound; ensureSoundId
     * loads only when it reads 0.
     */
    private static final int[] soundState = new int[6];
    /**
     * Sound objects per sound slot, built from resource bytes. stopSound checks for null, and
     * playSoundSlot swallows any failure.
     */
    private static Sound[] sounds = new Sound[6];
    private static int playingSound;
    // per sprite slot: format tag at [slot], frame width at [6 + slot], frame height at [12 + slot]
    private static final int[] spriteInfo = new int[24];
    /**
     * Four shorts per frame, in the order width, height, x offset, y offset, so frame f starts at
     * index f << 2.
     */
    private static final short[][] spriteFrames = new short[6][];
    /**
     * Palette indices of all frames of a sheet in one array, one byte per pixel; spriteOffsets
     * says where each frame begins.
     */
    private static final byte[][] spriteData = new byte[6][];
    /**
     * Colour table of a sheet, in the 4444 format that drawPixels is given. A pixel byte, taken
     * unsigned, selects an entry, so at most 256 colours are reachable.
     */
    private static final short[][] spritePalettes = new short[6][];
    /**
     * Start offset of each frame's pixel bytes within spriteData.
     */
    private static final int[][] spriteOffsets = new int[6][];
    /**
     * Grid rows used to cut a tile-set slot's image into tiles; setTileGrid divides the image
     * height by this value.
     */
    public static final int[] tileRows = new int[]
    { 6, 6, 6 };
    /**
     * Grid columns per tile-set slot. Tile width is the image width divided by this value, and
     * drawUnit takes the tile index modulo it to find the column.
     */
    public static final int[] tileColumns = new int[]
    { 8, 8, 8 };
    // per tile set: tag, columns, rows, tile width, tile height, image slot
    private static final int[] tileSetInfo = new int[6];
    /**
     * Shown in this order; fillMainMenu drops only the entry whose action is 0 when no saved game
     * exists.
     */
    private static final String[] menuLabels = new String[]
    { "Resume", "New Game", "Hall of Fame", "Settings", "Help", "Credits", "Exit" };
    /**
     * Action sent for each label. handleMenuAction's screen 2 branch acts on them, for example 7
     * opens the Hall of Fame and 6 leads to exit.
     */
    private static final int[] menuActions = new int[]
    { 0, 1, 7, 3, 4, 5, 6 };
    /**
     * Values of the three settings rows in fillSettingsMenu order (tips, sound, music);
     * handleMenuAction's screen 3 branch toggles the matching flag.
     */
    public static final int[] settingsActions = new int[]
    { 20, 21, 22 };
    /**
     * Help topic titles; the same index selects the body text in PirateGame2.helpTexts.
     */
    public static final String[] helpTopics = new String[]
    { "Sea", "Sea menu", "Game menu", "Battle", "City", "Docks", "Marketplace", "Tavern", "Status" };
    /**
     * Each value minus 60 is the topic index that showHelpTopic receives, so 60 is "Sea" and 68 is
     * "Status".
     */
    public static final int[] helpActions = new int[]
    { 60, 61, 62, 63, 64, 65, 66, 67, 68 };
    /**
     * Counts onTick(0) calls while the splash is up; more than 72 moves on to startFreshGame.
     */
    private static int splashTicks;
    /**
     * Slot index of the main menu list, used by showMenuWithSelection to preselect an entry.
     */
    private static int mainMenuList;
    private static int settingsList;
    private static int nameEntry;
    /**
     * Border line colours. drawFrame draws them from the last entry (outermost) to the first
     * (innermost), and drawDivider and drawColumnLine use entries 1 and 2.
     */
    public static final int[] frameColors = new int[]
    { 4469521, 10066295, 7829333, 0 };
    /**
     * Both layers hang under the root slot created by initLayers, so layout takes its area from
     * the root's inner rectangle.
     */
    private static int[] layerParents = new int[2];
    /**
     * Slot shown on each layer, -1 when empty. Layer 1 is a popup that is painted over layer 0 and
     * gets soft keys, keys and ticks before it.
     */
    private static int[] layerScreens = new int[2];
    /**
     * While positive, paintScreens draws a closing black border, keys are ignored and
     * tickTransition only counts down. Reaching 0 dispatches pendingScreen and pendingAction.
     */
    private static int fadeTicks;
    private static int pendingScreen;
    private static int pendingAction;
    /**
     * Set during painting when the popup on layer 1 claims a soft key, so drawSoftKeyLabel calls
     * from layer 0 leave that corner empty.
     */
    private static boolean leftSoftKeyTaken;
    private static boolean rightSoftKeyTaken;
    /**
     * Slot kind, 0 when free. The codes that drawSlot, slotKeyPressed and slotLayout switch on are
     * 1 root, 2 list, 3 dialog, 4 text block, 5 framed text, 6 name entry, 7 HUD, 8 cargo, 9
     * battle map and 10 bank.
     */
    private static final int[] slotTypes = new int[8];
    /**
     * Parent slot, -1 for none; layout methods read the parent's inner rectangle to place a child.
     */
    public static final int[] slotParents = new int[8];
    /**
     * Screen id sent to PirateGame2 with key, tick and selection events; -1 until the creating
     * method sets it.
     */
    public static final int[] slotIds = new int[8];
    /**
     * Outer rectangle of a slot, where frames and highlights are drawn; the inner arrays below
     * hold the area that children and text are laid out in.
     */
    public static final int[] slotX = new int[8];
    public static final int[] slotY = new int[8];
    public static final int[] slotWidth = new int[8];
    public static final int[] slotHeight = new int[8];
    /**
     * Inner rectangle: the fixed content area for dialogs, the clip area for text blocks, and the
     * whole 128 by 128 screen for the root.
     */
    public static final int[] innerX = new int[8];
    public static final int[] innerY = new int[8];
    public static final int[] innerWidth = new int[8];
    public static final int[] innerHeight = new int[8];
    /**
     * Soft-key captions for the battle map slot, set through setHint; a null caption is not drawn.
     */
    private static String[] softKeyLabels = new String[2];
    /**
     * Action sent through setMenuValue for each battle-map soft key; -1 makes mapAcceptsKey skip
     * the key.
     */
    private static int[] softKeyActions = new int[2];
    /**
     * List contents are global rather than per slot, so only the most recently created list has
     * meaningful items; createListSlot clears them.
     */
    private static String[] listItems;
    private static int[] listValues;
    /**
     * Selected row and first visible row; moveMenuSelection keeps the selection inside a five-row
     * window that starts at listTop.
     */
    private static int listSelection;
    private static int listTop;
    /**
     * Per dialog slot, index 0 is the left soft key and 1 the right. A null label hides the
     * caption, and action -1 makes the key do nothing.
     */
    private static String[][] dialogButtonLabels = new String[8][2];
    private static int[][] dialogButtonActions = new int[8][2];
    private static String[] dialogTitles = new String[8];
    /**
     * Image slot id of the dialog background, -1 for none.
     */
    private static int[] dialogBackgrounds = new int[8];
    /**
     * Image slot id of an icon drawn above the content area, -1 for none; layoutDialogSlot shrinks
     * the content area by its height.
     */
    private static int[] dialogIcons = new int[8];
    /**
     * Bit 1 fills the whole screen before drawing; bit 2 centres the background instead of placing
     * it at the top left.
     */
    private static int[] dialogFlags = new int[8];
    /**
     * The one child slot shown inside the dialog, -1 for none; freeing or replacing the dialog
     * content frees the child.
     */
    private static int[] dialogContents = new int[8];
    /**
     * Text block state is global: createTextBlock and setBodyText overwrite it, so only one
     * wrapped text is live at a time.
     */
    private static String textBody;
    private static String[] textLines;
    private static boolean textLooping;
    /**
     * Scroll position in 8.8 fixed point pixels; drawTextBlock starts the first line at minus
     * textScroll >> 8.
     */
    private static int textScroll;
    /**
     * Total height of the wrapped text in 8.8 fixed point, summed by prepareText from
     * measureSlotHeight over every line.
     */
    public static int textHeight;
    /**
     * Height of one plain text line in 8.8 fixed point; commitValueSlot scrolls by 35/256 of it
     * per tick.
     */
    public static int textLineHeight;
    /**
     * Visible height of the text area in 8.8 fixed point; the scroll limit for non-looping text is
     * textHeight minus this.
     */
    public static int textViewHeight;
    /**
     * For a framed text slot (type 5), the text block slot (type 4) that it owns and frees.
     */
    private static int[] scrollTextSlots = new int[8];
    /**
     * True for texts that scroll by themselves, wrap around and show no arrows; false for texts
     * scrolled with keys.
     */
    private static boolean[] scrollAuto = new boolean[8];
    /**
     * Characters reachable on each digit key, indexed by the digit. Repeated presses step through
     * the string and wrap back to its start.
     */
    private static final String[] keypadChars = new String[]
    { " 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    /**
     * Longest name handleDigitKey lets the buffer reach.
     */
    private static int nameMaxLength;
    private static StringBuffer nameBuffer;
    /**
     * Index of the character being edited. When it equals the buffer length, the next digit key
     * appends.
     */
    private static int nameCursor;
    /**
     * Ticks since the last digit key; after 12, commitNameSlot moves the cursor past the current
     * letter.
     */
    private static int nameIdleTicks;
    /**
     * Free-running tick count that is used only to blink the cursor.
     */
    private static int nameBlinkTicks;
    /**
     * Value sent through setMenuValue when Save is pressed with a non-empty name.
     */
    private static int nameAction;
    /**
     * Colour pairs (outer ring, inner ring) for aim zones 0, 1 and 2, at zone*2 and zone*2+1.
     * Entries 6 and 7 serve the side not facing the enemy and zones 3 and above.
     */
    public static final int[] aimColors = new int[]
    { 15597823, 17663, 15597823, 17663, 15597823, 204, 12255487, 204 };
    /**
     * Battle grid size in cells. loadBattleMap sets both to 20, and ship positions use 256 units
     * per cell.
     */
    public static int battleMapWidth;
    public static int battleMapHeight;
    /**
     * One byte per cell in row-major order. The value indexes battleTiles to get a tile number,
     * where 0 means nothing is drawn.
     */
    public static byte[] battleMap;
    public static byte[] battleTiles;
    public static int battleTileCount;
    /**
     * Battle copy of the player's ship. startGame builds it from PirateGame2.playerShip, and
     * syncPlayerShip writes it back.
     */
    public static PirateGame2 playerShip;
    /**
     * Turn chosen by the player this round, relative to the heading, in 92160-per-turn units;
     * turnAim keeps it within half the turn arc either way.
     */
    public static int aimOffset;
    /**
     * Chosen move length as an 8.8 speed, between the ship's minimum speed and speedFixed;
     * aimDistance turns it into map units.
     */
    public static int aimRange;
    public static PirateGame2 enemyShip;
    /**
     * 0 waits for player input, 2 counts phaseTimer up before the enemy moves, and 1 is set only
     * while the enemy acts inside advancePhase.
     */
    public static int battlePhase;
    public static int phaseTimer;
    /**
     * Result of updateTargeting: 0 to 2 means in cannon range on a broadside, closest first; 3
     * means out of range or not abeam; 4 means close enough to board.
     */
    public static int aimZone;
    /**
     * Which broadside the enemy lies on from the aim point: 0 or 1 for the two opposite sides, 2
     * for neither.
     */
    public static int aimSide;
    /**
     * Sound id of the music chosen by playMusic, -1 for none. It is kept while music is off so
     * that onSoundToggle can restart it.
     */
    private static int currentMusic = -1;
    /**
     * Ring buffer of pending events. Head is the next event to run and tail the next free cell;
     * head equal to tail means empty.
     */
    private static int[] loadQueue = new int[32];
    private static int queueHead;
    private static int queueTail;
    /**
     * Progress counters for the loading screen: events run and events queued since the last push.
     */
    private static int loadedCount;
    private static int loadTotal;
    // "name:index" entries live inside a packed resource file
    private static final String[] resourcePaths = new String[]
    { "/a:3", "/b", "/c", "/d", "/e", "/f", "/a:2", "/a:6", "/a:0", "/a:7", "/a:8", 
      "/a:9", "/a:4", "/a:5", "/a:1", "/g", "/h:4", "/h:3", "/h:2", "/h:1", "/h:0", 
      "/i:4", "", "", "/i:1", "/i:0", "/j", "/k:4", "/k:3", "/k:1", "/k:5", "/k:0", 
      "/k:2", "/i:3", "/i:2" };
    /**
     * Loaded from and saved to the settings record as four booleans, in the order sound, music,
     * reserved, tips.
     */
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean reservedSetting;
    public static boolean tipsEnabled;
    /**
     * Tile map drawn by drawTiles: tile-set slot, grid size, cell bytes and cell-to-tile lookup,
     * all set together by setTileLayout.
     */
    private static int mapTileSet;
    private static int mapColumns;
    private static int mapRows;
    private static byte[] mapCells;
    private static byte[] tileLookup;
    private static Random random = new Random();
    /**
     * Age, rank index and treasure used when no high score record can be read.
     */
    private static final int[] defaultHighScore = new int[]
    { 28, 0, 0 };
    /**
     * Current best run: index 0 is age, 1 is rank index, 2 is treasure.
     */
    private static final int[] highScore = new int[3];
    private static String highScoreName;

    public PirateGame() {
        PirateGame.instance = this;
    }

    /**
     * Only the first call builds the canvas and root layer and runs startupFlow, which executes
     * its queued event at once, before the canvas is shown and started. Later calls just show the
     * existing canvas again and resume it.
     */
    public final void startApp() {
        if(PirateGame.canvas == null) {
            PirateGame.canvas = new GameCanvas();
            initLayers();
            startupFlow();
            Display.getDisplay(this).setCurrent(PirateGame.canvas);
            PirateGame.canvas.start();
            return;
        }
        Display.getDisplay(this).setCurrent(PirateGame.canvas);
        PirateGame.canvas.resume();
    }

    public final void pauseApp() {
        if(PirateGame.canvas != null) {
            GameCanvas.pause();
        }
    }

    /**
     * Sounds are stopped before destroyApp stops the canvas; notifyDestroyed then tells the
     * platform the MIDlet is done.
     */
    public static final void exitGame() {
        stopAllSounds();
        PirateGame.instance.destroyApp(false);
        PirateGame.instance.notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        if(PirateGame.canvas != null) {
            PirateGame.canvas.stop();
        }
    }

    private static void setState(int newState) {
        PirateGame.state = newState;
    }

    /**
     * In state 0 nothing is painted. In state 1 only the loading screen is painted, and in state 2
     * the two layers are painted.
     */
    public static final void paintScreenState(Graphics g) {
        if(PirateGame.state == 1) {
            paintLoading(g);
            return;
        }
        if(PirateGame.state == 2) {
            paintScreens(g);
        }
    }

    /**
     * Key presses are dropped while resources load, so no screen sees input before its assets are
     * in place.
     */
    public static final void pressKey(int key) {
        if(PirateGame.state == 2) {
            routeKey(key);
        }
    }

    /**
     * While loading, each call runs exactly one queued event, so the loading percentage can be
     * repainted between events. Afterwards each call advances the fade or ticks the top screen.
     */
    public static final void updateScreen() {
        if(PirateGame.state == 1) {
            processEvent();
            return;
        }
        if(PirateGame.state == 2) {
            tickTransition();
        }
    }

    /**
     * Soft-key releases reach screens only in state 2, through routeSoftKey.
     */
    public static final void releaseKey(int key) {
        if(PirateGame.state == 2) {
            routeSoftKey(key);
        }
    }

    /**
     * Truncates or zero-fills to the new length: copying {1,2,3} to length 5 gives {1,2,3,0,0},
     * and to length 2 gives {1,2}.
     */
    private static int[] copyArray(int[] src, int newLength) {
        int[] dst = new int[newLength];
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, newLength));
        return dst;
    }

    public static final int[] cloneArray(int[] src) {
        return copyArray(src, src.length);
    }

    /**
     * Fills in place and returns the same array, so the call can be chained.
     */
    public static final int[] fillArray(int[] arr, int value) {
        int idx = arr.length;
        while(--idx >= 0) {
            arr[idx] = value;
        }
        return arr;
    }

    /**
     * Draws with transparency on, in the 4444 pixel format, with the 0..7 transform index turned
     * into a DirectGraphics manipulation value by rotationFlag.
     */
    private static void drawPixelsRotated(Graphics g, short[] pixels, int offset, int scanLength, int x, int y, int w, int h, int transform) {
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, offset, scanLength, x, y, w, h, rotationFlag(transform), 4444);
    }

    /**
     * x and y are the source corner in the image, and clipX and clipY are the screen position. The
     * clip is narrowed to the destination rectangle and the whole image is drawn shifted so the
     * source corner lands there. For example, source x 16 drawn at 40 puts the image at 24, and
     * only 40 onward shows. The caller's clip is restored afterwards.
     */
    private static void drawImageClipped(Graphics g, Image img, int x, int y, int w, int h, int angle, int clipX, int clipY) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int clipX0 = g.getClipX();
        int clipY0 = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if(angle == 0) {
            // pickX and pickY swap width and height for transforms 4 to 7, because a
            // quarter-turned frame is as wide as the source is tall.
            g.clipRect(clipX, clipY, pickX(w, h, angle), pickY(w, h, angle));
            g.drawImage(img, clipX - x, clipY - y, 20);
        } else {
            g.clipRect(clipX, clipY, pickX(w, h, angle), pickY(w, h, angle));
            directGraphics.drawImage(img, clipX - x, clipY - y, 20, rotationFlag(angle));
        }
        g.setClip(clipX0, clipY0, clipWidth, clipHeight);
    }

    public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Decodes the bytes and records the resulting width and height in imageInfo, so getImageWidth
     * and getImageHeight work without the Image.
     */
    private static final void storeImage(int slot, byte[] data, int offset, int length) {
        PirateGame.images[slot] = createImageFromBytes(data, offset, length);
        PirateGame.imageInfo[16 + slot] = PirateGame.images[slot].getWidth();
        PirateGame.imageInfo[32 + slot] = PirateGame.images[slot].getHeight();
    }

    /**
     * The first four bytes are read as a big-endian tag and kept in imageInfo, and the rest of the
     * stream is read whole.
     */
    private static final void readImage(int slot, InputStream in) throws IOException {
        PirateGame.imageInfo[0 + slot] = readIntFromStream(in);
        byte[] body = readAllBytes(in);
        byte[] bytes = new byte[4 + body.length];
        System.arraycopy(body, 0, bytes, 4, body.length);
        // the format tag is put back in front so the decoders see the whole file
        bytes[0] = (byte)((PirateGame.imageInfo[0 + slot] & 0xFF000000) >> 24);
        bytes[1] = (byte)((PirateGame.imageInfo[0 + slot] & 0x00FF0000) >> 16);
        bytes[2] = (byte)((PirateGame.imageInfo[0 + slot] & 0x0000FF00) >> 8);
        bytes[3] = (byte)((PirateGame.imageInfo[0 + slot] & 0x000000FF) >> 0);
        // createImageFromBytes reads the tag again at offset 0, so the rebuilt array must start
        // with it.
        storeImage(slot, bytes, 0, bytes.length);
    }

    /**
     * Any failure is swallowed. A resource that cannot be read leaves whatever the slot had
     * before, or only the tag if reading failed after it.
     */
    private static final void loadImage(int slot, int id) {
        try {
            InputStream stream = openResourceById(id);
            readImage(slot, stream);
            stream.close();
        } catch(Exception ignored) {
        }
    }

    /**
     * Image ids map directly to slots. Unlike ensureSprite, this reloads even when the slot is
     * already filled.
     */
    private static int ensureImage(int id) {
        int slot = id - 0;
        loadImage(slot, id);
        return slot;
    }

    /**
     * -1 is ignored. Clearing the tag to 0 makes the next ensureSprite reload the slot.
     */
    private static void releaseImage(int slot) {
        if(slot != -1) {
            PirateGame.imageInfo[0 + slot] = 0;
            PirateGame.images[slot] = null;
            PirateGame.imagePixels[slot] = null;
        }
    }

    // PNG, JPEG and untagged images are turned into a 4444 pixel buffer
    private static void convertToPixels(int slot, int format) {
        // A slot in any other tag, including one already converted, is left alone, so repeated
        // calls are harmless.
        int current = PirateGame.imageInfo[0 + slot];
        if(current == -1 || current == -1991225785 || current == -2555936) {
            int w = PirateGame.imageInfo[16 + slot];
            int h = PirateGame.imageInfo[32 + slot];
            // The image is drawn into a blank off-screen image and read back, because an Image
            // gives no direct access to its pixels in 4444 form.
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(DirectUtils.createImage(w, h, 0).getGraphics());
            directGraphics.drawImage(PirateGame.images[slot], 0, 0, 20, 0);
            // The Image is dropped once its pixels are copied, so the slot keeps only the short
            // array from here on.
            PirateGame.images[slot] = null;
            PirateGame.imagePixels[slot] = new short[w * h];
            directGraphics.getPixels(PirateGame.imagePixels[slot], 0, w, 0, 0, w, h, 4444);
            // The new tag steers drawSpriteFrame and drawSprite to the pixel path from now on.
            PirateGame.imageInfo[0 + slot] = format;
        }
    }

    public static final int getImageWidth(int slot) {
        return PirateGame.imageInfo[16 + slot];
    }

    public static final int getImageHeight(int slot) {
        return PirateGame.imageInfo[32 + slot];
    }

    private static Image getImage(int slot) {
        return PirateGame.images[slot];
    }

    /**
     * Slots still holding a platform-decoded image are drawn with the anchor as a whole image.
     * Every other tag goes through the sub-rectangle path using the full image size.
     */
    public static final void drawSprite(int slot, Graphics g, int x, int y, int anchor) {
        if(PirateGame.imageInfo[0 + slot] != -1991225785 && PirateGame.imageInfo[0 + slot] != -2555936 && PirateGame.imageInfo[0 + slot] != -1) {
            drawSpriteScaled(slot, g, 0, 0, PirateGame.imageInfo[16 + slot], PirateGame.imageInfo[32 + slot], x, y, anchor);
            return;
        }
        g.drawImage(getImage(slot), x, y, anchor);
    }

    /**
     * Copies a source rectangle at its own size with no transform. Only the pixel path applies the
     * anchor; the clipped-image path always places the rectangle's top-left at the given point.
     */
    public static final void drawSpriteScaled(int spriteId, Graphics g, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int anchor) {
        drawSpriteFrame(spriteId, g, srcX, srcY, srcW, srcH, 0, dstX, dstY, anchor);
    }

    /**
     * Pixel path: the anchor is resolved against the whole image's width and height, and the
     * row-major offset srcY * width + srcX starts the draw at the source corner. The transform
     * argument is not passed on here, so pixel slots always draw unrotated.
     */
    private static void drawSpriteFrame(int slot, Graphics g, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        if(PirateGame.imageInfo[0 + slot] == 1095911234) {
            int dx = alignX(x, PirateGame.imageInfo[16 + slot], anchor);
            int dy = alignY(y, PirateGame.imageInfo[32 + slot], anchor);
            drawPixelsRotated(g, PirateGame.imagePixels[slot], srcY * PirateGame.imageInfo[16 + slot] + srcX, PirateGame.imageInfo[16 + slot], dx, dy, w, h, 0);
            return;
        }
        drawImageClipped(g, getImage(slot), srcX, srcY, w, h, transform, x, y);
    }

    /**
     * Loads only when the slot's tag is 0, so repeated calls reuse the loaded image. Ids and slots
     * are the same number, from 0 to 15.
     */
    public static final int ensureSprite(int id) {
        int slot = id - 0;
        if(PirateGame.imageInfo[0 + slot] == 0) {
            loadImage(slot, id);
        }
        return slot;
    }

    public static final void releaseSprite(int id) {
        releaseImage(id - 0);
    }

    /**
     * Spacing is the extra width the platform font adds between two characters, measured as the
     * width of two spaces minus twice one space. Tag -1 marks the slot as a system font for the
     * text methods.
     */
    private static void createSystemFont(int slot, int face, int style, int size) {
        PirateGame.fonts[slot] = Font.getFont(face, style, size);
        PirateGame.fontInfo[2 + slot] = PirateGame.fonts[slot].stringWidth("  ") - 2 * PirateGame.fonts[slot].charWidth(' ');
        PirateGame.fontInfo[0 + slot] = -1;
        PirateGame.fontInfo[4 + slot] = PirateGame.fonts[slot].getBaselinePosition();
    }

    /**
     * Tag -3 marks a bitmap font; its glyphs are frames of the palette sprite sheet loaded from
     * spriteId.
     */
    private static void createBitmapFont(int slot, int spriteId, int spacing, int baseline, byte[] widths, byte[] charMap) {
        PirateGame.fontInfo[2 + slot] = spacing;
        PirateGame.fontInfo[4 + slot] = baseline;
        PirateGame.fontWidths[slot] = widths;
        PirateGame.fontCharMap[slot] = charMap;
        PirateGame.fontInfo[6 + slot] = loadSpriteResource(spriteId);
        PirateGame.fontInfo[0 + slot] = -3;
    }

    /**
     * The font is built only when openResourceById gives back no stream for the id. A non-null
     * stream is closed, and the slot is left at tag 0.
     */
    private static final void loadFont(int slot, int id) {
        try {
            InputStream stream;
            if((stream = openResourceById(id)) != null) {
                stream.close();
                return;
            }
            createFont(slot, id);
        } catch(Exception ignored) {
        }
    }

    /**
     * For bitmap fonts the glyph sprite sheet is freed too; system fonts only drop their Font.
     */
    private static void releaseFont(int slot) {
        int type = PirateGame.fontInfo[0 + slot];
        PirateGame.fontInfo[0 + slot] = 0;
        PirateGame.fonts[slot] = null;
        if(type == -3) {
            releaseSpriteSlot(PirateGame.fontInfo[6 + slot]);
        }
    }

    /**
     * Cell width of a fixed-width bitmap font, taken from its glyph sheet's frame width.
     */
    private static final int fontSpaceWidth(int slot) {
        return spriteFrameWidth(PirateGame.fontInfo[6 + slot]);
    }

    private static final int fontLineHeight(int slot) {
        return spriteFrameHeight(PirateGame.fontInfo[6 + slot]);
    }

    /**
     * For a bitmap font with a width table, the result is the sum of glyph widths plus one spacing
     * between each pair. For example, "ab" with widths 4 and 5 and spacing 1 gives 1 + 9 = 10.
     * Without a width table, the result is length times cell width.
     */
    public static final int stringWidth(int font, String string) {
        if(PirateGame.fontInfo[0 + font] == -1) {
            return PirateGame.fonts[font].stringWidth(string);
        }
        if(PirateGame.fontWidths[font] == null) {
            return string.length() * fontSpaceWidth(font);
        }
        int width = (string.length() - 1) * PirateGame.fontInfo[2 + font];
        int idx = string.length();
        while(--idx >= 0) {
            width += charWidth(font, string.charAt(idx));
        }
        return width;
    }

    /**
     * Characters with no glyph count as width 0, matching drawString, which skips them without
     * advancing.
     */
    private static int charWidth(int font, char c) {
        if(PirateGame.fontInfo[0 + font] == -1) {
            return PirateGame.fonts[font].charWidth(c);
        }
        if(PirateGame.fontWidths[font] == null) {
            return fontSpaceWidth(font);
        }
        int glyph;
        if((glyph = glyphIndex(font, c)) != -1) {
            return PirateGame.fontWidths[font][glyph];
        }
        return 0;
    }

    public static final int fontHeight(int font) {
        if(PirateGame.fontInfo[0 + font] == -1) {
            return PirateGame.fonts[font].getHeight();
        }
        return fontLineHeight(font);
    }

    private static int fontSpacing(int font) {
        return PirateGame.fontInfo[2 + font];
    }

    private static int fontBaseline(int font) {
        return PirateGame.fontInfo[4 + font];
    }

    /**
     * Character codes start at space: 'A' (65) becomes code 33, which is used directly or looked
     * up in the character map. Codes below space, or beyond the map, give -1.
     */
    private static final int glyphIndex(int font, char c) {
        int code = c - 32;
        if(PirateGame.fontCharMap[font] != null) {
            if(code >= 0 && code < PirateGame.fontCharMap[font].length) {
                return PirateGame.fontCharMap[font][code];
            }
            return -1;
        }
        if(code >= 0) {
            return code;
        }
        return -1;
    }

    /**
     * For system fonts only vertical centring needs work: Graphics.drawString does not accept
     * VCENTER, so y is moved up by half the font height and the anchor becomes TOP.
     */
    public static final void drawString(int font, Graphics g, String string, int x, int y, int anchor) {
        if(PirateGame.fontInfo[0 + font] == -1) {
            if((anchor & 0x2) != 0) {
                y -= fontHeight(font) >> 1;
                anchor = (anchor & ~0x2) | 0x10;
            }
            g.setFont(PirateGame.fonts[font]);
            g.drawString(string, x, y, anchor);
        } else {
            // Bitmap fonts resolve the anchor by hand: RIGHT and HCENTER move x by the full or
            // half string width, and BOTTOM, BASELINE and VCENTER move y. Each glyph is then drawn
            // at the resulting top-left point.
            if((anchor & 0x8) != 0) {
                x -= stringWidth(font, string);
            } else if((anchor & 0x1) != 0) {
                x -= stringWidth(font, string) >> 1;
            }
            if((anchor & 0x20) != 0) {
                y -= fontHeight(font);
            } else if((anchor & 0x40) != 0) {
                y -= fontBaseline(font);
            } else if((anchor & 0x2) != 0) {
                y -= fontHeight(font) >> 1;
            }
            int length = string.length();
            for(int idx = 0; idx < length; idx++) {
                int glyph;
                if((glyph = glyphIndex(font, string.charAt(idx))) != -1) {
                    drawSpriteAt(PirateGame.fontInfo[6 + font], g, glyph, x, y);
                    // Advance per glyph is the spacing plus the glyph width, or the cell width for
                    // fixed-width fonts.
                    x += PirateGame.fontInfo[2 + font];
                    if(PirateGame.fontWidths[font] == null) {
                        x += fontSpaceWidth(font);
                    } else {
                        x += PirateGame.fontWidths[font][glyph];
                    }
                }
            }
        }
    }

    /**
     * Font ids 22 and 23 map to font slots 0 and 1, and loading happens only while the slot's type
     * is 0.
     */
    public static final int ensureFontSlot(int id) {
        int slot = id - 22;
        if(PirateGame.fontInfo[0 + slot] == 0) {
            loadFont(slot, id);
        }
        return slot;
    }

    private static void releaseFontSlot(int id) {
        releaseFont(id - 22);
    }

    /**
     * Reads four bytes big-endian: 00 00 01 02 gives 258.
     */
    private static int readIntBigEndian(byte[] is, int pos) {
        return ((is[pos++] & 0xFF) << 24 | (is[pos++] & 0xFF) << 16 | (is[pos++] & 0xFF) << 8 | is[pos] & 0xFF);
    }

    /**
     * Masking each read means a stream at its end, where read gives -1 every time, yields
     * 0xFFFFFFFF, which is -1.
     */
    private static int readIntFromStream(InputStream in) throws IOException {
        return ((in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8 | in.read() & 0xFF);
    }

    /**
     * Layout: the 4-byte tag, a 2-byte width, a 2-byte height, then width times height big-endian
     * 4444 pixels. A 2 by 3 image therefore has 12 pixel bytes after the 8-byte header.
     */
    private static final Image decodeRawImage(byte[] data, int offset) {
        int pos = offset + 4;
        int w = (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
        int h = (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
        short[] pixels = new short[w * h];
        int idx = 0;
        while(idx < pixels.length) {
            pixels[idx++] = (short)((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);
        }
        Image img = DirectUtils.createImage(w, h, 0);
        DirectUtils.getDirectGraphics(img.getGraphics()).drawPixels(pixels, true, 0, w, 0, 0, w, h, 0, 4444);
        return img;
    }

    // 1095911234 tags raw 4444 pixel data
    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        // Raw-tagged data is decoded by hand, and anything else is handed to the platform decoder.
        if(readIntBigEndian(data, offset) == 1095911234) {
            return decodeRawImage(data, offset);
        }
        return Image.createImage(data, offset, length);
    }

    /**
     * An unsigned 16-bit count, followed by that many big-endian shorts.
     */
    private static short[] readShortArray(InputStream in) throws IOException {
        DataInputStream ds = new DataInputStream(in);
        short[] arr = new short[ds.readUnsignedShort()];
        for(int i = 0; i < arr.length; i++) {
            arr[i] = ds.readShort();
        }
        return arr;
    }

    private static void expandPixelRect(short[] dst, short[] palette, byte[] src, int srcOffset, int w, int h) {
        expandPixels(dst, palette, src, srcOffset, w * h);
    }

    // unrolled copy that stops when an index runs out of range
    private static final void expandPixels(short[] dst, short[] palette, byte[] src, int srcOffset, int count) {
        // Walks backwards from index count-1 in unrolled blocks of eight. The loop has no exit
        // test: the exception thrown when dstIdx passes below 0 ends it. For count 10, the first
        // block writes 9 down to 2 and the second writes 1 and 0, then index -1 throws. An
        // out-of-range source byte or palette entry also ends the copy early.
        try {
            int dstIdx = count;
            int srcIdx = srcOffset + count;
            for(;;) {
                dstIdx--;
                srcIdx--;
                dst[dstIdx] = palette[src[srcIdx] & 0xFF];
                dstIdx--;
                srcIdx--;
                dst[dstIdx] = palette[src[srcIdx] & 0xFF];
                dstIdx--;
                srcIdx--;
                dst[dstIdx] = palette[src[srcIdx] & 0xFF];
                dstIdx--;
                srcIdx--;
                dst[dstIdx] = palette[src[srcIdx] & 0xFF];
                dstIdx--;
                srcIdx--;
                dst[dstIdx] = palette[src[srcIdx] & 0xFF];
                dstIdx--;
                srcIdx--;
                dst[dstIdx] = palette[src[srcIdx] & 0xFF];
                dstIdx--;
                srcIdx--;
                dst[dstIdx] = palette[src[srcIdx] & 0xFF];
                dstIdx--;
                srcIdx--;
                dst[dstIdx] = palette[src[srcIdx] & 0xFF];
            }
        } catch(ArrayIndexOutOfBoundsException ignored) {
            return;
        }
    }

    /**
     * Only RIGHT (0x8) and HCENTER (0x1) move x: x 64 with width 20 centred gives 54.
     */
    private static int alignX(int x, int w, int align) {
        if((align & 0x8) != 0) {
            x -= w;
        } else if((align & 0x1) != 0) {
            x -= w / 2;
        }
        return x;
    }

    /**
     * Only BOTTOM (0x20) and VCENTER (0x2) move y; TOP and BASELINE leave it unchanged.
     */
    private static int alignY(int y, int h, int align) {
        if((align & 0x20) != 0) {
            y -= h;
        } else if((align & 0x2) != 0) {
            y -= h / 2;
        }
        return y;
    }

    private static int pickX(int w, int h, int angle) {
        switch(angle) {
        case 4:
        case 5:
        case 6:
        case 7:
            return h;
        default:
            return w;
        }
    }

    private static int pickY(int w, int h, int angle) {
        switch(angle) {
        case 4:
        case 5:
        case 6:
        case 7:
            return w;
        default:
            return h;
        }
    }

    /**
     * Transform indices 1 to 7 map to the manipulation values DirectGraphics expects, and index 0
     * or any other value gives 0, which draws the frame unchanged.
     */
    private static int rotationFlag(int angle) {
        switch(angle) {
        case 1:
            return 8372;
        case 2:
            return 8192;
        case 3:
            return 180;
        case 4:
            return 16474;
        case 5:
            return 270;
        case 6:
            return 90;
        case 7:
            return 16654;
        }
        return 0;
    }

    /**
     * The buffer only grows. The old reference is dropped before allocating, so the old and new
     * buffers need not both be referenced here.
     */
    private static void ensureScratch(int size) {
        if(PirateGame.scratchPixels == null || PirateGame.scratchPixels.length < size) {
            PirateGame.scratchPixels = null;
            PirateGame.scratchPixels = new short[size];
        }
    }

    private static void drawPaletteFrame(Graphics g, int x, int y, int w, int h, byte[] data, int offset, short[] palette, int angle) {
        // An empty frame is skipped. Otherwise its palette bytes are expanded into the scratch
        // buffer and drawn with the frame width as scan length.
        if(w != 0 || h != 0) {
            ensureScratch(w * h);
            expandPixelRect(PirateGame.scratchPixels, palette, data, offset, w, h);
            drawPixelsRotated(g, PirateGame.scratchPixels, 0, w, x, y, w, h, angle);
        }
    }

    /**
     * Clears the low 8 bits of an 8.8 value, rounding toward minus infinity: 0x1234 becomes
     * 0x1200, and -1 becomes -256.
     */
    public static final int alignToTile(int value) {
        return value & ~0xFF;
    }

    /**
     * Product of two 8.8 values, with a long intermediate so large operands do not overflow: 384
     * (1.5) times 512 (2.0) gives 768 (3.0).
     */
    public static final int mulFixed(int a, int b) {
        return (int)((long)a * b >> 8);
    }

    public static final int squareFixed(int v) {
        return (int)((long)v * v >> 8);
    }

    /**
     * Newton's method on v << 8 gives the 8.8 square root, and it stops once a step changes the
     * guess by 16 or less. For v 1024 (4.0) the guesses go 1024, 640, 524, 512, and the result is
     * 512 (2.0). Zero and negative inputs return 0.
     */
    public static final int sqrtFixed(int v) {
        if(v <= 0) {
            return 0;
        }
        int guess = v;
        int prev;
        do {
            prev = guess;
            guess = (int)(guess + ((long)v << 8) / guess >> 1);
        } while(guess - prev > 16 || guess - prev < -16);
        return guess;
    }

    // angles use 92160 units per full turn
    public static final int sinFixed(int angle) {
        // 23040 units is a quarter turn, so the index is angle/360, giving 256 steps per turn.
        // Angle 23040 gives index 64, which is 256 (1.0), and 46080 gives index 128, which is 0.
        // wrapIndex folds negative angles and angles past a full turn back into 0..255.
        int idx = wrapIndex(64 * angle / 23040, 0, 256);
        if(idx <= 64) {
            return PirateGame.sineTable[idx];
        }
        if(idx <= 128) {
            return PirateGame.sineTable[128 - idx];
        }
        if(idx <= 192) {
            return -PirateGame.sineTable[idx - 128];
        }
        return -PirateGame.sineTable[256 - idx];
    }

    /**
     * Cosine is the sine a quarter turn (23040 units) further on.
     */
    public static final int cosFixed(int angle) {
        return sinFixed(angle + 23040);
    }

    /**
     * Finds the first table index whose value reaches |v| (clamped to 256) and converts it back to
     * angle units, which acts like an arccosine. For example, 256 gives 0, 0 gives 23040, and -256
     * gives 46080.
     */
    private static int inverseSinFixed(int v) {
        boolean negative = v < 0;
        int abs = Math.abs(clampInt(v, -256, 256));
        int idx;
        for(idx = 0; sineTable[idx] < abs; idx++) {
        }
        if(negative) {
            return (64 + idx) * 23040 / 64;
        }
        return (64 - idx) * 23040 / 64;
    }

    /**
     * Only x, taken as an 8.8 cosine, picks the angle; y's sign chooses between the half turn
     * above and the mirrored negative angles below.
     */
    public static final int atanFixed(int y, int x) {
        if(y >= 0) {
            return inverseSinFixed(x);
        }
        return -inverseSinFixed(x);
    }

    /**
     * Failure to build the sound is swallowed, leaving the slot's Sound as it was.
     */
    private static final void loadSound(int sid, byte[] data) {
        try {
            PirateGame.sounds[sid] = new Sound(data, 1);
        } catch(Exception ignored) {
        }
    }

    private static final void loadSoundResource(int sid, int id) {
        loadSound(sid, loadResourceBytes(id));
    }

    /**
     * The slot is marked loaded after the attempt, so ensureSoundId does not try again until
     * releaseSound resets it.
     */
    private static void ensureSound(int sid, int id) {
        try {
            loadSoundResource(sid, id);
            PirateGame.soundState[0 + sid] = 1;
        } catch(Exception ignored) {
        }
    }

    private static void releaseSound(int sid) {
        PirateGame.soundState[0 + sid] = 0;
        PirateGame.sounds[sid] = null;
    }

    /**
     * A loop count of -1 becomes 0, which Sound.play treats as endless looping. Errors, including
     * a missing Sound, are swallowed.
     */
    private static final void playSoundSlot(int sid, int loops) {
        try {
            PirateGame.sounds[sid].play(loops == -1 ? 0 : loops);
        } catch(Exception ignored) {
        }
    }

    private static void playSoundOnce(int sid, int loops) {
        playSoundSlot(sid, loops);
    }

    /**
     * Plays the slot once.
     */
    private static void playSoundDefault(int sid) {
        playSoundOnce(sid, 1);
    }

    /**
     * playingSound is cleared only when it names the stopped slot.
     */
    private static void stopSound(int sid) {
        if(PirateGame.sounds[sid] != null) {
            PirateGame.sounds[sid].stop();
        }
        if(PirateGame.playingSound == sid) {
            PirateGame.playingSound = -1;
        }
    }

    public static final void stopAllSounds() {
        int sid = 6;
        while(--sid >= 0) {
            stopSound(sid);
        }
    }

    /**
     * Sound ids 27 to 32 map to sound slots 0 to 5.
     */
    private static int ensureSoundId(int id) {
        int sid = id - 27;
        if(PirateGame.soundState[0 + sid] == 0) {
            ensureSound(sid, id);
        }
        return sid;
    }

    private static void releaseSoundId(int id) {
        releaseSound(id - 27);
    }

    /**
     * After the tag come: frame count, cell width and cell height (unsigned shorts), the palette,
     * four shorts per frame, one int data offset per frame, then an int byte count and the pixel
     * bytes. All values are big-endian.
     */
    private static final void readSpriteStream(int slot, InputStream in) throws IOException {
        DataInputStream ds = new DataInputStream(in);
        int frameCount = ds.readUnsignedShort();
        PirateGame.spriteInfo[6 + slot] = ds.readUnsignedShort();
        PirateGame.spriteInfo[12 + slot] = ds.readUnsignedShort();
        PirateGame.spriteFrames[slot] = new short[frameCount << 2];
        PirateGame.spriteOffsets[slot] = new int[frameCount];
        PirateGame.spritePalettes[slot] = readShortArray(ds);
        for(int i = 0; i < PirateGame.spriteFrames[slot].length; i++) {
            PirateGame.spriteFrames[slot][i] = ds.readShort();
        }
        for(int i = 0; i < frameCount; i++) {
            PirateGame.spriteOffsets[slot][i] = ds.readInt();
        }
        PirateGame.spriteData[slot] = new byte[ds.readInt()];
        ds.readFully(PirateGame.spriteData[slot]);
    }

    // 1346449976 tags a palette sprite sheet
    private static final void loadSprite(int slot, int id) {
        try {
            InputStream in = openResourceById(id);
            // The tag is stored even when it is not the palette tag. Such a slot counts as loaded,
            // but drawSpriteFrameAt draws nothing from it.
            PirateGame.spriteInfo[0 + slot] = readIntFromStream(in);
            if(PirateGame.spriteInfo[0 + slot] == 1346449976) {
                readSpriteStream(slot, in);
            }
            in.close();
        } catch(Exception ignored) {
        }
    }

    /**
     * Sprite ids 16 to 21 map to sprite slots 0 to 5. This reloads even a filled slot, unlike
     * getSprite.
     */
    private static int loadSpriteResource(int id) {
        int slot = id - 16;
        loadSprite(slot, id);
        return slot;
    }

    private static void releaseSpriteSlot(int slot) {
        PirateGame.spriteInfo[0 + slot] = 0;
        PirateGame.spriteFrames[slot] = null;
        PirateGame.spriteData[slot] = null;
        PirateGame.spritePalettes[slot] = null;
        PirateGame.spriteOffsets[slot] = null;
    }

    public static final void drawSpriteAt(int sprite, Graphics g, int frame, int x, int y) {
        drawSpriteFrameAt(sprite, g, frame, x, y, 0);
    }

    /**
     * A frame's pixels start at the anchor point minus its transformed offset. Only palette-tagged
     * slots draw.
     */
    private static void drawSpriteFrameAt(int sprite, Graphics g, int frame, int x, int y, int transform) {
        if(PirateGame.spriteInfo[0 + sprite] == 1346449976) {
            drawPaletteFrame(g, x - frameOffsetX(sprite, frame, transform), y - frameOffsetY(sprite, frame, transform), PirateGame.spriteFrames[sprite][(frame << 2) + 0], PirateGame.spriteFrames[sprite][(frame << 2) + 1], PirateGame.spriteData[sprite], PirateGame.spriteOffsets[sprite][frame], PirateGame.spritePalettes[sprite], transform);
        }
    }

    /**
     * With no transform the x shift is the frame's own x offset. Mirrored transforms measure from
     * the far edge of the cell and negate. For example, cell width 16, frame width 10, offset 2
     * under transform 2 gives -8, so the frame is drawn 8 pixels right of the anchor. Quarter
     * turns take the y offset instead.
     */
    private static final int frameOffsetX(int sprite, int frame, int transform) {
        int offX = PirateGame.spriteFrames[sprite][(frame << 2) + 2];
        int offY = PirateGame.spriteFrames[sprite][(frame << 2) + 3];
        int w = PirateGame.spriteFrames[sprite][(frame << 2) + 0];
        int h = PirateGame.spriteFrames[sprite][(frame << 2) + 1];
        int result = 0;
        switch(transform) {
        case 2:
        case 3:
            result = -(PirateGame.spriteInfo[6 + sprite] - w + offX);
            break;
        case 4:
        case 6:
            result = offY;
            break;
        case 5:
        case 7:
            result = -(PirateGame.spriteInfo[12 + sprite] - h + offY);
            break;
        default:
            result = offX;
            break;
        }
        return result;
    }

    /**
     * Mirror of frameOffsetX for the vertical axis: transforms 1 and 3 flip against the cell
     * height, 4 and 5 use the x offset, and 6 and 7 flip the x offset against the cell width.
     */
    private static final int frameOffsetY(int sprite, int frame, int transform) {
        int offX = PirateGame.spriteFrames[sprite][(frame << 2) + 2];
        int offY = PirateGame.spriteFrames[sprite][(frame << 2) + 3];
        int w = PirateGame.spriteFrames[sprite][(frame << 2) + 0];
        int h = PirateGame.spriteFrames[sprite][(frame << 2) + 1];
        int result = 0;
        switch(transform) {
        case 1:
        case 3:
            result = -(PirateGame.spriteInfo[12 + sprite] - h + offY);
            break;
        case 4:
        case 5:
            result = offX;
            break;
        case 6:
        case 7:
            result = -(PirateGame.spriteInfo[6 + sprite] - w + offX);
            break;
        default:
            result = offY;
            break;
        }
        return result;
    }

    public static final int spriteFrameWidth(int spriteId) {
        return PirateGame.spriteInfo[6 + spriteId];
    }

    public static final int spriteFrameHeight(int spriteId) {
        return PirateGame.spriteInfo[12 + spriteId];
    }

    /**
     * Same id-to-slot mapping as loadSpriteResource, but it loads only while the slot's tag is 0.
     */
    public static final int getSprite(int id) {
        int slot = id - 16;
        if(PirateGame.spriteInfo[0 + slot] == 0) {
            loadSprite(slot, id);
        }
        return slot;
    }

    private static void releaseSpriteAt(int id) {
        releaseSpriteSlot(id - 16);
    }

    /**
     * The array is sized from the delimiter count, so empty pieces survive: "a||b" gives
     * {"a","","b"}. A trailing delimiter leaves a null last entry, as "a|" gives {"a",null}, and
     * "" gives {null}. drawSlotContent treats null as a blank line.
     */
    private static String[] splitString(String src, char delim) {
        int count = 1;
        int idx = src.length();
        while(--idx >= 0) {
            if(src.charAt(idx) == delim) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        int part = 0;
        while(start < src.length()) {
            int found;
            if((found = src.indexOf(delim, start)) == -1) {
                parts[part] = src.substring(start);
                break;
            }
            parts[part] = src.substring(start, found);
            start = found + 1;
            part++;
        }
        return parts;
    }

    /**
     * Greedy wrapping: whitespace is skipped, the next word is measured, and a break is inserted
     * when the word would pass maxWidth. A word wider than the line is cut one character at a time
     * from its end until it fits, and the rest becomes the next word. For example, with widths
     * hello 25, big 15, sea 15 and gap 4, a 50-wide line holds "hello big" (44) and "sea" starts a
     * new line.
     */
    private static final String wrapText(String s, int font, int maxWidth) {
        StringBuffer buf = new StringBuffer(s.length());
        int spacing = fontSpacing(font);
        int lineWidth = 0;
        int pos = 0;
        while(pos < s.length()) {
            int end;
            while(pos < s.length() && " \t\n\r".indexOf(s.charAt(pos)) != -1) {
                pos++;
            }
            if((end = indexOfAny(s, " \t\n\r", pos)) == -1) {
                end = s.length();
            }
            String word;
            int wordWidth;
            while((wordWidth = stringWidth(font, word = s.substring(pos, end))) > maxWidth) {
                end--;
            }
            int gap = 0;
            if(lineWidth > 0) {
                // The gap between words is a space plus two inter-character spacings, matching the
                // space that is appended.
                gap = charWidth(font, ' ') + 2 * spacing;
            }
            if(lineWidth + gap + wordWidth > maxWidth) {
                buf.append('\n');
                lineWidth = 0;
            }
            if(lineWidth > 0) {
                buf.append(' ');
                lineWidth += gap;
            }
            buf.append(word);
            lineWidth += wordWidth;
            pos = end;
        }
        return buf.toString();
    }

    /**
     * Each paragraph is wrapped separately and the original newlines are kept. The loop runs once
     * more with start equal to the length, which adds only wrapText of "", an empty string.
     */
    private static String wrapLines(String text, int font, int maxWidth) {
        StringBuffer buf = new StringBuffer(text.length());
        int start = 0;
        while(start <= text.length()) {
            int nl;
            if((nl = text.indexOf('\n', start)) == -1) {
                nl = text.length();
            }
            buf.append(wrapText(text.substring(start, nl), font, maxWidth));
            if(nl < text.length()) {
                buf.append(text.charAt(nl));
            }
            start = nl + 1;
        }
        return buf.toString();
    }

    /**
     * Returns the earliest position at or after from where any of the characters occurs, or -1. A
     * match at index 0 is never counted.
     */
    private static int indexOfAny(String s, String chars, int from) {
        int first = s.length();
        int idx = chars.length();
        while(--idx >= 0) {
            int found;
            if((found = s.indexOf(chars.charAt(idx), from)) > 0) {
                first = Math.min(found, first);
            }
        }
        return first < s.length() ? first : -1;
    }

    /**
     * Recursion continues on the text after each match, so inserted text is never searched again;
     * the depth equals the number of matches.
     */
    private static String replaceAll(String src, String needle, String repl) {
        int found;
        if((found = src.indexOf(needle)) < 0) {
            return src;
        }
        return new StringBuffer().append(src.substring(0, found)).append(repl).append(replaceAll(src.substring(found + needle.length()), needle, repl)).toString();
    }

    /**
     * Strings already at or beyond length come back unchanged; padNumber(7, 3) gives "007".
     */
    public static final String padLeft(String s, int length, char pad) {
        StringBuffer sb = new StringBuffer(length);
        int count = length - s.length();
        while(--count >= 0) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    public static final String padNumber(int value, int length) {
        return padLeft(Integer.toString(value), length, '0');
    }

    /**
     * "%%" is collapsed first, and %N markers are then replaced from the highest number down, so
     * "%12" is filled before "%1" could consume its prefix. getBattleStats depends on this for %11
     * and %12.
     */
    public static final String format(String s, String[] args) {
        String result = replaceAll(s, "%%", "%");
        int idx = args.length;
        while(--idx >= 0) {
            result = replaceAll(result, new StringBuffer().append("%").append(Integer.toString(idx + 1)).toString(), args[idx]);
        }
        return result;
    }

    public static final String format(String s, String arg0) {
        String result = replaceAll(s, "%%", "%");
        return replaceAll(result, "%1", arg0);
    }

    public static final String format(String s, String s1, String s2) {
        String result = replaceAll(s, "%%", "%");
        result = replaceAll(result, "%1", s1);
        return replaceAll(result, "%2", s2);
    }

    /**
     * Tile size is the image size divided by the grid: a 96-pixel-wide image with 8 columns gives
     * 12-pixel tiles.
     */
    private static final void setTileGrid(int slot, int image, int columns, int rows) {
        PirateGame.tileSetInfo[5 + slot] = image;
        PirateGame.tileSetInfo[1 + slot] = columns;
        PirateGame.tileSetInfo[2 + slot] = rows;
        PirateGame.tileSetInfo[3 + slot] = getImageWidth(image) / columns;
        PirateGame.tileSetInfo[4 + slot] = getImageHeight(image) / rows;
    }

    /**
     * The tile-set resource is opened once just to read its tag, then loaded again as an image
     * into image slot id through ensureImage. Failures are swallowed and leave the tag as read.
     */
    private static final void loadTileSet(int slot, int id) {
        try {
            InputStream in = openResourceById(id);
            PirateGame.tileSetInfo[0 + slot] = readIntFromStream(in);
            in.close();
            setTileGrid(slot, ensureImage(id),
                    PirateGame.tileColumns[slot],
                    PirateGame.tileRows[slot]);
        } catch(Exception ignored) {
        }
    }

    private static void releaseUnit(int slot) {
        PirateGame.tileSetInfo[0 + slot] = 0;
        releaseImage(PirateGame.tileSetInfo[5 + slot]);
    }

    private static int getUnitSprite(int slot) {
        return PirateGame.tileSetInfo[5 + slot];
    }

    private static int getUnitWidth(int slot) {
        return PirateGame.tileSetInfo[3 + slot];
    }

    private static int getUnitHeight(int slot) {
        return PirateGame.tileSetInfo[4 + slot];
    }

    /**
     * Tiles are numbered row by row across the grid: with 8 columns and 12-pixel tiles, tile 10 is
     * taken from (24, 12).
     */
    private static void drawUnit(int slot, Graphics g, int tile, int x, int y) {
        int srcX = tile % PirateGame.tileSetInfo[1 + slot] * PirateGame.tileSetInfo[3 + slot];
        int srcY = tile / PirateGame.tileSetInfo[1 + slot] * PirateGame.tileSetInfo[4 + slot];
        drawSpriteScaled(PirateGame.tileSetInfo[5 + slot], g, srcX, srcY, PirateGame.tileSetInfo[3 + slot], PirateGame.tileSetInfo[4 + slot], x, y, 20);
    }

    /**
     * Tile-set id 15 maps to tile-set slot 0, and loading happens only while its tag is 0.
     */
    public static final int ensureUnit(int id) {
        int slot = id - 15;
        if(PirateGame.tileSetInfo[0 + slot] == 0) {
            loadTileSet(slot, id);
        }
        return slot;
    }

    private static void releaseUnitSlot(int id) {
        releaseUnit(id - 15);
    }

    public static final void showMainMenu() {
        openMainMenu();
    }

    /**
     * Dialog id 0 with background image 0 and both flags, so the screen is filled and the
     * background drawn centred. onTick acts on signal 0, the same number as this id.
     */
    public static final void showSplash() {
        int slot = createMenuSlot(0, 0, null);
        setSlotFlags(slot, 3);
        splashTicks = 0;
        showDialog(slot);
    }

    /**
     * The left soft key offers Resume (action 0) when a saved game exists and Start (action 1)
     * otherwise; the right key sends 10, which handleMenuAction's screen 1 branch turns into
     * startMenuTransition.
     */
    public static final void showTitle() {
        int slot = createMenuSlot(1, 1, null);
        if(PirateGame2.hasSavedGame()) {
            setButton(slot, 0, "Resume", 0);
        } else {
            setButton(slot, 0, "Start", 1);
        }
        setButton(slot, 1, "Menu", 10);
        showDialog(slot);
    }

    /**
     * One entry fewer when there is no save, and the only entry skipped is the one with action 0,
     * so labels and values fill exactly.
     */
    private static final void fillMainMenu() {
        int count = menuActions.length;
        if(!PirateGame2.hasSavedGame()) {
            count--;
        }
        String[] labels = new String[count];
        int[] values = new int[count];
        int next = 0;
        for(int idx = 0; idx < menuLabels.length; idx++) {
            if(menuActions[idx] != 0 || PirateGame2.hasSavedGame()) {
                labels[next] = menuLabels[idx];
                values[next] = menuActions[idx];
                next++;
            }
        }
        setMenuItems(labels, values);
    }

    public static final void showMenuWithSelection(int action) {
        openMainMenu();
        navigateToValue(mainMenuList, action);
    }

    /**
     * The list must be created before fillMainMenu, because createListSlot resets the shared list
     * arrays that fillMainMenu fills.
     */
    private static void openMainMenu() {
        int slot = createMenuSlot(2, 2, "Menu");
        mainMenuList = createListSlot(2);
        fillMainMenu();
        addSlot(slot, mainMenuList);
        setButton(slot, 1, "Back", 11);
        showDialog(slot);
    }

    /**
     * Rebuilt after every toggle so the labels show the new on/off values; the selection survives
     * because setMenuItems does not touch it.
     */
    private static final void fillSettingsMenu() {
        setMenuItems(new String[] {
            format("Tips: %1", PirateGame.tipsEnabled ? "on" : "off"),
            format("Sound: %1", PirateGame.soundEnabled ? "on" : "off"),
            format("Music: %1", PirateGame.musicEnabled ? "on" : "off") }, PirateGame.settingsActions);
    }

    public static final void showSettings() {
        int slot = createMenuSlot(3, 2, "Settings");
        PirateGame.settingsList = createListSlot(3);
        fillSettingsMenu();
        addSlot(slot, PirateGame.settingsList);
        setButton(slot, 1, "Back", 11);
        showDialog(slot);
    }

    /**
     * Screen id 10 makes handleMenuAction save the game and check the high score when Next (14) is
     * pressed.
     */
    public static final void showGameOver() {
        int slot = createMenuSlot(10, 2, "Game over");
        int text = createTextSlot("You're a lousy pirate, don't be a chicken and try again.", false);
        addSlot(slot, text);
        setButton(slot, 0, "Next", 14);
        showDialog(slot);
    }

    public static final void showWin() {
        int slot = createMenuSlot(11, 2, "Bravo!");
        int text = createTextSlot(format("Shiver me timbers, %1, you're better then Black Beard. You've won!", PirateGame2.getCaptainName()), false);
        addSlot(slot, text);
        setButton(slot, 0, "Next", 14);
        showDialog(slot);
    }

    public static void showEnterName() {
        int slot = createMenuSlot(8, 2, "Enter Nick");
        // Up to 6 characters, starting from the current captain name. The slot id 8 selects
        // handleMenuAction's screen 8 branch, which opens the prologue.
        nameEntry = createNameSlot(6, PirateGame2.getCaptainName(), 8, 12);
        addSlot(slot, nameEntry);
        showDialog(slot);
    }

    private static void showPrologue() {
        int slot = createMenuSlot(9, 2, "Prologue");
        // nameText still reads the buffer of the name slot that showDialog has just freed, because
        // freeSlot never clears nameBuffer.
        int text = createTextSlot(format("Welcome %1 rookie pirate! Your famous adventure on the waters of the Caribbean is about to begin.\n\nAt the moment you only have a small old boat and a handful of crew at your disposal, but soon you will be attacking other ships, trading treasure and looting!", nameText()), false);
        addSlot(slot, text);
        setButton(slot, 0, "Ok", 15);
        showDialog(slot);
    }

    private static void showCredits() {
        int slot = createMenuSlot(5, 2, "Credits");
        // Passing true makes the text scroll by itself and wrap around.
        int text = createTextSlot("Pirates 1.0.1\n\nDevelopment:\n\nBluefin Studio\nwww.bluefin.example\n\nDistribution:\n\nHarbor Distribution\nwww.harbor.example\n\nGame Engine:\n\nCoral Engine\nBluefin Studio\n\nDesign:\nErik Lund\n\nProgramming:\nNils Berg\nOla Strand\n \nGraphics:\nIvo Marsh\n  \nSound:\nRolf Dale\n\nSpecial thanks:\nKai Moss\nLena Frost\nOtto Vale\n  \n(C) Bluefin Studio 2005. All rights reserved.\n", true);
        addSlot(slot, text);
        setButton(slot, 1, "Back", 11);
        showDialog(slot);
    }

    public static final void showHelp() {
        int slot = createMenuSlot(4, 2, "Help");
        int list = createListSlot(4);
        setMenuItems(helpTopics, helpActions);
        addSlot(slot, list);
        setButton(slot, 1, "Back", 11);
        showDialog(slot);
    }

    private static void showHelpTopic(int topic) {
        int slot = createMenuSlot(6, 2, helpTopics[topic]);
        // The topic index selects both the title and the body from the parallel arrays.
        int text = createTextSlot(PirateGame2.helpTexts[topic], false);
        addSlot(slot, text);
        setButton(slot, 1, "Back", 11);
        showDialog(slot);
    }

    private static void showExitConfirm() {
        int slot = createMenuSlot(12, 2, "Exit");
        int text = createTextSlot("Are you sure you want to quit? You'll be able to continue your adventure from the last port you visited.", false);
        addSlot(slot, text);
        setButton(slot, 0, "Yes", 15);
        setButton(slot, 1, "No", 11);
        showDialog(slot);
    }

    private static void showHallOfFame() {
        int slot = createMenuSlot(7, 2, "Hall of Fame");
        int text = createTextSlot(highScoreText(), false);
        addSlot(slot, text);
        setButton(slot, 0, "Ok", 15);
        showDialog(slot);
    }

    /**
     * Only signal 0 counts; once more than 72 such ticks have passed, the splash gives way to
     * startFreshGame.
     */
    public static final void onTick(int signal) {
        if(signal == 0 && ++splashTicks > 72) {
            startFreshGame();
        }
    }

    /**
     * Dispatches a selection by screen id and action: 1 title, 2 main menu, 3 settings, 4 help
     * list, 5 credits, 6 help topic, 7 Hall of Fame, 8 name entry, 9 prologue, 10 and 11 game over
     * and win, 12 exit confirmation. Any other pair does nothing.
     */
    public static final void handleMenuAction(int screen, int action) {
        if(screen == 1) {
            if(action == 1) {
                startNewGameFlow();
                return;
            }
            if(action == 0) {
                resumeSavedGame();
                return;
            }
            if(action == 10) {
                startMenuTransition();
                return;
            }
        } else if(screen == 2) {
            if(action == 11) {
                loadMainMenu();
                return;
            }
            if(action == 0) {
                resumeSavedGame();
                return;
            }
            if(action == 1) {
                startNewGameFlow();
                return;
            }
            if(action == 3) {
                PirateGame2.openSettings();
                return;
            }
            if(action == 4) {
                PirateGame2.openHelpScreen();
                return;
            }
            if(action == 5) {
                showCredits();
                return;
            }
            if(action == 7) {
                showHallOfFame();
                return;
            }
            if(action == 6) {
                // A confirmation is asked only when PirateGame2.isMenuOpen reports true; otherwise
                // the game exits at once.
                if(PirateGame2.isMenuOpen()) {
                    showExitConfirm();
                } else {
                    exitGame();
                }
                return;
            }
        } else {
            if(screen == 3) {
                if(action == 11) {
                    // Settings are written before leaving, so toggles made on this screen persist.
                    saveSettings();
                    PirateGame2.openSubmenu(3);
                    return;
                }
                if(action == 20) {
                    toggleTips();
                } else if(action == 21) {
                    toggleSound();
                } else if(action == 22) {
                    toggleMusic();
                }
                // Every toggle rebuilds the labels in place instead of reopening the screen.
                fillSettingsMenu();
                return;
            }
            if(screen == 4) {
                if(action == 11) {
                    PirateGame2.openSubmenu(4);
                    return;
                }
                // Help list values start at 60, so 63 opens topic 3, "Battle".
                showHelpTopic(action - 60);
                return;
            }
            if(screen == 6) {
                showHelp();
                return;
            }
            if(screen == 8) {
                showPrologue();
                return;
            }
            if(screen == 5) {
                showMenuWithSelection(5);
                return;
            }
            if(screen == 9) {
                // The prologue follows the name entry, so nameBuffer still holds the name just
                // typed.
                restartWithName(nameText());
                return;
            }
            if(screen == 12) {
                if(action == 15) {
                    exitGame();
                } else {
                    // Declining returns to the main menu with Exit (action 6) preselected.
                    showMenuWithSelection(6);
                }
                return;
            }
            if(screen == 11 || screen == 10) {
                // The game is saved before the high score check, whether the run was won or lost.
                PirateGame2.saveGame();
                if(saveHighScore(PirateGame2.getCaptainAge(), PirateGame2.rankIndex, PirateGame2.getNetWorth(), PirateGame2.getCaptainName())) {
                    showHallOfFame();
                } else {
                    showMenuWithSelection(1);
                }
                return;
            }
            if(screen == 7) {
                showMenuWithSelection(7);
            }
        }
    }

    private static void initLayers() {
        // allocSlot scans from the top, so on an empty table the root is slot 7; its outer and
        // inner rectangles both cover the 128 by 128 screen.
        int slot = allocSlot(1);
        setSlotRect(slot, 0, 0, 128, 128);
        setSlotTarget(slot, slotX[slot], slotY[slot], slotWidth[slot], slotHeight[slot]);
        int layer = 2;
        while(--layer >= 0) {
            layerParents[layer] = slot;
            layerScreens[layer] = -1;
        }
    }

    /**
     * The previous screen is freed first, which for a dialog also frees its content and any text
     * block under it. A new slot is then parented to the layer root and laid out, and -1 just
     * empties the layer.
     */
    private static final void setLayerScreen(int layer, int slot) {
        if(layerScreens[layer] != -1) {
            freeSlot(layerScreens[layer]);
            layerScreens[layer] = -1;
        }
        layerScreens[layer] = slot;
        if(layerScreens[layer] != -1) {
            setSlotParent(layerScreens[layer], layerParents[layer]);
            slotLayout(layerScreens[layer]);
        }
    }

    public static final void showDialog(int slot) {
        setLayerScreen(0, slot);
    }

    public static final void showPopup(int slot) {
        setLayerScreen(1, slot);
    }

    public static final void closePopup() {
        setLayerScreen(1, -1);
    }

    /**
     * Before layer 0 is painted with a popup present, the popup's soft-key use is recorded so that
     * layer 0 leaves those captions out. The flags are cleared again before layer 1 paints its
     * own.
     */
    private static void paintScreens(Graphics g) {
        for(int layer = 0; layer < 2; layer++) {
            if(layer == 0 && layerScreens[1] != -1) {
                leftSoftKeyTaken = slotUsesSoftKey(layerScreens[1], 0);
                rightSoftKeyTaken = slotUsesSoftKey(layerScreens[1], 1);
            } else {
                rightSoftKeyTaken = false;
                leftSoftKeyTaken = false;
            }
            if(layerScreens[layer] != -1) {
                drawSlot(layerScreens[layer], g);
            }
        }
        if(fadeTicks > 0) {
            // The border closes in over 12 ticks: fadeTicks 12 gives a 5-pixel band, and fadeTicks
            // 1 gives 64, which covers the screen.
            int w = (13 - fadeTicks) * 128 / 12 / 2;
            int h = (13 - fadeTicks) * 128 / 12 / 2;
            fillRectColor(g, 0, 0, 128, h, 0);
            fillRectColor(g, 0, 0, w, 128, 0);
            fillRectColor(g, 0, 128 - h, 128, h, 0);
            fillRectColor(g, 128 - w, 0, w, 128, 0);
        }
    }

    /**
     * The key is offered from the popup layer down and stops at the first screen that accepts it.
     * Dialogs, name entry and the battle map always accept, so a popup of those kinds hides soft
     * keys from layer 0.
     */
    private static void routeSoftKey(int key) {
        if(fadeTicks <= 0) {
            int layer = 2;
            while(--layer >= 0) {
                if(layerScreens[layer] != -1 && slotAcceptsKey(layerScreens[layer], key)) {
                    break;
                }
            }
        }
    }

    /**
     * Only the topmost non-empty layer receives the key. The layer is read again before
     * dispatching because the slot's own handler may have emptied it through a selection.
     */
    private static void routeKey(int key) {
        if(fadeTicks <= 0) {
            int layer = 2;
            while(--layer >= 0) {
                if(layerScreens[layer] != -1) {
                    break;
                }
            }
            if(layer >= 0) {
                slotKeyPressed(layerScreens[layer], key);
                if(layerScreens[layer] != -1) {
                    dispatchKey(slotIds[layerScreens[layer]], key);
                }
            }
        }
    }

    /**
     * While fading, nothing else ticks, and the queued action is dispatched on the tick the count
     * reaches 0. Otherwise only the topmost screen is updated and then reported to PirateGame2.
     */
    private static void tickTransition() {
        if(fadeTicks > 0) {
            if(--fadeTicks == 0) {
                dispatchAction(pendingScreen, pendingAction);
            }
            return;
        }
        int layer = 2;
        while(--layer >= 0) {
            if(layerScreens[layer] != -1) {
                commitSlot(layerScreens[layer]);
                dispatchTick(slotIds[layerScreens[layer]]);
                break;
            }
        }
    }

    private static void dispatchAction(int stateId, int param) {
        PirateGame2.handleAction(stateId, param);
    }

    private static void dispatchKey(int slotIndex, int value) {
        PirateGame2.handleKey(slotIndex, value);
    }

    private static void dispatchTick(int id) {
        PirateGame2.handleTick(id);
    }

    /**
     * Captions sit 2 pixels in from their side, and bottom-anchored ones are raised by 3. Because
     * x is already adjusted, the final anchor 36 is BOTTOM|LEFT for both sides.
     */
    private static void drawSoftKeyCaption(Graphics g, String text, int x, int y, int anchor) {
        int font = ensureFontSlot(22);
        int width = stringWidth(font, text);
        if((anchor & 0x8) != 0) {
            x -= 2 + width;
        } else {
            x += 2;
        }
        if((anchor & 0x20) != 0) {
            y -= 3;
        }
        g.setColor(16777215);
        drawString(font, g, text, x, y, 36);
    }

    /**
     * side uses the Graphics LEFT (4) and RIGHT (8) values. Any other value draws nothing, as does
     * a side claimed by a popup.
     */
    public static final void drawSoftKeyLabel(Graphics g, String s, int side) {
        if(side == 8) {
            if(!rightSoftKeyTaken) {
                drawSoftKeyCaption(g, s, 128, 128, 40);
            }
        } else if(side == 4) {
            if(!leftSoftKeyTaken) {
                drawSoftKeyCaption(g, s, 0, 128, 36);
            }
        }
    }

    /**
     * Draws the title horizontally centred with its top 3 pixels below the screen's top edge.
     */
    public static final void drawCenteredText(Graphics g, String s) {
        int fontSlot = ensureFontSlot(22);
        g.setColor(16777215);
        drawString(fontSlot, g, s, 64, 3, 17);
    }

    /**
     * Image 8 is a strip of square arrows, as tall as they are wide, with frame = direction.
     * Direction 0 is drawn left of x, 1 right of x, 2 above y and 3 below y, centred on the other
     * axis.
     */
    private static void drawIcon(Graphics g, int x, int y, int direction) {
        int frame = ensureSprite(8);
        int size = getImageHeight(frame);
        int top;
        if(direction == 0) {
            x -= size;
            top = y - size / 2;
        } else if(direction == 1) {
            top = y - size / 2;
        } else if(direction == 2) {
            x -= size / 2;
            top = y - 3 * size / 2;
        } else {
            x -= size / 2;
            top = y + (size / 2 - 1);
        }
        drawSpriteScaled(frame, g, direction * size, 0, size, size, x, top, 20);
    }

    public static final void drawIconPair(Graphics g, int x, int y, int width) {
        drawIcon(g, x, y, 0);
        drawIcon(g, x + width, y, 1);
    }

    /**
     * The up arrow is placed at the top edge and the down arrow at the bottom edge, each only when
     * requested.
     */
    private static void drawIconsPair(Graphics g, int x, int y, int height, boolean showUp, boolean showDown) {
        if(showUp) {
            drawIcon(g, x, y, 2);
        }
        if(showDown) {
            drawIcon(g, x, y + height, 3);
        }
    }

    /**
     * Returns the height it used, so drawSlotContent can advance y by it.
     */
    public static final int drawHorizontalLine(Graphics g, int x, int y, int length) {
        g.setColor(11636998);
        g.drawLine(x, y, x - 1 + length, y);
        return 1;
    }

    /**
     * Three lines, from one row above y to one below, extending 4 pixels past each end.
     */
    public static final int drawDivider(Graphics g, int x, int y, int length) {
        int right = length + (x - 1 + 4);
        x -= 4;
        g.setColor(frameColors[2]);
        g.drawLine(x, y, right, y);
        g.setColor(frameColors[1]);
        g.drawLine(x, y - 1, right, y - 1);
        y++;
        g.drawLine(x, y, right, y);
        return 2;
    }

    public static final void drawColumnLine(Graphics g, int x, int y, int length) {
        g.setColor(frameColors[2]);
        g.drawLine(x, y, x, y - 1 + length);
        g.setColor(frameColors[1]);
        g.drawLine(x - 1, y, x - 1, y - 1 + length);
        g.drawLine(x + 1, y, x + 1, y - 1 + length);
    }

    /**
     * The fill extends 4 pixels past the rectangle, with h reduced by one first. Corners are the
     * four quarters of image 6, each half its width. For x 10, w 100 and an 8-pixel corner, the
     * left corners sit at 3 and the right at 109. Four nested lines per side follow, stepping
     * inward one pixel per colour.
     */
    public static final void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(4469521);
        h--;
        g.fillRect(x - 4, y - 4, w + 8, h + 8);
        int frame = ensureSprite(6);
        int frameSize = getImageWidth(frame) / 2;
        int left = x - 7;
        int right = x + w + 7 - frameSize;
        int top = y - 7;
        int bottom = y + h + 7 - frameSize;
        drawSpriteScaled(frame, g, 0, 0, frameSize, frameSize, left, top, 20);
        drawSpriteScaled(frame, g, frameSize, 0, frameSize, frameSize, right, top, 20);
        drawSpriteScaled(frame, g, 0, frameSize, frameSize, frameSize, left, bottom, 20);
        drawSpriteScaled(frame, g, frameSize, frameSize, frameSize, frameSize, right, bottom, 20);
        int leftEdge = left;
        int rightEdge = right + 7;
        int edgeTop = top + frameSize;
        int edgeBottom = bottom - 1;
        int lineLeft = left + frameSize;
        right--;
        bottom += 7;
        int color = frameColors.length;
        while(--color >= 0) {
            g.setColor(frameColors[color]);
            g.drawLine(lineLeft, top, right, top++);
            g.drawLine(lineLeft, bottom, right, bottom--);
            g.drawLine(leftEdge, edgeTop, leftEdge++, edgeBottom);
            g.drawLine(rightEdge, edgeTop, rightEdge--, edgeBottom);
        }
    }

    /**
     * Scans from slot 7 down and takes the first free one, resetting its parent and id; when all
     * eight are taken, the result is -1.
     */
    public static final int allocSlot(int type) {
        int slotIndex = 8;
        while(--slotIndex >= 0) {
            if(PirateGame.slotTypes[slotIndex] == 0) {
                PirateGame.slotTypes[slotIndex] = type;
                PirateGame.slotParents[slotIndex] = -1;
                PirateGame.slotIds[slotIndex] = -1;
                break;
            }
        }
        return slotIndex;
    }

    /**
     * Dialogs free their content and framed texts free their text block before the slot is marked
     * free, so freeing a top-level screen frees its whole chain.
     */
    private static void freeSlot(int slotIndex) {
        if(PirateGame.slotTypes[slotIndex] == 3) {
            releaseDialogSlot(slotIndex);
        } else if(PirateGame.slotTypes[slotIndex] == 5) {
            releaseTextSlot(slotIndex);
        }
        PirateGame.slotTypes[slotIndex] = 0;
    }

    private static void setSlotParent(int slotIndex, int parent) {
        PirateGame.slotParents[slotIndex] = parent;
    }

    private static void setSlotRect(int slotIndex, int x, int y, int width, int height) {
        PirateGame.slotX[slotIndex] = x;
        PirateGame.slotY[slotIndex] = y;
        PirateGame.slotWidth[slotIndex] = width;
        PirateGame.slotHeight[slotIndex] = height;
    }

    private static void setSlotTarget(int slotIndex, int x, int y, int width, int height) {
        PirateGame.innerX[slotIndex] = x;
        PirateGame.innerY[slotIndex] = y;
        PirateGame.innerWidth[slotIndex] = width;
        PirateGame.innerHeight[slotIndex] = height;
    }

    /**
     * Sets the outer and inner rectangles to the same area.
     */
    private static void initSlotRect(int slotIndex, int x, int y, int width, int height) {
        PirateGame.slotX[slotIndex] = PirateGame.innerX[slotIndex] = x;
        PirateGame.slotY[slotIndex] = PirateGame.innerY[slotIndex] = y;
        PirateGame.slotWidth[slotIndex] = PirateGame.innerWidth[slotIndex] = width;
        PirateGame.slotHeight[slotIndex] = PirateGame.innerHeight[slotIndex] = height;
    }

    /**
     * Type 1 (the root) and free slots draw nothing, and types 7, 8 and 10 are painted by
     * PirateGame2.
     */
    private static void drawSlot(int slotIndex, Graphics g) {
        switch(PirateGame.slotTypes[slotIndex]) {
        case 2:
            drawListSlot(slotIndex, g);
            break;
        case 3:
            drawDialogSlot(slotIndex, g);
            break;
        case 4:
            drawTextSlot(slotIndex, g);
            break;
        case 5:
            drawValueSlot(slotIndex, g);
            break;
        case 6:
            drawNameSlot(slotIndex, g);
            break;
        case 7:
            PirateGame2.paintHud(g);
            break;
        case 8:
            PirateGame2.paintCargoSlot(slotIndex, g);
            break;
        case 9:
            drawMapSlot(g);
            break;
        case 10:
            PirateGame2.paintBankPanel(slotIndex, g);
        }
    }

    private static void slotKeyPressed(int slotIndex, int key) {
        switch(PirateGame.slotTypes[slotIndex]) {
        case 2:
            handleListKey(slotIndex, key);
            break;
        case 3:
            handleDialogKey(slotIndex, key);
            break;
        case 6:
            handleNameKey(key);
            break;
        case 7:
            PirateGame2.handleHudKey(slotIndex, key);
            break;
        case 8:
            PirateGame2.handleCargoKey(slotIndex, key);
            break;
        case 9:
            mapKey(slotIndex, key);
        }
    }

    /**
     * key here is a soft-key index, 0 for left and 1 for right, which indexes button and hint
     * action arrays directly.
     */
    private static boolean slotAcceptsKey(int slotIndex, int key) {
        switch(PirateGame.slotTypes[slotIndex]) {
        case 2:
            return listAcceptsKey(slotIndex, key);
        case 3:
            return dialogAcceptsKey(slotIndex, key);
        case 6:
            return nameAcceptsKey(slotIndex, key);
        case 7:
            return PirateGame2.hudAcceptsKey(slotIndex, key);
        case 9:
            return mapAcceptsKey(slotIndex, key);
        default:
            return false;
        }
    }

    private static boolean slotUsesSoftKey(int slotIndex, int key) {
        switch(PirateGame.slotTypes[slotIndex]) {
        case 2:
            return listUsesSoftKey(key);
        case 3:
            return dialogUsesSoftKey();
        case 6:
            return nameUsesSoftKey();
        case 7:
            return PirateGame2.hudUsesSoftKey();
        case 9:
            return mapUsesSoftKey();
        }
        return false;
    }

    /**
     * Runs once per tick for the topmost screen: dialogs pass it on to their content, and text,
     * name entry and map update their own state.
     */
    private static void commitSlot(int slotIndex) {
        switch(PirateGame.slotTypes[slotIndex]) {
        case 3:
            commitDialogSlot(slotIndex);
            break;
        case 5:
            commitValueSlot(slotIndex);
            break;
        case 6:
            commitNameSlot();
            break;
        case 7:
            PirateGame2.processTick();
            break;
        case 8:
            PirateGame2.buyOrSellOne();
            break;
        case 9:
            commitMapSlot();
            break;
        case 10:
            PirateGame2.handleBankKey();
        }
    }

    /**
     * Types with no case here keep whatever rectangle they were given.
     */
    private static void slotLayout(int slotIndex) {
        if(PirateGame.slotTypes[slotIndex] == 2) {
            layoutListSlot(slotIndex);
        } else if(PirateGame.slotTypes[slotIndex] == 3) {
            layoutDialogSlot(slotIndex);
        } else if(PirateGame.slotTypes[slotIndex] == 4) {
            layoutTextSlot(slotIndex);
        } else if(PirateGame.slotTypes[slotIndex] == 5) {
            layoutValueSlot(slotIndex);
        } else if(PirateGame.slotTypes[slotIndex] == 6) {
            layoutNameSlot(slotIndex);
        } else if(PirateGame.slotTypes[slotIndex] == 8) {
            PirateGame2.layoutCargoSlot(slotIndex);
        } else if(PirateGame.slotTypes[slotIndex] == 10) {
            PirateGame2.layoutBankSlot(slotIndex);
        }
    }

    /**
     * Reports a choice to PirateGame2 together with the slot's screen id.
     */
    public static final void setMenuValue(int slotIndex, int value) {
        dispatchAction(slotIds[slotIndex], value);
    }

    /**
     * Points the tile drawer at the battle grid and tile-set 15, which ensureUnit loads if needed;
     * the view size arguments are passed along.
     */
    public static final int createMapSlot(int id) {
        int slot = allocSlot(9);
        setTileLayout(battleMapWidth, battleMapHeight, ensureUnit(15), battleMap, battleTiles, 128, 112);
        slotIds[slot] = id;
        return slot;
    }

    private static void drawMapSlot(Graphics g) {
        // The view is centred on the grid: 20 cells of 12 pixels give an offset of 10 * 12 - 64 =
        // 56 on each axis.
        drawMapView(g, battleMapWidth / 2 * 12 - 64, battleMapHeight / 2 * 12 - 64);
        drawSprite(ensureSprite(14), g, 0, 128, 36);
        if(battlePhase == 0) {
            if(softKeyLabels[0] != null) {
                drawSoftKeyLabel(g, softKeyLabels[0], 4);
            }
            if(softKeyLabels[1] != null) {
                drawSoftKeyLabel(g, softKeyLabels[1], 8);
            }
        }
    }

    private static void commitMapSlot() {
        updateBattle();
    }

    /**
     * Only a key for which GameCanvas.keyAction returns 16 acts, and only in the player's phase;
     * it sends the left soft key's action.
     */
    private static void mapKey(int slotIndex, int key) {
        if(battlePhase == 0 && GameCanvas.keyAction(key) == 16) {
            setMenuValue(slotIndex, softKeyActions[0]);
        }
    }

    /**
     * Soft keys are always reported as taken, even outside the player's phase, so lower layers
     * never get them during a battle.
     */
    private static boolean mapAcceptsKey(int slotIndex, int key) {
        if(battlePhase == 0 && softKeyActions[key] != -1) {
            setMenuValue(slotIndex, softKeyActions[key]);
        }
        return true;
    }

    private static boolean mapUsesSoftKey() {
        return true;
    }

    public static final void setHint(int index, String label, int action) {
        softKeyLabels[index] = label;
        softKeyActions[index] = action;
    }

    /**
     * Resets the shared list state, so setMenuItems must follow before the list is laid out or
     * drawn.
     */
    public static final int createListSlot(int id) {
        listItems = null;
        listValues = null;
        listSelection = 0;
        listTop = 0;
        int slot = allocSlot(2);
        slotIds[slot] = id;
        return slot;
    }

    public static final void setMenuItems(String[] items, int[] values) {
        listItems = items;
        listValues = values;
    }

    public static final int getListSelection() {
        return listSelection;
    }

    /**
     * The selection wraps at both ends, and the five-row window follows it. With 7 items and top
     * 0, moving down to row 5 sets top to 1, and moving up from row 0 wraps to row 6 with top 2.
     */
    private static void moveMenuSelection(int index) {
        listSelection = wrapIndex(index, 0, listValues.length);
        if(listSelection < listTop) {
            listTop = listSelection;
            return;
        }
        if(listSelection > listTop + 5 - 1) {
            listTop = listSelection - 5 + 1;
        }
    }

    /**
     * The list argument is not used: the search runs over the shared list values, and an unknown
     * value leaves the selection as it is.
     */
    public static final void navigateToValue(int list, int value) {
        int idx = listValues.length;
        while(--idx >= 0) {
            if(listValues[idx] == value) {
                moveMenuSelection(idx);
                break;
            }
        }
    }

    /**
     * Rows are spread evenly: the space left after the visible lines is divided into visible-1
     * gaps. A 70-pixel list of five 10-pixel rows gets 5-pixel gaps. The selected row is drawn
     * highlighted with dark text.
     */
    private static void drawListSlot(int slotIndex, Graphics g) {
        drawFrame(g, PirateGame.slotX[slotIndex], PirateGame.slotY[slotIndex], PirateGame.slotWidth[slotIndex], PirateGame.slotHeight[slotIndex]);
        drawIconsPair(g, PirateGame.slotX[slotIndex] + PirateGame.slotWidth[slotIndex] / 2,
                PirateGame.slotY[slotIndex], PirateGame.slotHeight[slotIndex], listSelection > 0,
                listSelection < listValues.length - 1);
        int fontSlot = ensureFontSlot(22);
        int visible = Math.min(5, listValues.length);
        int padding = fontHeight(fontSlot) - fontBaseline(fontSlot);
        int gap = 0;
        if(visible > 1) {
            gap = (PirateGame.slotHeight[slotIndex] - visible * fontHeight(fontSlot)) / (visible - 1);
        }
        int lineHeight = fontHeight(fontSlot);
        int y = PirateGame.slotY[slotIndex] + padding / 2;
        for(int item = listTop; item < listTop + visible; item++) {
            if(item == listSelection) {
                g.setColor(11202099);
                g.fillRect(PirateGame.slotX[slotIndex], y, PirateGame.slotWidth[slotIndex], lineHeight);
            }
            g.setColor(item == listSelection ? 0 : 16777215);
            drawString(fontSlot, g, listItems[item], PirateGame.slotX[slotIndex] + PirateGame.slotWidth[slotIndex] / 2, y, 17);
            y += lineHeight + gap;
        }
        drawSoftKeyLabel(g, "Select", 4);
    }

    /**
     * Only keys for which GameCanvas.keyAction returns 16, 1 or 2 act: 16 selects, and 1 and 2
     * move up and down.
     */
    private static void handleListKey(int slotIndex, int key) {
        int action;
        if((action = GameCanvas.keyAction(key)) == 16) {
            setMenuValue(slotIndex, listValues[listSelection]);
        } else if(action == 1) {
            moveMenuSelection(listSelection - 1);
        } else if(action == 2) {
            moveMenuSelection(listSelection + 1);
        }
    }

    /**
     * The left soft key selects the highlighted row, and the right one is left for the dialog's
     * own button.
     */
    private static boolean listAcceptsKey(int slotIndex, int key) {
        if(key == 0) {
            setMenuValue(slotIndex, listValues[listSelection]);
            return true;
        }
        return false;
    }

    private static boolean listUsesSoftKey(int key) {
        if(key == 0) {
            return true;
        }
        return false;
    }

    /**
     * Height is (3n-1)/2 lines for up to five rows, capped at the parent's inner height: five
     * 10-pixel rows give 70. Width fits the widest label, and the list is centred in the parent.
     */
    private static void layoutListSlot(int slotIndex) {
        int parent = slotParents[slotIndex];
        int fontSlot = ensureFontSlot(22);
        PirateGame.slotHeight[slotIndex] = Math.min((3 * Math.min(listValues.length, 5) - 1) * fontHeight(fontSlot) / 2, PirateGame.innerHeight[parent]);
        PirateGame.slotY[slotIndex] = PirateGame.innerY[parent] + (PirateGame.innerHeight[parent] - PirateGame.slotHeight[slotIndex]) / 2;
        int maxLineWidth = 0;
        int lineIdx = listItems.length;
        while(--lineIdx >= 0) {
            maxLineWidth = Math.max(stringWidth(fontSlot, listItems[lineIdx]), maxLineWidth);
        }
        PirateGame.slotWidth[slotIndex] = maxLineWidth;
        PirateGame.slotX[slotIndex] = PirateGame.innerX[parent] + (PirateGame.innerWidth[parent] - maxLineWidth) / 2;
    }

    /**
     * background and the later icon are image ids, -1 meaning none; buttons start hidden and
     * inactive.
     */
    public static final int createMenuSlot(int id, int background, String title) {
        int slot = allocSlot(3);
        dialogButtonLabels[slot][1] = null;
        dialogButtonLabels[slot][0] = null;
        dialogButtonActions[slot][1] = -1;
        dialogButtonActions[slot][0] = -1;
        dialogTitles[slot] = title;
        dialogBackgrounds[slot] = background;
        dialogIcons[slot] = -1;
        dialogContents[slot] = -1;
        dialogFlags[slot] = 0;
        slotIds[slot] = id;
        return slot;
    }

    private static void setSlotFlags(int slotIndex, int flags) {
        dialogFlags[slotIndex] = flags;
    }

    private static void releaseDialogSlot(int slotIndex) {
        if(dialogContents[slotIndex] != -1) {
            freeSlot(dialogContents[slotIndex]);
            dialogContents[slotIndex] = -1;
        }
    }

    public static final void setDialogTitle(int slotIndex, String text) {
        dialogTitles[slotIndex] = text;
    }

    /**
     * Layers are drawn in this order: optional fill, background, icon, title, captions, and
     * finally the content, so content paints over everything else. The icon is BOTTOM|HCENTER
     * anchored at innerY, which layout has moved down by the icon's height.
     */
    private static void drawDialogSlot(int slotIndex, Graphics g) {
        if((dialogFlags[slotIndex] & 0x1) != 0) {
            fillRectColor(g, 0, 0, 128, 128, 16777215);
        }
        if(dialogBackgrounds[slotIndex] != -1) {
            int frame = ensureSprite(dialogBackgrounds[slotIndex]);
            if((dialogFlags[slotIndex] & 0x2) != 0) {
                drawSprite(frame, g, 64, 64, 3);
            } else {
                drawSprite(frame, g, 0, 0, 20);
            }
        }
        if(dialogIcons[slotIndex] != -1) {
            drawSprite(ensureSprite(dialogIcons[slotIndex]), g, PirateGame.innerX[slotIndex] + PirateGame.innerWidth[slotIndex] / 2, PirateGame.innerY[slotIndex], 33);
        }
        if(dialogTitles[slotIndex] != null) {
            drawCenteredText(g, dialogTitles[slotIndex]);
        }
        if(dialogButtonLabels[slotIndex][0] != null) {
            drawSoftKeyLabel(g, dialogButtonLabels[slotIndex][0], 4);
        }
        if(dialogButtonLabels[slotIndex][1] != null) {
            drawSoftKeyLabel(g, dialogButtonLabels[slotIndex][1], 8);
        }
        if(dialogContents[slotIndex] != -1) {
            drawSlot(dialogContents[slotIndex], g);
        }
    }

    private static void handleDialogKey(int slotIndex, int key) {
        if(dialogContents[slotIndex] != -1) {
            slotKeyPressed(dialogContents[slotIndex], key);
        }
    }

    private static void commitDialogSlot(int slotIndex) {
        if(dialogContents[slotIndex] != -1) {
            commitSlot(dialogContents[slotIndex]);
        }
    }

    /**
     * Content gets the soft key first. Otherwise the dialog's own button action is sent, and the
     * result is always true, so layers below never see the key.
     */
    private static boolean dialogAcceptsKey(int slotIndex, int key) {
        if(dialogContents[slotIndex] != -1 && slotAcceptsKey(dialogContents[slotIndex], key)) {
            return true;
        }
        if(dialogButtonActions[slotIndex][key] != -1) {
            setMenuValue(slotIndex, dialogButtonActions[slotIndex][key]);
        }
        return true;
    }

    private static boolean dialogUsesSoftKey() {
        return true;
    }

    /**
     * The content area is fixed at 114 by 77 from (7, 25), then shortened from the top by the
     * icon's height. Content is laid out again inside it.
     */
    private static void layoutDialogSlot(int slotIndex) {
        PirateGame.innerWidth[slotIndex] = 114;
        PirateGame.innerHeight[slotIndex] = 77;
        PirateGame.innerX[slotIndex] = 7;
        PirateGame.innerY[slotIndex] = 25;
        if(dialogIcons[slotIndex] != -1) {
            int iconHeight = getImageHeight(ensureSprite(dialogIcons[slotIndex]));
            PirateGame.innerY[slotIndex] += iconHeight;
            PirateGame.innerHeight[slotIndex] -= iconHeight;
        }
        if(dialogContents[slotIndex] != -1) {
            slotLayout(dialogContents[slotIndex]);
        }
    }

    /**
     * button 0 is the left soft key and 1 the right.
     */
    public static final void setButton(int slotIndex, int button, String text, int value) {
        dialogButtonLabels[slotIndex][button] = text;
        dialogButtonActions[slotIndex][button] = value;
    }

    /**
     * Any earlier content is freed before the new child is attached. The parent link is what
     * layout later reads, so layout must come after this call.
     */
    public static final void addSlot(int slotIndex, int content) {
        if(dialogContents[slotIndex] != -1) {
            freeSlot(dialogContents[slotIndex]);
            dialogContents[slotIndex] = -1;
        }
        setSlotParent(content, slotIndex);
        dialogContents[slotIndex] = content;
    }

    /**
     * Overwrites the global text state, so an earlier text block stops showing its own text.
     */
    private static int createTextBlock(String text, boolean looping) {
        int slot = allocSlot(4);
        textBody = text;
        textLooping = looping;
        return slot;
    }

    private static void setBodyText(String text) {
        textBody = text;
    }

    // lines may carry markers: %i icon, %d two-column row, %s separator, %c gauge
    private static final int drawSlotContent(int slotIndex, Graphics g, String content, int y) {
        // Returns the height the line used, which drawTextBlock adds to y.
        int font = ensureFontSlot(22);
        int lineHeight = fontHeight(font);
        g.setColor(16777215);
        int height = lineHeight;
        if(content == null) {
            return height;
        }
        if(content.indexOf("%i") != -1) {
            int frame = ensureSprite(7);
            int size = getImageHeight(frame);
            // Icon lines grow to the icon's height when it is taller than the font.
            if(size >= height) {
                height = size;
            }
            int center = y + height / 2;
            String[] parts = splitString(content, '|');
            // Field 1 of "%i|n|text" picks frame n from the icon strip, and the text is
            // left-aligned and vertically centred at twice the icon size.
            drawSpriteScaled(frame, g, size * Integer.parseInt(parts[1]), 0, size, size, 0, center - size / 2, 20);
            drawString(font, g, parts[2], size << 1, center, 6);
        } else if(content.indexOf("%d") != -1) {
            int frame = ensureSprite(7);
            int size = getImageHeight(frame);
            if(size >= height) {
                height = size;
            }
            int center = y + height / 2;
            String[] parts = splitString(content, '|');
            // For "%d|n|left|right", the icon is centred across the width and the two texts are
            // centred at a quarter and three quarters. For width 114 and a 10-pixel icon, x is 26,
            // so the texts centre at 26 and 88 and the icon spans 52 to 62.
            int x = (PirateGame.innerWidth[slotIndex] - size) / 4;
            drawSpriteScaled(frame, g, size * Integer.parseInt(parts[1]), 0, size, size, x << 1, center - size / 2, 20);
            drawString(font, g, parts[2], x, center, 3);
            drawString(font, g, parts[3], PirateGame.innerWidth[slotIndex] - x, center, 3);
        } else if(content.indexOf("%s") != -1) {
            height = drawHorizontalLine(g, 0, y, PirateGame.innerWidth[slotIndex]);
        } else if(content.indexOf("%c") != -1) {
            int top = y + lineHeight / 2;
            int frame = ensureSprite(9);
            int gauge = ensureSprite(10);
            int gaugeHeight = getImageHeight(gauge);
            int frameHeight = getImageHeight(frame);
            int frameWidth = getImageWidth(frame);
            int x = (PirateGame.innerWidth[slotIndex] - frameWidth) / 2;
            drawSprite(frame, g, x, top, 20);
            drawIconPair(g, x, top + frameHeight / 2, frameWidth);
            int cx = x + (frameWidth - 50) / 2;
            int cy = top + (frameHeight - gaugeHeight) / 2;
            // For "%c|n", frame n of the 50-pixel-wide gauge strip (image 10) is drawn centred
            // inside the gauge frame (image 9), with arrows on both sides.
            drawSpriteScaled(gauge, g, 50 * Integer.parseInt(splitString(content, '|')[1]), 0, 50, gaugeHeight, cx, cy, 20);
            height = frameHeight + lineHeight;
        } else {
            drawString(font, g, content, 0, y, 20);
        }
        return height;
    }

    /**
     * Must give the same height drawSlotContent returns for each kind of line, or the scroll
     * limits would disagree with what is drawn.
     */
    private static final int measureSlotHeight(String content) {
        if(content != null) {
            if(content.indexOf("%i") != -1 || content.indexOf("%d") != -1) {
                int h = getImageHeight(ensureSprite(7));
                int lineHeight;
                if((lineHeight = fontHeight(ensureFontSlot(22))) >= h) {
                    h = lineHeight;
                }
                return h;
            }
            if(content.indexOf("%s") != -1) {
                return 1;
            }
            if(content.indexOf("%c") != -1) {
                return fontHeight(ensureFontSlot(22)) + getImageHeight(ensureSprite(9));
            }
        }
        return fontHeight(ensureFontSlot(22));
    }

    private static void drawTextSlot(int slotIndex, Graphics g) {
        drawTextBlock(slotIndex, g, false);
    }

    private static void drawTextBlock(int slotIndex, Graphics g, boolean noArrows) {
        if(!noArrows) {
            drawIconsPair(g, PirateGame.innerX[slotIndex] + PirateGame.innerWidth[slotIndex] / 2, PirateGame.innerY[slotIndex], PirateGame.innerHeight[slotIndex], textScroll != 0, textScroll != textHeight - textViewHeight);
        }
        g.setClip(PirateGame.innerX[slotIndex], PirateGame.innerY[slotIndex], PirateGame.innerWidth[slotIndex], PirateGame.innerHeight[slotIndex]);
        g.translate(PirateGame.innerX[slotIndex], PirateGame.innerY[slotIndex]);
        int y = -(textScroll >> 8);
        int lineIdx = 0;
        while(y < PirateGame.innerHeight[slotIndex]) {
            if(lineIdx >= textLines.length) {
                if(!textLooping) {
                    break;
                }
                lineIdx -= textLines.length;
            }
            y += drawSlotContent(slotIndex, g, textLines[lineIdx], y);
            lineIdx++;
        }
        g.translate(-PirateGame.innerX[slotIndex], -PirateGame.innerY[slotIndex]);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Looping text reduces the offset modulo the text height, keeping its sign. Other text is
     * clamped between 0 and the height minus the view; clampInt yields 0 when the text is shorter
     * than the view.
     */
    private static void scrollTo(int offset) {
        if(textLooping) {
            textScroll = textHeight != 0 ? offset % textHeight : offset;
            return;
        }
        textScroll = clampInt(offset, 0, textHeight - textViewHeight);
    }

    private static void scrollText(int slotIndex, int delta) {
        scrollTo(textScroll + delta);
    }

    /**
     * The line height comes from measuring "", which falls through to the plain font height. The
     * text is wrapped to the inner width, split into lines, and measured line by line.
     */
    private static void prepareText(int slotIndex) {
        ensureSprite(7);
        textLineHeight = measureSlotHeight("") << 8;
        textLines = splitString(wrapLines(textBody, ensureFontSlot(22), PirateGame.innerWidth[slotIndex]), '\n');
        int total = 0;
        int idx = textLines.length;
        while(--idx >= 0) {
            total += measureSlotHeight(textLines[idx]);
        }
        textHeight = total << 8;
    }

    private static void layoutTextSlot(int slotIndex) {
        fitTextSlot(slotIndex);
        prepareText(slotIndex);
    }

    /**
     * The block fills its parent's inner area. Looping text starts one view height before the top,
     * so it scrolls in from below, while other text starts at the top.
     */
    private static void fitTextSlot(int slotIndex) {
        int parent = slotParents[slotIndex];
        initSlotRect(slotIndex, PirateGame.innerX[parent], PirateGame.innerY[parent], PirateGame.innerWidth[parent], PirateGame.innerHeight[parent]);
        textViewHeight = PirateGame.innerHeight[slotIndex] << 8;
        scrollTo(textLooping ? -textViewHeight : 0);
    }

    /**
     * Builds the framed slot and the text block it owns; true selects self-scrolling, looping text
     * with no arrows.
     */
    public static final int createTextSlot(String text, boolean scrollable) {
        int slot = allocSlot(5);
        scrollAuto[slot] = scrollable;
        scrollTextSlots[slot] = createTextBlock(text, scrollable);
        setSlotParent(scrollTextSlots[slot], slot);
        return slot;
    }

    /**
     * Replaces the shared text and lays out the framed slot again to fit it.
     */
    public static final void setTextSlotText(int slotIndex, String text) {
        setBodyText(text);
        layoutValueSlot(slotIndex);
    }

    private static void releaseTextSlot(int slotIndex) {
        freeSlot(scrollTextSlots[slotIndex]);
        scrollTextSlots[slotIndex] = -1;
    }

    private static void drawValueSlot(int slotIndex, Graphics g) {
        drawFrame(g, PirateGame.slotX[slotIndex], PirateGame.slotY[slotIndex], PirateGame.slotWidth[slotIndex], PirateGame.slotHeight[slotIndex]);
        drawTextBlock(scrollTextSlots[slotIndex], g, scrollAuto[slotIndex]);
    }

    /**
     * The step is 35 times the line height in 8.8 units, about 1.4 pixels a tick for 10-pixel
     * lines. Self-scrolling text always moves forward; otherwise key bit 1 scrolls back and bit 2
     * forward.
     */
    private static void commitValueSlot(int slotIndex) {
        if(scrollAuto[slotIndex]) {
            int step = mulFixed(35, textLineHeight);
            scrollText(scrollTextSlots[slotIndex], step);
            return;
        }
        int step = mulFixed(35, textLineHeight);
        if((GameCanvas.keyState & 1) != 0) {
            scrollText(scrollTextSlots[slotIndex], -step);
            return;
        }
        if((GameCanvas.keyState & 2) != 0) {
            scrollText(scrollTextSlots[slotIndex], step);
        }
    }

    /**
     * Lays out the text once to measure it, shrinks the frame to the text when shorter, and
     * centres it vertically. For example, 40 pixels of text in a 77-pixel area moves down 18. It
     * then fits the block again so the view height and scroll use the new size.
     */
    private static void resizeValueSlot(int slotIndex, int x, int y, int w, int h) {
        initSlotRect(slotIndex, x, y, w, h);
        layoutTextSlot(scrollTextSlots[slotIndex]);
        PirateGame.slotHeight[slotIndex] = PirateGame.innerHeight[slotIndex] = Math.min(textHeight >> 8, PirateGame.slotHeight[slotIndex]);
        if(PirateGame.slotHeight[slotIndex] < h) {
            PirateGame.slotY[slotIndex] += (h - PirateGame.slotHeight[slotIndex]) / 2;
            PirateGame.innerY[slotIndex] = PirateGame.slotY[slotIndex];
        }
        fitTextSlot(scrollTextSlots[slotIndex]);
    }

    private static void layoutValueSlot(int slotIndex) {
        int parent = slotParents[slotIndex];
        resizeValueSlot(slotIndex, PirateGame.innerX[parent], PirateGame.innerY[parent], PirateGame.innerWidth[parent], PirateGame.innerHeight[parent]);
    }

    /**
     * The cursor starts after the existing name, so the first key press appends.
     */
    private static int createNameSlot(int maxLength, String name, int id, int action) {
        int slot = allocSlot(6);
        nameMaxLength = maxLength;
        nameBuffer = new StringBuffer(name);
        nameCursor = nameBuffer.length();
        nameIdleTicks = 0;
        nameAction = action;
        slotIds[slot] = id;
        return slot;
    }

    /**
     * The name is centred and the cursor block drawn over the current letter, or over a space's
     * width past the end, only on blink-on ticks. Save appears only when the name is not empty.
     */
    private static void drawNameSlot(int slotIndex, Graphics g) {
        drawFrame(g, PirateGame.slotX[slotIndex], PirateGame.slotY[slotIndex], PirateGame.slotWidth[slotIndex], PirateGame.slotHeight[slotIndex]);
        int font = ensureFontSlot(22);
        String name = nameText();
        int x = (PirateGame.slotWidth[slotIndex] - stringWidth(font, name)) / 2;
        g.translate(PirateGame.slotX[slotIndex], PirateGame.slotY[slotIndex]);
        g.setColor(16777215);
        drawString(font, g, name, x, 0, 20);
        int cursor = nameCursor;
        int cursorWidth = charWidth(font, cursor < name.length() ? name.charAt(cursor) : ' ') + 1;
        int cursorX = x + stringWidth(font, name.substring(0, cursor));
        if(cursorVisible()) {
            fillRectColor(g, cursorX, 0, cursorWidth, fontHeight(font), 16777215);
        }
        g.translate(-PirateGame.slotX[slotIndex], -PirateGame.slotY[slotIndex]);
        g.setClip(0, 0, 128, 128);
        if(nameText().length() > 0) {
            drawSoftKeyLabel(g, "Save", 4);
        }
        drawSoftKeyLabel(g, "Delete", 8);
    }

    private static String nameText() {
        return nameBuffer.toString();
    }

    // multi-tap entry: repeated presses cycle through the key's letters
    private static final void handleDigitKey(int key) {
        // Key codes 48 to 57 are the characters '0' to '9'. At the end of the buffer the key's
        // first character is appended, leaving the cursor on it. A further press of the same key
        // cycles that letter. A different key appends its first letter and moves to it. For
        // example, 2, 2, 3 gives "B" then "BD" with the cursor on D.
        int digit = key - 48;
        if(nameCursor >= nameBuffer.length()) {
            if(nameBuffer.length() < nameMaxLength) {
                nameBuffer.append(keypadChars[digit].charAt(0));
            }
        } else {
            for(int idx = 0; idx < keypadChars[digit].length(); idx++) {
                if(keypadChars[digit].charAt(idx) == nameBuffer.charAt(nameCursor)) {
                    nameBuffer.setCharAt(nameCursor, keypadChars[digit].charAt(wrapIndex(idx + 1, 0, keypadChars[digit].length())));
                    return;
                }
            }
            if(nameBuffer.length() < nameMaxLength) {
                nameBuffer.append(keypadChars[digit].charAt(0));
            }
            advanceCursor();
        }
    }

    /**
     * Only digit keys edit, and each one restarts the idle count so the letter under the cursor
     * stays open to cycling.
     */
    private static void handleNameKey(int key) {
        if(key >= 48 && key <= 57) {
            handleDigitKey(key);
            nameIdleTicks = 0;
        }
    }

    /**
     * The left soft key saves a non-empty name, and the right deletes; both are always reported as
     * taken.
     */
    private static boolean nameAcceptsKey(int slotIndex, int key) {
        if(key == 0) {
            if(nameText().length() > 0) {
                setMenuValue(slotIndex, nameAction);
            }
        } else if(key == 1) {
            deleteChar();
        }
        return true;
    }

    private static boolean nameUsesSoftKey() {
        return true;
    }

    /**
     * After 12 idle ticks the cursor passes the current letter, so the next press starts a new
     * one.
     */
    private static void commitNameSlot() {
        nameBlinkTicks++;
        if(++nameIdleTicks > 12) {
            advanceCursor();
        }
    }

    /**
     * At the end, the cursor steps back one and the last character is cut. On a letter, that
     * letter and everything after it are removed. "BD" with the cursor at 2 gives "B", and "BD"
     * with the cursor on D also gives "B".
     */
    private static final void deleteChar() {
        if(nameCursor >= nameBuffer.length()) {
            nameCursor = Math.max(nameCursor - 1, 0);
        }
        nameBuffer.setLength(nameCursor);
    }

    private static final void advanceCursor() {
        if(nameCursor < nameBuffer.length()) {
            nameCursor++;
        }
    }

    /**
     * Visible while bit 2 of the tick count is set: hidden on ticks 0 to 3, shown on 4 to 7, and
     * so on.
     */
    private static final boolean cursorVisible() {
        if((nameBlinkTicks >> 2 & 0x1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * One line tall, the full width of the parent, and vertically centred in it.
     */
    private static void layoutNameSlot(int slotIndex) {
        int font = ensureFontSlot(22);
        int parent = slotParents[slotIndex];
        PirateGame.slotWidth[slotIndex] = PirateGame.innerWidth[parent];
        PirateGame.slotHeight[slotIndex] = fontHeight(font);
        PirateGame.slotX[slotIndex] = PirateGame.innerX[parent];
        PirateGame.slotY[slotIndex] = PirateGame.innerY[parent] + (PirateGame.innerHeight[parent] - PirateGame.slotHeight[slotIndex]) / 2;
    }

    /**
     * The player starts one cell up-left of the grid centre and the enemy one cell down-right
     * (2304 and 2816 on both axes). The move length starts at full speed, and the view and
     * targeting are set before the player's phase begins.
     */
    public static final void startGame() {
        loadBattleMap();
        aimZone = 3;
        aimSide = 2;
        playerShip = new PirateGame2();
        playerShip.initShipFrom(PirateGame2.playerShip, battleMapWidth / 2 * 256 - 256, battleMapHeight / 2 * 256 - 256);
        aimRange = playerShip.speedFixed;
        enemyShip = new PirateGame2();
        enemyShip.initShip(battleMapWidth / 2 * 256 + 256, battleMapHeight / 2 * 256 + 256, PirateGame2.currentEvent, PirateGame2.eventMode);
        enemyShip.randomizeHold();
        aimOffset = 0;
        centerShips();
        updateTargeting();
        setPhase(0);
    }

    /**
     * Cells alternate 0 and 1 from the end backwards, so odd indices get 0 and even ones 1.
     * Resource 25 then gives an unsigned count and two bytes per entry of the cell-to-tile table.
     * Failures are swallowed.
     */
    private static void loadBattleMap() {
        try {
            battleMapWidth = battleMapHeight = 20;
            int idx;
            PirateGame.battleMap = new byte[idx = battleMapWidth * battleMapHeight];
            while(--idx >= 0) {
                PirateGame.battleMap[idx] = 0;
                idx--;
                PirateGame.battleMap[idx] = 1;
            }
            DataInputStream stream;
            battleTileCount = (stream = new DataInputStream(openResourceById(25))).readUnsignedShort();
            stream.readFully(PirateGame.battleTiles = new byte[2 * battleTileCount]);
            stream.close();
        } catch(Exception ignored) {
        }
    }

    private static void releaseBattleMap() {
        PirateGame.battleMap = null;
        PirateGame.battleTiles = null;
    }

    /**
     * In the player's phase the player's reach sector and aim are shown; in other phases the
     * enemy's reach is shown.
     */
    private static void drawMapView(Graphics g, int offsetX, int offsetY) {
        g.translate(-offsetX, -offsetY);
        drawClipTiles(g);
        if(battlePhase == 0) {
            drawMoveRange(g, playerShip, 17663);
            drawAim(g);
        } else {
            drawMoveRange(g, enemyShip, 0);
        }
        playerShip.paintShip(g);
        enemyShip.paintShip(g);
        g.translate(offsetX, offsetY);
    }

    /**
     * A quarter of the 8.8 speed: speed 1024 (4.0) moves 256 units, one cell.
     */
    private static final int rangeToDistance(int v) {
        return mulFixed(64, v);
    }

    /**
     * Angles of 92160 per turn become degrees after >> 8, for example 23040 >> 8 = 90. The sector
     * is centred on the heading and as wide as the ship's turn arc in degrees.
     */
    private static final void drawMoveRange(Graphics g, PirateGame2 ship, int color) {
        // Radius of the reach sector in pixels.
        int r = PirateGame2.toScreenX(rangeToDistance(ship.speedFixed));
        g.setColor(color);
        g.fillArc(PirateGame2.toScreenX(ship.posX) - r, PirateGame2.toScreenY(ship.posY) - r, r << 1, r << 1,
             PirateGame2.wrapAngleQuarter(ship.heading - ship.getTurnArc() * 256 / 2) >> 8, ship.getTurnArc());
    }

    /**
     * The aim point lies aimDistance from the ship along heading plus aimOffset. Around it, two
     * 60-degree sectors face opposite broadsides, starting a quarter turn from the aim heading
     * minus 30 degrees (7680 units). Ring radii 768 and 460 and the centre dot 115 match the zone
     * thresholds in updateTargeting.
     */
    private static final void drawAim(Graphics g) {
        int px = PirateGame2.toScreenX(playerShip.posX);
        int py = PirateGame2.toScreenY(playerShip.posY);
        int headingAngle = PirateGame2.wrapAngle(playerShip.heading + aimOffset);
        int ax = px - PirateGame2.toScreenX(mulFixed(aimDistance(), sinFixed(headingAngle)));
        int ay = py - PirateGame2.toScreenY(mulFixed(aimDistance(), cosFixed(headingAngle)));
        g.setColor(16777215);
        g.drawLine(px, py, ax, ay);
        int r1 = PirateGame2.toScreenY(768);
        int r2 = PirateGame2.toScreenY(460);
        int r3 = PirateGame2.toScreenY(115);
        int arc = PirateGame2.wrapAngleQuarter(playerShip.heading + 23040 + aimOffset - 7680);
        for(int side = 0; side <= 1; side++) {
            g.setColor(aimSectorColor(aimZone, 0, aimSide, side));
            g.fillArc(ax - r1, ay - r1, 2 * r1, 2 * r1,
                 PirateGame2.wrapAngle(arc + side * 46080) >> 8, 60);
            g.setColor(aimSectorColor(aimZone, 1, aimSide, side));
            g.fillArc(ax - r2, ay - r2, 2 * r2, 2 * r2,
                 PirateGame2.wrapAngle(arc + side * 46080) >> 8, 60);
        }
        g.setColor(aimColor(aimZone));
        g.fillArc(ax - r3, ay - r3, 2 * r3, 2 * r3, 0, 360);
    }

    /**
     * The side facing away, and zones 3 or 4, use the neutral pair; otherwise the zone picks its
     * own pair.
     */
    private static final int aimSectorColor(int zone, int ring, int activeSide, int side) {
        if(activeSide != side || zone >= 3) {
            return aimColors[6 + ring];
        }
        return aimColors[(zone << 1) + ring];
    }

    /**
     * Zones 0 and 4, the closest ones, share one colour, and all others share another.
     */
    private static final int aimColor(int zone) {
        if(zone == 4 || zone == 0) {
            return 16711731;
        }
        return 13369429;
    }

    /**
     * One key step changes the move by 256 (1.0 speed), staying between the ship's minimum speed
     * and its full speed.
     */
    private static final void adjustAimRange(int delta) {
        aimRange = clampInt(aimRange + delta, playerShip.getMinSpeed(), playerShip.speedFixed);
    }

    /**
     * The turn limit is half the turn arc in degrees, in 8.8 angle units.
     */
    private static final void turnAim(int angle) {
        // A turn arc of 60 degrees allows up to 30 degrees either way, which is 7680 units.
        int maxTurn = (playerShip.getTurnArc() / 2) << 8;
        aimOffset = clampInt(aimOffset + angle, -maxTurn, maxTurn);
    }

    private static void updateBattle() {
        if(battlePhase == 0) {
            handlePhaseInput();
        } else if(battlePhase == 2) {
            // The enemy waits 13 ticks: 12 steps of 83 reach 996, and the 13th passes 1000.
            phaseTimer += 83;
            if(phaseTimer >= 1000) {
                advancePhase();
            }
        }
    }

    /**
     * One action per tick, checked in the order bit 4, bit 8, bit 1, bit 2. Turns step by 2560
     * units (10 degrees), and each change re-runs targeting.
     */
    private static void handlePhaseInput() {
        if((GameCanvas.keyState & 4) != 0) {
            turnAim(2560);
            updateTargeting();
            return;
        }
        if((GameCanvas.keyState & 8) != 0) {
            turnAim(-2560);
            updateTargeting();
            return;
        }
        if((GameCanvas.keyState & 1) != 0) {
            adjustAimRange(256);
            updateTargeting();
            return;
        }
        if((GameCanvas.keyState & 2) != 0) {
            adjustAimRange(-256);
            updateTargeting();
        }
    }

    // zone: 0-2 in cannon range on a broadside, 3 out of range, 4 close enough to board
    private static void updateTargeting() {
        // The aim point is where the ship would end up; the broadside arcs start 39 degrees (9984
        // units) before a quarter turn from it and span 78 degrees (19968).
        int aim = PirateGame2.wrapAngle(playerShip.heading + aimOffset);
        int dx = playerShip.posX - mulFixed(aimDistance(), sinFixed(aim));
        int dy = playerShip.posY - mulFixed(aimDistance(), cosFixed(aim));
        int arc = 2;
        int arcStart = PirateGame2.wrapAngle(aim + 23040 - 9984);
        int arcEnd = PirateGame2.wrapAngle(arcStart + 19968);
        int angle = PirateGame2.vectorToAngle(enemyShip.posX - dx, enemyShip.posY - dy);
        if(PirateGame2.isAngleBetween(arcStart, arcEnd, angle)) {
            arc = 0;
        } else if(PirateGame2.isAngleBetween(PirateGame2.wrapAngle(arcStart + 46080), PirateGame2.wrapAngle(arcEnd + 46080), angle)) {
            arc = 1;
        }
        // Starts as out of range; each threshold is tested with the enemy's sprite width passed
        // along. Inside 115 the result is 0, or 4 when not abeam; 460 and 768 give 1 and 2 abeam,
        // 3 otherwise.
        int zone = 3;
        int radius = enemyShip.spriteWidth();
        if(PirateGame2.isWithinRange(dx, dy, 115, enemyShip.posX, enemyShip.posY, radius)) {
            zone = arc == 2 ? 4 : 0;
        } else if(PirateGame2.isWithinRange(dx, dy, 460, enemyShip.posX, enemyShip.posY, radius)) {
            zone = arc == 2 ? 3 : 1;
        } else if(PirateGame2.isWithinRange(dx, dy, 768, enemyShip.posX, enemyShip.posY, radius)) {
            zone = arc == 2 ? 3 : 2;
        }
        aimZone = zone;
        aimSide = arc;
    }

    public static final int getAimZone() {
        return aimZone;
    }

    /**
     * Turn and move are applied together, the aim resets to straight ahead, and the view and
     * targeting are brought up to date for the next round.
     */
    private static void commitPlayerMove() {
        playerShip.turnShip(aimOffset);
        aimOffset = 0;
        playerShip.moveAhead(aimDistance());
        centerShips();
        updateTargeting();
    }

    /**
     * Both ships shift by the same amount so that their midpoint lands on the grid centre, 2560 on
     * each axis. Their distance and bearing are unchanged.
     */
    private static final void centerShips() {
        int dx = (playerShip.posX - enemyShip.posX) / 2;
        int dy = (playerShip.posY - enemyShip.posY) / 2;
        int mx = enemyShip.posX + dx;
        int my = enemyShip.posY + dy;
        int offX = (battleMapWidth << 8) / 2 - mx;
        int offY = (battleMapHeight << 8) / 2 - my;
        playerShip.moveBy(offX, offY);
        enemyShip.moveBy(offX, offY);
    }

    private static final int aimDistance() {
        return rangeToDistance(aimRange);
    }

    public static final String getBattleStats() {
        // Builds one "%d" row per stat for drawSlotContent: icon frame, enemy value, player value.
        // With twelve arguments, format's descending order is what keeps %11 and %12 intact.
        return format("%d|17|Enemy|Player\n%d|16|%1|%2\n%d|10|%3|%4\n%d|12|%5|%6\n%d|15|%7|%8\n%d|14|%11|%12", new String[] { enemyShip.getShipShortName(), playerShip.getShipShortName(), Integer.toString(enemyShip.hullHealth), Integer.toString(playerShip.hullHealth), Integer.toString(enemyShip.crewCount), Integer.toString(playerShip.crewCount), Integer.toString(enemyShip.cannons), Integer.toString(playerShip.cannons), Integer.toString(enemyShip.getTurnArc()), Integer.toString(playerShip.getTurnArc()), Integer.toString(enemyShip.speedFixed >> 8), Integer.toString(playerShip.speedFixed >> 8) });
    }

    private static boolean canEscape() {
        // Escape is possible once PirateGame2.distanceScaled of the ships' separation reaches
        // 16384.
        if(PirateGame2.distanceScaled(playerShip.posX - enemyShip.posX, playerShip.posY - enemyShip.posY) >= 16384) {
            return true;
        }
        return false;
    }

    /**
     * The player's move always happens first. Action 5 ends the battle with outcome 0. Action 4
     * escapes or hands the turn to the enemy. Action 3 rolls to board. Any other action is a shot
     * applied to the enemy at strength 100, ending the battle on a sinking or an empty enemy crew.
     */
    public static final void handleShipAction(int action) {
        commitPlayerMove();
        if(action == 5) {
            endBattle(0);
        } else if(action == 4) {
            if(canEscape()) {
                endBattle(4);
            } else {
                startEnemyTurn();
            }
        } else if(action == 3) {
            if(rollBoard()) {
                endBattle(2);
            } else {
                endBattle(0);
            }
        } else {
            enemyShip.applyBattleDamage(action, playerShip.getShipTypeClass(), 100);
            if(enemyShip.isSunk()) {
                endBattle(3);
            } else if(enemyShip.crewCount == 0) {
                endBattle(2);
            } else {
                PirateGame2.showNotice(11);
            }
        }
    }

    private static void setPhase(int phase) {
        battlePhase = phase;
    }

    /**
     * The enemy turns fully one way or the other, depending on whether the bearing to the player
     * differs from its heading by less than half a turn, then moves at full speed. It classifies
     * the player with the same arcs and ranges the player's aim uses. Zone 4 boards, zones 0 to 2
     * fire with action 0, and zone 3 tries to escape.
     */
    private static void enemyTurn() {
        int side = 2;
        int angle = PirateGame2.vectorToAngle(playerShip.posX - enemyShip.posX, playerShip.posY - enemyShip.posY);
        int turn = (enemyShip.getTurnArc() / 2) << 8;
        if(PirateGame2.angleDifference(enemyShip.heading, angle) < 46080) {
            enemyShip.turnShip(turn);
        } else {
            enemyShip.turnShip(-turn);
        }
        enemyShip.moveAhead(rangeToDistance(enemyShip.speedFixed));
        centerShips();
        updateTargeting();
        int arcStart = PirateGame2.wrapAngle(enemyShip.heading + 23040 - 9984);
        int arcEnd = PirateGame2.wrapAngle(arcStart + 19968);
        int angle2 = PirateGame2.vectorToAngle(playerShip.posX - enemyShip.posX, playerShip.posY - enemyShip.posY);
        if(PirateGame2.isAngleBetween(arcStart, arcEnd, angle2)) {
            side = 0;
        } else if(PirateGame2.isAngleBetween(PirateGame2.wrapAngle(arcStart + 46080), PirateGame2.wrapAngle(arcEnd + 46080), angle2)) {
            side = 1;
        }
        int zone = 3;
        int shipRadius = playerShip.spriteWidth();
        if(PirateGame2.isWithinRange(enemyShip.posX, enemyShip.posY, 115, playerShip.posX, playerShip.posY, shipRadius)) {
            zone = side == 2 ? 4 : 0;
        } else if(PirateGame2.isWithinRange(enemyShip.posX, enemyShip.posY, 460, playerShip.posX, playerShip.posY, shipRadius)) {
            zone = side == 2 ? 3 : 1;
        } else if(PirateGame2.isWithinRange(enemyShip.posX, enemyShip.posY, 768, playerShip.posX, playerShip.posY, shipRadius)) {
            zone = side == 2 ? 3 : 2;
        }
        if(zone == 4) {
            enemyAction(3);
        } else if(zone == 2) {
            enemyAction(0);
        } else if(zone == 1) {
            enemyAction(0);
        } else if(zone == 0) {
            enemyAction(0);
        } else if(zone == 3) {
            enemyAction(4);
        }
    }

    public static final void startPlayerTurn() {
        setPhase(0);
    }

    /**
     * Phase 1 lasts only while the enemy acts; the player's phase follows straight after.
     */
    private static void advancePhase() {
        setPhase(1);
        enemyTurn();
        startPlayerTurn();
    }

    public static final void startEnemyTurn() {
        phaseTimer = 0;
        setPhase(2);
    }

    /**
     * Odds scale with the crew ratio: 30 crew against 20 gives 75, and 20 against 30 gives 25.
     * Each rank adds 3, and a nonzero shipStats entry 8 for the enemy type takes away 10. Success
     * costs the player a third of the enemy's crew.
     */
    private static boolean rollBoard() {
        int odds = playerShip.crewCount >= enemyShip.crewCount ? 50 * playerShip.crewCount / enemyShip.crewCount : 100 - 50 * enemyShip.crewCount / playerShip.crewCount;
        odds += 3 * PirateGame2.rankIndex;
        if(PirateGame2.shipStats[enemyShip.shipTypeIndex][8] != 0) {
            odds -= 10;
        }
        if(chance(odds)) {
            playerShip.crewCount -= enemyShip.crewCount / 3;
            return true;
        }
        return false;
    }

    /**
     * Enemy boarding uses the same roll, so its result is still judged from the player's side. A
     * failed escape changes nothing.
     */
    private static void enemyAction(int action) {
        if(action == 3) {
            if(rollBoard()) {
                endBattle(2);
            } else {
                endBattle(0);
            }
        } else if(action == 4) {
            if(canEscape()) {
                endBattle(4);
            }
        } else {
            playerShip.applyBattleDamage(action, enemyShip.getShipTypeClass(), 100);
            if(playerShip.isSunk()) {
                endBattle(1);
            } else if(playerShip.crewCount == 0) {
                endBattle(0);
            } else {
                PirateGame2.showNotice(15);
            }
        }
    }

    /**
     * Battle assets are freed before any outcome dialog opens. Outcomes: 0 lost boarding or crew,
     * 1 player sunk, 2 enemy taken, 3 enemy sunk, 4 escaped. Only 2 and 3 award the prize value as
     * experience.
     */
    private static void endBattle(int outcome) {
        releaseBattleAssets();
        if(outcome == 0) {
            if(enemyShip.ownerType == 4) {
                PirateGame2.showBoardedDialog();
            } else {
                PirateGame2.showCapturedDialog();
            }
        } else if(outcome == 1) {
            PirateGame2.showDeathDialog();
        } else if(outcome == 2) {
            PirateGame2.addExperience(enemyShip.getPrizeValue());
            PirateGame2.showBoardingDialog();
        } else if(outcome == 3) {
            PirateGame2.addExperience(enemyShip.getPrizeValue());
            PirateGame2.showVictoryDialog();
        } else if(outcome == 4) {
            PirateGame2.showEscapeDialog();
        }
    }

    /**
     * The player moves into the enemy's ship but keeps their own crew count, and the enemy
     * receives the player's old ship.
     */
    public static final void swapShips() {
        PirateGame2 tmp = new PirateGame2();
        tmp.copyShip(playerShip);
        int crew = playerShip.crewCount;
        playerShip.copyShip(enemyShip);
        playerShip.crewCount = crew;
        enemyShip.copyShip(tmp);
    }

    /**
     * Copies seven hold entries from the market hold into the battle ship's cargo.
     */
    public static final void takeLoot() {
        System.arraycopy(PirateGame2.getMarketHold(), 0, playerShip.cargoHold, 0, 7);
    }

    /**
     * Writes the battle ship back into the persistent ship and keeps that ship's position.
     */
    public static final void syncPlayerShip() {
        PirateGame2.playerShip.initShipFrom(playerShip, PirateGame2.playerShip.posX, PirateGame2.playerShip.posY);
    }

    /**
     * Restarts the current track looping when music is on, and stops it otherwise.
     */
    public static final void onSoundToggle() {
        if(currentMusic != -1 && musicEnabled) {
            playSoundOnce(ensureSoundId(currentMusic), -1);
        } else if(currentMusic != -1) {
            stopSound(ensureSoundId(currentMusic));
        }
    }

    /**
     * Effects play once, and only when sound is enabled.
     */
    public static final void playSound(int sid) {
        if(soundEnabled) {
            playSoundDefault(ensureSoundId(sid));
        }
    }

    /**
     * Choosing the track already set does nothing. A new id stops the old track first, and -1
     * leaves music stopped.
     */
    public static final void playMusic(int sid) {
        if(currentMusic != -1 && sid != currentMusic) {
            stopSound(ensureSoundId(currentMusic));
        }
        if(currentMusic != sid) {
            currentMusic = sid;
            if(currentMusic != -1 && musicEnabled) {
                playSoundOnce(ensureSoundId(currentMusic), -1);
            }
        }
    }

    // high word selects a resource kind, otherwise the value is a command
    private static void push(int event) {
        // Each push restarts the progress count, so the percentage covers only events queued since
        // the last push; wrapIndex keeps the total right when the tail has wrapped past slot 31.
        // Pushing always switches to the loading state.
        loadQueue[queueTail] = event;
        queueTail = (queueTail + 1) % 32;
        loadedCount = 0;
        loadTotal = wrapIndex(queueTail - queueHead, 0, 32);
        setState(1);
    }

    private static void processEvent() {
        processNextEvent();
    }

    /**
     * Runs the queue to empty in one call, so startup work is finished before the canvas is shown.
     */
    private static void drainEvents() {
        while(queueHead != queueTail) {
            processNextEvent();
        }
    }

    private static final void processNextEvent() {
        if(queueHead != queueTail) {
            dispatchEvent(loadQueue[queueHead]);
            loadedCount++;
            queueHead = (queueHead + 1) % 32;
        }
        // The loading state ends as soon as the queue is empty, even if it was empty on entry.
        if(queueHead == queueTail) {
            setState(2);
        }
    }

    private static void paintLoading(Graphics g) {
        fillRectColor(g, 0, 0, 128, 128, 0);
        // With 1 of 2 events done, the text reads "Loading: 50%".
        int percent = loadTotal > 0 ? loadedCount * 100 / loadTotal : 0;
        g.setColor(16777215);
        int font = ensureFontSlot(22);
        drawString(font, g, format("Loading: %1%%", Integer.toString(percent)), 64, 64, 3);
    }

    /**
     * High word 1 loads an image, 2 a sound, 3 a palette sprite, 4 a font, and 5 a tile set. For
     * example, 65538 (0x10002) loads image 2, and 327695 (0x5000F) loads tile set 15. Small values
     * are commands that open screens or read saved data.
     */
    private static final void dispatchEvent(int event) {
        if((event & 0xFFFF0000) == 65536) {
            ensureSprite(event & 0xFFFF);
            return;
        }
        if((event & 0xFFFF0000) == 131072) {
            ensureSoundId(event & 0xFFFF);
            return;
        }
        if((event & 0xFFFF0000) == 196608) {
            getSprite(event & 0xFFFF);
            return;
        }
        if((event & 0xFFFF0000) == 262144) {
            ensureFontSlot(event & 0xFFFF);
            return;
        }
        if((event & 0xFFFF0000) == 327680) {
            int id;
            ensureUnit(id = event & 0xFFFF);
            // Tile-set images are converted to pixel buffers so that drawUnit draws tiles through
            // the pixel path.
            convertToPixels(getUnitSprite(ensureUnit(id)), 1095911234);
            return;
        }
        if(event == 0) {
            loadSettings();
            return;
        }
        if(event == 1) {
            loadHighScores();
            return;
        }
        if(event == 2) {
            PirateGame2.openSeaList();
            return;
        }
        if(event == 3) {
            PirateGame2.enterIngameMenu();
            return;
        }
        if(event == 4) {
            PirateGame2.beginGame();
            return;
        }
        if(event == 5) {
            PirateGame2.openTitle();
            return;
        }
        if(event == 6) {
            PirateGame2.openSea();
            return;
        }
        if(event == 7) {
            PirateGame2.openBattle();
            return;
        }
        if(event == 8) {
            PirateGame2.openTown();
            return;
        }
        if(event == 9) {
            showEnterName();
            return;
        }
        if(event == 10) {
            openMainMenu();
            return;
        }
        if(event == 11) {
            showMainMenu();
        }
    }

    /**
     * Frees menu and game assets, resets the game, starts a new one under the given name at a
     * random port, saves it at once, and shows the sea.
     */
    public static final void restartWithName(String name) {
        releaseMenuAssets();
        releaseGameAssets();
        System.gc();
        PirateGame2.resetGame();
        PirateGame2.startNamedGame(name, PirateGame2.pickRandomPort());
        PirateGame2.saveGame();
        showSeaView();
    }

    /**
     * Frees the title image before PirateGame2.loadGame takes over.
     */
    private static void resumeSavedGame() {
        releaseSprite(1);
        releaseMenuAssets();
        releaseGameAssets();
        System.gc();
        PirateGame2.loadGame();
    }

    /**
     * Image 2 is the main-menu background, and command 11 then opens the menu.
     */
    private static final void queueMenuAssets() {
        push(65538);
        push(11);
    }

    public static final void releaseMenuAssets() {
        releaseSprite(2);
        releaseSprite(3);
        releaseSprite(4);
        releaseSprite(5);
    }

    /**
     * Also frees the bitmap font, whose id 23 is font slot 1.
     */
    public static final void releaseGameAssets() {
        releaseSprite(7);
        releaseSprite(9);
        releaseSprite(10);
        releaseSprite(11);
        releaseFontSlot(23);
    }

    /**
     * Frees the tile set, grid, overlay image 14 and palette sprites 16 to 20. Sprite 21, the
     * bitmap font's glyphs, is kept.
     */
    private static void releaseBattleAssets() {
        releaseUnitSlot(15);
        releaseBattleMap();
        releaseSprite(14);
        int idx = 5;
        while(--idx >= 0) {
            releaseSpriteAt(16 + idx);
        }
        clearTileData();
    }

    /**
     * Same as releaseBattleAssets but frees the sea map through PirateGame2 and also images 12 and
     * 13.
     */
    private static final void releaseSceneAssets() {
        releaseUnitSlot(15);
        PirateGame2.unloadMap();
        releaseSprite(12);
        releaseSprite(13);
        releaseSprite(14);
        int idx = 5;
        while(--idx >= 0) {
            releaseSpriteAt(16 + idx);
        }
        clearTileData();
    }

    private static void startMenuTransition() {
        releaseSprite(1);
        releaseSceneAssets();
        System.gc();
        queueMenuAssets();
        push(10);
    }

    /**
     * The menu is queued before name entry, so command 9 replaces the menu on layer 0 as soon as
     * both have run.
     */
    private static void startNewGameFlow() {
        releaseSprite(1);
        System.gc();
        queueMenuAssets();
        push(9);
    }

    /**
     * Frees the splash image, queues settings and high scores, then queues the title through
     * loadMainMenu.
     */
    private static void startFreshGame() {
        releaseSprite(0);
        System.gc();
        push(0);
        push(1);
        loadMainMenu();
    }

    /**
     * Command 4 runs PirateGame2.beginGame synchronously during startApp.
     */
    private static void startupFlow() {
        push(4);
        drainEvents();
    }

    public static final void showTownView() {
        releaseSceneAssets();
        System.gc();
        push(8);
    }

    public static final void showSeaOptions() {
        releaseSceneAssets();
        System.gc();
        push(2);
    }

    public static final void requestMenu() {
        releaseSceneAssets();
        releaseBattleAssets();
        System.gc();
        push(3);
    }

    /**
     * Clears scene, menu and game assets, then queues image 1 and command 5, which opens the title
     * through PirateGame2.openTitle.
     */
    private static void loadMainMenu() {
        releaseSceneAssets();
        releaseMenuAssets();
        releaseGameAssets();
        System.gc();
        push(65537);
        push(5);
    }

    /**
     * The menu sounds 27 and 28 (sound slots 0 and 1) are released. The sea map is loaded
     * directly, and tile set 15 with its pixel conversion is queued ahead of command 6.
     */
    public static final void showSeaView() {
        releaseMenuAssets();
        releaseGameAssets();
        stopAllSounds();
        releaseSoundId(27);
        releaseSoundId(28);
        System.gc();
        PirateGame2.loadMap();
        push(327695);
        push(6);
    }

    /**
     * The battle grid is loaded before the tile set and command 7 are queued.
     */
    public static final void showBattleView() {
        releaseSceneAssets();
        releaseMenuAssets();
        releaseGameAssets();
        System.gc();
        loadBattleMap();
        push(327695);
        push(7);
    }

    /**
     * Reads in 256-byte chunks until read returns 0 or -1.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int read;
        while((read = in.read(buf, 0, 256)) > 0) {
            bos.write(buf, 0, read);
        }
        return bos.toByteArray();
    }

    /**
     * Class.getResourceAsStream resolves paths that begin with '/' from the root of the
     * application's resources.
     */
    private static final InputStream openResource(String path) {
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    // packed file: a table of (offset, length) pairs followed by the entries
    private static final byte[] readPackedEntry(String path, int index) throws IOException {
        DataInputStream stream;
        (stream = new DataInputStream(openResource(path))).skip(index << 2);
        // Each table entry is 4 bytes, an unsigned offset from the start of the file and a length,
        // so entry 2 is read after skipping 8 bytes. Offsets are therefore limited to 65535.
        int offset = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        // The stream is now 4 bytes past the entry, so skipping offset minus that position lands
        // on the data: offset 40 for entry 2 skips 28.
        stream.skip(offset - (index << 2) - 4);
        byte[] data = new byte[length];
        stream.readFully(data);
        stream.close();
        return data;
    }

    /**
     * Paths with a colon are entries of a packed file and come back as an in-memory stream; other
     * paths are opened directly.
     */
    public static final InputStream openResourceById(int id) {
        String path = resourcePaths[id];
        if(path.indexOf(':') != -1) {
            return new ByteArrayInputStream(loadResourceBytes(id));
        }
        return openResource(path);
    }

    /**
     * Any failure returns null, and every caller receives that null without a check here.
     */
    private static byte[] loadResourceBytes(int id) {
        try {
            String path = resourcePaths[id];
            if(path.indexOf(':') != -1) {
                return readPackedEntry(path.substring(0, path.indexOf(':')), Integer.parseInt(path.substring(path.indexOf(':') + 1)));
            }
            InputStream is = openResourceById(id);
            byte[] result = readAllBytes(is);
            is.close();
            return result;
        } catch(Exception ignored) {
        }
        return null;
    }

    /**
     * Font id 22 is a platform font and id 23 a bitmap font. The bitmap font's glyphs come from
     * sprite 21, its character map from resource 33 and its widths from resource 34, with no extra
     * spacing and baseline 0.
     */
    private static void createFont(int slot, int id) {
        if(id == 22) {
            createSystemFont(slot, 64, 1, 8);
        } else if(id == 23) {
            byte[] charMap = loadResourceBytes(33);
            createBitmapFont(slot, 21, 0, 0, loadResourceBytes(34), charMap);
        }
    }

    private static void toggleSound() {
        soundEnabled = !soundEnabled;
    }

    /**
     * All sounds are stopped and the current track restarted only if music is now on.
     */
    private static void toggleMusic() {
        musicEnabled = !musicEnabled;
        stopAllSounds();
        onSoundToggle();
    }

    private static void toggleTips() {
        tipsEnabled = !tipsEnabled;
    }

    /**
     * Defaults are set first, so a missing store or record keeps them. A read that fails partway
     * keeps the values already read. Closing in the catch may fail again, including on a null
     * store, and that failure is swallowed too.
     */
    private static void loadSettings() {
        soundEnabled = true;
        musicEnabled = true;
        reservedSetting = false;
        tipsEnabled = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SettingsStore", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream ds;
            soundEnabled = (ds = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
            musicEnabled = ds.readBoolean();
            reservedSetting = ds.readBoolean();
            tipsEnabled = ds.readBoolean();
        } catch(Exception ignored) {
            try {
                rs.closeRecordStore();
            } catch(Exception ignored1) {
            }
        }
    }

    /**
     * Writes the same four booleans in load order, replacing record 1 when it exists or adding it
     * otherwise.
     */
    private static void saveSettings() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream ds;
            (ds = new DataOutputStream(bos)).writeBoolean(soundEnabled);
            ds.writeBoolean(musicEnabled);
            ds.writeBoolean(reservedSetting);
            ds.writeBoolean(tipsEnabled);
            ds.close();
            byte[] bytes = bos.toByteArray();
            rs = RecordStore.openRecordStore("SettingsStore", true);
            if(rs.getNumRecords() >= 1) {
                rs.setRecord(1, bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        } catch(Exception ignored) {
            try {
                rs.closeRecordStore();
            } catch(Exception ignored1) {
            }
        }
    }

    public static final void setTileLayout(int columns, int rows, int set, byte[] cells, byte[] lookup, int viewWidth, int viewHeight) {
        mapColumns = columns;
        mapRows = rows;
        mapTileSet = set;
        mapCells = cells;
        tileLookup = lookup;
    }

    private static void clearTileData() {
        mapCells = null;
        tileLookup = null;
    }

    /**
     * Only the columns and rows that overlap the clip are visited, clamped to the map. A cell's
     * byte is looked up in the table, 0 means empty, and other values are tile numbers plus one.
     * With 12-pixel tiles and a clip from x 30 and 128 wide, columns 2 to 13 are drawn, starting 6
     * pixels left of the clip.
     */
    private static final void drawTiles(Graphics g, int originX, int originY, int clipX, int clipY, int clipW, int clipH) {
        int tw = getUnitWidth(mapTileSet);
        int th = getUnitHeight(mapTileSet);
        int minCol = Math.max(clipX / tw, 0);
        int maxCol = Math.min(((clipX + clipW) - 1) / tw, mapColumns - 1);
        int minRow = Math.max(clipY / th, 0);
        int maxRow = Math.min(((clipY + clipH) - 1) / th, mapRows - 1);
        int py = originY + (minRow * th - clipY);
        int row = minRow;
        while(row <= maxRow) {
            int px = originX + (minCol * tw - clipX);
            int idx = row * mapColumns + minCol;
            int col = minCol;
            while(col <= maxCol) {
                int tile;
                if((tile = tileLookup[mapCells[idx] & 0xFF] & 0xFF) != 0) {
                    drawUnit(mapTileSet, g, tile - 1, px, py);
                }
                idx++;
                col++;
                px += tw;
            }
            row++;
            py += th;
        }
    }

    /**
     * The clip rectangle serves as both source area and origin, so after drawMapView's translate,
     * tiles land at their map pixel positions.
     */
    public static final void drawClipTiles(Graphics g) {
        drawTiles(g, g.getClipX(), g.getClipY(), g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Java's remainder keeps the sign, so negative results are shifted up once: wrapIndex(-1, 0,
     * 7) gives 6, and wrapIndex(9, 0, 7) gives 2.
     */
    public static final int wrapIndex(int value, int min, int max) {
        int wrapped;
        if((wrapped = min + (value - min) % (max - min)) >= min) {
            return wrapped;
        }
        return wrapped + (max - min);
    }

    /**
     * When max is below min, the result is min.
     */
    public static final int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Returns a value from min up to max-1, using the absolute value of the generator's remainder.
     */
    public static final int random(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    /**
     * A percent of 0 or less never succeeds, and 100 or more always does.
     */
    public static final boolean chance(int percent) {
        if(randomPercent() < percent) {
            return true;
        }
        return false;
    }

    /**
     * Keeps drawing until the result differs from excluded, so the range must hold another value.
     */
    public static final int randomOtherThan(int excluded, int min, int max) {
        int result;
        while((result = random(min, max)) == excluded) {
        }
        return result;
    }

    public static final int randomPercent() {
        return random(0, 100);
    }

    public static final int weightedRandom(int[] weights) {
        return weightedIndexFor(weights, randomPercent());
    }

    /**
     * Weights are subtracted from 100, starting with the last. For {50,30,20}, roll 85 gives index
     * 2 (80 < 85) and roll 75 gives index 1 (50 < 75). Roll 0 falls through to index 0.
     */
    public static final int weightedIndexFor(int[] weights, int roll) {
        int cumulative = 100;
        int idx = weights.length;
        while(--idx >= 0) {
            if((cumulative -= weights[idx]) < roll) {
                return idx;
            }
        }
        return 0;
    }

    public static final boolean contains(int[] values, int target) {
        int idx = values.length;
        while(--idx >= 0) {
            if(values[idx] == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new score needs at least the stored rank and strictly more treasure. Against rank 2 with
     * 500, rank 2 with 600 is saved, while rank 3 with 500 is not.
     */
    private static boolean saveHighScore(int age, int rank, int treasure, String name) {
        if(rank < highScore[1] || treasure <= highScore[2]) {
            return false;
        }
        highScore[0] = age;
        highScore[1] = rank;
        highScore[2] = treasure;
        PirateGame.highScoreName = name;
        saveHighScores();
        return true;
    }

    private static String highScoreText() {
        // The stored rank index selects its name from PirateGame2.rankNames.
        return format("Name: %1\nAge: %2\nRank: %3\nTreasure: %4", new String[] { PirateGame.highScoreName, Integer.toString(highScore[0]), PirateGame2.rankNames[highScore[1]], Integer.toString(highScore[2]) });
    }

    /**
     * Ints are read from index 2 down to 0, the order saveHighScores writes them, followed by the
     * name. Any failure leaves the defaults and the placeholder name.
     */
    private static void loadHighScores() {
        boolean loaded = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("HighScoresStore", false);
            byte[] data = rs.getRecord(1);
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            int idx = 3;
            while(--idx >= 0) {
                highScore[idx] = ds.readInt();
            }
            PirateGame.highScoreName = ds.readUTF();
            ds.close();
            rs.closeRecordStore();
            loaded = true;
        } catch(Exception ignored) {
            try {
                rs.closeRecordStore();
            } catch(Exception ignored1) {
            }
        }
        if(!loaded) {
            System.arraycopy(defaultHighScore, 0, highScore, 0, 3);
            PirateGame.highScoreName = "Pirate!";
        }
    }

    /**
     * A failed write deletes the store, so the next load falls back to the defaults rather than
     * reading a partial record.
     */
    private static void saveHighScores() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("HighScoresStore", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bos);
            int idx = 3;
            while(--idx >= 0) {
                ds.writeInt(highScore[idx]);
            }
            ds.writeUTF(PirateGame.highScoreName);
            ds.close();
            byte[] data = bos.toByteArray();
            if(rs.getNumRecords() >= 1) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch(Exception ignored) {
            try {
                rs.closeRecordStore();
            } catch(Exception ignored1) {
            }
            try {
                RecordStore.deleteRecordStore("HighScoresStore");
            } catch(Exception ignored2) {
            }
        }
    }
}
