/*
 * Runs a tank racing game on a 176 × 208 canvas. A thread executes run, which paces frames to
 * about 100 ms, handles menu keys and input, advances the logic for the current state, fires any
 * delayed state change and repaints. The state value selects all behaviour: 95 and above cover the
 * splash screens and staged loading, 1–4 and 20–23 cover a race from flyover to results, 10–12
 * cover kart and cup choice, 30 and 31 are the cup endings, 40 and 41 show records, and 90–92 are
 * menus and text pages. Kart and Unit objects call back into this canvas and read its static
 * checkpoint arrays, and progress is stored in record 0 through loadSave and saveGame.
 */
package unnamed;

import cc.quark.gamead.ZzClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameField extends MenuCanvas implements Runnable
{
    /**
     * Set by the constructor so other classes can reach the running canvas.
     */
    public static GameField instance;

    /**
     * Read from the MIDlet-Version application property the first time loading stage 6 runs, then
     * reused.
     */
    private static String appVersion = null;

    /**
     * One splash image per intro state: state 95 shows entry 0, state 96 shows entry 1, and so on.
     */
    private static final String[] imagePaths = { "/JavaPowered.png", "/logo_pub.png", "/logo141x120_fullurl.png", "/title_176x208-32c.png" };

    /**
     * Background colour behind each splash image. The opening splash also indexes it by stage,
     * which is still 0 at that point.
     */
    private static final int[] bgColors = { 0xffffffff, 0xffffffff, 0xffffffff, 0xff202020 };

    /**
     * Milliseconds each splash stays on screen before the next intro state is scheduled.
     */
    private static final int[] screenDelays = { 2000, 2000, 2000, 2500 };

    /**
     * Handed to setSequences in the constructor.
     */
    private static final int[][] codeSequences = {
        { 2, 1, 1, 16 },
        { 4, 512, 1, 2 },
        { 4, 512, 1, 512 }
    };

    /**
     * Shake displacements in pixels, read two at a time during a screen shake and reshuffled
     * whenever the read index wraps.
     */
    private static final int[] shakeOffsets = { 1, 2, 3, 4, 5, 0, -1, -2, -3, -4, -5 };

    /**
     * Installed as the bitmap font's character map, so drawNumber draws with these ten digit
     * glyphs.
     */
    private static final char[] digitChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

    /**
     * The two colours of the scrolling checkerboard drawn by drawBackground. bgParityX and the row
     * and column parity pick between them.
     */
    private static final int[] fillColors = { 0xff000000, 0xff404040 };

    /**
     * Pixel offsets that make the edge markers and position dots bob. animIndex advances one entry
     * per frame, so a full 0→4→0 cycle takes 7 frames.
     */
    private static final int[] animFrames = { 0, 1, 2, 4, 2, 1, 0 };

    /**
     * Delay before the next countdown step, indexed by countdownStep: step 0 holds 900 ms and
     * steps 1–3 hold 30 ms each.
     */
    private static final int[] countdownDelays = { 900, 30, 30, 30 };

    /**
     * Side length in pixels of the countdown image for each countdownStep, shrinking from 30 at
     * step 0 to 12 at step 3.
     */
    private static final int[] countdownSizes = { 30, 24, 18, 12 };

    /**
     * Horizontal offsets from the winner's position of the two spinning wheels drawn on the podium
     * screen.
     */
    private static final int[] wheelOffsetX = { 7, 8 };

    /**
     * Vertical offsets matching wheelOffsetX.
     */
    private static final int[] wheelOffsetY = { -20, -16 };

    /**
     * Horizontal drift per frame for each of the 14 spark headings used by moveSparks.
     */
    private static final int[] headingSteps = { 1, 2, 4, 2, 1, 0, 0, -1, -2, -4, -2, -1, 0, 0 };

    /**
     * Colours a spark can take, chosen by the fourth short of its entry in sparks.
     */
    private static final int[] sparkColors = { 0xfff99b8f, 0xfff9f38f, 0xff8fe9f9, 0xff8ff9aa };

    /**
     * Read from res.bin. Holds four track ids per cup, so cup c uses entries 4c to 4c + 3.
     */
    private static byte[] trackData;

    /**
     * Number of laps for each track id, read from res.bin.
     */
    private static byte[] lapCounts;

    /**
     * Race points by finishing place: first gets 10, sixth gets 0.
     */
    private static final int[] pointsTable = { 10, 6, 4, 2, 1, 0 };

    /**
     * Movement scripts for the three podium karts, one per standing, started by prepareStage in
     * state 30.
     */
    private static final short[][] podiumScripts = {
        { 1, 190, 88, 12, 3, 75 },
        { 1, 210, 63, 12, 3, 75 },
        { 1, 227, 110, 12, 4, 75, -30, 0 }
    };

    /**
     * Movement script the player runs in state 31 when the cup ends outside the top three.
     */
    private static final short[] endingScript = {
        1, 190, 88, 12, 4, 60, 88, 88, 6, 75, 12, 120, -100, 0
    };

    private TankRacer midlet;

    /**
     * Selects what run updates, what paint draws and how handleInput reacts. It is changed through
     * setState, except where the kart-selection slide switches between 10 and 11 directly.
     */
    private int state;

    private int stage;

    /**
     * State to switch to when pendingDeadline passes, or -1 when none is pending. Only one can be
     * pending; setPendingState replaces any earlier one.
     */
    private int pendingState = -1;

    /**
     * Absolute time in ms compared against currentTime to fire pendingState.
     */
    private long pendingDeadline;

    private Thread gameThread;

    private boolean running;

    /**
     * Milliseconds the last frame took. Timers and animations are advanced by this amount.
     */
    private int frameTime;

    /**
     * Set by state logic; run repaints once at the end of the frame and clears it.
     */
    private boolean needRepaint;

    /**
     * While above zero, menu types 2, 4 and 5 draw the race track behind the menu. Menu actions
     * add to it and each paint takes one off.
     */
    private int messageTimer;

    /**
     * Set when the constructor can neither load nor write the save record. The notice page then
     * replaces the main menu and finishRace stops saving.
     */
    private boolean storageFailed = false;

    /**
     * Set when loading stage 6 completes; until then the intro keeps calling loadStageAssets one
     * stage per frame.
     */
    private boolean resourcesLoaded = false;

    /**
     * Shared between loading stages. Stage 1 leaves res.bin open, stages 2–5 read consecutive
     * images from it and stage 5 closes it, so the stages must run in order.
     */
    private DataInputStream stream;

    private BitmapFont font;

    private String[] menuStrings;

    private String[] textStrings;

    private String[] kartNames;

    /**
     * Line layouts produced by layoutMarkup for the about, support, credits, help and notice
     * texts.
     */
    private int[] aboutLayout;

    /**
     * Its first entry is used as the height of the clip region for the exit prompt.
     */
    private int[] supportLayout;

    /**
     * Its first entry is the extent the credits scroll past the left edge before restarting.
     */
    private int[] creditsLayout;

    private int[] helpLayout;

    private int[] noticeLayout;

    /**
     * Two arrows drawn beside the selected menu item, animated by advanceScroll.
     */
    private AnimSprite arrowSprite;

    /**
     * Eight sprites embedded in the help and about texts: a kart, two unit sprites and five item
     * icons.
     */
    private AnimSprite[] helpSprites = new AnimSprite[8];

    /**
     * Drawn above the menu frame when the menu type supplies one.
     */
    private String hintText;

    /**
     * Horizontal position of the scrolling credits text in state 92.
     */
    private int creditsX;

    /**
     * Row of iconImage drawn as the left soft-key icon, or -1 for none. setState resets both slots
     * before choosing new ones.
     */
    private int leftIconSlot = -1;

    private int rightIconSlot = -1;

    /**
     * Offset of the checkerboard background. advanceScroll keeps each axis within −24 to 24
     * pixels.
     */
    private int bgX;

    private int bgY;

    /**
     * Flips whenever the background wraps by one 24 px cell so the squares keep their colours
     * across the wrap.
     */
    private int bgParityX;

    /**
     * 0 or 1, added to an icon row to pick the alternate frame of the soft-key icons.
     */
    private int iconFrame;

    private int blinkTimer;

    private int animIndex;

    /**
     * Countdown number being shown, from 3 down to 0. It also selects the frame within the
     * countdown image strip.
     */
    private int countdownIndex;

    /**
     * Step of the grow animation within one countdown number, counting down from 3 to 0. It
     * indexes countdownDelays, countdownSizes and countdownImages.
     */
    private int countdownStep;

    private long nextCountdownTime;

    /**
     * Text shown for 2 s after the player completes a lap.
     */
    private String lapMessage;

    private boolean showLapMessage;

    private long lapMessageEnd;

    /**
     * Read position within shakeOffsets.
     */
    private int shakeIndex;
    
    private int shakeTimer;
    
    private int shakeX;
    
    private int shakeY;
    
    /**
     * 80 sparks of four shorts each: x, y, heading index and colour index.
     */
    private short[] sparks = new short[320];
    
    /**
     * Podium wheel frames, each toggled between 0 and 1 when its timer in wheelSpinTimer runs out.
     */
    private int[] wheelSpin = new int[2];
    
    private int[] wheelSpinTimer = new int[2];
    
    /**
     * 0 while the kart-selection screen is idle. Its sign gives the slide direction and its size
     * the current step in state 11.
     */
    private int slideStep;
    
    /**
     * Blink phase shared by the result lists, which hide the player's row while it is false.
     */
    private boolean blinkOn;
    
    /**
     * Time at which blinkOn flips next.
     */
    private long blinkUntil;
    
    private long animUntil;
    
    /**
     * Cleared at the start of each race frame so the player's collision sound plays at most once
     * per frame.
     */
    private boolean hitSoundPlayed;

    /**
     * Best standing reached in each cup, 0 to 2, or -1 when no top-three finish is stored.
     */
    private int[] cupBestStandings = new int[4];

    /**
     * Points of the stored best result for each cup.
     */
    private int[] cupBestPoints = new int[4];

    /**
     * Packed total time of the stored best result for each cup.
     */
    private int[] cupBestTimes = new int[4];
    
    /**
     * Best packed race time per track id, where 0 means no time stored yet.
     */
    private int[] trackBestTimes = new int[16];
    
    /**
     * Cup being played or viewed, or -1 before any cup is chosen. Together with raceCount it tells
     * whether a cup is in progress.
     */
    private int selectedCup = -1;
    
    /**
     * Index in cars of the kart the player drives. The kart-selection slide moves it and wraps it
     * within 0 to 5.
     */
    private int playerIndex;
    
    /**
     * Races completed in the current cup. It goes back to 0 after the fourth race.
     */
    private int raceCount;
    
    /**
     * Grid slots 0–4 for the five computer karts, reshuffled at the start of each cup.
     */
    private int[] startOrder = { 0, 1, 2, 3, 4 };

    /**
     * Makes sure finishRace runs once per race even if state 21 is entered again.
     */
    private boolean raceDone;
    
    /**
     * Set when the fourth race of a cup finishes, so leaving the cup standings goes to the ending
     * screen instead of the next race.
     */
    private boolean resultsReady;
    
    /**
     * Race clock. updateRace adds frameTime to clockMillis and carries into seconds and minutes.
     */
    private int clockMinutes;
    
    private int clockSeconds;
    
    private int clockMillis;
    
    public Kart player;
    
    public Kart[] cars = new Kart[6];
    
    /**
     * Round-robin cursor over cars used to pass useItemFlag to one kart per frame.
     */
    private int cursorIndex;
    
    private int carCount;
    
    /**
     * Karts ordered by race progress during a race, and by final place after finishRace.
     */
    public Kart[] sortedCars = new Kart[6];
    
    /**
     * Place given to the latest kart to finish, starting at -1 so the first finisher gets place 0.
     */
    public int rankCounter;
    
    /**
     * Karts ordered by cup points, filled by sortRanking.
     */
    public Kart[] rankedCars = new Kart[6];

    /**
     * Milliseconds the flyover camera waits at its first waypoint before it moves.
     */
    private int startDelay;

    /**
     * Top-left pixel of the visible map area, kept within minCameraX..maxCameraX and
     * minCameraY..maxCameraY.
     */
    private int cameraX;

    private int cameraY;

    /**
     * Waypoints of the flyover camera in pixel camera positions.
     */
    private int[] pathX;

    private int[] pathY;

    /**
     * Number of waypoints in pathX and pathY, including the final one over the player.
     */
    private int pathLength;

    /**
     * Total length of the flyover path in pixels.
     */
    private int pathTotal;

    /**
     * Milliseconds the whole flyover takes. advanceCameraPath moves pathTotal pixels over this
     * time.
     */
    private int pathSpeed;

    /**
     * Waypoint the flyover camera is heading toward.
     */
    private int pathIndex;

    /**
     * Camera clamp limits in pixels, set by loadTrack from the map size minus the 176 × 192 play
     * area.
     */
    private int minCameraX;

    private int minCameraY;

    private int maxCameraX;

    private int maxCameraY;

    private String cupName;

    private String[] cupTrackNames = new String[4];

    private int[] cupTrackTimes = new int[4];

    /**
     * Track id of the current race, used to index trackBestTimes.
     */
    private int trackIndex;

    private int lapTotal;

    /**
     * Length of one lap in scaled units, the sum of segmentLength over all gates.
     */
    private int trackLength;

    /**
     * Lap length times the lap count. finishRace uses it to extrapolate the times of karts that
     * did not finish.
     */
    private int raceDistance;

    private String trackName;

    private String lengthText;

    private String lapsText;

    /**
     * Map size in tiles. mapWidth × mapHeight cells of tileMap are used.
     */
    private int mapWidth;

    private int mapHeight;

    /**
     * One byte per map cell, row by row. Bit 7 marks tiles 27 and above and cells holding map
     * items, and -1 marks a cell with nothing drawn. Because the byte is signed, flagged cells
     * read back as negative values.
     */
    private byte[] tileMap = new byte[1024];

    /**
     * Number of three-byte map items in itemData: tile x, tile y and tileSprites index.
     */
    private int mapItemCount;

    private byte[] itemData = new byte[120];

    /**
     * Number of checkpoint gates on the current track, also copied into Kart.segmentCount.
     */
    public int checkpointCount;

    /**
     * The checkpoint arrays below hold both endpoints of each gate in scaled units. The dir arrays
     * hold, per endpoint, the direction ×256 toward the next gate, and segmentLength holds the
     * distance between the midpoints of a gate and the next one.
     */
    public static int[] checkpointX = new int[50];
    public static int[] checkpointY = new int[50];
    public static int[] checkpointX2 = new int[50];
    public static int[] checkpointY2 = new int[50];
    public static int[] dirX = new int[50];
    public static int[] dirY = new int[50];
    public static int[] dirX2 = new int[50];
    public static int[] dirY2 = new int[50];
    /**
     * Read raw from the track file, one byte per gate.
     */
    public static byte[] gateAim = new byte[50];
    public static int[] segmentLength = new int[50];

    /**
     * Six starting grid slots in scaled units, filled by setupGrid. A kart's rank selects its
     * slot.
     */
    private int[] gridX = new int[6];

    private int[] gridY = new int[6];

    /**
     * Heading value passed to Kart.reset so karts start facing along the track.
     */
    private int gridSide;

    /**
     * Flyover waypoints read from the track file. The entry after the last one is filled by
     * startRace with the camera position over the player.
     */
    private int[] pathXs = new int[10];

    private int[] pathYs = new int[10];

    private int pathCount;

    /**
     * Length in pixels of the waypoint path read from the file, before the final leg to the player
     * is added.
     */
    private int pathBase;

    /**
     * Flags set by menu type 2 items. keepItems lets a key cycle the player's item, and
     * instantFinish ends the player's race on the next frame.
     */
    public static boolean keepItems = false;
    public static boolean lockCollisions = false;
    public static boolean instantFinish = false;

    private Image titleImage;

    private Image mcImage;

    /**
     * 45 tiles of 24 × 24 pixels cut from the tile sheet in stage 1.
     */
    private Image[] tileImages;

    /**
     * Sprites drawn on top of the map for map items, indexed by the third byte of each item.
     */
    private Image[] tileSprites;

    private Image[] carImages = new Image[6];

    private Image carIcon;

    private Image trophyImage;

    private Image explosionImage;

    private Image edgeImage;

    private Image itemBoxImage;

    private Image tileImageB;

    private Image itemImage;

    private Image iconImage;

    private Image barImage;

    /**
     * One vertical strip of countdown numbers per countdownStep size.
     */
    private Image[] countdownImages = new Image[4];

    /**
     * Counts the first 10 frames, during which the opening splash is shown before any loading
     * begins.
     */
    public int introTimer = 0;

    public Image splashImage;

    public Unit effectSprite;

    public GameField(TankRacer midlet, Display display)
    {
        splashImage = null;
        instance = this;
        this.midlet = midlet;
        // Creates the six karts, each given its index.
        for(int n = 6; --n >= 0;)
        {
            Kart kart = new Kart(n);
            if(n >= 6)
                kart.controlType = 2;
            cars[n] = kart;
        }

        // -1 marks a cup with no stored trophy.
        for(int n = 4; --n >= 0;)
            cupBestStandings[n] = -1;
        
        // When no save can be read, one is written with the defaults. If that also fails, saving
        // is treated as unavailable.
        if(!loadSave() && !saveGame())
            storageFailed = true;
        setSequences(codeSequences);
        // Starts in the first intro state, so run begins the splash and loading sequence.
        state = 95;
        needRepaint = true;
    }

    public final void run()
    {
        running = true;
        try {
        while(running) 
        {
            // Frame pacing aims at 100 ms per frame. For example, if 30 ms have passed since the
            // last frame it sleeps 70 ms; if 10 ms or less remain it does not sleep.
            long l = System.currentTimeMillis();
            if(super.currentTime == 0L)
                frameTime = 100;
            else
                frameTime = (int)(l - super.currentTime);
            long l2 = 100 - frameTime;
            if(l2 > 10L)
                sleep(l2);
            // Measured again after the sleep, so frameTime is the real duration including the
            // sleep.
            l2 = System.currentTimeMillis();
            if(super.currentTime > 0L)
                frameTime = (int)(l2 - super.currentTime);
            super.currentTime = l2;
            int s = state;
            processMenuKeys();
            // When processMenuKeys changes the state, the remaining queued keys are dropped so they
            // do not act on the new state.
            if(s != state)
                clearKeys();
            handleInput();
            if(state >= 95) 
            {
                // For the first 10 frames only the opening splash is painted and nothing is
                // loaded.
                if(introTimer < 10) {
                    introTimer++;
                } else
                if(pendingState != state + 1)
                {
                    int ii = state - 95;
                    // Loads this splash's image, plus the font, strings or sounds for the first
                    // two. If the image failed to load, the next intro state follows at once
                    // instead of after the delay.
                    if(ii < imagePaths.length)
                    {
                        loadStageAssets();
                        if(titleImage == null)
                            setState(state + 1);
                        else
                            setPendingState(state + 1, screenDelays[ii]);
                    } else
                    if(resourcesLoaded)
                    {
                        if(storageFailed)
                        {
                            setText(2, textStrings[12], noticeLayout, font, null, 5);
                            setState(91);
                        } else {
                            openMenu(0, true);
                        }
                    } else {
                        needRepaint = true;
                        loadStageAssets();
                    }
                }
            } else
            {
                switch(state)
                {
                case 1:
                case 20:
                    updateRace();
                    needRepaint = true;
                    break;

                case 2:
                case 12:
                case 23:
                case 40:
                case 41:
                case 90:
                    advanceScroll();
                    break;

                case 3:
                    // Flyover: the camera follows its waypoints and the countdown begins when it
                    // reaches the player.
                    if(advanceCameraPath())
                        setState(4);
                    Unit.updateAll(frameTime, this);
                    advanceScroll();
                    break;

                case 4:
                    // Countdown trace from startRace: index 4 and step 0 drop at once to index 3
                    // and step 3. Steps 3, 2 and 1 last 30 ms each as the image grows from 12 to
                    // 30 px. Step 0 plays a sound and holds 900 ms. Then index 2 starts at step 3
                    // again. After index 0, the player accelerates and the race starts.
                    if(super.currentTime > nextCountdownTime)
                    {
                        countdownStep--;
                        if(countdownStep < 0)
                        {
                            countdownIndex--;
                            countdownStep = 3;
                            if(countdownIndex < 0)
                            {
                                player.accelerate();
                                setState(1);
                            }
                        } else
                        if(countdownStep == 0)
                            if(countdownIndex == 0)
                                playMedia(0, 5, 1);
                            else
                            if(countdownIndex > 0)
                                playMedia(1, 0, 1);
                        nextCountdownTime = super.currentTime + countdownDelays[countdownStep];
                    }
                    Unit.updateAll(frameTime, this);
                    needRepaint = true;
                    break;

                // Kart selection slide. While the current kart leaves the screen, slideStep
                // grows by 6 each frame and posX moves slideStep × 16 units. The next kart
                // enters from the other edge, loses 6 per frame but never drops below 6, and snaps
                // to the centre 1408 (88 px) before returning to state 10.
                case 11:
                {
                    boolean flag = false;
                    int k;
                    if((k = player.posX - 1408) <= 0 && slideStep < 0)
                    {
                        slideStep -= 6;
                        player.posX += slideStep << 4;
                        if(player.posX < 0)
                        {
                            playerIndex--;
                            if(playerIndex < 0)
                                playerIndex += 6;
                            player = cars[playerIndex];
                            player.posX = 2816;
                            player.posY = 1120;
                        }
                    } else
                    if(k >= 0 && slideStep > 0)
                    {
                        slideStep += 6;
                        player.posX += slideStep << 4;
                        if(player.posX > 2816)
                        {
                            playerIndex++;
                            if(playerIndex >= 6)
                                playerIndex -= 6;
                            player = cars[playerIndex];
                            player.posX = 0;
                            player.posY = 1120;
                        }
                    } else
                    if(k > 0 && slideStep < 0)
                    {
                        slideStep += 6;
                        if(slideStep == 0)
                            slideStep = -6;
                        player.posX += slideStep << 4;
                        if(player.posX <= 1408)
                            flag = true;
                    } else
                    if(k < 0 && slideStep > 0)
                    {
                        slideStep -= 6;
                        if(slideStep == 0)
                            slideStep = 6;
                        player.posX += slideStep << 4;
                        if(player.posX >= 1408)
                            flag = true;
                    }
                    if(flag)
                    {
                        player.posX = 1408;
                        state = 10;
                        slideStep = 0;
                    }
                }
                    // fall through

                case 10:
                    // Every kart gets steer(2) each frame while the selection screen is shown.
                    for(int i1 = 6; --i1 >= 0;)
                        cars[i1].steer(2);

                    advanceScroll();
                    break;

                case 21:
                    // Schedules the points tally screen 1.5 s after the race results appear, only
                    // once.
                    if(pendingState != 22)
                        setPendingState(22, 1500);
                    advanceScroll();
                    break;

                // Every 100 ms one point moves from each kart's racePoints to its cupPoints. When
                // none remain, the cup standings follow 1.5 s later.
                case 22:
                    if(pendingState != 23 && super.currentTime > animUntil)
                    {
                        boolean flag1 = true;
                        for(int l1 = 6; --l1 >= 0;)
                        {
                            Kart kart1;
                            if((kart1 = cars[l1]).racePoints > 0)
                            {
                                kart1.racePoints--;
                                kart1.cupPoints++;
                                flag1 = false;
                            }
                        }

                        if(flag1)
                            setPendingState(23, 1500);
                        else
                            playMedia(1, 4, 1);

                        animUntil = super.currentTime + 100L;
                    }
                    advanceScroll();
                    break;

                case 30:
                    moveSparks();
                    advanceScroll();
                    // The three podium karts run their scripts.
                    for(int j1 = 3; --j1 >= 0;)
                        rankedCars[j1].runScript(this);

                    // Each podium wheel flips its frame when its timer runs out, then waits up to
                    // 200 ms more.
                    for(int k1 = 2; --k1 >= 0;)
                    {
                        int remaining = wheelSpinTimer[k1] -= frameTime;
                        if(remaining < 0)
                        {
                            wheelSpin[k1] = 1 - wheelSpin[k1];
                            wheelSpinTimer[k1] += randomBelow(200);
                        }
                    }
                    break;

                case 31:
                    advanceScroll();
                    player.runScript(this);
                    Unit.updateAll(frameTime, this);
                    break;

                case 91:
                    // Help and about pages animate their embedded sprites.
                    for(int j = 8; --j >= 0;)
                        helpSprites[j].advance(frameTime);

                    advanceScroll();
                    break;

                case 92:
                    // Scrolls the text left 3 px per frame. Once it has moved further than
                    // creditsLayout[0] past the left edge, it restarts at 166.
                    creditsX -= 3;
                    if(-creditsX > creditsLayout[0])
                        creditsX = 166;
                    advanceScroll();
                    break;
                }
            }
            // A pending change is dropped once its target state has been reached some other way.
            // Otherwise it fires after its deadline.
            if(pendingState >= 0)
                if(pendingState == state)
                {
                    pendingState = -1;
                } else {
                    if(super.currentTime > pendingDeadline)
                    {
                        setState(pendingState);
                        pendingState = -1;
                    }
                }
            if(needRepaint)
            {
                repaintNow();
                needRepaint = false;
            }
        }
        } catch(Exception exception1) { }
    }

    private void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(Exception exception)
        {
        }
    }

    private void setState(int s)
    {
        state = s;
        // Intro states handle their own repaint flag.
        if(state < 95)
            needRepaint = true;
        // Keys queued for the old state are discarded and both soft-key icons are cleared. Each
        // case then sets the icons the new state shows.
        clearKeys();
        leftIconSlot = -1;
        rightIconSlot = -1;
        switch(state)
        {
        case 1:
            return;

        case 3:
            playMedia(0, 3, 1);
            rightIconSlot = 4;
            return;

        case 10:
        case 12:
            rightIconSlot = 8;
            break;

        case 21:
            // Race results run finishRace once, whether reached from the timer or another path.
            if(!raceDone)
                finishRace();
            leftIconSlot = 6;
            return;

        case 22:
        case 23:
        case 90:
            // States 10, 12, 22, 23 and 90 get the left icon through the shared line after the
            // switch.
            break;

        case 30:
            randomizeSparks();
            playMedia(0, 1, 0);
            leftIconSlot = 6;
            return;

        case 31:
            playMedia(0, 2, 0);
            leftIconSlot = 6;
            return;

        case 40:
        case 41:
        case 91:
        case 92:
            rightIconSlot = 8;
            return;

        default:
            return;
        }
        leftIconSlot = 6;
    }

    private void setPendingState(int s, int millis)
    {
        // Replaces any earlier pending state. The deadline is measured from the current frame's
        // time.
        pendingState = s;
        pendingDeadline = super.currentTime + millis;
    }

    private void advanceScroll()
    {
        // The checkerboard drifts 2 px left and 1 px up per frame. Each wrap by one 24 px cell
        // flips parity so the colours stay continuous.
        bgX -= 2;
        bgY--;
        if(bgX <= -24)
        {
            bgX += 24;
            bgParityX = 1 - bgParityX;
        }
        if(bgY <= -24)
        {
            bgY += 24;
            bgParityX = 1 - bgParityX;
        }
        if(bgX >= 24)
        {
            bgX -= 24;
            bgParityX = 1 - bgParityX;
        }
        if(bgY >= 24)
        {
            bgY -= 24;
            bgParityX = 1 - bgParityX;
        }
        animIndex++;
        if(animIndex >= animFrames.length)
            animIndex = 0;
        arrowSprite.advance(frameTime);
        // blinkOn stays on for 1000 ms and off for 300 ms.
        if(super.currentTime > blinkUntil)
        {
            blinkOn = !blinkOn;
            if(blinkOn)
                blinkUntil = super.currentTime + 1000L;
            else
                blinkUntil = super.currentTime + 300L;
        }
        // iconFrame flips every 300 ms; it selects the alternate frame of the soft-key icons.
        blinkTimer -= frameTime;
        if(blinkTimer < 0)
        {
            blinkTimer = 300;
            iconFrame = 1 - iconFrame;
        }
        needRepaint = true;
    }

    private void updateRace()
    {
        hitSoundPlayed = false;
        // Adds the frame's milliseconds to the race clock. A single carry is enough because frames
        // stay well under a second.
        clockMillis += frameTime;
        if(clockMillis >= 1000)
        {
            clockMillis -= 1000;
            clockSeconds++;
            if(clockSeconds == 60)
            {
                clockSeconds = 0;
                clockMinutes++;
            }
        }
        if(showLapMessage && super.currentTime > lapMessageEnd)
            showLapMessage = false;
        // Only the first carCount karts move, and carCount is 6 for every race.
        for(int i = carCount; --i >= 0;)
            cars[i].update(this);

        // Clears useItemFlag while stepping cursorIndex backward, then sets it on the first kart
        // whose controlType is not 0. At most one kart holds it per frame. For example, with
        // cursorIndex 1 and cars[0] computer-driven, kart 1 is cleared and kart 0 gets the flag.
        int k = 6;
        while (--k >= 0) {
            cars[cursorIndex].useItemFlag = false;
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex += 6;
            }
            Kart kart;
            if ((kart = cars[cursorIndex]).controlType != 0) {
                kart.useItemFlag = true;
                break;
            }
        }

        // After any track or kart collision the whole scan starts over, so each resolved hit is
        // checked again against all others. It ends only after a pass with no hit. hitSoundPlayed limits
        // the player's hit sound to once per frame.
        boolean flag = true;
        while(flag)
        {
            flag = false;
            int j;
            for(j = carCount; --j >= 0;)
            {
                Kart kart;
                if(flag = (kart = cars[j]).collideWithTrack(this))
                    break;
                for(int l = carCount; --l > j;)
                {
                    Kart kart2;
                    if(!(flag = (kart2 = cars[l]).bumpKart(kart)))
                        continue;
                    if(!hitSoundPlayed && kart2 == player)
                    {
                        playMedia(1, 93, 1);
                        hitSoundPlayed = true;
                    }
                    break;
                }

                if(flag)
                {
                    if(!hitSoundPlayed && kart == player)
                    {
                        playMedia(1, 93, 1);
                        hitSoundPlayed = true;
                    }
                    break;
                }
            }
        }

        // Insertion sort of all six karts into sortedCars by lapProgress, highest first, then by
        // segmentOffset. A kart passes the one before it when it has more lap progress, or equal
        // progress and an offset at least as large.
        int i1 = 0;
        for(int i2 = 0; i2 < 6; i2++)
        {
            Kart kart3;
            int w = (kart3 = cars[i2]).lapProgress;
            int y = kart3.segmentOffset;
            int l1;
            for(l1 = i1; l1 > 0; l1--)
            {
                Kart kart4 = sortedCars[l1 - 1];
                if(w < kart4.lapProgress || w <= kart4.lapProgress && y < kart4.segmentOffset)
                    break;
            }

            int i;
            for(i = i2; --i >= l1;)
                sortedCars[i + 1] = sortedCars[i];

            sortedCars[l1] = kart3;
            i1++;
        }

        // Finished karts keep the place they got when crossing the line. Unfinished karts get the
        // following places in progress order. For example, with two finishers (rankCounter 1) the
        // rest become places 2 to 5.
        int j1 = rankCounter;
        for(int j2 = 0; j2 < 6; j2++)
        {
            Kart kart5;
            if(!(kart5 = sortedCars[j2]).finished)
            {
                j1++;
                kart5.setPlace(j1);
            }
        }

        Unit.updateAll(frameTime, this);
        Unit.checkAllHits(cars, carCount, this);
        // instantFinish is set from a type 2 menu item and ends the race for the player at once.
        if(instantFinish)
        {
            lapCrossed(player, lapTotal);
            instantFinish = false;
        }
        // The camera follows the player only while racing, not after the player finishes in state
        // 20.
        if(state == 1)
            followCar(player);
        if(shakeTimer > 0)
        {
            shakeTimer--;
            if(shakeTimer == 0)
            {
                shakeY = 0;
                shakeX = 0;
                return;
            }
            // Offsets come from shakeOffsets two at a time, wrapping after its 11 entries. When the
            // second read wraps to 0, the table is reshuffled.
            shakeX = shakeOffsets[shakeIndex++];
            if(shakeIndex >= shakeOffsets.length)
                shakeIndex = 0;
            shakeY = shakeOffsets[shakeIndex++];
            if(shakeIndex >= shakeOffsets.length)
                shakeIndex = 0;
            if(shakeIndex == 0)
                shuffle(shakeOffsets, 5);
        }
    }

    public final void shake(int ticks)
    {
        if(ticks > shakeTimer)
            shakeTimer = ticks;
    }

    public final void explodeAt(int px, int py, Kart instigator)
    {
        // The sound plays only when the explosion is on screen during a race. Every kart gets the
        // blast and an effect unit of type 6 appears at the point.
        if(inPlayArea(px, py))
            playMedia(0, 6, 1);
        for(int j = carCount; --j >= 0;)
            cars[j].applyBlast(px, py, instigator);

        Unit.obtain(6, this).initAt(px, py, null);
    }

    public final void shockwaveAt(int px, int py, Kart instigator)
    {
        for(int j = carCount; --j >= 0;)
            cars[j].applyWideBlast(px, py, instigator);
    }

    public final Kart findCarAheadOf(Kart self, int mode, int maxDist)
    {
        int ka = self.segment;
        int kb = self.segmentOffset;
        Kart target = null;
        int a1 = 0;
        int b1 = 0;
        for(int i = carCount; --i >= 0;)
        {
            Kart kart2;
            if((kart2 = cars[i]) == self)
                continue;
            boolean flag = false;
            int ki = kart2.segment;
            int kj = kart2.segmentOffset;
            int k;
            if((k = ki - ka) < 0 || k == 0 && kj < kb)
                k += checkpointCount;
            
            if(k > maxDist)
                continue;
            if(target == null)
                flag = true;
            switch(mode)
            {
            case 0:
                if(k < a1)
                    flag = true;
                else
                if(k == a1 && kj < b1)
                    flag = true;
                break;

            case 1:
                if(k > a1)
                    flag = true;
                else
                if(k == a1 && kj > b1)
                    flag = true;
                break;

            default:
                break;
            }
            if(flag)
            {
                target = kart2;
                a1 = k;
                b1 = kj;
            }
        }

        return target;
    }

    public final Kart findCarAt(Kart self, int targetX, int targetY, int flags, int radiusSq)
    {
        Kart best = null;
        for(int i = 0; i < 6; i++)
        {
            Kart kart2;
            if((kart2 = cars[i]) != self)
            {
                int dx = targetX - kart2.posX;
                int dy = targetY - kart2.posY;
                if(dx * dx + dy * dy < radiusSq)
                    return kart2;
            }
        }

        return best;
    }

    public final Kart findCarBehind(Kart self)
    {
        Kart best = null;
        int ka = self.posX;
        int kb = self.posY;
        int segment = self.segment;
        for(int i = 6; --i >= 0;)
        {
            Kart kk;
            if((kk = cars[i]) != self && kk.segment == segment)
            {
                int dx = kk.posX - ka;
                int dy = kk.posY - kb;
                int dot;
                if((dot = self.velX * dx + self.velY * dy) > 0)
                    continue;
                int approx = approxDistance(dx, dy);
                if(dot < Kart.cosTable[9] * self.speed * approx)
                {
                    best = kk;
                    break;
                }
            }
        }

        return best;
    }

    public final Kart rankedCar(int rank)
    {
        return sortedCars[rank];
    }

    private int nearestCheckpoint(int px, int py)
    {
        int best = 0;
        int bestDist = -1;
        for(int i = checkpointCount; --i >= 0;)
        {
            int ax = checkpointX[i];
            int ay = checkpointY[i];
            int abx = checkpointX2[i] - ax;
            int aby = checkpointY2[i] - ay;
            int dax = px - ax;
            int day = py - ay;
            int cross1;
            if((cross1 = aby * dax - abx * day) <= 0)
                continue;
            
            int j = i + 1;
            if(j >= checkpointCount)
                j = 0;
            int bx = checkpointX[j];
            int by = checkpointY[j];
            int cbx = checkpointX2[j] - bx;
            int cby = checkpointY2[j] - by;
            int dbx = px - bx;
            int dby = py - by;
            int cross2;
            if((cross2 = cbx * dby - cby * dbx) <= 0)
                continue;
            int segLen = approxDistance(bx - ax, by - ay);
            int dist = approxDistance(dax, day) + approxDistance(dbx, dby) - segLen;
            if(bestDist >= 0 && dist >= bestDist)
                continue;
            best = i;
            bestDist = dist;
        }

        return best;
    }

    public final int tileAt(int px, int py)
    {
        if(px < 0)
            px -= 24;
        if(py < 0)
            py -= 24;
        int cx = px / 24;
        int cy = py / 24;
        if(cx >= 0 && cx < mapWidth && cy >= 0 && cy < mapHeight)
            return tileMap[mapWidth * cy + cx];
        return -1;
    }

    public final void startLoop()
    {
        // Only one loop thread is started. After stopLoop clears gameThread, a later call starts a
        // new one.
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final void stopLoop()
    {
        // Progress is saved first. Clearing running lets the thread leave its loop after the
        // current frame.
        saveGame();
        if(gameThread != null)
        {
            running = false;
            gameThread = null;
        }
    }

    public final void pauseGame()
    {
        // Only a running race opens the pause menu. The two added message ticks make the next
        // paints draw the track behind the menu.
        if(state == 1)
            openMenu(2, true);
        messageTimer += 2;
    }

    public final void hideNotify()
    {
        pauseGame();
    }

    private void loadStageAssets()
    {
        // During the splash states the index is the splash number. Later steps are chosen by
        // stage, one per call.
        int i = state - 95;
        try {
        if(i < imagePaths.length)
        {
            titleImage = null;
            // The font and misc strings must load with the first splash because every later screen
            // uses them.
            if(i == 0)
            {
                font = new BitmapFont("/font_11x16.cf");
                font.charMap = digitChars;
                textStrings = readStrings("/misc.bin");
            }
            if(i == 1)
            {
                stream = openResource("/s.raw");
                loadMedia(stream, 0, 8);
                stream.close();
                stream = null;
                stream = openResource("/s2.raw");
                loadMedia(stream, 1, 6);
                stream.close();
                stream = null;
                playMedia(0, 0, 1);
            }
            titleImage = Image.createImage(imagePaths[i]);
            mcImage = Image.createImage("/mc.png");
            needRepaint = true;
            return;
        }
        switch(stage)
        {
        case 0:
            titleImage = null;
            splashImage = null;
            menuStrings = readStrings("/menu.bin");
            kartNames = readStrings("/tanks.bin");
            // %spc% in the credits text is replaced by 35 before layout.
            textStrings[4] = replaceWithInt(textStrings[4], "%spc%", 35);
            supportLayout = layoutMarkup(font, textStrings[3], null, 160);
            creditsLayout = layoutMarkup(font, textStrings[4], null, 160);
            noticeLayout = layoutMarkup(font, textStrings[12], null, 160);
            break;

        case 1:
        {
            stream = openResource("/tiles.raw");
            tileImages = new Image[45];
            Image image1 = readImage(stream);
            // The tile sheet has columns of 8 tiles. Tile n is cut from column n >> 3 and row n &
            // 7, so tile 13 comes from (24, 120). The loop runs downward so tile 40 is already cut
            // when tiles 27–29 reuse it.
            for(int i1 = 45; --i1 >= 0;)
            {
                int x = (i1 >> 3) * 24;
                int y = (i1 & 7) * 24;
                if(i1 == 27 || i1 == 28 || i1 == 29)
                {
                    tileImages[i1] = tileImages[40];
                    continue;
                }
                Image tile = Image.createImage(24, 24);
                tile.getGraphics().drawImage(image1, -x, -y, 20);
                tileImages[i1] = tile;
            }

            tileSprites = readImages(stream);
            stream.close();
            stream = null;
            // res.bin stays open in stream for stages 2 to 5.
            stream = openResource("/res.bin");
            Kart.tileWeight = readByteArray(stream);
            trackData = readByteArray(stream);
            lapCounts = readByteArray(stream);
            Kart.spriteOffsetX = readByteArray(stream);
            Kart.spriteOffsetY = readByteArray(stream);
            break;
        }
        case 2:
            for(int j = 0; j < 6; j++)
                carImages[j] = readImage(stream);

            Kart.kartImages = carImages;
            break;
        case 3:
            trophyImage = readImage(stream);
            carIcon = readImage(stream);
            explosionImage = readImage(stream);
            edgeImage = readImage(stream);
            itemBoxImage = readImage(stream);
            tileImageB = readImage(stream);
            Kart.shieldImage = tileImageB;
            break;
        case 4:
            itemImage = readImage(stream);
            iconImage = readImage(stream);
            barImage = readImage(stream);
            readImage(stream);
            break;
        case 5:
            for(int k = 4; --k >= 0;)
                countdownImages[k] = readImage(stream);

            stream.close();
            stream = null;
            break;
        case 6:
            // Sprite per unit type, indexed by the type passed to Unit.obtain.
            Unit.sprites = new Image[] {
                itemBoxImage, tileImageB, tileImageB, edgeImage, edgeImage, tileImageB, explosionImage, tileImageB, tileImageB
            };
            Unit.initPool();
            helpSprites[0] = new AnimSprite(carImages[0], 24, 24, 2);
            helpSprites[0].setAnimation(0, 15, 200);
            helpSprites[1] = Unit.createAnimated(6);
            helpSprites[1].setAnimation(1, 1, 0);
            helpSprites[2] = Unit.createAnimated(0);
            for(int l = 5; --l >= 0;)
            {
                helpSprites[3 + l] = new AnimSprite(itemImage, 24, 24, 0);
                helpSprites[3 + l].setAnimation(l, l, 0);
            }
            helpLayout = layoutMarkup(font, textStrings[5], helpSprites, 160);
            arrowSprite = new AnimSprite(tileImageB, 12, 12, 2);
            arrowSprite.setAnimation(0, 2, 200);
            if(appVersion == null)
                appVersion = midlet.getAppProperty("MIDlet-Version");
            textStrings[22] = replaceAll(textStrings[22], "%version%", appVersion);
            textStrings[22] = "跑跑坦克车<>客服电话<>01234567<>客服邮箱help@<>support.example";
            aboutLayout = layoutMarkup(font, textStrings[22], helpSprites, 160);
            resourcesLoaded = true;
            break;
        default:
            break;
        }
        // Inside the try, so a stage that throws is not counted and is retried on the next frame.
        stage++;
        } catch(Exception exception) { }
    }

    private void loadTrackData()
    {
        try
        {
            // Each cup lists four track ids in trackData starting at 4 × selectedCup;
            // cupTrackTimes takes the stored time for each track.
            cupName = readString("/cups.bin", selectedCup);
            // cupTrackTimes takes the best time stored for each track id.
            int k = 0;
            for(int i = 4 * selectedCup; k < 4; i++)
            {
                byte b0 = trackData[i];
                cupTrackNames[k] = readString("/tracks.bin", b0);
                cupTrackTimes[k] = trackBestTimes[b0];
                k++;
            }

        }
        catch(Exception exception) { }
    }

    private void startRace()
    {
        // The track comes from the cup's list at position raceCount.
        int i = 4 * selectedCup + raceCount;
        trackIndex = trackData[i];
        loadTrack(trackIndex);
        // Each kart starts in the grid slot given by its rank. startCup sets these for the first
        // race, and each race's finishing order sets them for the next one.
        for(int j = 6; --j >= 0;)
        {
            Kart kart;
            int slot = (kart = cars[j]).rank;
            kart.reset(gridX[slot], gridY[slot], gridSide);
            kart.place = slot;
            sortedCars[slot] = kart;
        }

        // The flyover ends at the camera position over the player. Its last leg is added to
        // pathBase to get pathTotal, and the whole path takes 2500 ms.
        pathX = pathXs;
        pathY = pathYs;
        int ka[] = toCameraPos(player.posX, player.posY);
        pathX[pathCount] = ka[0];
        pathY[pathCount] = ka[1];
        int l = pathX[pathCount - 1] - ka[0];
        int j1 = pathY[pathCount - 1] - ka[1];
        pathTotal = pathBase + approxDistance(l, j1);
        pathLength = pathCount + 1;
        pathSpeed = 2500;
        pathIndex = 1;
        setCamera(pathX[0], pathY[0]);
        // Index 4 and step 0 with a time of 0 make the first countdown frame drop straight to
        // index 3.
        countdownIndex = 4;
        countdownStep = 0;
        nextCountdownTime = 0L;
        cursorIndex = 1;
        rankCounter = -1;
        // The player is driven by keys (controlType 0) and all others by the computer (1).
        for(int k1 = 6; --k1 >= 0;)
        {
            Kart kart1;
            if((kart1 = cars[k1]) == player)
                kart1.controlType = 0;
            else
                kart1.controlType = 1;
        }

        raceDone = false;
        // The shake table is shuffled so each race shakes differently.
        shuffle(shakeOffsets, 30);
        shakeTimer = shakeX = shakeY = 0;
        clockMillis = 0;
        clockSeconds = 0;
        clockMinutes = 0;
        // The track name screen shows first. The flyover follows after 3 s, or earlier on a key
        // press. Its camera waits startDelay before moving.
        setState(2);
        startDelay = 1500;
        setPendingState(3, 3000);
    }

    private void loadTrack(int i)
    {
        // Units from the previous race are returned to the pool.
        Unit.clearPool();
        trackLength = 0;
        pathBase = 0;
        int rawLength = 0;
        carCount = 6;
        try
        {
            trackName = readString("/tracks.bin", i);
            stream = openResource("/lvs.raw");
            // lvs.raw holds six resources per track, so track i begins after i × 6 of them.
            skipResources(stream, i * 6);
            // The block length includes the two size bytes, so what remains is the tile count.
            int k1 = stream.readInt() - 2;
            mapWidth = stream.read();
            mapHeight = stream.read();
            readBytes(stream, tileMap, 0, k1);
            for(int k2 = k1; --k2 >= 0;)
                if(tileMap[k2] >= 27)
                    tileMap[k2] |= 0x80;

            // Map items are stored as triples after a count byte, which the item byte length
            // includes, so reading starts at 1. Item type 6 clears its cell to −1, and any
            // non-negative type flags the cell with bit 7.
            int l1 = stream.readInt();
            mapItemCount = stream.read();
            int i2 = 0;
            for(int l2 = 1; l2 < l1; l2 += 3)
            {
                byte b0 = stream.readByte();
                byte b1 = stream.readByte();
                byte b2 = stream.readByte();
                itemData[i2++] = b0;
                itemData[i2++] = b1;
                itemData[i2++] = b2;
                if(b2 == 6)
                    tileMap[b0 + b1 * mapWidth] = -1;
                if(b2 >= 0)
                    tileMap[b0 + b1 * mapWidth] |= 0x80;
            }

            readBlock(stream, gateAim);
            stream.readInt();

            checkpointCount = stream.read();
            Kart.segmentCount = checkpointCount;

            // Each gate record has five bytes. The first is skipped, and the others are endpoint
            // coordinates multiplied by 32. The first gate also defines the starting grid.
            for(int i3 = 0; i3 < checkpointCount; i3++)
            {
                stream.read();
                int cx = (stream.read() & 0xff) << 5;
                int cy = (stream.read() & 0xff) << 5;
                int cx2 = (stream.read() & 0xff) << 5;
                int cy2 = (stream.read() & 0xff) << 5;
                checkpointX[i3] = cx;
                checkpointY[i3] = cy;
                checkpointX2[i3] = cx2;
                checkpointY2[i3] = cy2;
                if(i3 == 0)
                    setupGrid(cx, cy, cx2 - cx, cy2 - cy);
            }

            // previous checkpoint, scaled and raw
            int prevX1 = 0, prevY1 = 0, prevX2 = 0, prevY2 = 0;
            int rawPrevX1 = 0, rawPrevY1 = 0, rawPrevX2 = 0, rawPrevY2 = 0;

            // Runs from gate count down to 0. The extra first pass reuses gate 0 so the last gate
            // links back to the start. prev holds the gate processed just before, which is the
            // next gate along the track. Gate 0's raw coordinates are read on that first pass,
            // before gate 0 is rescaled in place on the last pass. For 3 gates: gate 2 measures to
            // gate 0, gate 1 to gate 2, and gate 0 to gate 1.
            for(int gate = checkpointCount + 1; --gate >= 0;)
            {
                int source = gate >= checkpointCount ? 0 : gate;
                int rawX1 = checkpointX[source];
                int rawX2 = checkpointX2[source];
                int rawY1 = checkpointY[source];
                int rawY2 = checkpointY2[source];
                int x1 = rawX1 * 3 >> 1;
                int x2 = rawX2 * 3 >> 1;
                int y1 = rawY1 * 3 >> 1;
                int y2 = rawY2 * 3 >> 1;
                if(gate < checkpointCount)
                {
                    checkpointX[gate] = x1;
                    checkpointX2[gate] = x2;
                    checkpointY[gate] = y1;
                    checkpointY2[gate] = y2;
                    int length = approxDistance((prevX1 + prevX2 >> 1) - (x1 + x2 >> 1), (prevY1 + prevY2 >> 1) - (y1 + y2 >> 1));
                    segmentLength[gate] = length;
                    trackLength += length;
                    // rawLength sums the same midpoint distances without the 1.5 scale and is
                    // shown as the track length after a shift by 3.
                    rawLength += approxDistance((rawPrevX1 + rawPrevX2 >> 1) - (rawX1 + rawX2 >> 1), (rawPrevY1 + rawPrevY2 >> 1) - (rawY1 + rawY2 >> 1));
                    int dx1 = prevX1 - x1;
                    int dy1 = prevY1 - y1;
                    int length1 = approxDistance(dx1, dy1);
                    dirX[gate] = (dx1 << 8) / length1;
                    dirY[gate] = (dy1 << 8) / length1;
                    int dx2 = prevX2 - x2;
                    int dy2 = prevY2 - y2;
                    int length2 = approxDistance(dx2, dy2);
                    dirX2[gate] = (dx2 << 8) / length2;
                    dirY2[gate] = (dy2 << 8) / length2;
                }
                prevX1 = x1;
                prevY1 = y1;
                prevX2 = x2;
                prevY2 = y2;
                rawPrevX1 = rawX1;
                rawPrevY1 = rawY1;
                rawPrevX2 = rawX2;
                rawPrevY2 = rawY2;
            }

            minCameraY = 0;
            minCameraX = 0;
            // Keeps the 176 × 192 play area within the map.
            maxCameraX = mapWidth * 24 - 176;
            maxCameraY = mapHeight * 24 - 192;

            stream.readInt();
            stream.read();

            pathCount = stream.read();
            for(int j6 = 0; j6 < pathCount; j6++)
            {
                // Waypoints are stored as bytes multiplied by 32 and scaled by 1.5 like the gates,
                // then turned into camera positions.
                int u_x = ((stream.read() & 0xff) << 5) * 3 >> 1;
                int u_y = ((stream.read() & 0xff) << 5) * 3 >> 1;
                int ks[] = toCameraPos(u_x, u_y);
                pathXs[j6] = ks[0];
                pathYs[j6] = ks[1];
            }

            int k6 = 0;
            int i7 = 0;
            // Sums the distances between consecutive waypoints, starting from the last one.
            int j7 = pathCount;
            while(--j7 >= 0)
            {
                int k7 = pathXs[j7];
                int i8 = pathYs[j7];
                if(j7 < pathCount - 1)
                    pathBase += approxDistance(k6 - k7, i7 - i8);
                k6 = k7;
                i7 = i8;
            }

            // Each unit is a type byte and two coordinate bytes. A coordinate byte is multiplied
            // by 32 and then by 1.5, so 10 becomes 480. Each unit is assigned the gate segment
            // nearest to where it spawns.
            int k8 = stream.readInt();
            for(int i9 = 0; i9 < k8; i9 += 3)
            {
                int j9 = stream.read();
                Unit unit = Unit.obtain(j9, this);
                int tileX = (stream.read() & 0xff) << 1;
                int tileY = (stream.read() & 0xff) << 1;
                int u_x = tileX << 4;
                int u_y = tileY << 4;
                u_x = u_x * 3 >> 1;
                u_y = u_y * 3 >> 1;
                unit.spawnAt(u_x, u_y, null);
                unit.segment = nearestCheckpoint(u_x, u_y);
            }

            stream.close();
            stream = null;
        }
        catch(Exception exception) { }
        // raceDistance is the lap length times the laps; finishRace uses it to
        // extrapolate times.
        lapTotal = lapCounts[i];
        raceDistance = trackLength * lapTotal;
        lapsText = replaceWithInt(textStrings[17], "%laps%", lapTotal);
        lengthText = replaceWithInt(textStrings[0], "%length%", rawLength >> 3);
    }

    private void setupGrid(int x, int y, int dx, int dy)
    {
        // Scaled by 1.5 like the gates. A horizontal gate lays out the grid in rows stepping 768
        // along y; any other gate steps along x.
        int sx = x * 3 >> 1;
        int sy = y * 3 >> 1;
        int sdx = dx * 3 >> 1;
        int sdy = dy * 3 >> 1;
        int stepX = 0;
        int stepY = 0;
        int offsetX = 0;
        int offsetY = 0;
        int shiftY = 0;
        int shiftX = 0;
        if(sdy == 0)
        {
            if(sdx > 0)
            {
                stepY = 768;
                offsetX = 384;
                shiftY = 384;
                gridSide = 0;
            } else
            {
                stepY = -768;
                offsetX = -384;
                shiftY = -384;
                gridSide = 8;
            }
        } else
        if(sdy < 0)
        {
            stepX = 768;
            offsetY = 384;
            shiftX = 384;
            gridSide = 12;
        } else
        {
            stepX = -768;
            offsetY = -384;
            shiftX = -384;
            gridSide = 12;
        }
        // The grid starts from the gate's midpoint. Each row holds two slots staggered by 384. For
        // a gate pointing right: slot 0 is (k + 384, l), slot 1 is (k − 384, l + 384), and the
        // next row starts 768 further along y.
        int k = sx + shiftX + (sdx >> 1);
        int l = sy + shiftY + (sdy >> 1);
        int i1 = 0;
        for(int j1 = 3; --j1 >= 0;)
        {
            gridX[i1] = k + offsetX;
            gridY[i1++] = l + offsetY;
            gridX[i1] = k + shiftX - offsetX;
            gridY[i1++] = l + shiftY - offsetY;
            k += stepX;
            l += stepY;
        }

    }

    private void startCup()
    {
        // The player always starts the cup from the last grid slot. The computer karts take the
        // shuffled slots 0 to 4.
        shuffle(startOrder, 20);
        int j = 6;
        int k = 0;
        while(--j >= 0)
        {
            Kart kart;
            if((kart = cars[j]) == player)
                kart.rank = 5;
            else
                kart.rank = startOrder[k++];
            kart.cupPoints = 0;
            kart.totalTime = 0;
        }
        raceCount = 0;
        resultsReady = false;
    }

    /**
     * Reaching lapTotal finishes the kart: raceTime gets the packed clock, place and rank
     * get the finishing order, and racePoints gets that place's points.
     */
    public final void lapCrossed(Kart kart, int i)
    {
        if(i == lapTotal)
        {
            kart.finished = true;
            kart.raceTime = packTime(clockMinutes, clockSeconds, clockMillis);
            kart.place = ++rankCounter;
            if(kart == player)
            {
                player.controlType = 1;
                setState(20);
                playMedia(0, 4, 1);
                setPendingState(21, 3000);
            }
            kart.racePoints = pointsTable[rankCounter];
            kart.rank = rankCounter;
            return;
        }
        // For laps before the last, the message shows the number of the lap just started. When one
        // lap remains, the final-lap text is shown instead.
        if(kart == player && i > 0)
        {
            showLapMessage = true;
            lapMessageEnd = super.currentTime + 2000L;
            if(i == lapTotal - 1)
            {
                lapMessage = textStrings[19];
                return;
            }
            lapMessage = replaceWithInt(textStrings[18], "%lap%", i + 1);
        }
    }

    private void finishRace()
    {
        Unit.clearPool();
        for(int i = 6; --i >= 0;)
        {
            Kart kart = cars[i];
            // place holds each kart's final place; finishers received theirs in finishing
            // order.
            sortedCars[kart.place] = kart;
        }

        // Elapsed race time in ms from the race clock.
        int j = clockMinutes * 60000 + clockSeconds * 1000 + clockMillis;
        // estimate times of cars that have not finished from the distance they covered
        for(int k = 6; --k > rankCounter;)
        {
            Kart kart;
            (kart = sortedCars[k]).racePoints = pointsTable[k];
            kart.rank = k;
            int laps = kart.lapCount;
            int segment = kart.segment;
            int offset = kart.segmentOffset;
            // Distance covered is full laps plus completed segments plus the offset into the
            // current segment, capped at that segment's length. The time is scaled to the full
            // race distance: 60000 ms elapsed with 2000 of 3000 units covered gives 90000 ms.
            int covered = laps * trackLength;
            for(int s = segment; --s >= 0;)
                covered += segmentLength[s];
            int segLen = segmentLength[segment];
            int total;
            if(offset > segLen)
                total = covered + segLen;
            else
                total = covered + offset;
            kart.raceTime = toPackedTime((int) ((long) j * raceDistance / total));
        }

        // Each kart's race time is added to its cup total.
        for(int l = 6; --l >= 0;)
        {
            Kart kart;
            (kart = sortedCars[l]).totalTime = addTimes(kart.totalTime, kart.raceTime);
        }

        sortRanking();
        blinkOn = true;
        blinkUntil = super.currentTime + 1000L;
        raceDone = true;
        // trackBestTimes keeps one packed time per track, the best. The new time replaces it when
        // it is smaller field by field, or when the entry is 0 (no time stored yet).
        int oldTime = trackBestTimes[trackIndex];
        int newTime = player.raceTime;
        if(oldTime == 0 || isFasterTime(newTime, oldTime))
            trackBestTimes[trackIndex] = newTime;
        raceCount++;
        // After the fourth race the cup ends. player.standing comes from sortRanking, and
        // standings of 3 or worse become -1.
        if(raceCount == 4)
        {
            int i2 = player.standing;
            int k2 = player.cupPoints + player.racePoints;
            int i3 = cupBestStandings[selectedCup];
            int k3 = cupBestPoints[selectedCup];

            if(i2 >= 3)
                i2 = -1;

            // A result replaces the stored one when there is none yet, when its standing is
            // better, or when the standing is equal with more points. A result outside the top
            // three never replaces a stored trophy.
            int qualifies = 1;
            if(i3 >= 0)
            {
                if(i2 >= 0 && i2 <= i3)
                {
                    if(i2 == i3)
                        qualifies = k2 > k3 ? 1 : 0;
                } else
                {
                    qualifies = 0;
                }
            }

            if(qualifies != 0)
            {
                cupBestStandings[selectedCup] = i2;
                cupBestPoints[selectedCup] = k2;
                cupBestTimes[selectedCup] = player.totalTime;
            }
            raceCount = 0;
            resultsReady = true;
        }
        // When storage failed at startup, nothing is saved.
        if(!storageFailed)
            saveGame();
    }

    /**
     * Insertion sort into rankedCars by total points (cupPoints + racePoints), highest first. The
     * player wins every tie: an equal car stops below the player, and the player moves past equal
     * cars. standing then holds each car's place in the standings.
     */
    private void sortRanking()
    {
        for(int i = 0; i < 6; i++)
        {
            Kart kart2;
            int j = (kart2 = cars[i]).cupPoints + kart2.racePoints;
            int k;
            for(k = i; k > 0; k--)
            {
                Kart kart = rankedCars[k - 1];
                int i1 = kart.cupPoints + kart.racePoints;
                if(j < i1 || j == i1 && kart == player)
                    break;
            }

            int l;
            for(l = i; --l >= k;)
                rankedCars[l + 1] = rankedCars[l];

            rankedCars[k] = kart2;
        }

        for(int l1 = 6; --l1 >= 0;)
            rankedCars[l1].standing = l1;

    }

    private int[] toCameraPos(int px, int py)
    {
        // Converts scaled units to pixels (16 per pixel), centres the 176 × 192 view on the point
        // and clamps it to the map.
        int i = (px >> 4) - 88;
        int j = (py >> 4) - 96;
        if(i < minCameraX)
            i = minCameraX;
        else
        if(i > maxCameraX)
            i = maxCameraX;
        if(j < minCameraY)
            j = minCameraY;
        else
        if(j > maxCameraY)
            j = maxCameraY;
        return (new int[] {
            i, j
        });
    }

    private boolean advanceCameraPath()
    {
        if(startDelay > 0)
        {
            startDelay -= frameTime;
            return false;
        }
        boolean flag = false;
        // Distance the camera may move this frame. For example, 100 ms of a 1000 px path over 2500
        // ms gives 40 px. It passes through waypoints, spending the distance to each one it
        // reaches, and stops part way along the next. Returns true once the last waypoint is
        // reached.
        int avail = frameTime * pathTotal / pathSpeed;
        while(avail > 0)
        {
            if(pathIndex >= pathLength)
            {
                flag = true;
                break;
            }
            int dx = pathX[pathIndex];
            int dy = pathY[pathIndex];
            int eps_x = dx - cameraX;
            int eps_y = dy - cameraY;
            int dist;
            if((dist = approxDistance(eps_x, eps_y)) <= avail)
            {
                cameraX = dx;
                cameraY = dy;
                avail -= dist;
                pathIndex++;
            } else
            {
                cameraX += eps_x * avail / dist;
                cameraY += eps_y * avail / dist;
                avail = 0;
            }
        }
        return flag;
    }

    /**
     * The camera leads the kart in its direction of travel. Each velocity axis is clamped to
     * peakSpeed and mapped to ±55 px. The lead then moves 1/16 of the way toward it, new = (2 ×
     * target + 30 × old) / 32, rounded away from zero, and settles at the target. cameraLeadX and
     * cameraLeadY hold the lead between frames.
     */
    private void followCar(Kart car)
    {
        int vx = car.velX;
        int vy = car.velY;
        int topSpeed = car.peakSpeed;
        if(vx < -topSpeed)
            vx = -topSpeed;
        else if(vx > topSpeed)
            vx = topSpeed;
        if(vy < -topSpeed)
            vy = -topSpeed;
        if(vy > topSpeed)
            vy = topSpeed;

        int i_vx = vx * 55 / topSpeed;
        int i_vy = vy * 55 / topSpeed;
        
        int a = i_vx * 2 + car.cameraLeadX * 30;
        int b = i_vy * 2 + car.cameraLeadY * 30;
        if(a < 0)
            a = a >> 5;
        else
            a = -(-a >> 5);
        if(b < 0)
            b = b >> 5;
        else
            b = -(-b >> 5);

        car.cameraLeadX = a;
        car.cameraLeadY = b;
        setCamera((car.posX >> 4) + a - 88, (car.posY >> 4) + b - 96);
    }

    private void setCamera(int x, int y)
    {
        // Clamps both axes to the map limits set by loadTrack.
        cameraX = x < minCameraX ? minCameraX : x > maxCameraX ? maxCameraX : x;
        cameraY = y < minCameraY ? minCameraY : y > maxCameraY ? maxCameraY : y;
    }

    public final boolean inPlayArea(int px, int py)
    {
        // Always false outside a running race. Coordinates are in scaled units, and the check uses
        // the full 176 × 208 screen.
        if(state != 1)
            return false;
        int cx = px >> 4;
        int cy = py >> 4;
        return cx >= cameraX && cx < cameraX + 176 && cy >= cameraY && cy < cameraY + 208;
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        if(state >= 95)
        {
            if(introTimer < 10) {
                // The opening splash is loaded on first paint. The intro background colour is
                // taken by stage, which is still 0.
                if(splashImage == null)
                {
                    try
                    {
                        splashImage = Image.createImage("/cmcc_60.png");
                    }
                    catch(Exception exception) { }
                }
                g.setColor(bgColors[stage]);
                g.fillRect(0, 0, 176, 208);
                int x = 176 - splashImage.getWidth() >> 1;
                int y = 208 - splashImage.getHeight() >> 1;
                try {
                    g.drawImage(splashImage, x, y, 20);
                } catch(Exception exception) { }
            } else {
                int l;
                // The splash image is drawn only while firstKey is set. Otherwise firstKey is
                // cleared and the loading screen is drawn.
                if((l = state - 95) < imagePaths.length && super.firstKey)
                {
                    if(titleImage != null)
                    {
                        g.setColor(bgColors[l]);
                        g.fillRect(0, 0, 176, 208);
                        int k1 = 176 - titleImage.getWidth() >> 1;
                        int i1 = 208 - titleImage.getHeight() >> 1;
                        g.drawImage(titleImage, k1, i1, 20);
                    }
                } else
                {
                    super.firstKey = false;
                    drawBackground(g);
                    // The loading bar is bytesRead out of 48629, scaled to at most 120 px.
                    int j1 = 120 * super.bytesRead / 48629;
                    g.setColor(0xffbd0000);
                    g.fillRect(28, 140, j1, 12);
                    g.setColor(0xffffffff);
                    g.drawRect(27, 139, 122, 13);
                    g.setColor(0xff000000);
                    g.drawRect(26, 138, 124, 15);
                    g.setColor(0xffffff);
                    g.drawString(textStrings[20], 88, 70, 17);
                }
            }
        } else
        {
            switch(state)
            {
            case 1:
            case 3:
            case 4:
            case 20:
            {
                drawTrack(g);
                if(state == 4)
                {
                    int w = countdownSizes[countdownStep];
                    int h = countdownSizes[countdownStep];
                    int x = 88 - (w >> 1);
                    int y = 88 - (h >> 1);
                    int off = countdownIndex * h;
                    // With countdown index 0, y − off stays between 73 (size 30) and 82 (size 12),
                    // so the last number is replaced by text. Higher indices move the strip up out
                    // of that range.
                    if(y - off >= 73 && y - off <= 82)
                    {
                        g.setColor(255, 0, 0);
                        g.drawString("开始", x, 82, 20);
                    } else
                    {
                        g.setClip(x, y, w, h);
                        // countdownImages[countdownStep] is a vertical strip of frames h high; the
                        // clip shows the frame for countdownIndex.
                        g.drawImage(countdownImages[countdownStep], x, y - off, 20);
                    }
                } else
                if(state == 3)
                    break;
                g.setClip(0, 0, 176, 208);
                g.setColor(0xff000000);
                g.drawRect(156, 160, 15, 43);
                g.setColor(0xffffffff);
                g.drawRect(157, 161, 13, 41);
                int speed = player.speed;
                int peak = player.peakSpeed;
                int bars;
                // Speed bars, rounded slightly up and capped at 8. For example, speed at half of
                // peakSpeed gives (0.5 + 1/32) × 8, which is 4 bars.
                if((bars = ((speed + (peak >> 5)) << 3) / peak) > 8)
                    bars = 8;
                int y = 197;
                while(--bars >= 0)
                {
                    g.drawImage(barImage, 158, y, 20);
                    y -= 5;
                }
                g.drawImage(mcImage, 5, 5, 20);
                font.align = 2;
                font.drawNumber(g, player.place + 1, 22, 11, 20);
                if(showLapMessage)
                {
                    g.setColor(0xffffff);
                    g.drawString(lapMessage, 88, 80, 17);
                }
                // The item icon row is the kart's itemState, or row 5 while no item is ready.
                int j3 = player.itemState;
                if(!player.itemReady)
                    j3 = 5;
                int off = j3 * 24;
                g.setClip(37, 5, 24, 24);
                g.drawImage(itemImage, 37, 5 - off, 20);
                break;
            }

            case 2:
                drawBackground(g);
                g.setColor(0xffffff);
                font.align = 0;
                g.drawString(trackName, 88, 70, 17);
                g.drawString(lengthText, 88, 150, 17);
                g.drawString(lapsText, 88, 170, 17);
                break;

            case 10:
            case 11:
            {
                drawBackground(g);
                g.setColor(0xffffff);
                g.drawString(textStrings[6], 88, 15, 17);
                g.drawString(kartNames[player.characterId], 88, 95, 17);
                g.drawString(textStrings[7], 48, 126, 20);
                g.drawString(textStrings[8], 48, 141, 20);
                drawFrame(g, 14, 120, 148, 40);
                int type = player.characterId;
                // One 12 px icon per point of handling and of weight, cut from tileImageB 36 px
                // into the sheet.
                int k1 = Kart.handlingClass[type];
                int i2 = Kart.weightTable[type];
                int k3 = 96;
                while(--k1 >= 0)
                {
                    g.setClip(k3, 126, 12, 12);
                    g.drawImage(tileImageB, k3 - 36, 126, 20);
                    k3 += 12;
                }
                int k4 = 96;
                while(--i2 >= 0)
                {
                    g.setClip(k4, 141, 12, 12);
                    g.drawImage(tileImageB, k4 - 36, 141, 20);
                    k4 += 12;
                }

                int l3 = player.characterId * 24;
                g.setClip(19, 128, 24, 24);
                g.drawImage(carIcon, 19, 128 - l3, 20);
                player.draw(g);
                if(slideStep == 0)
                    drawEdgeMarkers(g, 60, 25, animFrames[animIndex]);
                break;
            }

            case 12:
            {
                drawBackground(g);
                g.setColor(0xffffff);
                g.drawString(textStrings[9], 88, 15, 17);
                g.drawString(cupName, 88, 95, 17);
                int l1 = 0;
                for(int k2 = 123; l1 < 4; k2 += 17)
                {
                    g.drawString(cupTrackNames[l1], 88, k2, 17);
                    l1++;
                }

                drawFrame(g, 14, 120, 148, 73);
                drawEdgeMarkers(g, 60, 25, animFrames[animIndex]);
                drawTrophy(g, 75, 48, selectedCup, cupBestStandings[selectedCup]);
                break;
            }

            case 21:
            case 22:
            case 23:
            {
                Kart akart[];
                String s2;
                // Results and the tally list sortedCars under the track name; the cup standings
                // list rankedCars under the cup name.
                if(state == 23)
                {
                    akart = rankedCars;
                    s2 = cupName;
                } else
                {
                    akart = sortedCars;
                    s2 = trackName;
                }
                drawBackground(g);
                g.setColor(0xffffff);
                g.drawString(s2, 88, 10, 17);
                for(int k = 0, i3 = 40; k < 6; k++, i3 += 26)
                {
                    Kart kart;
                    if((kart = akart[k]) == player && !blinkOn)
                        continue;
                    int j3 = kart.cupPoints;
                    int i4 = kart.characterId;
                    String s3 = kartNames[i4];
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xffffff);
                    font.align = 2;
                    font.drawNumber(g, k + 1, 5, i3, 20);
                    g.drawString(s3, 45, i3, 20);
                    font.align = 0;
                    font.drawNumber(g, j3, 171, i3, 24);
                    int off = i4 * 24;
                    g.setClip(17, i3 - 6, 24, 24);
                    g.drawImage(carIcon, 17, i3 - 6 - off, 20);
                }

                break;
            }

            case 30:
            {
                drawBackground(g);
                for(int k2 = 3; --k2 >= 0;)
                    rankedCars[k2].draw(g);

                // The podium wheels are placed relative to the winner's position in pixels.
                int x = rankedCars[0].posX >> 4;
                int y = rankedCars[0].posY >> 4;
                for(int l3 = 2; --l3 >= 0;)
                {
                    int k3 = wheelSpin[l3];
                    g.setClip(x + wheelOffsetX[l3], y + wheelOffsetY[l3], 12, 12);
                    g.drawImage(tileImageB, x + wheelOffsetX[l3] - (0 + k3 * 12), y + wheelOffsetY[l3] - 60, 20);
                }

                g.setClip(0, 0, 176, 208);
                drawSparks(g);
                // The ending text is chosen by standing, from textStrings[14] upward.
                int someNum = 14 + player.standing;
                g.setColor(0xffffff);
                g.drawString(cupName, 88, 14, 17);
                g.drawString(textStrings[someNum], 70, 137, 20);
                drawTime(g, font, player.totalTime, 70, 158, 20);
                drawTrophy(g, 75, 42, selectedCup, player.standing);
                int carIdx = player.characterId * 24;
                g.setClip(40, 140, 24, 24);
                g.drawImage(carIcon, 40, 140 - carIdx, 20);
                break;
            }

            case 31:
                drawBackground(g);
                g.setColor(0xffffff);
                g.drawString(cupName, 88, 15, 17);
                g.drawString(textStrings[13], 88, 155, 17);
                Unit.paintAll(g, 1);
                player.draw(g);
                Unit.paintAll(g, 6);
                break;

            case 40:
            {
                drawBackground(g);
                g.setColor(0xffffff);
                g.drawString(cupName, 88, 15, 17);
                int l1 = cupBestPoints[selectedCup];
                int l2 = cupBestTimes[selectedCup];
                font.align = 0;
                g.drawString(textStrings[10], 25, 120, 20);
                font.drawNumber(g, l1, 151, 135, 24);
                g.drawString(textStrings[11], 25, 160, 20);
                drawTime(g, font, l2, 151, 175, 24);
                drawEdgeMarkers(g, 96, 5, animFrames[animIndex]);
                drawTrophy(g, 75, 47, selectedCup, cupBestStandings[selectedCup]);
                break;
            }

            case 41:
                drawBackground(g);
                g.setColor(0xffffff);
                g.drawString(cupName, 88, 15, 17);
                for(int i2 = 0; i2 < 4; i2++)
                {
                    String trackNameStr = cupTrackNames[i2];
                    int k2 = cupTrackTimes[i2];
                    font.align = 0;
                    g.drawString(trackNameStr, 25, 40 + i2 * 40, 20);
                    drawTime(g, font, k2, 151, 56 + i2 * 40, 24);
                }

                drawEdgeMarkers(g, 96, 5, animFrames[animIndex]);
                break;

            case 90:
            {
                // The frame is centred on the menu's widest item and height. Menu type 1 is placed
                // at y 60 to leave room for the support text.
                int menuX = 176 - super.maxItemWidth >> 1;
                int menuY = 208 - super.scrollRange >> 1;
                if(super.menuType == 1)
                    menuY = 60;
                int frameX = menuX - 21 - 16;
                int frameY = menuY - 5;
                int frameWidth = super.maxItemWidth + 42 + 32;
                int frameHeight = super.scrollRange + 10;
                // For the pause and confirm menus, the track is drawn behind while messageTimer is
                // above zero. The checkerboard is then clipped to the frame so the track stays
                // visible around it.
                if(super.menuType == 2 || super.menuType == 4 || super.menuType == 5)
                {
                    if(messageTimer > 0)
                    {
                        drawTrack(g);
                        if(super.menuType == 2)
                        {
                            g.setColor(0xffffff);
                            g.drawString("暂停", 88, 40, 33);
                        } else
                        if(super.menuType == 4)
                        {
                            g.setColor(0xffffff);
                            g.drawString("没有保存，退出吗？", 88, 40, 33);
                        } else
                        if(super.menuType == 5)
                        {
                            g.setColor(0xffffff);
                            g.drawString("保存并退出？", 88, 40, 33);
                        }
                    }
                    g.setClip(frameX - 5, frameY, frameWidth + 10, frameHeight);
                }
                drawBackground(g);
                g.setClip(0, 0, 176, 208);
                if(super.menuType == 1)
                {
                    g.setColor(0xffffff);
                    g.drawString("是否退出？", 88, 40, 33);
                    layoutText(g, font, textStrings[3], null, supportLayout, 0);
                }
                if(hintText != null)
                    font.draw(g, hintText, 88, frameY - 30, 17);
                drawFrame(g, frameX, frameY, frameWidth, frameHeight);
                drawItems(g, menuX, menuY);
                int bounds[] = getItemBounds(super.selectedIndex);
                int leftArrowX = menuX + bounds[0] - 16 - 26;
                int rightArrowX = menuX + bounds[0] + bounds[2] + 4 + 26;
                int y = menuY + bounds[1] + (font.height - 12 >> 1);
                arrowSprite.paint(g, leftArrowX, y);
                arrowSprite.paint(g, rightArrowX, y);
                break;
            }

            case 91:
            {
                g.setColor(0xff202020);
                g.fillRect(0, 0, 176, 208);
                drawText(g, 8, 27, 160, 154);
                drawPositionDots(g, 8, animFrames[animIndex], getPageFlags());
                break;
            }

            case 92:
                drawBackground(g);
                layoutText(g, font, textStrings[4], null, creditsLayout, creditsX);
                break;

            default:
                break;
            }
        }
        g.setClip(0, 0, 176, 208);
        if(leftIconSlot >= 0)
        {
            // The soft-key icon row is slot plus iconFrame, so it alternates between two frames
            // every 300 ms.
            int j1 = (leftIconSlot + iconFrame) * 16;
            g.setClip(5, 187, 15, 16);
            g.drawImage(iconImage, 5, 187 - j1, 20);
        }
        if(rightIconSlot >= 0)
        {
            int k1 = (rightIconSlot + iconFrame) * 16;
            g.setClip(156, 187, 15, 16);
            g.drawImage(iconImage, 156, 187 - k1, 20);
        }
        if(messageTimer > 0)
            messageTimer--;
    }

    private void drawTrack(Graphics g)
    {
        // The play area starts 8 px down, below a black band. The screen shake offsets everything
        // drawn until it is undone further down.
        g.translate(shakeX + 0, shakeY + 8);
        // Finds the first visible tile and its pixel offset. 8 columns cover 176 px unless the
        // offset exceeds 16 px, and 8 rows cover 192 px unless there is any offset, so one more of
        // each is drawn in those cases.
        int i = cameraX / 24;
        int j = cameraY / 24;
        int k = -(cameraX % 24);
        int l = -(cameraY % 24);
        int i1 = i + mapWidth * j;
        int j1 = 8;
        int k1 = 8;
        if(k < -16)
            j1++;
        if(l < 0)
            k1++;
        int l1 = j1 * k1;
        int i2 = mapWidth - j1;
        int j2 = k;
        int k2 = l;
        int l2 = i1;
        for(int i3 = 0; i3 < l1; i3++)
        {
            byte byte0;
            if((byte0 = tileMap[l2]) != -1)
                g.drawImage(tileImages[byte0 & 0x7f], j2, k2, 20);
            j2 += 24;
            l2++;
            // Past the right edge, the cell index jumps to the next map row and x returns to the
            // starting offset.
            if(j2 >= 176)
            {
                l2 += i2;
                j2 = k;
                k2 += 24;
            }
        }
        g.translate(-cameraX, -cameraY);
        // Units are drawn by layer, with karts between layer 1 and the others, so the call order
        // sets which ones appear in front.
        Unit.paintAll(g, 1);
        for(int j3 = carCount; --j3 >= 0;)
            cars[j3].draw(g);

        Unit.paintAll(g, 3);
        Unit.paintAll(g, 4);
        Unit.paintAll(g, 2);
        Unit.paintAll(g, 7);
        Unit.paintAll(g, 5);
        Unit.paintAll(g, 6);
        Unit.paintAll(g, 0);
        // Map items are drawn in world coordinates, only those whose tile lies within the visible
        // tile range.
        g.setClip(cameraX, cameraY, 176, 208);
        int k3 = i + j1;
        int l3 = j + k1;
        int i4 = mapItemCount;
        int j4 = 0;
        while(--i4 >= 0)
        {
            byte byte1 = itemData[j4++];
            byte byte3 = itemData[j4++];
            byte byte5 = itemData[j4++];
            if(byte1 >= i && byte1 < k3 && byte3 >= j && byte3 < l3)
                g.drawImage(tileSprites[byte5], byte1 * 24, byte3 * 24, 20);
        }
        g.translate(cameraX, cameraY);
        g.translate(-shakeX, -shakeY);
        g.setColor(0xff000000);
        g.setClip(0, 0, 176, 192);
        // The strips exposed by the shake offset are painted black.
        if(shakeTimer > 0)
        {
            if(shakeX < 0)
                g.fillRect(176 + shakeX, 0, -shakeX, 192);
            else
            if(shakeX > 0)
                g.fillRect(0, 0, shakeX, 192);
            if(shakeY < 0)
                g.fillRect(0, 192 + shakeY, 176, -shakeY);
            else
            if(shakeY > 0)
                g.fillRect(0, 0, 176, shakeY);
        }
        g.translate(0, -8);
        g.setClip(0, 0, 176, 208);
        // Black bands at the top and bottom frame the 192 px play area.
        g.fillRect(0, 0, 176, 8);
        g.fillRect(0, 200, 176, 8);
    }

    private void drawEdgeMarkers(Graphics g, int y, int margin, int offset)
    {
        // The left marker moves left and the right marker moves right by the same offset, so they
        // bob apart together. They use icon rows 1 and 2.
        int left = margin - offset;
        g.setClip(left, y, 15, 16);
        g.drawImage(iconImage, left, y - 16, 20);
        int right = 176 + offset - (margin + 15);
        g.setClip(right, y, 15, 16);
        g.drawImage(iconImage, right, y - 32, 20);
    }

    private void drawPositionDots(Graphics g, int upper, int offset, int flags)
    {
        // Bit 0 of flags draws the upper marker (icon row 0) and bit 1 the lower one (row 3). Both
        // move outward by offset.
        int y = upper - offset;
        if((flags & 1) > 0)
        {
            g.setClip(80, y, 15, 16);
            g.drawImage(iconImage, 80, y - 0, 20);
        }
        y = (208 + offset) - (upper + 16);
        if((flags & 2) > 0)
        {
            g.setClip(80, y, 15, 16);
            g.drawImage(iconImage, 80, y - 48, 20);
        }
    }

    private void drawBackground(Graphics g)
    {
        // Squares of 24 px starting from the scroll offset. Colours alternate along each row and
        // the starting colour alternates between rows.
        int i = bgParityX;
        for(int j = bgY; j < 208; j += 24)
        {
            int k = i;
            for(int l = bgX; l < 176; l += 24)
            {
                g.setColor(fillColors[k]);
                g.fillRect(l, j, 24, 24);
                k = 1 - k;
            }

            i = 1 - i;
        }

    }

    /**
     * trophyImage is a grid of 26 × 38 cells, using column i and row j + 1, so j = -1 uses row 0.
     */
    private void drawTrophy(Graphics g, int x, int y, int i, int j)
    {
        i *= 26;
        j = 38 * (j + 1);
        g.translate(x, y);
        g.setClip(0, 0, 26, 38);
        g.drawImage(trophyImage, -i, -j, 20);
        g.translate(-x, -y);
    }

    private static void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        // The frame is drawn 5 px wider on each side than given: a white border with cut corners,
        // outlined in black one pixel further out.
        int left = x - 5;
        int right = w + 10;
        g.setColor(0xffffffff);
        g.fillRect(left, y, 2, 1);
        g.fillRect(left, y, 1, 2);
        g.fillRect((left + right) - 2, y, 2, 1);
        g.fillRect((left + right) - 1, y, 1, 2);
        g.fillRect(left, (y + h) - 1, 2, 1);
        g.fillRect(left, (y + h) - 2, 1, 2);
        g.fillRect((left + right) - 2, (y + h) - 1, 2, 1);
        g.fillRect((left + right) - 1, (y + h) - 2, 1, 2);
        g.fillRect(left + 2, y - 1, right - 4, 1);
        g.fillRect(left + 2, y + h, right - 4, 1);
        g.fillRect(left - 1, y + 2, 1, h - 4);
        g.fillRect((left + right), y + 2, 1, h - 4);
        g.setColor(0xff000000);
        g.fillRect(left, y - 1, 2, 1);
        g.fillRect(left - 1, y, 1, 2);
        g.fillRect((left + right) - 2, y - 1, 2, 1);
        g.fillRect((left + right), y, 1, 2);
        g.fillRect(left, y + h, 2, 1);
        g.fillRect(left - 1, (y + h) - 2, 1, 2);
        g.fillRect((left + right) - 2, y + h, 2, 1);
        g.fillRect((left + right), (y + h) - 2, 1, 2);
        g.fillRect(left + 2, y - 2, right - 4, 1);
        g.fillRect(left + 2, (y + h) + 1, right - 4, 1);
        g.fillRect(left - 2, y + 2, 1, h - 4);
        g.fillRect((left + right) + 1, y + 2, 1, h - 4);
    }

    // packed time: minutes in bits 17+, seconds in bits 11-16, milliseconds in bits 0-10
    private static int packTime(int minutes, int seconds, int millis)
    {
        return minutes << 17 | seconds << 11 | millis;
    }

    private int toPackedTime(int total)
    {
        // Splits milliseconds into packed fields, for example 83456 gives 1 min, 23 s and 456 ms.
        int millis = total % 1000;
        int seconds = (total / 1000) % 60;
        int minutes = total / 60000;
        return packTime(minutes, seconds, millis);
    }

    private static boolean isFasterTime(int a, int b)
    {
        // Compares minutes, then seconds, then milliseconds. Returns true only when a is strictly
        // faster; equal times give false.
        int aMin = a >> 17;
        int bMin;
        if((bMin = b >> 17) > aMin)
            return true;
        if(aMin > bMin)
            return false;
        int aSec = (a >> 11) & 0x3f;
        int bSec;
        if((bSec = (b >> 11) & 0x3f) > aSec)
            return true;
        if(aSec > bSec)
            return false;
        int aMs = a & 0x7ff;
        int bMs = b & 0x7ff;
        return bMs > aMs;
    }

    private int addTimes(int a, int b)
    {
        int millis = 0;
        int seconds = 0;
        int minutes = 0;
        // Each field carries once, which is enough for normalised inputs. For example, 0:50:700
        // plus 0:20:500 gives 1200 ms, which carries to 200; then 71 s carries to 11, giving
        // 1:11:200.
        millis += (a & 0x7ff) + (b & 0x7ff);
        if(millis >= 1000)
        {
            millis -= 1000;
            seconds++;
        }
        seconds += ((a >> 11) & 0x3f) + ((b >> 11) & 0x3f);
        if(seconds >= 60)
        {
            seconds -= 60;
            minutes++;
        }
        minutes += (a >> 17) + (b >> 17);
        return packTime(minutes, seconds, millis);
    }

    private static void drawTime(Graphics g, BitmapFont font, int time, int x, int y, int align)
    {
        StringBuffer buf = new StringBuffer();
        // Time 0 means no time stored and is shown as a dash.
        if(time == 0)
        {
            buf.append('-');
        } else
        {
            int val = time >> 17;
            buf.append(val);
            buf.append(':');

            val = (time >> 11) & 0x3f;
            // Seconds are padded to two digits and milliseconds to three, so 1 min 5 s 7 ms is
            // shown as 1:05:007.
            int d = val;
            int digits = 0;
            for(; d < 10 && digits < 1; digits++)
            {
                buf.append('0');
                d *= 10;
            }

            buf.append(val);
            buf.append(':');

            val = time & 0x7ff;
            d = val;
            digits = 0;

            for(; d < 100 && digits < 2; digits++)
            {
                buf.append('0');
                d *= 10;
            }

            buf.append(val);
        }
        String s = buf.toString();
        font.align = 2;
        font.draw(g, s, x, y, align);
    }

    private void openMenu(int type, boolean flag)
    {
        String items[] = null;
        hintText = null;
        // A cup counts as in progress once a cup is chosen and at least one race has been
        // finished. Only then do menus 0 and 2 offer the extra continue or save entry.
        boolean hasSavedGame = selectedCup >= 0 && raceCount > 0;
        int volIdx;
        // The volume item label depends on whether sound is on.
        if(super.volume > 0)
            volIdx = 9;
        else
            volIdx = 10;
        switch(type)
        {
        case 0:
            if(hasSavedGame)
                items = (new String[] { menuStrings[12], menuStrings[0], menuStrings[7], menuStrings[8], menuStrings[18], menuStrings[2] });
            else
                items = (new String[] { menuStrings[0], menuStrings[7], menuStrings[8], menuStrings[18], menuStrings[2] });
            break;

        case 1:
            items = (new String[] { menuStrings[4], menuStrings[5] });
            hintText = menuStrings[6];
            break;

        case 2:
            if(hasSavedGame)
                items = (new String[] { menuStrings[12], menuStrings[8], menuStrings[volIdx], menuStrings[14], menuStrings[13] });
            else
                items = (new String[] { menuStrings[12], menuStrings[8], menuStrings[volIdx], menuStrings[13] });
            hintText = menuStrings[11];
            break;

        case 3:
            items = (new String[] { menuStrings[15], menuStrings[volIdx], menuStrings[1] });
            break;

        case 4:
            items = (new String[] { menuStrings[4], menuStrings[5] });
            hintText = menuStrings[17];
            break;

        case 5:
            items = (new String[] { menuStrings[4], menuStrings[5] });
            hintText = menuStrings[16];
            break;

        default:
            break;
        }
        setItems(type, items, font, 1, true);
        // With flag false the items change but the state stays the same, as when a menu replaces
        // another inside state 90.
        if(flag)
            setState(90);
    }

    public final void onItemAction(int type, int itemSpecificData, int select)
    {
        if(super.menuMode == 1)
        {
            boolean hasSavedGame = selectedCup >= 0 && raceCount > 0;
            if(type == 2)
            {
                // Type 2 items only set the matching flag, which updateRace and handleInput read.
                switch(itemSpecificData)
                {
                case 0:
                    keepItems = true;
                    break;

                case 1:
                    lockCollisions = true;
                    break;

                case 2:
                    instantFinish = true;
                    break;

                default:
                    break;
                }
                return;
            }
            if(type == 0)
            {
                playMedia(1, 3, 1);
                return;
            }
            if(type == 1)
            {
                playMedia(1, 3, 1);
                hideMenu();
                switch(itemSpecificData)
                {
                case 0:
                    // Without a cup in progress the continue entry is missing, so select is
                    // shifted to keep the case numbers below.
                    if(!hasSavedGame)
                        select++;
                    switch(select)
                    {
                    case 0:
                        // Continue reloads the cup's tracks and shows the saved standings.
                        // Confirming there starts the next race.
                        loadTrackData();
                        sortRanking();
                        setState(23);
                        break;

                    case 1:
                        player = cars[playerIndex];
                        // A new game resets the chosen kart to the centre of the selection screen.
                        player.reset(1408, 1120, 8);
                        raceCount = 0;
                        setState(10);
                        break;

                    case 2:
                        openMenu(3, true);
                        break;

                    case 3:
                        for(int j = 8; --j >= 0;)
                            helpSprites[j].play(0);

                        setText(0, textStrings[5], helpLayout, font, helpSprites, 15);
                        setState(91);
                        break;

                    case 4:
                        setText(0, textStrings[22], aboutLayout, font, null, 15);
                        setState(91);
                        break;

                    case 5:
                        // The exit prompt clips the support text to a band of its layout height at
                        // the bottom of the screen.
                        int k = supportLayout[0];
                        setClipRegion(8, 208 - (8 + k), 160, k, -1);
                        openMenu(1, false);
                        super.selectedIndex = 1;
                        break;

                    default:
                        break;
                    }
                    break;

                case 1:
                    switch(select)
                    {
                    case 0:
                        ZzClient.leaveApp();
                        break;

                    case 1:
                        openMenu(0, false);
                        break;

                    default:
                        break;
                    }
                    break;

                case 2:
                    switch(select)
                    {
                    case 0:
                        System.out.println("game start");
                        setState(1);
                        break;

                    case 1:
                        for(int i = 8; --i >= 0;)
                            helpSprites[i].play(0);

                        setText(1, textStrings[5], helpLayout, font, helpSprites, 15);
                        setState(91);
                        break;

                    case 2:
                        // Volume switches between its value v and 255 − v, so 0 and 255 toggle.
                        super.volume = 255 - super.volume;
                        openMenu(2, false);
                        super.selectedIndex = 2;
                        messageTimer++;
                        break;

                    case 3:
                        // With a cup in progress this entry asks to save and exit. Otherwise it
                        // goes straight to the main menu.
                        if(hasSavedGame)
                        {
                            openMenu(5, false);
                            super.selectedIndex = 1;
                            messageTimer++;
                        } else
                        {
                            openMenu(0, false);
                        }
                        break;

                    case 4:
                        openMenu(4, false);
                        super.selectedIndex = 1;
                        messageTimer++;
                        break;

                    default:
                        break;
                    }
                    break;

                case 3:
                    switch(select)
                    {
                    case 0:
                        openMenu(0, true);
                        break;

                    case 1:
                        super.volume = 255 - super.volume;
                        openMenu(3, false);
                        super.selectedIndex = 1;
                        break;

                    case 2:
                        selectedCup = 0;
                        loadTrackData();
                        setState(40);
                        break;

                    case 3:
                        creditsX = 50;
                        setClipRegion(8, 8, 160, 166, -1);
                        setState(92);
                        break;

                    default:
                        break;
                    }
                    break;

                case 4:
                    switch(select)
                    {
                    case 0:
                        // Leaving without saving forgets the cup in progress by clearing
                        // raceCount. The next save then leaves the cup out.
                        raceCount = 0;
                        openMenu(0, true);
                        break;

                    case 1:
                        openMenu(2, false);
                        messageTimer++;
                        break;

                    default:
                        break;
                    }
                    break;

                case 5:
                    switch(select)
                    {
                    // Progress stays as saved by finishRace after the last race.
                    case 0:
                        openMenu(0, true);
                        break;

                    case 1:
                        openMenu(2, false);
                        messageTimer++;
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
                return;
            }
        } else
        if(super.menuMode == 2)
        {
            if(type == 3 || type == 4)
            {
                playMedia(1, 3, 1);
                return;
            }
            if(type == 5)
            {
                playMedia(1, 3, 1);
                switch(itemSpecificData)
                {
                case 0:
                case 2:
                    openMenu(0, true);
                    return;

                case 1:
                    messageTimer += 2;
                    openMenu(2, true);
                    return;

                default:
                    openMenu(3, true);
                    break;
                }
            }
        }
    }

    private void handleInput()
    {
        // During a race, steering follows whichever key bitmask is held, and goes straight when
        // neither is held.
        if(state == 1)
        {
            if((super.keyState & 0x101010) > 0)
                player.steer(0);
            else if((super.keyState & 0x102040) > 0)
                player.steer(2);
            else
                player.steer(1);
        }
        int k;
        while((k = pollKey()) != 0) 
        {
            // The click sound plays when the key matching an active soft-key icon is pressed.
            if(k == 1064960 && leftIconSlot == 6)
                playMedia(1, 3, 1);
            if(k == 1081344 && rightIconSlot == 8)
                playMedia(1, 3, 1);
            // In the intro any key only stops the sound.
            if(state >= 95)
            {
                stopMedia();
                continue;
            }
            switch(state)
            {
            case 1:
                if(k == 1114144)
                {
                    if(player.fireItem(this))
                        playMedia(1, 5, 1);
                } else
                if(k == 1081344)
                {
                    System.out.println("menu game");
                    messageTimer++;
                    openMenu(2, true);
                } else
                if(k == 524296 && keepItems)
                    player.cycleItem();
                if(k == 1049604)
                {
                    player.accelerate();
                    continue;
                }
                if(k == 1050880)
                    player.brake();
                continue;

            case 2:
                if(k == 1114144)
                {
                    setState(3);
                    pendingState = -1;
                }
                continue;

            case 10:
                // Kart choice ignores keys while a slide is in progress. The slide direction is
                // set by slideStep, and state 11 is entered without setState.
                if(slideStep != 0)
                    continue;
                if(k == 1052688)
                {
                    playMedia(1, 3, 1);
                    slideStep = -6;
                    state = 11;
                    continue;
                }
                if(k == 1056832)
                {
                    playMedia(1, 3, 1);
                    slideStep = 6;
                    state = 11;
                    continue;
                }
                if(k == 1114144 || k == 1064960)
                {
                    playMedia(1, 3, 1);
                    selectedCup = 0;
                    loadTrackData();
                    setState(12);
                    continue;
                }
                if(k == 1081344)
                    openMenu(0, true);
                continue;

            case 12:
                if(k == 1052688)
                {
                    selectedCup--;
                    if(selectedCup < 0)
                        selectedCup += 4;
                    loadTrackData();
                    playMedia(1, 3, 1);
                    continue;
                }
                if(k == 1056832)
                {
                    selectedCup++;
                    if(selectedCup >= 4)
                        selectedCup -= 4;
                    loadTrackData();
                    playMedia(1, 3, 1);
                    continue;
                }
                if(k == 1114144 || k == 1064960)
                {
                    playMedia(1, 3, 1);
                    startCup();
                    startRace();
                    continue;
                }
                if(k == 1081344)
                    setState(10);
                continue;

            case 21:
            case 22:
                if(k != 1064960 && k != 1114144)
                    continue;
                // Confirming skips the tally by moving all remaining race points into cup points
                // at once.
                for(int i = 6; --i >= 0;)
                {
                    Kart kart = cars[i];
                    kart.cupPoints += kart.racePoints;
                    kart.racePoints = 0;
                }

                if(pendingState == 23)
                    setState(23);
                else
                    setState(22);
                continue;

            case 23:
                if(k != 1064960 && k != 1114144)
                    continue;
                // Until the cup is complete, confirming the standings starts the next race. After
                // it, the top three go to the podium and the others to the other ending.
                if(!resultsReady)
                {
                    startRace();
                    continue;
                }
                if(player.standing < 3)
                    setState(30);
                else
                    setState(31);
                prepareStage(1);
                continue;

            case 30:
            case 31:
                if(k != 1064960 && k != 1114144)
                    continue;
                stopMedia();
                openMenu(0, true);
                continue;

            case 40:
                // Records alternate between a cup's summary (40) and its track times (41). Paging
                // left from a summary shows the previous cup's track times, and paging right from
                // track times shows the next cup's summary.
                if(k == 1052688)
                {
                    selectedCup--;
                    if(selectedCup < 0)
                        selectedCup += 4;
                    loadTrackData();
                    setState(41);
                    continue;
                }
                if(k == 1056832)
                {
                    setState(41);
                    continue;
                }
                if(k == 1081344)
                    openMenu(3, true);
                continue;

            case 41:
                if(k == 1052688)
                {
                    setState(40);
                    continue;
                }
                if(k == 1056832)
                {
                    selectedCup++;
                    if(selectedCup >= 4)
                        selectedCup -= 4;
                    loadTrackData();
                    setState(40);
                    continue;
                }
                if(k == 1081344)
                    openMenu(3, true);
                continue;

            case 92:
                openMenu(3, true);
                continue;

            default:
                continue;
            }
        }
    }

    // octagonal approximation of the vector length
    public static int approxDistance(int dx, int dy)
    {
        // Approximates length as the larger component plus 5/16 of the smaller. For example, (30,
        // 40) gives 40 + 150 >> 4 = 49 against a true 50.
        if(dx < 0)
            dx = -dx;
        if(dy < 0)
            dy = -dy;
        if(dy < dx)
        {
            int t = dx;
            dx = dy;
            dy = t;
        }
        return dy + (5 * dx >> 4);
    }

    private boolean loadSave()
    {
        boolean flag = false;

        byte data[];
        // Reads fields in exactly the order saveGame writes them, including its descending loop
        // indexes. Cup progress is present only when the stored selectedCup is at least 0. A
        // failed read returns false but keeps any fields read before the failure.
        if((data = loadRecord(0)) != null)
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try
            {
                super.volume = datainputstream.readInt();
                for(int i = 4; --i >= 0;)
                {
                    cupBestStandings[i] = datainputstream.readInt();
                    cupBestPoints[i] = datainputstream.readInt();
                    cupBestTimes[i] = datainputstream.readInt();
                }

                for(int j = 16; --j >= 0;)
                    trackBestTimes[j] = datainputstream.readInt();
                playerIndex = datainputstream.readInt();
                player = cars[playerIndex];
                selectedCup = datainputstream.readInt();
                if(selectedCup >= 0)
                {
                    raceCount = datainputstream.readInt();
                    for(int k = 6; --k >= 0;)
                    {
                        Kart kart;
                        (kart = cars[k]).cupPoints = datainputstream.readInt();
                        kart.rank = datainputstream.readInt();
                        kart.totalTime = datainputstream.readInt();
                    }

                }
                datainputstream.close();
                flag = true;
            }
            catch(Exception exception) { }
        }
        return flag;
    }

    /**
     * cupPoints plus racePoints is written for each kart, so points still being tallied are kept.
     */
    private boolean saveGame()
    {
        byte data[] = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            // Each kart's saved rank becomes its grid slot when the saved cup is continued.
            dataoutputstream.writeInt(super.volume);
            for(int i = 4; --i >= 0;)
            {
                dataoutputstream.writeInt(cupBestStandings[i]);
                dataoutputstream.writeInt(cupBestPoints[i]);
                dataoutputstream.writeInt(cupBestTimes[i]);
            }

            for(int j = 16; --j >= 0;)
                dataoutputstream.writeInt(trackBestTimes[j]);
            dataoutputstream.writeInt(playerIndex);
            dataoutputstream.writeInt(selectedCup);
            if(selectedCup >= 0)
            {
                dataoutputstream.writeInt(raceCount);
                for(int k = 6; --k >= 0;)
                {
                    Kart kart = cars[k];
                    dataoutputstream.writeInt(kart.cupPoints + kart.racePoints);
                    dataoutputstream.writeInt(kart.rank);
                    dataoutputstream.writeInt(kart.totalTime);
                }

            }
            data = bytearrayoutputstream.toByteArray();
            dataoutputstream.close();
        }
        catch(Exception exception) { }
        return saveRecord(0, data);
    }

    public final void prepareStage(int l)
    {
        // State 30 starts the podium scripts for the top three.
        switch(state)
        {
        case 30:
            for(int i1 = 3; --i1 >= 0;)
                rankedCars[i1].startScript(podiumScripts[i1], this);

            break;

        case 31:
            // With l not 0, the ending starts the player's script and an effect unit of type 1 at
            // pixel (88, 88). With l 0, that effect is released and replaced by an explosion unit
            // at the same point.
            if(l != 0)
            {
                player.startScript(endingScript, this);
                effectSprite = Unit.obtain(1, this);
                effectSprite.initAt(1408, 1408, null);
                effectSprite.fire();
                return;
            }
            if(effectSprite != null)
            {
                Unit.release(effectSprite);
                effectSprite = null;

                Unit.obtain(6, this).initAt(1408, 1408, null);
            }
            break;

        default:
            break;
        }
    }

    private void randomizeSparks()
    {
        // Each of the 80 sparks gets a random position on screen, a heading of 0 to 13 and a
        // colour of 0 to 3.
        int i = 0;
        for(int j = 80; --j >= 0;)
        {
            sparks[i++] = (short)randomBelow(176);
            sparks[i++] = (short)randomBelow(208);
            sparks[i++] = (short)randomBelow(14);
            sparks[i++] = (short)randomBelow(4);
        }

    }

    private void moveSparks()
    {
        int i = 0;
        for(int j = 80; --j >= 0;)
        {
            int lim = sparks[i];
            int k1 = sparks[i + 1];
            int l1 = sparks[i + 2];
            // In three cases out of four (192 of 256 values) the heading jumps to a random value;
            // otherwise it moves to the next heading, wrapping after 13. Sparks fall 1 px per
            // frame and wrap across the screen width. At the bottom a spark restarts at the top
            // with a new x and colour.
            if(randomBelow(256) >= 64)
            {
                l1 = randomBelow(14);
            } else
            if(++l1 >= 14)
                l1 = 0;
            lim += headingSteps[l1];
            k1++;
            if(lim < 0)
                lim += 176;
            else
            if(lim >= 176)
                lim -= 176;
            if(k1 >= 208)
            {
                lim = randomBelow(176);
                k1 -= 208;
                sparks[i + 3] = (short)randomBelow(4);
            }
            sparks[i++] = (short)lim;
            sparks[i++] = (short)k1;
            sparks[i++] = (short)l1;
            i++;
        }

    }

    private void drawSparks(Graphics g)
    {
        int i = 0;
        for(int j = 80; --j >= 0;)
        {
            short k = sparks[i++];
            short l = sparks[i++];
            // The pre-increment skips the heading and reads the colour. Each spark is drawn 1 to 3
            // px wide and high at random every frame, which makes them flicker.
            short j2 = sparks[++i];
            int k1 = sparkColors[j2];
            int l1 = randomBelow(3) + 1;
            int i2 = randomBelow(3) + 1;
            g.setColor(k1);
            g.fillRect(k, l, l1, i2);
            i++;
        }

    }
}
