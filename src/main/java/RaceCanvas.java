/*
 * Runs a four-car top-down racing game on a MIDP canvas, along with its splash wipe, title menu
 * and high-score screens, using the com.siemens.mp.game sprite, tile, sound and vibration classes.
 * initRace expands the coarse trackGrid into a tile map and loads sprites. startRace then runs a
 * 50 ms loop: the player's car follows the keys, the other three follow checkpoints through
 * updateAi, and updateCar and collideCars handle walls, pickups and contact. keyPressed and
 * keyReleased only set fields (throttle, steerDirection, lastKey, saveRequested), which the
 * running loop reads on its next frame. Each screen draws into an offscreen image, and paint
 * normally copies backBuffer, falling back to drawFrame until that image exists.
 */
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;
import com.siemens.mp.game.Vibrator;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One Runnable serves every screen. run() and runCurrentThread() pick a loop by comparing the
 * current thread with splashThread, titleThread, hiscoreThread and raceThread. Each loop exits once
 * its field no longer holds the running thread, so nulling or replacing a field is how a screen is
 * stopped. Car positions and velocities use 32 units per pixel and 256 per 8-pixel tile, and a
 * grid cell is 5 tiles or 1280 units (mapCell).
 */
public class RaceCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Owning midlet. It supplies the sound switches, images, strings, the high-score table and
     * screen navigation.
     */
    public SnakeMidlet game;
    /**
     * Last melody handed to playMelody. When it is non-null, playMelody calls Melody.stop() before
     * starting another.
     */
    Melody currentMelody;
    public Thread splashThread;
    public Thread titleThread;
    public Thread hiscoreThread;
    /**
     * Offscreen image that drawFrame composes the splash, title, high-score or progress view into
     * before copying it to the screen. loadSplash creates it.
     */
    Image frameBuffer;
    Image splashImage;
    GraphicObjectManager splashObjects;
    TiledBackground splashBackground;
    /**
     * Resource names of splash images still to show. runSplash loads them and removes them from
     * the front.
     */
    Vector splashQueue;
    byte[] splashTileMap;
    byte[] splashTileData;
    /**
     * Wipe column of the current splash image. It is -1 until the first image loads and goes back
     * to 0 for each image that loads.
     */
    int splashScrollPos = -1;
    /**
     * Column count of the wipe tile map: screen width in tiles times 7, plus 8, so the pattern can
     * travel the whole screen.
     */
    int splashRowStride;
    int splashWidth;
    /**
     * Which wipeFlags entry applies to the splash image on screen. It is -1 before any image.
     */
    int splashIndex = -1;
    /**
     * One flag per splash image. When false, drawFrame shows the image without painting the wipe
     * layer over it.
     */
    boolean wipeFlags[];
    final int[] curveTable = {-18, -17, -16, -15, -13, -10, -7, -4, 0, 3, 8, 13, 19, 24, 30, 36, 42, 47, 53, 59, 64, 70, 75, 80, 84, 88, 91, 94, 97, 99, 100, 101};
    Image titleImage;
    GraphicObjectManager titleObjects;
    Sprite spriteList[];
    Sprite spareSprite;
    Font gameFont;
    int unusedCounter;
    /**
     * Percentage from 0 to 100. While no screen thread is set and this is positive, drawFrame
     * draws it as a bar along the bottom edge.
     */
    int loadProgress;
    int commandCount;
    int unusedIndex;
    public int selectedIndex;
    public Command commands[];
    /**
     * Text that drawFrame draws centred on the bottom baseline of the title view.
     */
    String message = "";
    boolean finished = false;
    Image hiscoreImage;
    Font smallFont;
    Font boldFont;
    String hiscoreLines[];
    /**
     * Scroll amount for the high-score list in drawFrame. The first line's baseline sits at height
     * - hiscoreScrollBase + font height.
     */
    int hiscoreScrollBase;
    /**
     * Smallest list height drawFrame has measured so far. It only ever decreases.
     */
    int hiscoreScrollLimit;
    Command exitCommand;
    Command okCommand;
    /**
     * Set by the exit command, which also stops the high-score loop.
     */
    boolean exitRequested;
    /**
     * Four melodies read from records 48 to 51. playEffect and playMelodyAt index into this array.
     */
    Melody[] melodies;

    /**
     * Thread running the race loop in run(). Replacing or nulling it ends that loop after its
     * current frame.
     */
    Thread raceThread = null;

    /**
     * Start of the current results stage. drawResults resets it each time a stage advances, so
     * each stage waits 2 s from the one before.
     */
    long finishClock;
    /**
     * Time the cars were released, 6 s after the loop began. Together with scoreClock it gives the
     * race time used for the time bonus.
     */
    long startClock;
    /**
     * Time the player completed the last lap.
     */
    long scoreClock;
    /**
     * Bit set for the results sequence: 1 is the game-over image, 2 the score image and BONUS
     * heading, 4 the rank line, 8 the time line, 0x10 the pickup line and 0x20 the total.
     * keyPressed accepts the save key only once 0x20 is set.
     */
    byte screenState;
    /**
     * Plain pickups collected by the player's car. Each is worth pointsPerPickup.
     */
    byte pickupCount;
    /**
     * Raw frame and mask data for each of the four cars, loaded once in initRace.
     */
    byte carFrames[][];
    byte carMasks[][];
    /**
     * Four badge images loaded from /_1.raw to /_4.raw. The lap and rank sprites pick one of them
     * by index.
     */
    byte badgeFrames[][];
    byte badgeMasks[][];
    byte countdownFrames[][];
    byte countdownMasks[][];
    /**
     * Tile pixel data for the track. tileAlpha is a same-length array filled with -1.
     */
    byte tileImages[];
    byte tileAlpha[];
    /**
     * Car positions in 1/32-pixel units; each sprite is placed at carX >> 5, carY >> 5. Index 0 is
     * the player's car and 1 to 3 are computer-driven.
     */
    int carX[];
    int carY[];
    /**
     * Per-frame velocities in the same units. Once the race has started, each car moves by them
     * every frame.
     */
    int carVx[];
    int carVy[];
    /**
     * Speed derived from the velocity through approxMagnitude. The AI compares it with the
     * checkpoint target speed, and applyThrust compares it with carMaxSpeed.
     */
    int carSpeed[];
    /**
     * Facing angle, 0 to 255 for a full turn. The sprite frame and thrust direction follow it,
     * while the travel direction comes from the velocity.
     */
    int carHeading[];
    /**
     * Heading that updateAi steers towards. updateCar overrides it for a slow AI car after wall
     * contact.
     */
    int aiTargetHeading[];
    /**
     * Forward thrust stops adding speed at this value. The speed power-up raises it by half, and
     * an AI car's finish sets it to 0.
     */
    int carMaxSpeed[];
    Sprite carSprites[];
    Sprite lapSprite;
    Sprite rankSprite;
    Sprite countdownSprites[];
    Sprite currentCountdown;
    Sprite arrowSprite;
    byte carLaps[];
    /**
     * Index into checkpointPoints of the checkpoint each car is heading for.
     */
    byte carCheckpoint[];
    /**
     * Thrust applied per frame. It is 5 at the start of each race and doubled by power-up 3.
     */
    byte carBoost[];
    /**
     * Active power-up effect: 0 for none, or 1 to 3. boostEnd holds when it expires.
     */
    byte carPowerup[];
    /**
     * Lap counter. updateAi advances it for AI cars, and run() advances it for the player's car
     * from lapTrigger.
     */
    byte carLapIndex[];
    /**
     * Zones entered in order. updateRankSprite ranks the player by comparing these counts.
     */
    byte carPassCount[];
    /**
     * Current zone, taken from the upper bits of trackGrid. Every car begins in startZone.
     */
    byte carZone[];
    /**
     * Set to 1 when an AI car finishes.
     */
    byte carDone[];
    byte carSpare[];
    /**
     * Mass used by collideCars. The weight power-up doubles it.
     */
    int carWeight[];
    /**
     * Race total. drawResults stores it when the total line appears, and getScore returns it.
     */
    int score;
    /**
     * Player's position from 1 to 4, as last computed by updateRankSprite. It selects the rank
     * badge and the rankBonuses entry.
     */
    int rank;
    Font bigFont;
    Font font;
    /**
     * Bonus for each finishing position, indexed by rank - 1.
     */
    int rankBonuses[] = {6000, 4000, 2000, 500};
    /**
     * Race length in seconds. The time bonus is (timeLimit - race seconds) * pointsPerSecond,
     * never below 0.
     */
    int timeLimit = 180;
    int pointsPerSecond = 20;
    int pointsPerPickup = 50;
    int mapCell = 1280;
    TiledBackground trackBackground;
    GraphicObjectManager sceneObjects;
    GraphicObjectManager overlayObjects;
    Image backBuffer;
    Image overlayImage;
    Image trackImage;
    Image cupImage;
    /**
     * Set 4 s after the player's last lap. From then on run() draws the results instead of the
     * race.
     */
    boolean gameOver;
    /**
     * Set by the fire or 5 key once the total is shown. run() then starts name entry and clears
     * the flag.
     */
    boolean saveRequested;
    /**
     * Latches once the player has more than three laps, so finishTime and scoreClock are recorded
     * only once.
     */
    boolean lapFinished;
    /**
     * Player has finished. This freezes the rank badge and limits keys to 5 and fire.
     */
    boolean raceOver;
    /**
     * Set by updateCar when the player's car moves from startZone into zone 1. run() consumes it.
     */
    boolean lapTrigger;
    /**
     * -1 until the player's last lap is recorded.
     */
    long finishTime = -1L;
    /**
     * False during the first 6 s of countdown. Until then the cars do not move and key input is
     * not applied.
     */
    boolean raceStarted;
    /**
     * Resources are loaded only until one initRace call gets through its loading block.
     */
    boolean initialized;
    /**
     * -1 until the race loop first runs. initRace resets it so each race's countdown starts
     * afresh.
     */
    long startTime = -1L;
    /**
     * Last elapsed whole second the countdown has reacted to.
     */
    int lastCountdown = -1;

    /**
     * Screen point where the camera keeps the player's car. initRace sets X to a third of the
     * width, and run() slides it to the middle one pixel per frame.
     */
    int viewCenterX = getWidth() / 2;
    int viewCenterY = getHeight() / 2;

    final int CAR_COUNT;
    /**
     * Pixel height the camera clamps against: the screen height less 9.
     */
    final int viewHeight;
    /**
     * 63 heading steps. Adding it to a heading reads the cosine from sinTable; it is also every
     * car's starting heading.
     */
    final int quarterTurn;
    final int unusedFive;
    final int unusedOne;
    /**
     * Square of 640 units, which is 20 pixels. Cars whose centres are closer than that collide.
     */
    final int collisionRadiusSq;
    final int unusedEight;
    /**
     * Half of a 24-pixel sprite in 1/32-pixel units. Adding it to a position gives the car's
     * centre for tile lookups.
     */
    final int carCenterOffset;

    /**
     * Tile values 3 to 55 count as wall in updateCar.
     */
    final byte wallMinTile;
    final byte wallMaxTile;
    final byte tileCode56;
    final byte tileCode77;
    /**
     * Tile values from 80 up are pickups. placePickup writes 80 to 83 as a power-up block and 84
     * to 87 as a plain pickup.
     */
    final byte pickupMinTile;
    final byte powerupMaxTile;
    final byte tileCode84;
    final byte tileCode87;
    /**
     * Plain road tile that replaces a collected pickup. It equals layout value 76 plus the offset
     * of 2.
     */
    final byte roadTile;
    final byte tileCode1;
    final byte tileCode2;
    final byte tileCode3;
    final byte tileCode3b;
    final byte tileCodeNeg1;
    final byte tileCode1b;
    final byte tileCode120;

    /**
     * Track tile map, row-major with trackStride columns and trackRows rows. Each entry is a
     * trackTileLayout value plus 2.
     */
    byte trackCells[];
    /**
     * Ten 5x5 tile patterns indexed by cell code 0 to 9. Codes 8 and 9 are random variants of
     * codes 1 and 7, chosen in initRace.
     */
    byte[][] trackTileLayout;
    /**
     * Pairs of (zone, arrow frame). When the player enters that zone, the direction arrow switches
     * to that frame.
     */
    byte checkpointFrames[][];
    byte trackGrid[][];
    /**
     * Zone every car starts in. Moving from it into zone 1 counts as a lap crossing.
     */
    final byte startZone;

    /**
     * Track width in tiles, 13 cells * 5 = 65. trackRows is 9 * 5 = 45.
     */
    int trackStride;
    int trackRows;
    /**
     * Pixel offset from map coordinates to the screen. run() clamps it to 0 or below.
     */
    int viewOffsetX;
    int viewOffsetY;
    /**
     * Input state set by keyPressed. keyReleased clears all three of steerDirection, lastKey and
     * throttle.
     */
    int steerDirection;
    int lastKey;
    int throttle;
    boolean unusedFlag;
    /**
     * Set by bounceOffWall. While it is set, steerCar ignores the car and bounceCar bends its
     * velocity every frame.
     */
    boolean carCollided[];
    /**
     * While set, the velocity follows the opposite of carHeading and steering is mirrored.
     */
    boolean carReversing[];
    /**
     * 256 signed values from record 64, one per heading step. It serves as the sine and, shifted
     * by quarterTurn, as the cosine.
     */
    byte sinTable[];
    /**
     * Inverse of sinTable over indices 0 to 256. initRace builds it and computeHeading reads it.
     */
    byte arcTable[];
    /**
     * Time each car's power-up ends.
     */
    long boostEnd[];
    /**
     * Time each car finished. Non-zero means finished, and updateAi then skips the car.
     */
    long carFinishTime[];
    /**
     * One checkpoint per entry as {x, y, target speed}. Here x and y are grid cells; the first
     * initRace turns them into the centre tile of that cell.
     */
    byte checkpointPoints[][];
    /**
     * Tile indices in trackCells of the top-left tile of a 2x2 pickup. For example, 347 is row 5,
     * column 22 of the 65-column map.
     */
    int pickupSpots[];
    byte wallMaskA[][];
    byte wallMaskB[][];
    /**
     * Cars that have finished, the player's included. At 3 or more the rank badge stops updating.
     */
    byte finishedCount;
    /**
     * Image of digits stacked 9 pixels apart. drawDigit shows one digit at a time.
     */
    Image digitSheet;
    Font menuFont;
    int frameCounter;
    /**
     * Menu entries that runTitle draws. They are replaced by pendingCommands only at the start of
     * a frame in which commandsChanged is set.
     */
    Command visibleCommands[];
    Command pendingCommands[];
    /**
     * False until the first key press on the title screen. Until then runTitle shows a blinking
     * marker instead of the menu.
     */
    boolean inputArmed;
    boolean commandsChanged;

    /**
     * Stores the midlet and enables the wipe overlay for all three splash images. The constructor
     * later switches off the first one.
     */
    public void setGame(SnakeMidlet snakeMidlet) {
        game = snakeMidlet;
        wipeFlags = new boolean[3];
        wipeFlags[2] = true;
        wipeFlags[1] = true;
        wipeFlags[0] = true;
    }

    public void setWipeFlag(int i, boolean flag) {
        wipeFlags[i] = flag;
    }

    /**
     * Nulling these fields makes the splash, title and high-score loops exit at their next check.
     */
    public void clearThreads() {
        hiscoreThread = null;
        titleThread = null;
        splashThread = null;
    }

    /**
     * Composes one frame of the non-race screens into frameBuffer, choosing the view by which
     * screen thread is set, then copies it to graphics. Does nothing until loadSplash has created
     * frameBuffer.
     */
    public void drawFrame(Graphics graphics) {

        int width = getWidth();
        int height = getHeight();
        if (frameBuffer != null) {
            Graphics g = frameBuffer.getGraphics();


            if (splashThread != null) {
                if (splashImage != null) {
                    frameBuffer.getGraphics().drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                // The index test keeps the -1 used before the first image out of the array.
                if (splashIndex >= 0 && wipeFlags[splashIndex]) {
                    splashObjects.paint(frameBuffer, 0, 0);
                }
            } else if (titleThread != null && titleImage != null) {
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                titleObjects.paint(frameBuffer, 0, 0);
                g.setFont(gameFont);
                g.setColor(0xffffff);
                g.drawString(message, width / 2, height - 1, Graphics.BASELINE | Graphics.HCENTER);
            } else if (hiscoreThread != null && hiscoreImage != null) {
                g.drawImage(hiscoreImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                int i = smallFont.getHeight();
                // hiscoreLines are consumed in order: a heading, then a score line if game.score >
                // 0, a second heading, and three lines per entry (rank, name, score). With no
                // entries, two message lines follow the heading.
                int j = (height - hiscoreScrollBase) + i;
                int k = 0;
                // The clip keeps the scrolling list below a 14-pixel header and inside a 1-pixel
                // border.
                g.setClip(1, 14, width - 2, height - 15);
                g.setFont(boldFont);
                g.drawString(hiscoreLines[k++], width / 2, j, Graphics.BASELINE | Graphics.HCENTER);
                j += i;
                g.setFont(smallFont);
                int highscoreIndex;
                if (game.entryCount != 0) {
                    if (game.score > 0) {
                        g.drawString(hiscoreLines[k++], width / 2, j, Graphics.BASELINE | Graphics.HCENTER);
                        j += i;
                    }
                    j += i;
                    g.setFont(boldFont);
                    g.drawString(hiscoreLines[k++], width / 2, j, Graphics.BASELINE | Graphics.HCENTER);
                    highscoreIndex = j + i;
                    for (int l = 0; l < game.entryCount; l++) {
                        g.drawString(hiscoreLines[k++], 12, highscoreIndex, Graphics.BASELINE | Graphics.RIGHT);
                        g.setFont(smallFont);
                        g.drawString(hiscoreLines[k++], 15, highscoreIndex, Graphics.BASELINE | Graphics.LEFT);
                        highscoreIndex += i;
                        g.setFont(boldFont);
                        g.drawString(hiscoreLines[k++], width - 2, highscoreIndex, Graphics.BASELINE | Graphics.RIGHT);
                        highscoreIndex += i;
                    }

                } else {
                    j += i;
                    g.drawString(hiscoreLines[k++], width / 2, j, Graphics.BASELINE | Graphics.HCENTER);
                    highscoreIndex = j + i;
                    g.drawString(hiscoreLines[k++], width / 2, highscoreIndex, Graphics.BASELINE | Graphics.HCENTER);
                }
                // Converted to the list height from its first line; hiscoreScrollLimit keeps the
                // smallest value seen.
                highscoreIndex -= (height - hiscoreScrollBase) + i;
                if (highscoreIndex < hiscoreScrollLimit) {
                    hiscoreScrollLimit = highscoreIndex;
                }
                // Restores the full clip so later drawing into frameBuffer is not cut off.
                g.setClip(0, 0, width, height);
            } else if (loadProgress > 0) {
                g.setColor(0);
                g.fillRect(0, height - 10, width, 10);
                g.setColor(0xffffff);
                g.fillRect(2, height - 8, ((width - 4) * loadProgress) / 100, 5);
            }
            // The progress-bar branch draws only the bar area, so whatever frameBuffer held before
            // stays around it.
            graphics.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void runCurrentThread() {
        if (Thread.currentThread() == splashThread) {
            runSplash();
        } else if (Thread.currentThread() == titleThread) {
            runTitle();
        } else if (Thread.currentThread() == hiscoreThread) {
            runHiscore();
        }
    }

    /**
     * Starts the melody only when music is on. Exceptions from the sound API are swallowed, so a
     * failed melody cannot stop the calling loop.
     */
    public void playMelody(Melody melody) {
        if (game.musicEnabled) {
            try {
                if (currentMelody != null) {
                    Melody.stop();
                }
                currentMelody = melody;
                melody.play();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Vibration is gated by soundEnabled, while melodies and tones are gated by musicEnabled.
     */
    public void vibrate(int i) {
        if (game.soundEnabled) {
            Vibrator.triggerVibrator(i);
        }
    }

    /**
     * Passes both values to Sound.playTone, and only when music is on. The race countdown is its
     * caller.
     */
    public void playTone(int i, int j) {
        if (game.musicEnabled) {
            Sound.playTone(i, j);
        }
    }

    public void setLight(boolean flag) {
        if (flag) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    /**
     * Prepares the splash sequence: a blank frame buffer, the wipe background, three queued image
     * names and a new splash thread. The background is built only while splashObjects is null, so
     * it is reused if it survives. The thread starts last, so runSplash always sees the full
     * queue.
     */
    public void loadSplash() {
        splashQueue = new Vector();
        frameBuffer = game.getBlankImage(this);
        if (splashObjects == null) {
            // Rounds the size up to whole 8-pixel tiles; for example, a width of 101 becomes 104,
            // which is 13 tiles.
            splashWidth = (getWidth() + 7) & ~7;
            int height = (getHeight() + 7) & ~7;
            splashObjects = new GraphicObjectManager();
            splashRowStride = (splashWidth / 8) * 7 + 8;
            int rows = height / 8;
            splashTileData = new byte[40];

            byte[] data = SnakeMidlet.readRecordBytes(8);

            // Diagonal wipe pattern that is scrolled across the splash images
            splashTileMap = new byte[splashRowStride * rows];
            int idx = 0;
            // Each tile gets v = (c - W/8) / 2 - r. A negative v gives tile 1, v from 0 to 4 gives
            // a ramp of tiles 3 to 7, v up to 8 + W/8 gives tile 0, the next five values step
            // tiles 7 down to 3, and beyond that is tile 1 again. Each lower row shifts the
            // pattern two columns right, so its edges run diagonally. With W/8 = 13, tile 0 covers
            // v from 5 to 21.
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < splashRowStride; c++) {
                    int col = (c - (splashWidth / 8)) / 2;
                    int v = col - r;
                    if (v < 0) {
                        splashTileMap[idx] = 1;
                    } else if (v < 5) {
                        splashTileMap[idx] = (byte) (3 + v);
                    } else if (v <= 8 + (splashWidth / 8)) {
                        splashTileMap[idx] = 0;
                    } else if (v < 14 + (splashWidth / 8)) {
                        splashTileMap[idx] = (byte) (16 + (splashWidth / 8) - v);
                    } else {
                        splashTileMap[idx] = 1;
                    }
                    idx++;
                }
            }

            splashBackground = new TiledBackground(splashTileData, data, splashTileMap, splashRowStride, rows);
            splashObjects.addObject(splashBackground);
        }
        splashQueue.addElement("/_v.raw");
        splashQueue.addElement("/_logo.raw");
        splashQueue.addElement("/_title.raw");

        splashThread = new Thread(this);
        splashThread.start();
    }

    /**
     * Scrolls the wipe across each queued image one tile per frame, holding 2 s at column
     * 3*(W/8)+3. An image that fails to load leaves splashScrollPos unchanged and is skipped. The
     * last image stops at column 3*(W/8), and after 5 s the title menu follows unless the thread
     * was replaced meanwhile. On exit the splash buffers are released.
     */
    public void runSplash() {

        Light.setLightOn();

        while (splashThread == Thread.currentThread()) {

            // True while an image is loaded and its wipe has not reached its stopping column. With
            // 13 tiles across, the map has 99 columns: earlier images run to column 86, the last
            // one to 39, and the 2 s hold is at column 42, which the last image never reaches.
            boolean hasPrimary = splashScrollPos > -1;
            if (hasPrimary) {
                int limit = splashQueue.size() == 0
                        ? (splashWidth / 8) * 3
                        : splashRowStride - (splashWidth / 8);
                hasPrimary = splashScrollPos < limit;
            }
            if (hasPrimary) {
                int third = 3 * (splashWidth / 8) + 3;
                if (splashScrollPos < third) {
                    splashBackground.setPositionInMap(splashScrollPos * 8, 0);
                } else if (splashScrollPos > third) {
                    splashBackground.setPositionInMap(splashScrollPos * 8, 0);
                } else {
                    pauseMs(2000);
                }
                splashScrollPos += 1;
            } else if (splashQueue.size() > 0) {
                // After loading the last name, the queue is empty, so the limit above switches to
                // the shorter stop for this image.
                splashImage = game.loadTitleImage(this, (String) splashQueue.firstElement());
                if (splashImage != null) {
                    splashScrollPos = 0;
                }
                splashQueue.removeElementAt(0);
                // splashIndex selects the wipeFlags entry for the image now shown. The
                // constructor clears flag 0, so the first image is drawn without the wipe overlay.
                splashIndex += 1;
            } else if (splashThread == Thread.currentThread()) {
                pauseMs(5000);
                if (splashThread == Thread.currentThread()) {
                    game.navigateTo(SnakeMidlet.SCREEN_MENU);
                }
            }
            if (splashThread == Thread.currentThread()) {
                repaint();
                serviceRepaints();
                pauseMs(30);
            }
        }
        // Drops the splash resources so memory can be reclaimed. Because splashObjects is now
        // null, the next loadSplash rebuilds the wipe background.
        splashBackground = null;
        splashObjects = null;
        splashTileMap = null;
        splashImage = null;
        splashTileData = null;
        System.gc();
    }

    /**
     * Sleeps for ms milliseconds. An interruption ends the pause early and is ignored.
     */
    void pauseMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception exception) {
        }
    }

    /**
     * The length is read at once, so a null array throws here.
     */
    public void setCommands(Command aCommand[]) {
        commands = aCommand;
        commandCount = aCommand.length;
    }

    public void markFinished() {
        finished = true;
    }

    public void startHiscoreThread() {
        hiscoreThread = new Thread(this);
        hiscoreThread.start();
    }

    /**
     * Nulling hiscoreThread ends runHiscore's loop. OK returns to the previous screen through the
     * midlet.
     */
    public void commandAction(Command command, Displayable canvas) {
        if (command == exitCommand) {
            exitRequested = true;
            hiscoreThread = null;
        } else if (command == okCommand) {
            game.returnToPrevious();
        }
    }

    public void attachGame(SnakeMidlet game) {
        setGame(game);
        melodies = loadMelodies();
    }

    /**
     * Plays melody i. An index outside 0 to 3 throws inside playMelodyAt and is ignored there.
     */
    public void playEffect(int i, boolean flag) {
        playMelodyAt(i);
    }

    public void playMelodyAt(int i) {

        try {
            playMelody(melodies[i]);
        } catch (Exception exception) {
        }
    }

    /**
     * Fills the constant tables, loads the melodies through attachGame and turns off the wipe
     * overlay for the first splash image. Per-race state is left to initRace, which builds it from
     * these tables.
     */
    public RaceCanvas(SnakeMidlet midlet) {
        CAR_COUNT = 4;
        viewHeight = getHeight() - 9;
        quarterTurn = 63;
        unusedFive = 5;
        unusedOne = 1;
        collisionRadiusSq = 0x64000;
        unusedEight = 8;
        carCenterOffset = 384;

        wallMinTile = 3;
        wallMaxTile = 55;
        tileCode56 = 56;
        tileCode77 = 77;
        pickupMinTile = 80;
        powerupMaxTile = 83;
        tileCode84 = 84;
        tileCode87 = 87;
        roadTile = 78;
        tileCode1 = 1;
        tileCode2 = 2;
        tileCode3 = 3;
        tileCode3b = 3;
        tileCodeNeg1 = -1;
        tileCode1b = 1;
        tileCode120 = 120;

        // Row k is the 5x5 pattern for cell code k, listed row by row. 76 is the road fill, and
        // the other values place track-edge tiles.
        trackTileLayout = new byte[][]{{1, 6, 11, 16, 21, 2, 7, 12, 17, 22, 3, 8, 13, 18, 23, 4, 9, 14, 19, 24, 5, 10, 15, 20, 25}, {76, 76, 76, 76, 76, 76, 63, 68, 72, 75, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 64, 69, 76, 76}, {77, 77, 77, 77, 77, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76}, {1, 6, 11, 30, 31, 2, 7, 29, 76, 76, 26, 28, 76, 76, 76, 27, 76, 76, 76, 76, 76, 76, 76, 76, 76}, {76, 76, 76, 76, 76, 39, 76, 76, 76, 76, 40, 41, 76, 76, 76, 4, 9, 42, 43, 76, 5, 10, 15, 44, 45}, {76, 76, 76, 76, 76, 76, 76, 76, 76, 52, 76, 76, 76, 50, 53, 76, 76, 48, 51, 24, 46, 47, 49, 20, 25}, {32, 33, 34, 16, 21, 76, 76, 35, 36, 22, 76, 76, 76, 37, 38, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76}, {76, 76, 76, 76, 76, 76, 76, 70, 73, 76, 76, 76, 71, 74, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76}, {76, 76, 76, 64, 69, 76, 76, 76, 76, 76, 63, 68, 72, 75, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76}, {76, 76, 76, 76, 76, 76, 60, 65, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 60, 65, 76, 76, 76, 76, 76}};
        checkpointFrames = new byte[][]{{3, 3}, {5, 0}, {7, 3}, {9, 2}, {11, 3}, {13, 0}, {17, 1}, {25, 2}};

        // Low 3 bits: cell layout, upper bits: zone number along the track
        trackGrid = new byte[][] {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 107, 105, 97, 89, 94, 0, 43, 41, 33, 25, 30, 0},
            {0, 111, 111, 0, 95, 95, 0, 47, 47, 33, 31, 31, 0},
            {0, 119, 119, 0, 87, 87, 0, 55, 55, 0, 23, 23, 0},
            {0, 127, 127, 0, 79, 79, 65, 63, 63, 0, 15, 15, 0},
            {0, -121, -121, 0, 76, 73, 65, 57, 61, 0, -46, -46, 0},
            {0, -113, -113, -111, -98, 0, 0, 0, 0, -69, -49, -49, 0},
            {0, -116, -119, -111, -103, -95, -87, -79, -71, -63, -55, -51, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
        };

        startZone = 26;
        trackStride = trackGrid[0].length * 5;
        trackRows = trackGrid.length * 5;

        // Grid-cell coordinates at this point; the first initRace converts them to tiles.
        checkpointPoints = new byte[][] {
            {10, 2, 127}, {8, 2, 127}, {7, 4, 127}, {5, 4, 127}, {4, 1, 127},
            {2, 1, 127}, {2, 6, 127}, {4, 7, 127}, {9, 7, 127}, {11, 5, 127}
        };

        pickupSpots = new int[] {347, 557, 530, 895, 1140, 1391, 1423, 1956, 1968, 2504, 2459};

        wallMaskA = new byte[][] {
            {4, 0, 0, 4, 20, 24, 24, 20}, {20, 4, 0, 0, 4, 20, 24, 24},
            {20, 24, 24, 20, 4, 0, 0, 4}, {4, 20, 24, 24, 20, 4, 0, 0}
        };

        wallMaskB = new byte[][] {
            {0, 4, 20, 24, 24, 20, 4, 0}, {0, 0, 4, 20, 24, 24, 20, 4},
            {24, 20, 4, 0, 0, 4, 20, 24}, {24, 24, 20, 4, 0, 0, 4, 20}
        };

        finishedCount = 0;
        attachGame(midlet);
        setWipeFlag(0, false);
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Resets every per-race field, rebuilds the tile map with fresh random cell variants, loads
     * resources on the first successful call only, and places the cars, sprites and five pickups.
     * run() relies on this state, so startRace needs a prior call. Any exception is swallowed, and
     * if it hits the loading block, initialized stays false and the next call retries.
     */
    public void initRace() {

        // Starts the camera left of centre. run() moves viewCenterX one pixel per frame back to
        // half the width once the race starts.
        viewCenterX = getWidth() / 3;
        finishedCount = 0;
        pickupCount = 0;
        scoreClock = startClock = finishClock = 0L;
        saveRequested = gameOver = lapFinished = raceOver = lapTrigger = false;
        finishTime = -1L;
        raceStarted = false;
        startTime = -1L;
        lastCountdown = -1;
        frameCounter = 0;
        screenState = 0;
        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        carX = new int[CAR_COUNT];
        carY = new int[CAR_COUNT];
        carVx = new int[CAR_COUNT];
        carVy = new int[CAR_COUNT];
        carSpare = new byte[CAR_COUNT];
        carCheckpoint = new byte[CAR_COUNT];
        carWeight = new int[CAR_COUNT];
        // Per-car mass and top speed; car 0 is the player's.
        carWeight[0] = 100;
        carWeight[1] = 120;
        carWeight[2] = 110;
        carWeight[3] = 90;
        carMaxSpeed = new int[CAR_COUNT];
        carMaxSpeed[0] = 132;
        carMaxSpeed[1] = 130;
        carMaxSpeed[2] = 128;
        carMaxSpeed[3] = 131;
        carHeading = new int[CAR_COUNT];
        aiTargetHeading = new int[CAR_COUNT];
        carLaps = new byte[CAR_COUNT];
        carBoost = new byte[CAR_COUNT];
        carPowerup = new byte[CAR_COUNT];
        carLapIndex = new byte[CAR_COUNT];
        carFinishTime = new long[CAR_COUNT];
        boostEnd = new long[CAR_COUNT];
        carSpeed = new int[CAR_COUNT];
        carCollided = new boolean[CAR_COUNT];
        carReversing = new boolean[CAR_COUNT];
        carPassCount = new byte[CAR_COUNT];
        carZone = new byte[CAR_COUNT];
        carDone = new byte[CAR_COUNT];
        // Expand each grid cell into a 5x5 block of tiles
        trackCells = new byte[trackGrid.length * trackGrid[0].length * 25];
        for (int cy = 0; cy < trackGrid.length; cy++) {
            for (int cx = 0; cx < trackGrid[0].length; cx++) {
                byte cell = (byte) (trackGrid[cy][cx] & 7);
                // Cell 1 becomes variant 8, and cell 7 variant 9, at random. updateCar still
                // classifies the cell from the unmodified trackGrid value.
                if (cell == 1) {
                    cell += SnakeMidlet.nextRandom(2) * 7;
                }
                if (cell == 7) {
                    cell += SnakeMidlet.nextRandom(2) * 2;
                }
                // Tile index of the cell's top-left corner. For example, cell (cx 2, cy 3) starts
                // at 3*5*65 + 10 = 985.
                int layout = cy * 5 * trackStride + cx * 5;
                int t = 0;
                for (int py = 0; py < 5; py++) {
                    for (int px = 0; px < 5; px++) {
                        // The +2 offset shifts every layout value, which is why roadTile is 78 for
                        // layout value 76.
                        trackCells[layout + px] = (byte) (trackTileLayout[cell][t++] + 2);
                    }
                    // The starting grid comes from the first cell with code 2 in row order. Once
                    // carX[0] is non-zero, later cells with code 2 cannot move it. The cars form a
                    // 2x2 block 25 pixels apart across and 30 pixels apart down, starting 10
                    // pixels right and 5 pixels down from the cell's corner.
                    if ((trackGrid[cy][cx] & 7) == 2 && carX[0] == 0) {
                        carX[0] = cx * mapCell + 320;
                        carY[0] = cy * mapCell + 160;
                        carX[1] = carX[0] + 800;
                        carY[1] = carY[0];
                        carX[2] = carX[0];
                        carY[2] = carY[0] + 960;
                        carX[3] = carX[0] + 800;
                        carY[3] = carY[0] + 960;
                    }
                    layout += trackStride;
                }
            }
        }

        try {
            if (!initialized) {
                tileImages = SnakeMidlet.readResourceBytes(this, "/_tiles.raw");
                for (int j = 0; j < checkpointPoints.length; j++) {
                    // Grid cell to its centre tile; for example, {10, 2} becomes {52, 12}. It sits
                    // inside the !initialized guard, so the values are converted only once.
                    checkpointPoints[j][0] = (byte) (checkpointPoints[j][0] * 5 + 2);
                    checkpointPoints[j][1] = (byte) (checkpointPoints[j][1] * 5 + 2);
                }

                backBuffer = game.getBlankImage(this);
                carFrames = new byte[CAR_COUNT][];
                carMasks = new byte[CAR_COUNT][];
                for (int j = 0; j < CAR_COUNT; j++) {
                    carFrames[j] = SnakeMidlet.readResourceBytes(this, "/_car" + (j + 1) + ".raw");
                    carMasks[j] = SnakeMidlet.readResourceBytes(this, "/_car" + (j + 1) + "_m.raw");
                }

                carSprites = new Sprite[CAR_COUNT];
                for (int k = 0; k < CAR_COUNT; k++) {
                    carSprites[k] = new Sprite(carFrames[k], 0, 24, 24, carMasks[k], 0, 8);
                }
                badgeFrames = new byte[4][];
                badgeMasks = new byte[4][];
                for (int l = 0; l < CAR_COUNT; l++) {
                    badgeFrames[l] = SnakeMidlet.readResourceBytes(this, "/_" + (l + 1) + ".raw");
                    badgeMasks[l] = SnakeMidlet.readResourceBytes(this, "/_" + (l + 1) + "_m.raw");
                }

                trackImage = SnakeMidlet.loadImage(this, "/track.raw", 8, 10);
                cupImage = SnakeMidlet.loadImage(this, "/cup.raw", 8, 10);
                // The countdown sprites are centred with centerWidths instead of the frame width.
                // The 56-pixel frame 3, for example, is placed as if it were 50 wide.
                byte[] centerWidths = {22, 20, 9, 50};
                byte[] frameWidths = {24, 24, 16, 56};
                byte[] frameHeights = {28, 28, 28, 30};
                countdownFrames = new byte[4][];
                countdownMasks = new byte[4][];
                countdownSprites = new Sprite[4];
                for (int i1 = 0; i1 < 4; i1++) {
                    countdownFrames[i1] = SnakeMidlet.readResourceBytes(this, "/s" + i1 + ".raw");
                    countdownMasks[i1] = SnakeMidlet.readResourceBytes(this, "/s" + i1 + "_m.raw");
                    countdownSprites[i1] = new Sprite(countdownFrames[i1], 0, frameWidths[i1], frameHeights[i1], countdownMasks[i1], 0, 1);
                    countdownSprites[i1].setPosition((getWidth() - centerWidths[i1]) / 2, (getHeight() - frameHeights[i1]) / 2);
                }

                // Build the inverse lookup of the sine table used by computeHeading
                sinTable = SnakeMidlet.readRecordBytes(64);
                arcTable = new byte[257];
                int previous = 0xff;
                // Walking headings 63 to 192, each step fills the indices between the previous
                // sine value and this one (both offset by 127) with j1 - 128. arcTable thus maps a
                // sine value back to a heading from -65 to 64, which works only while sinTable
                // falls across that range.
                for (int j1 = 63; j1 < 193; j1++) {
                    for (int l1 = previous; l1 > sinTable[j1] + 127; l1--) {
                        arcTable[l1] = (byte) (j1 - 128);
                    }
                    previous = sinTable[j1] + 127;
                }

                // The loop never writes index 256, because it starts at 255, or index 0, because
                // its lower bound is exclusive, so both ends are set here.
                arcTable[256] = (byte) 0xbf;
                arcTable[0] = (byte) 0x40;
                tileAlpha = new byte[tileImages.length];
                for (int k1 = 0; k1 < tileAlpha.length; k1++) {
                    tileAlpha[k1] = -1;
                }
                byte img[] = SnakeMidlet.readRecordBytes(22);
                byte mask[] = SnakeMidlet.readRecordBytes(23);
                arrowSprite = new Sprite(img, 0, 8, 8, mask, 0, 4);

            }
            // Recreated each race so that both badges start at the first image.
            lapSprite = new Sprite(badgeFrames[0], 0, 8, 10, badgeMasks[0], 0, 1);
            rankSprite = new Sprite(badgeFrames[0], 0, 8, 10, badgeMasks[0], 0, 1);
            arrowSprite.setFrame(2);
            // A new background is built each race because trackCells is a new array.
            trackBackground = new TiledBackground(tileImages, tileAlpha, trackCells, trackStride, trackRows);
            for (int i2 = 0; i2 < CAR_COUNT; i2++) {
                carBoost[i2] = 5;
                carHeading[i2] = quarterTurn;
                carLapIndex[i2] = 0;
                // updateAi gives each car, the player's included, a target heading. Because speed
                // 0 is below the target 127, it also applies one thrust of 5 along the starting
                // heading. Positions do not change until raceStarted.
                updateAi(i2, true);
                carZone[i2] = startZone;
            }
            sceneObjects = new GraphicObjectManager();
            overlayObjects = new GraphicObjectManager();
            sceneObjects.addObject(trackBackground);
            for (int j2 = 0; j2 < CAR_COUNT; j2++) {
                carSprites[j2].setFrame(0);
                sceneObjects.addObject(carSprites[j2]);
            }

            // Five random pickups; two can land on the same spot, leaving fewer on the map.
            for (int k2 = 0; k2 < 5; k2++) {
                placePickup();
            }

            sceneObjects.addObject(rankSprite);
            sceneObjects.addObject(lapSprite);
            sceneObjects.addObject(arrowSprite);
            initialized = true;
        } catch (Exception exception) {
        }
    }

    public int getScore() {
        return score;
    }

    /**
     * Parses records 48 to 51 into the four melodies.
     */
    public Melody[] loadMelodies() {
        Melody result[] = new Melody[4];
        for (int i = 0; i < 4; i++) {
            byte bytes[] = SnakeMidlet.readRecordBytes(48 + i);
            result[i] = SnakeMidlet.parseMelody(bytes);
        }
        return result;
    }

    /**
     * Ranks the player as 1 plus the number of AI cars with more zone passes, so ties go in the
     * player's favour. For example, AI counts 5, 7 and 3 against the player's 5 give rank 2.
     * Nothing changes once the player has finished or three cars are done.
     */
    public void updateRankSprite() {
        if (finishedCount >= 3 || raceOver) {
            return;
        }
        int r = 1;
        for (int i = 1; i < CAR_COUNT; i++) {
            if (carPassCount[i] > carPassCount[0]) {
                r++;
            }
        }
        rank = r;
        // A new Sprite is built from the chosen badge and swapped into sceneObjects in place of
        // the old one.
        sceneObjects.deleteObject(rankSprite);
        rankSprite = new Sprite(badgeFrames[rank - 1], 0, 8, 10, badgeMasks[rank - 1], 0, 1);
        sceneObjects.addObject(rankSprite);
    }

    // Headings use 256 steps per turn; adding a quarter turn gives the cosine
    public void setVelocityFromHeading(int i, int n) {
        carVy[i] = (-sinTable[n & 0xff] * carSpeed[i]) / 128;
        carVx[i] = (sinTable[(n + quarterTurn) & 0xff] * carSpeed[i]) / 128;
    }

    /**
     * Turns car i by one step in direction j. While driving forward (carReversing false), a j of -1
     * raises the heading. The step is 7 when a wall forces the turn, otherwise min(10, 600 /
     * speed): speed 120 turns 5 steps, and speed 60 or less turns 10. A car below speed 1 or in
     * the collided state does not turn, which also keeps the division away from zero.
     */
    public void steerCar(int i, int j, boolean flag) {
        try {
            if (Math.abs(carSpeed[i]) < 1) {
                return;
            }
            if (carCollided[i]) {
                return;
            }
            int n;
            if (flag) {
                n = 7;
            } else {
                n = Math.min(10, 600 / carSpeed[i]);
            }
            // When reversing, the same key turns the other way, and the velocity follows heading +
            // 127, nearly half a turn round.
            if (carReversing[i]) {
                carHeading[i] = (carHeading[i] + j * n) & 0xff;
            } else {
                carHeading[i] = (carHeading[i] - j * n) & 0xff;
            }
            if (carReversing[i]) {
                setVelocityFromHeading(i, (carHeading[i] + 127) & 0xff);
            } else {
                setVelocityFromHeading(i, carHeading[i]);
            }
            updateCarFrame(i);
        } catch (Exception exception) {
        }
    }

    /**
     * Maps the heading to one of 8 sprite frames. The angle is (heading + 175) & 255 and the frame
     * is 7 - angle*8/255. Heading 63 gives angle 238 and frame 0; heading 0 gives angle 175 and
     * frame 2. Angle 255 would give -1, which Math.max raises to 0.
     */
    public void updateCarFrame(int i) {
        int angle = 0x1be + carHeading[i] - 15 & 0xff;
        int frame = Math.max(0, 7 - ((angle * 8) / 255));
        carSprites[i].setFrame(Math.min(frame, 7));
    }

    /**
     * Estimates a vector's length without a square root: the longer component plus a third of the
     * shorter. (30, 40) gives 50 exactly; (100, 100) gives 133 against about 141. The result is
     * never smaller than either component.
     */
    static final int approxMagnitude(int dx, int dy) {
        int vx = dx;
        int vy = dy;
        if (vx < 0) {
            vx = -vx;
        }
        if (vy < 0) {
            vy = -vy;
        }
        if (vx > vy) {
            return vx + vy / 3;
        } else {
            return vy + vx / 3;
        }
    }

    /**
     * Per-frame track logic for car i after it has moved: zone and lap progress, wall contact on
     * the four tiles around its centre, then pickups on those same four tiles. Wall handling
     * depends on the code of the grid cell under the car. Any exception, such as an index past the
     * map edge, is swallowed so the frame carries on.
     */
    public void updateCar(int i) {
        try {
            int n = 0;
            // Finds the grid cell under the car's centre (256 units per tile, 5 tiles per cell). &
            // 248 drops both the layout bits and the sign extension of negative bytes, so -121
            // gives zone 16.
            byte newZone = (byte) ((trackGrid[(carY[i] + carCenterOffset) / (mapCell / 5) / 5][(carX[i] + carCenterOffset) / (mapCell / 5) / 5] & 248) >> 3);
            // A zone counts only when it is the next one, or zone 1 straight after startZone.
            // Skipping a zone or going back leaves carZone and the pass count unchanged.
            if (carZone[i] != newZone && (newZone == 1 && carZone[i] == startZone || newZone == carZone[i] + 1)) {
                if (newZone == 1 && carZone[i] == startZone && i == 0) {
                    lapTrigger = true;
                }
                carZone[i] = newZone;
                carPassCount[i]++;
                updateRankSprite();
                if (i == 0) {
                    for (int j = 0; j < checkpointFrames.length; j++) {
                        if (newZone == checkpointFrames[j][0]) {
                            arrowSprite.setFrame(checkpointFrames[j][1]);
                            break;
                        }
                    }
                }
            }
            // Wall contact bits: 1 left, 2 right, 4 above, 8 below
            int idx = (carX[i] + carCenterOffset >> 8) + trackStride * (carY[i] + carCenterOffset >> 8) - 1;
            if (trackCells[idx] >= wallMinTile && trackCells[idx] <= wallMaxTile) {
                n = 1;
            }
            idx += 2;
            if (trackCells[idx] >= wallMinTile && trackCells[idx] <= wallMaxTile) {
                n |= 2;
            }
            // From the right neighbour, one column back and one row up reaches the tile above the
            // centre; two rows down from there reaches the tile below.
            idx = idx - (1 + trackStride);
            if (trackCells[idx] >= wallMinTile && trackCells[idx] <= wallMaxTile) {
                n |= 4;
            }
            idx = idx + (trackStride << 1);
            if (trackCells[idx] >= wallMinTile && trackCells[idx] <= wallMaxTile) {
                n |= 8;
            }
            // pickupIdx starts at the left neighbour, one row up and one column left of the tile
            // below. The pickup probe then visits the same four tiles in the same order.
            int pickupIdx = idx - (trackStride + 1);
            boolean onPickup = false;
            if (n > 0) {
                // Cell code read directly from trackGrid for the cell under the car's centre (>> 8
                // gives tiles, / 5 gives cells).
                int localTile = trackGrid[(carY[i] + carCenterOffset >> 8) / 5][(carX[i] + carCenterOffset >> 8) / 5] & 7;
                if (localTile == 1 || localTile == 8) {
                    // Bounces only when moving into the wall that was hit: it backs out this
                    // frame's movement and reverses vy at 90%, so vy 40 becomes -36.
                    if (carVy[i] > 0 && (n & 8) > 0 || carVy[i] < 0 && (n & 4) > 0) {
                        carY[i] -= carVy[i];
                        carVy[i] = -carVy[i] * 9 / 10;
                        carSpeed[i] = approxMagnitude(carVx[i], carVy[i]);
                        bounceOffWall(i);
                    }
                    // The car is then nudged 50 units, about 1.5 pixels: up when a wall lies
                    // below, otherwise down.
                    if ((n & 8) > 0) {
                        carY[i] -= 50;
                    } else {
                        carY[i] += 50;
                    }
                } else if (localTile == 7 || localTile == 2 || localTile == 9) {
                    if (carVx[i] > 0 && (n & 2) > 0 || carVx[i] < 0 && (n & 1) > 0) {
                        carX[i] -= carVx[i];
                        carVx[i] = -carVx[i] * 9 / 10;
                        carSpeed[i] = approxMagnitude(carVx[i], carVy[i]);
                        bounceOffWall(i);
                    }
                    if ((n & 2) > 0) {
                        carX[i] -= 50;
                    } else {
                        carX[i] += 50;
                    }
                } else if (localTile == 3 || localTile == 5) {
                    int heading = computeHeading(carVx[i], carVy[i], carSpeed[i]);
                    // For corner cells 3 and 5, the travel heading must fall in a band (32 to 158
                    // for 3; below 31 or above 159 for 5). When it does, the move is undone, the
                    // car is turned 7 steps, pushed 50 units diagonally and slowed to at most 20
                    // per axis before moving once more.
                    if (localTile == 3 && heading > 31 && heading < 159 || localTile == 5 && (heading < 31 || heading > 159)) {
                        carY[i] -= carVy[i];
                        carX[i] -= carVx[i];
                        if (localTile == 3) {
                            if (carVx[i] < 0 && Math.abs(carVx[i]) > Math.abs(carVy[i])) {
                                steerCar(i, -1, true);
                            } else {
                                steerCar(i, 1, true);
                            }
                            carX[i] += 50;
                            carY[i] += 50;
                        } else {
                            if (carVx[i] > 0 && Math.abs(carVx[i]) > Math.abs(carVy[i])) {
                                steerCar(i, -1, true);
                            } else {
                                steerCar(i, 1, true);
                            }
                            carX[i] -= 50;
                            carY[i] -= 50;
                        }
                        carVx[i] = Math.max(-20, Math.min((carVx[i] * 9) / 10, 20));
                        carVy[i] = Math.max(-20, Math.min((carVy[i] * 9) / 10, 20));
                        carSpeed[i] = approxMagnitude(carVx[i], carVy[i]);
                        carX[i] += carVx[i];
                        carY[i] += carVy[i];
                    }
                } else if (localTile == 4 || localTile == 6) {
                    int heading = computeHeading(carVx[i], carVy[i], carSpeed[i]);
                    // The same treatment for cells 4 and 6, with bands 96 to 222 and below 95 or
                    // above 223.
                    if (localTile == 4 && heading > 95 && heading < 223 || localTile == 6 && (heading < 95 || heading > 223)) {
                        carY[i] -= carVy[i];
                        carX[i] -= carVx[i];
                        if (localTile == 4) {
                            if (carVx[i] < 0 && Math.abs(carVx[i]) > Math.abs(carVy[i])) {
                                steerCar(i, 1, true);
                            } else {
                                steerCar(i, -1, true);
                            }
                            carX[i] += 50;
                            carY[i] -= 50;
                        } else {
                            if (carVx[i] > 0 && Math.abs(carVx[i]) > Math.abs(carVy[i])) {
                                steerCar(i, 1, true);
                            } else {
                                steerCar(i, -1, true);
                            }
                            carX[i] -= 50;
                            carY[i] += 50;
                        }
                        carVx[i] = Math.max(-20, Math.min((carVx[i] * 9) / 10, 20));
                        carVy[i] = Math.max(-20, Math.min((carVy[i] * 9) / 10, 20));
                        carSpeed[i] = approxMagnitude(carVx[i], carVy[i]);
                        carX[i] += carVx[i];
                        carY[i] += carVy[i];
                    }
                } else {
                    // Any other cell code only undoes this frame's movement.
                    carY[i] -= carVy[i];
                    carX[i] -= carVx[i];
                }
                // An AI car slowed below 10 gets an axis-aligned target heading (0, 64, 128 or
                // 192), chosen from the signs and sizes of its velocity, so updateAi turns it
                // away.
                if (i > 0 && carSpeed[i] < 10) {
                    if (carVy[i] > carVx[i]) {
                        if (carVx[i] < 0) {
                            aiTargetHeading[i] = 128;
                        } else {
                            aiTargetHeading[i] = 0;
                        }
                    } else if (carVy[i] < 0) {
                        aiTargetHeading[i] = 64;
                    } else {
                        aiTargetHeading[i] = 192;
                    }
                }
            }
            if (trackCells[pickupIdx] >= pickupMinTile) {
                onPickup = true;
            } else {
                pickupIdx += 2;
                if (trackCells[pickupIdx] >= pickupMinTile) {
                    onPickup = true;
                } else {
                    pickupIdx -= (1 + trackStride);
                    if (trackCells[pickupIdx] >= pickupMinTile) {
                        onPickup = true;
                    } else {
                        pickupIdx += (trackStride << 1);
                        if (trackCells[pickupIdx] >= pickupMinTile) {
                            onPickup = true;
                        }
                    }
                }
            }
            if (onPickup) {
                if (i == 0) {
                    // Only the player's car triggers the pickup sound.
                    playEffect(2, true);
                }
                // Tiles 80..83 form a power-up: one of three random effects for 10 s. clearBoost
                // runs first, so an earlier effect is undone rather than stacked. The other pickup
                // tiles, taken by the player's car, raise pickupCount, which drawResults pays at
                // pointsPerPickup each.
                if (trackCells[pickupIdx] >= pickupMinTile && trackCells[pickupIdx] <= powerupMaxTile) {
                    int effect = SnakeMidlet.nextRandom(9);
                    boostEnd[i] = System.currentTimeMillis() + 10000L;
                    clearBoost(i);
                    if (effect < 3) {
                        carPowerup[i] = 1;
                        carMaxSpeed[i] = carMaxSpeed[i] * 3 >> 1;
                    } else if (effect < 6) {
                        carPowerup[i] = 2;
                        carWeight[i] *= 2;
                    } else if (effect < 9) {
                        carPowerup[i] = 3;
                        carBoost[i] *= 2;
                    }
                } else if (i == 0) {
                    pickupCount++;
                }
                // Pickups are 2x2 blocks. Clearing the touched tile and every neighbour at
                // pickupMinTile or above removes the whole block, whichever corner was hit.
                // roadTile is what layout value 76 becomes after the +2 offset. A new pickup is
                // placed for each one taken.
                trackCells[pickupIdx] = roadTile;
                if (trackCells[pickupIdx + 1] >= pickupMinTile) {
                    trackCells[pickupIdx + 1] = roadTile;
                }
                if (trackCells[pickupIdx - 1] >= pickupMinTile) {
                    trackCells[pickupIdx - 1] = roadTile;
                }
                if (trackCells[pickupIdx + trackStride] >= pickupMinTile) {
                    trackCells[pickupIdx + trackStride] = roadTile;
                }
                if (trackCells[pickupIdx + trackStride + 1] >= pickupMinTile) {
                    trackCells[pickupIdx + trackStride + 1] = roadTile;
                }
                if (trackCells[pickupIdx + trackStride - 1] >= pickupMinTile) {
                    trackCells[pickupIdx + trackStride - 1] = roadTile;
                }
                if (trackCells[pickupIdx - trackStride] >= pickupMinTile) {
                    trackCells[pickupIdx - trackStride] = roadTile;
                }
                if (trackCells[pickupIdx - trackStride + 1] >= pickupMinTile) {
                    trackCells[pickupIdx - trackStride + 1] = roadTile;
                }
                if (trackCells[pickupIdx - trackStride - 1] >= pickupMinTile) {
                    trackCells[pickupIdx - trackStride - 1] = roadTile;
                }
                placePickup();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Writes a 2x2 pickup at a random listed spot: tiles 80 to 83 when nextRandom(10) is below 2,
     * otherwise 84 to 87. A pickup already at that spot is overwritten.
     */
    void placePickup() {
        int location = pickupSpots[SnakeMidlet.nextRandom(pickupSpots.length)];
        boolean powerup = SnakeMidlet.nextRandom(10) < 2;
        if (powerup) {
            trackCells[location] = 80;
            trackCells[location + 1] = 81;
            trackCells[location + trackStride] = 82;
            trackCells[location + trackStride + 1] = 83;
            return;
        } else {
            trackCells[location] = 84;
            trackCells[location + 1] = 85;
            trackCells[location + trackStride] = 86;
            trackCells[location + trackStride + 1] = 87;
            return;
        }
    }

  /**
   * Reverses the effect recorded in carPowerup: 1 multiplied max speed by 3/2 (rounded down, so
   * the + 1 restores an odd speed), 2 doubled weight, and 3 doubled boost. carPowerup returns to
   * 0, so a second call does nothing.
   */
  void clearBoost(int vehicle) {
        if (carPowerup[vehicle] == 1) {
            // For example, 131 becomes 196 when boosted, and (392 + 1) / 3 gives back 131.
            carMaxSpeed[vehicle] = (carMaxSpeed[vehicle] * 2 + 1) / 3;
        } else if (carPowerup[vehicle] == 3) {
            carBoost[vehicle] /= 2;
        } else if (carPowerup[vehicle] == 2) {
            carWeight[vehicle] /= 2;
        }
        carPowerup[vehicle] = 0;
    }

  /**
   * Reconciles the facing with the direction the car now travels. Within 20 steps, the heading
   * adopts the travel direction and reversing ends. Otherwise, unless vy is 0 and vx is at most 5,
   * the car is marked collided, and it is set reversing when the gap is 101 to 143 steps, close to
   * half a turn.
   */
  void bounceOffWall(int i) {
        int heading = computeHeading(carVx[i], carVy[i], carSpeed[i]);
        int diff = Math.abs(carHeading[i] - heading) & 255;
        if (diff < 20 || diff > 235) {
            carHeading[i] = heading;
            updateCarFrame(i);
            carReversing[i] = false;
            return;
        }
        if (carVy[i] != 0 || carVx[i] > 5) {
            carCollided[i] = true;
            if (diff > 100 && diff < 144) {
                carReversing[i] = true;
                return;
            } else {
                carReversing[i] = false;
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Turns a velocity into a heading from 0 to 255. The scaled vertical part, -vy*128/|magnitude|
     * + 128, indexes arcTable. When magnitude comes from approxMagnitude, the index stays within 0
     * to 256; any index outside that range throws, and the catch returns 0. Magnitude 0 also
     * returns 0.
     */
    public int computeHeading(int vx, int vy, int magnitude) {

        try {
            if (magnitude == 0) {
                return 0;
            }
            int heading = arcTable[((-vy << 7) / Math.abs(magnitude)) + 128] + 128;
            // For vx > 0 the heading is reflected: 127 - h when below 128, otherwise 382 - h.
            if (vx > 0) {
                if (heading < 128) {
                    heading = 127 - heading;
                } else {
                    heading = 191 - heading + 191;
                }
            }
            return heading;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Resolves contact between two cars whose centres are closer than 20 pixels, exchanging
     * momentum along the line between them and then pushing them apart. Either car being the
     * player's triggers a short vibration.
     */
    public void collideCars(int nCar, int nOther) {
        long dx = carX[nOther] - carX[nCar];
        long dy = carY[nOther] - carY[nCar];
        long distSq = dx * dx + dy * dy;
        if (distSq < collisionRadiusSq) {
            if (nCar == 0 || nOther == 0) {
                vibrate(30);
            }
            long dotSelf = dx * (long) carVx[nCar] + dy * (long) carVy[nCar];
            long dotOther = dx * (long) carVx[nOther] + dy * (long) carVy[nOther];
            // Each velocity changes along the line between the cars by the difference of their
            // projections, scaled by the other car's weight over its own. With equal weights, dx
            // 512, dy 0, one car at vx 40 and the other still, dotSelf is 20480. The first car's
            // vx drops by 39 to 1 and the second's rises by 39, so their speeds swap.
            carVx[nCar] -= (int) ((dx * (dotSelf - dotOther)) / carWeight[nCar] * carWeight[nOther] / distSq);
            carVy[nCar] -= (int) ((dy * (dotSelf - dotOther)) / carWeight[nCar] * carWeight[nOther] / distSq);
            carVx[nOther] -= (int) ((dx * (dotOther - dotSelf)) / carWeight[nOther] * carWeight[nCar] / distSq);
            carVy[nOther] -= (int) ((dy * (dotOther - dotSelf)) / carWeight[nOther] * carWeight[nCar] / distSq);
            carVx[nCar] = Math.max(-120, Math.min(carVx[nCar], 120));
            carVy[nCar] = Math.max(-120, Math.min(carVy[nCar], 120));
            carVx[nOther] = Math.max(-120, Math.min(carVx[nOther], 120));
            carVy[nOther] = Math.max(-120, Math.min(carVy[nOther], 120));
            carSpeed[nCar] = approxMagnitude(carVx[nCar], carVy[nCar]);
            carSpeed[nOther] = approxMagnitude(carVx[nOther], carVy[nOther]);
            bounceOffWall(nCar);
            bounceOffWall(nOther);

            // Push the cars apart by half the overlap each
            int push = (int) (collisionRadiusSq - distSq) / 2;
            // Continuing the example, distSq 262144 gives push 73728, and each car moves 512 *
            // 73728 / 409600 = 92 units apart along the line.
            carX[nCar] = (int) (carX[nCar] - ((dx * (long) push) / collisionRadiusSq));
            carY[nCar] = (int) (carY[nCar] - ((dy * (long) push) / collisionRadiusSq));
            carX[nOther] = (int) (carX[nOther] + ((dx * (long) push) / collisionRadiusSq));
            carY[nOther] = (int) (carY[nOther] + ((dy * (long) push) / collisionRadiusSq));
        }
    }

    /**
     * Drives an AI car towards its next checkpoint: it detects arrival, counts laps and the
     * finish, retargets, steers and adjusts thrust. flag forces a retarget even without arrival.
     * Finished cars are skipped, and exceptions are swallowed.
     */
    void updateAi(int nCar, boolean flag) {

        try {
            if (carFinishTime[nCar] != 0L) {
                return;
            }
            int targetX = checkpointPoints[carCheckpoint[nCar]][0] >> 3;
            int targetY = checkpointPoints[carCheckpoint[nCar]][1] >> 3;
            boolean advance = flag;
            // Arrival is tested in 2048-unit (8-tile) blocks. Checkpoint tile {52, 12} >> 3 is
            // block {6, 1}, matched when carX >> 11 is 6 and carY >> 11 is 1.
            if (carX[nCar] >> 11 == targetX && carY[nCar] >> 11 == targetY) {
                // The post-increment compares the old index, so passing the last checkpoint wraps
                // to 0 and counts a lap.
                if (carCheckpoint[nCar]++ >= checkpointPoints.length - 1) {
                    carLapIndex[nCar]++;
                    carCheckpoint[nCar] = 0;
                }
                // A finish needs more than three laps and is checked only on arrival at a
                // checkpoint. The y test uses the last checkpoint's tile row minus 2, converted to
                // units with << 8.
                if (carLapIndex[nCar] > 3
                        && carY[nCar] <= (checkpointPoints[checkpointPoints.length - 1][1] - 2) << 8) {

                    carFinishTime[nCar] = System.currentTimeMillis();
                    carMaxSpeed[nCar] = 0;
                    finishedCount++;
                    carDone[nCar] = 1;

                }
                advance = true;
            }
            // Retargets on arrival, when flag asks, or at random when nextRandom(10) returns 3. dx
            // and dy are in pixels: position >> 5 compared with tile << 3.
            if (advance || SnakeMidlet.nextRandom(10) == 3) {
                int dx = -(carX[nCar] >> 5) + (checkpointPoints[carCheckpoint[nCar]][0] << 3);
                int dy = -(carY[nCar] >> 5) + (checkpointPoints[carCheckpoint[nCar]][1] << 3);
                aiTargetHeading[nCar] = computeHeading(dx, dy, approxMagnitude(dx, dy));
            }
            // Turns only outside a 5-step dead band. A gap of 127 or more is shorter the other way
            // round, so the direction flips. For example, target 10 with heading 250 gives diff
            // -240, and steerCar(-1) raises the heading past 255, wrapping towards 10.
            int diff = aiTargetHeading[nCar] - carHeading[nCar];
            if (Math.abs(diff) < 127) {
                if (diff - 5 > 0) {
                    steerCar(nCar, -1, false);
                } else if (diff + 5 < 0) {
                    steerCar(nCar, 1, false);
                }
            } else if (diff > 0) {
                steerCar(nCar, 1, false);
            } else {
                steerCar(nCar, -1, false);
            }
            // Every checkpoint's target speed is 127. The car accelerates by at most carBoost
            // while slower, and brakes by up to carBoost when more than 5 faster.
            int speedDiff = carSpeed[nCar] - checkpointPoints[carCheckpoint[nCar]][2];

            if (speedDiff < 0) {
                applyThrust(nCar, Math.min(carBoost[nCar], (-carSpeed[nCar] + checkpointPoints[carCheckpoint[nCar]][2])));
            }
            if (speedDiff > 5) {
                applyThrust(nCar, Math.max(-carBoost[nCar], (-carSpeed[nCar] + checkpointPoints[carCheckpoint[nCar]][2])));
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Pushes car i by n along carHeading; a negative n pushes backwards. A backward push larger
     * than the speed starts reversing, and a forward push larger than the speed ends it. Forward
     * thrust is ignored at carMaxSpeed, and backward thrust while reversing at speed 15 or more.
     */
    void applyThrust(int i, int n) {

        try {
            if (carSpeed[i] + n < 0 && n < 0) {
                carReversing[i] = true;
            }
            if (carSpeed[i] - n < 0 && n > 0) {
                carReversing[i] = false;
            }
            if (carSpeed[i] >= carMaxSpeed[i] && n > 0) {
                return;
            }
            if (carReversing[i] && carSpeed[i] >= 15 && n < 0) {
                return;
            }
            byte b = trackCells[(carX[i] + carCenterOffset >> 8) + trackStride * (carY[i] + carCenterOffset >> 8)];
            // The table value is divided by 127 here, so a thrust of n adds roughly n to the
            // speed.
            carVx[i] += (sinTable[(carHeading[i] + quarterTurn) & 0xff] * n) / 127;
            carVy[i] -= (sinTable[carHeading[i] & 0xff] * n) / 127;
            carSpeed[i] = approxMagnitude(carVx[i], carVy[i]);
        } catch (Exception exception) {
        }
    }

    /**
     * While collided, a car whose facing is more than 20 steps from its travel direction loses 12%
     * of its speed. Its velocity is turned to 20 steps from the travel direction, towards the
     * facing. Once within 20 steps the flag clears; for example, facing 250 and travel 10 give
     * diff 240, which wraps to -15.
     */
    void bounceCar(int i) {
        int heading = computeHeading(carVx[i], carVy[i], carSpeed[i]);
        int diff = carHeading[i] - heading;
        if (Math.abs(diff) > 127) {
            diff = -(255 - diff & 0xff);
        }
        if (Math.abs(diff) > 20) {
            carSpeed[i] = (carSpeed[i] * 88) / 100;
            int tgt = heading + (diff > 0 ? 20 : -20);
            carVx[i] = (sinTable[(tgt + quarterTurn) & 0xff] * carSpeed[i]) / 127;
            carVy[i] = (-sinTable[tgt & 0xff] * carSpeed[i]) / 127;
            carCollided[i] = true;
            return;
        } else {
            carCollided[i] = false;
            return;
        }
    }

    @Override
    public void run() {
        if (raceThread != Thread.currentThread()) {
            runCurrentThread();
            return;
        }

        // initRace resets startTime to -1, so each new race gets a fresh 6 s countdown.
        if (startTime == -1L) {
            startTime = System.currentTimeMillis();
        }
        while (raceThread == Thread.currentThread()) {
            try {
                if (!gameOver) {
                    frameCounter++;
                    if (raceStarted) {
                        if (viewCenterX < getWidth() / 2) {
                            viewCenterX++;
                        }
                        // Thrust and steering repeat on every frame a key is held, not only once
                        // per press.
                        if (throttle == UP) {
                            applyThrust(0, carBoost[0]);
                        }

                        if (throttle == DOWN) {
                            applyThrust(0, -carBoost[0]);
                        }
                        if (steerDirection == LEFT) {
                            steerCar(0, -1, false);
                        }
                        if (steerDirection == RIGHT) {
                            steerCar(0, 1, false);
                        }
                        // Friction: on every fourth frame with no key down, speed and velocity
                        // lose 5%, so vx 40 becomes 38. The player's car never goes through
                        // updateAi, so this is its only slowing besides braking.
                        if (frameCounter % 4 == 0) {
                            if (lastKey == 0) {
                                carSpeed[0] = (carSpeed[0] * 19) / 20;
                                carVx[0] = (carVx[0] * 19) / 20;
                                carVy[0] = (carVy[0] * 19) / 20;
                            }
                        }
                    }
                    // Per car: AI steering and thrust, the move, power-up expiry, walls and
                    // pickups, contact with each higher-numbered car (so each pair is tested
                    // once), then sprite placement in pixels.
                    for (int i = 0; i < CAR_COUNT; i++) {
                        if (raceStarted) {
                            if (i > 0) {
                                updateAi(i, false);
                            }
                            carX[i] += carVx[i];
                            carY[i] += carVy[i];
                        }
                        if (carPowerup[i] > 0 && boostEnd[i] < System.currentTimeMillis()) {
                            clearBoost(i);
                        }
                        updateCar(i);
                        for (int i1 = i + 1; i1 < CAR_COUNT; i1++) {
                            collideCars(i, i1);
                        }
                        // A car slower than 5 leaves the collided state, so bounceCar no longer
                        // acts on it.
                        if (carSpeed[i] < 5) {
                            carCollided[i] = false;
                        }
                        if (carCollided[i]) {
                            bounceCar(i);
                        }
                        carSprites[i].setPosition(carX[i] >> 5, carY[i] >> 5);
                    }
                    if (carFinishTime[0] == 0L) {

                        // The player's checkpoint advances within 2560 units, 10 tiles, of the
                        // checkpoint's centre tile. It moves the target for the player but plays
                        // no part in laps.
                        if (Math.abs(carX[0] - (checkpointPoints[carCheckpoint[0]][0] << 8)) < 2560 && Math.abs(carY[0] - (checkpointPoints[carCheckpoint[0]][1] << 8)) < 2560) {
                            if (carCheckpoint[0] == checkpointPoints.length - 1) {
                                carCheckpoint[0] = 0;
                            } else {
                                carCheckpoint[0]++;
                            }
                        }
                        if (lapTrigger) {
                            playEffect(3, false);
                            // Every car starts in startZone, so the first move into zone 1 already
                            // makes this 1. Counts 2 and 3 swap the lap badge to badge images 1
                            // and 2, and the fourth ends the player's race.
                            carLapIndex[0]++;
                            if (carLapIndex[0] < 4) {
                                if (carLapIndex[0] > 0) {
                                    sceneObjects.deleteObject(lapSprite);
                                    lapSprite = new Sprite(badgeFrames[carLapIndex[0] - 1], 0, 8, 10, badgeMasks[carLapIndex[0] - 1], 0, 1);
                                    sceneObjects.addObject(lapSprite);
                                }

                            } else {

                                carFinishTime[0] = System.currentTimeMillis();
                                finishedCount++;
                                raceOver = true;
                                carSpeed[0] /= 3;
                            }
                            lapTrigger = false;
                        }
                    }
                    // lapFinished makes this branch run once. It records the times used for the 4
                    // s game-over delay and for the time bonus.
                    if (carLapIndex[0] > 3 && !lapFinished) {
                        finishTime = System.currentTimeMillis();
                        lapFinished = true;
                        scoreClock = System.currentTimeMillis();
                    }
                    // Clamps the camera so the view never leaves the map. The map is 65 tiles, or
                    // 520 pixels, wide, so on a 101-pixel screen the X offset stays between -419
                    // and 0.
                    viewOffsetX = viewCenterX - (carX[0] >> 5);

                    viewOffsetY = viewCenterY - (carY[0] >> 5);
                    if (viewOffsetX > 0) {
                        viewOffsetX = 0;
                    } else if (viewOffsetX < -(trackStride * 8 - getWidth())) {

                        viewOffsetX = -trackStride * 8 + getWidth();
                    }
                    if (viewOffsetY > 0) {
                        viewOffsetY = 0;
                    } else if (viewOffsetY < -(trackRows * 8 - viewHeight)) {

                        viewOffsetY = -trackRows * 8 + viewHeight;
                    }
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (elapsed >= 6000L && !raceStarted) {
                        raceStarted = true;
                        startClock = System.currentTimeMillis();
                    }
                    // Countdown: a new sprite every two seconds during the first eight
                    if (elapsed < 8000L) {
                        int second = (int) (elapsed / 1000L);
                        if (second != lastCountdown) {
                            // Each change of second removes the previous countdown sprite, and
                            // only even seconds add one. Each image is therefore shown for one
                            // second followed by a one-second gap.
                            if (currentCountdown != null) {

                                overlayObjects.deleteObject(currentCountdown);
                            }

                            if (second % 2 == 0) {
                                if (game.musicEnabled) {
                                    // Images 0 to 2 get the lower, shorter tone; image 3 at 6 s,
                                    // when the cars are released, gets the higher one.
                                    if (second / 2 < 3) {

                                        playTone(500, 100);
                                    } else {

                                        playTone(1000, 200);
                                    }
                                }
                                overlayObjects.addObject(countdownSprites[second / 2]);
                            }
                            currentCountdown = countdownSprites[second / 2];
                            lastCountdown = second;
                        }
                    } else {

                        // After 8 s the removal is repeated on every frame.
                        overlayObjects.deleteObject(currentCountdown);
                    }

                    drawRaceView();

                    serviceRepaints();
                } else {
                    drawResults();
                    serviceRepaints();
                }

                // Four seconds after the last lap, the game-over melody and image appear and
                // screenState 1 starts the results sequence.
                if (lapFinished && System.currentTimeMillis() - finishTime >= 4000L && !gameOver) {
                    playEffect(1, true);
                    overlayImage = game.loadTitleImage(this, "/_gameover.raw");
                    gameOver = true;
                    finishClock = System.currentTimeMillis();
                    screenState = 1;
                }

                // The 50 ms sleep caps the loop at about 20 frames per second.
                Thread.sleep(50L);
                if (saveRequested) {
                    // Name entry is started from the race thread, after the frame that saw the
                    // key.
                    game.enterNameAndSubmit();
                    saveRequested = false;
                }
            } catch (Exception exception1) {
                // A failed frame is abandoned and the loop carries on after the usual pause.
                try {
                    Thread.sleep(50L);
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Renders one race frame into backBuffer, and repaint lets paint copy it. Sprites in
     * sceneObjects use map coordinates, so the HUD sprites are set to their screen spot minus the
     * view offset to stay fixed on screen.
     */
    public void drawRaceView() {
        Graphics g = backBuffer.getGraphics();

        trackBackground.setPositionInMap(-viewOffsetX, -viewOffsetY);
        lapSprite.setPosition(11 - viewOffsetX, 1 - viewOffsetY);
        rankSprite.setPosition((getWidth() - 9) - viewOffsetX, 1 - viewOffsetY);


        // The arrow sits at the edge its frame picks: frame 0 bottom centre, 1 right middle, 2 top
        // centre, and any other frame left middle.
        int frame = arrowSprite.getFrame();
        if (frame == 0) {
            arrowSprite.setPosition((getWidth() - 8) / 2 - viewOffsetX, (getHeight() - 9) - viewOffsetY);
        } else if (frame == 1) {
            arrowSprite.setPosition((getWidth() - 9) - viewOffsetX, (getHeight() - 8) / 2 - viewOffsetY);
        } else if (frame == 2) {
            arrowSprite.setPosition((getWidth() - 8) / 2 - viewOffsetX, 1 - viewOffsetY);
        } else {
            arrowSprite.setPosition(1 - viewOffsetX, (getHeight() - 8) / 2 - viewOffsetY);
        }

        sceneObjects.paint(backBuffer, viewOffsetX, viewOffsetY);
        g.setColor(0);
        // The track and cup icons with their frames are drawn straight onto the buffer after the
        // scene, so they always appear above it. The countdown overlay follows in screen
        // coordinates.
        g.drawImage(trackImage, 1, 1, Graphics.TOP | Graphics.LEFT);
        g.drawRect(0, 0, 9, 11);
        g.drawImage(cupImage, getWidth() - 19, 1, Graphics.TOP | Graphics.LEFT);
        g.drawRect(getWidth() - 20, 0, 9, 11);
        overlayObjects.paint(backBuffer, 0, 0);

        repaint();
    }

    // Reveals the result lines one step every two seconds
    public void drawResults() {

        // backBuffer is not cleared between frames. From stage 2 on, each frame redraws the score
        // image and then every line revealed so far.
        Graphics graphics = backBuffer.getGraphics();
        int j = 1;
        // On an 80-pixel-high screen the lines start 7 pixels lower.
        if (getHeight() == 80) {
            j += 7;
        }
        int leftMargin = 5;
        // Seconds left become the time bonus; a 100 s race leaves 80 s, worth 80 * 20 = 1600.
        int l = (int) ((scoreClock - startClock) / 1000L);
        l = Math.max(0, timeLimit - l);
        long clearStageTime = System.currentTimeMillis() - finishClock;
        // Before the first stage bit is set, nothing is drawn for 5 s after finishClock.
        if (screenState == 0 && clearStageTime < 5000L) {
            return;
        }
        // Stage 1 shows the game-over image. After 2 s it loads the score image, sets bit 2 and
        // restarts the stage clock.
        if ((screenState & 1) > 0) {
            if ((screenState & 2) == 0) {
                graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (clearStageTime > 2000L && (screenState & 2) == 0) {
                screenState |= 2;
                finishClock = System.currentTimeMillis();
                overlayImage = game.loadTitleImage(this, "/_score.raw");
                repaint();
                return;
            }
        }
        if ((screenState & 2) > 0) {
            graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(bigFont);
            graphics.setColor(0);
            graphics.drawString("BONUS", getWidth() / 2, j + 1, Graphics.TOP | Graphics.HCENTER);
            if (clearStageTime > 2000L && (screenState & 4) == 0) {
                screenState |= 4;
                finishClock = System.currentTimeMillis();
                repaint();
                return;
            }
        }
        // Result lines are 11 pixels apart.
        j += 11;
        if ((screenState & 4) > 0) {
            graphics.setFont(font);
            graphics.drawString(game.getString(100) + " " + rank, leftMargin + 1, j, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(rankBonuses[rank - 1] + "", getWidth() - leftMargin - 2, j, Graphics.TOP | Graphics.RIGHT);
            if (clearStageTime > 2000L && (screenState & 8) == 0) {
                screenState |= 8;
                finishClock = System.currentTimeMillis();
                repaint();
                return;
            }
        }
        j += 11;
        if ((screenState & 8) > 0) {
            graphics.setFont(font);
            graphics.drawString(game.getString(101), leftMargin + 1, j, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(l * pointsPerSecond + "", getWidth() - leftMargin - 2, j, Graphics.TOP | Graphics.RIGHT);
            if (clearStageTime > 2000L && (screenState & 0x10) == 0) {
                screenState |= 0x10;
                finishClock = System.currentTimeMillis();
                repaint();
                return;
            }
        }
        j += 11;
        if ((screenState & 0x10) > 0) {
            graphics.setFont(font);
            graphics.drawString(pickupCount + " " + game.getString(102), leftMargin + 1, j, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(pickupCount * pointsPerPickup + "", getWidth() - leftMargin - 2, j, Graphics.TOP | Graphics.RIGHT);
            if (clearStageTime > 2000L && (screenState & 0x20) == 0) {
                screenState |= 0x20;
                finishClock = System.currentTimeMillis();
                repaint();
                return;
            }
        }
        j += 11;
        if ((screenState & 0x20) > 0) {
            graphics.setFont(bigFont);
            graphics.drawString(game.getString(103), leftMargin + 1, j, Graphics.TOP | Graphics.LEFT);
            // For example, rank 2 with 3 pickups after a 100 s race gives 150 + 4000 + 1600 =
            // 5750. score is stored only once this last line is showing.
            graphics.drawString((pickupCount * pointsPerPickup + rankBonuses[rank - 1] + l * pointsPerSecond) + "", getWidth() - leftMargin - 1, j, Graphics.TOP | Graphics.RIGHT);
            score = pickupCount * pointsPerPickup + rankBonuses[rank - 1] + l * pointsPerSecond;
        }
        repaint();
    }

    /**
     * Replacing raceThread ends any earlier race loop. run() relies on the state initRace builds.
     */
    public void startRace() {
        raceThread = new Thread(this);
        raceThread.start();
        // After a finished race the score image is reloaded into overlayImage, which the results
        // view draws.
        if (gameOver) {
            overlayImage = game.loadTitleImage(this, "/_score.raw");
        }
    }

    /**
     * A pending name entry with no menu thread shows overlayImage alone. Otherwise backBuffer is
     * copied when it exists, so drawFrame runs only before the first title, high-score or race
     * screen creates backBuffer.
     */
    public void paint(Graphics g) {
        if (hiscoreThread == null && titleThread == null && saveRequested) {

            if (overlayImage != null) {
                g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (backBuffer != null) {

            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {

            drawFrame(g);
        }
    }

    /**
     * Nulling every screen thread ends whichever loop is running at its next check.
     */
    public void shutdown() {
        clearThreads();
        raceThread = null;
    }

    /**
     * Any key ends the splash. On the title screen, 2, 4, up and left move the selection back, and
     * 6, 8, down and right move it forward, wrapping round. 5, fire or GAME_C runs the selected
     * command. In the race, throttle UP accelerates and DOWN brakes, and steering is LEFT or
     * RIGHT. Keys 1, 3, 7 and 9 combine throttle and steering. After the race only 5 and fire
     * pass.
     */
    public void keyPressed(int keyCode) {
        // On the title screen the first press arms the menu and is also handled as a menu key
        // below.
        if (titleThread != null || !inputArmed) {
            inputArmed = true;
        }
        if (splashThread != null) {

            game.navigateTo(SnakeMidlet.SCREEN_MENU);
            return;
        }
        if (titleThread != null) {
            // Key code -12 runs the last command of the pending list.
            if (keyCode == -12) {
                game.commandAction(pendingCommands[pendingCommands.length - 1], this);
            }
            int gameAction = getGameAction(keyCode);
            if (gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {
                moveSelection(selectedIndex + 1);
            } else if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == UP || keyCode == KEY_NUM2) {
                moveSelection(selectedIndex - 1);
            } else if (gameAction == FIRE || gameAction == GAME_C || keyCode == KEY_NUM5) {
                game.commandAction(visibleCommands[selectedIndex], this);
            }
        } else if (hiscoreThread != null) {
            // Key codes -6, -7, -4, -1 and 5 leave the high-score screen.
            if (keyCode == -6 || keyCode == -7 || keyCode == -4 || keyCode == -1 || keyCode == KEY_NUM5) {
                game.navigateTo(SnakeMidlet.SCREEN_MENU);
            }
        } else {
            int gameAction = getGameAction(keyCode);
            if (keyCode == -12) {
                game.navigateTo(SnakeMidlet.SCREEN_MENU);
            }
            if (raceOver && keyCode != KEY_NUM5 && gameAction != FIRE) {
                return;
            }
            // lastKey stays non-zero while a key is held, which suspends friction in run().
            lastKey = keyCode;
            // One key can set both throttle and steering. A single-axis key leaves the other axis
            // as it was, so two held keys combine until one is released.
            if (lastKey == KEY_NUM1) {
                throttle = UP;
                steerDirection = LEFT;
            } else if (lastKey == KEY_NUM3) {
                throttle = UP;
                steerDirection = RIGHT;
            } else if (lastKey == KEY_NUM7) {
                throttle = DOWN;
                steerDirection = LEFT;
            } else if (lastKey == KEY_NUM9) {
                throttle = DOWN;
                steerDirection = RIGHT;
            } else if (lastKey == KEY_NUM4 || gameAction == LEFT) {
                steerDirection = LEFT;
            } else if (lastKey == KEY_NUM6 || gameAction == RIGHT) {
                steerDirection = RIGHT;
            } else if (lastKey == KEY_NUM2 || gameAction == UP) {
                throttle = UP;
            } else if (lastKey == KEY_NUM8 || gameAction == DOWN) {
                throttle = DOWN;
            } else if ((lastKey == KEY_NUM5 || gameAction == FIRE) && (screenState & 0x20) > 0) {
                saveRequested = true;
            }
        }
    }

    /**
     * Any release clears all input, so releasing one of two held keys stops both, and friction
     * resumes.
     */
    public void keyReleased(int keyCode) {

        throttle = 0;
        steerDirection = 0;
        lastKey = 0;
    }

    public void startTitle() {
        titleThread = new Thread(this);
        titleThread.start();
    }

    /**
     * Title loop, sleeping 10 ms per frame: it redraws the title image into backBuffer, then
     * either the menu or a blinking marker. moveSelection(0) needs pendingCommands set beforehand
     * through setMenuCommands; without it the call throws and the thread ends.
     */
    public void runTitle() {
        backBuffer = game.getBlankImage(this);
        overlayImage = game.loadTitleImage(this, "/_title.raw");
        Graphics g = backBuffer.getGraphics();
        int w = getWidth();
        int h = getHeight();
        int rowH = menuFont.getHeight() + 2;

        moveSelection(0);

        while (titleThread != null) {
            g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // The new command list is adopted only here, between frames, so one frame never mixes
            // two lists.
            if (commandsChanged) {
                commandsChanged = false;
                visibleCommands = pendingCommands;
            }

            if (inputArmed && visibleCommands != null) {
                // Rows are centred vertically; for example, 4 rows of 14 pixels on an 80-pixel
                // screen start at y 12.
                int y = (h - visibleCommands.length * rowH) / 2;
                g.setFont(menuFont);

                for (int i = 0; i < visibleCommands.length; i++) {
                    // The selected row is drawn inverted: black bar with white text.
                    int bg = (i == selectedIndex) ? 0 : 0xFFFFFF;
                    g.setColor(bg);
                    g.fillRect(5, y, w - 10, rowH);

                    int fg = (i == selectedIndex) ? 0xFFFFFF : 0;
                    g.setColor(fg);
                    g.drawString(visibleCommands[i].getLabel(), w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);

                    y += rowH;
                }
            } else {
                // Blinking "press a key" marker in the bottom-right corner
                g.setColor(0xFFFFFF);
                g.fillRect(w - 8, h - 6, 8, 6);

                // The marker's triangle shows for 16 frames and hides for the next 16.
                if (((frameCounter / 16) & 1) == 0) {
                    g.setColor(0);
                    g.fillRect(w - 7, h - 5, 7, 1);
                    g.fillRect(w - 6, h - 4, 5, 1);
                    g.fillRect(w - 5, h - 3, 3, 1);
                    g.fillRect(w - 4, h - 2, 1, 1);
                }
            }

            repaint();
            serviceRepaints();
            frameCounter++;

            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }

        // After the loop ends, one last frame shows the bare title image, with no menu.
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        repaint();
        serviceRepaints();
    }

    /**
     * Hands a new command list to runTitle, which adopts it on its next frame. selectedIndex is
     * not adjusted here.
     */
    void setMenuCommands(Command cmds[]) {

        pendingCommands = cmds;
        commands = cmds;
        commandsChanged = true;
    }

    /**
     * The digit sheet is shifted up by digit * 9 inside a 5x9 clip; digit 3, for example, is drawn
     * at y - 27. The clip is left set for the caller to reset.
     */
    void drawDigit(Graphics g, int digit, int x, int y) {
        g.setClip(x, y, 5, 9);
        g.drawImage(digitSheet, x, y - digit * 9, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * High-score loop, sleeping 50 ms per frame. It shows the last score in image digits and a
     * list of entries scrolling through a 77x22 window; it runs until hiscoreThread is nulled.
     */
    public void runHiscore() {
        backBuffer = game.getBlankImage(this);
        overlayImage = game.loadTitleImage(this, "/_hiscore.raw");

        if (digitSheet == null) {
            digitSheet = SnakeMidlet.renderImage(35, 8, 90);
        }

        Graphics g = backBuffer.getGraphics();
        g.setFont(menuFont);
        int w = getWidth();
        int h = getHeight();
        int rowH = menuFont.getHeight() + 1;
        int scrollMax = 10000;

        int idx = 0;
        // Each entry fills three labels (rank, name, score); with no entries, two message lines.
        String labels[] = new String[25];

        if (game.entryCount != 0) {
            for (int i = 0; i < game.entryCount; i++) {
                labels[idx++] = "" + (i + 1);

                // Names longer than 12 characters are cut to 10 and followed by "..".
                if (game.entryNames[i].length() > 12) {
                    labels[idx++] = game.entryNames[i].substring(0, 10) + "..";
                } else {
                    labels[idx++] = game.entryNames[i];
                }

                labels[idx++] = "" + game.entryScores[i];
            }
        } else {
            String msg = game.getString(29);
            // The message is split at the first space from its middle minus one; a 20-character
            // message is searched from index 9. With no space, it all goes on the first line and
            // the second is blank.
            int spaceIdx = msg.indexOf(' ', msg.length() / 2 - 1);

            if (spaceIdx != -1) {
                labels[idx++] = msg.substring(0, spaceIdx);
                labels[idx++] = msg.substring(spaceIdx + 1);
            } else {
                labels[idx++] = msg;
                labels[idx++] = "";
            }
        }

        // h / 80 is integer division: 1 for heights 80 to 159, so scoreY is 9 there and the list
        // window starts at y 38.
        int scoreY = 11 + h / 80 * -2;
        int finalScore = game.score;
        int scrollY = 0;
        frameCounter = 0;

        while (hiscoreThread != null) {
            g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Each missing leading digit moves the start 3 pixels left to keep the number centred.
            // A score of 50 puts the tens at x 45 and the units at 51.
            int digitX = 39;
            if (finalScore >= 1000) drawDigit(g, finalScore / 1000, digitX, scoreY);
            else digitX -= 3;
            if (finalScore >= 100) drawDigit(g, finalScore % 1000 / 100, digitX + 6, scoreY);
            else digitX -= 3;
            if (finalScore >= 10) drawDigit(g, finalScore % 100 / 10, digitX + 12, scoreY);
            else digitX -= 3;
            drawDigit(g, finalScore % 10, digitX + 18, scoreY);

            g.setClip(12, 35 + h / 80 * 3, 77, 22);
            g.setColor(0);

            idx = 0;

            // Scrolling starts after 50 frames, about 2.5 s, at one pixel per frame, and only when
            // there are entries.
            if (game.entryCount > 0 && frameCounter > 50) {
                if (scrollY < scrollMax + h + 31) {
                    scrollY++;
                } else {
                    // Restarting at -22 brings the list back in from below the 22-pixel window.
                    scrollY = -22;
                }
            }

            int y = 32 + h / 80 * 3 + rowH - scrollY;

            if (game.entryCount != 0) {
                for (int i = 0; i < game.entryCount; i++) {
                    g.drawString(labels[idx++], 17, y, Graphics.BASELINE | Graphics.RIGHT);
                    g.drawString(labels[idx++], 20, y, Graphics.BASELINE | Graphics.LEFT);
                    y += rowH;
                    g.drawString(labels[idx++], 89, y, Graphics.BASELINE | Graphics.RIGHT);
                    y += rowH;
                }
            } else {
                g.drawString(labels[idx++], w / 2, y, Graphics.BASELINE | Graphics.HCENTER);
                y += rowH;
                g.drawString(labels[idx++], w / 2, y, Graphics.BASELINE | Graphics.HCENTER);
            }

            // scrollMax keeps the smallest end-of-list y seen, which sets where the scroll wraps.
            if (y < scrollMax) {
                scrollMax = y;
            }

            g.setClip(0, 0, w, h);
            repaint();
            serviceRepaints();
            frameCounter++;

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wraps the index into the pending list: with 3 commands, -1 becomes 2 and 3 becomes 0.
     * Indices below -length stay negative, and an empty list makes the modulo divide by zero.
     */
    synchronized void moveSelection(int index) {
        selectedIndex = (index + pendingCommands.length) % pendingCommands.length;
    }

    /**
     * Stores the command in slot i of the midlet's gameCommands array.
     */
    public void setGameCommand(int i, Command command) {
        game.gameCommands[i] = command;
    }
}
