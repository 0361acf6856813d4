/*
 * Runs a MIDP game: the frame loop, key and pointer input, built-in splash, sound prompt, help,
 * message, buy and exit screens, fonts, images, sounds, saved settings and words, with every state
 * from 1000 up handed to a GameView. attach() must come first to fill the statics and the screen
 * size, then setScene() and start(), which launches run() on its own thread. Each frame run()
 * merges keys collected by keyPressed and keyReleased under the object lock, advances the state or
 * calls scene.tick, then repaints synchronously through paint(). currentState changes only in
 * setState(), which runs leave actions, a menu history record and enter actions in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainCanvas extends GameCanvas implements Runnable {
  public static boolean debugEnabled = false;

  /**
   * Set by attach() and cleared by release(); run() and paint() return at once while it is null,
   * and setScene() does nothing.
   */
  public static MainCanvas instance = null;
  private static MIDlet midlet = null;
  private GameView scene = null;
  private DrawContext paintContext = null;
  private String[] resourcePaths = null;
  private int initStep = 0;
  /**
   * Static so repeated start() calls reuse one loop thread; start() creates it only when null and
   * starts it only when not alive.
   */
  private static Thread gameThread;
  private boolean running = true;
  private boolean repaintEnabled = true;
  /**
   * paint() redraws state content only while this is set and clears it afterwards; setState,
   * testFlag, setPendingSoftKeys and the menu code set it.
   */
  private boolean dirty = true;
  /**
   * Passed to scene.drawState so a view can repaint everything rather than only what changed; set
   * on every state change, hide and resume, and cleared after each paint.
   */
  private boolean forceRedraw = true;
  public long frameCount = 0L;
  private long lastSleepTime = 0L;
  private long lastTickTime = 0L;
  /**
   * Smoothed frame duration in milliseconds, starting at the 66 ms frame budget the loop sleeps
   * toward.
   */
  private long avgFrameTime = 66L;

  /**
   * Wall-clock milliseconds minus total paused time, refreshed on each unpaused frame; every
   * stateDeadline is compared against it, so deadlines stop advancing while paused.
   */
  private long stateTime = 1L;
  private long pauseStartTime;
  /**
   * Sum of all pause lengths, grown by resume() from pauseStartTime.
   */
  private long pausedDuration;
  private int idleCounter = 0;
  private int height;
  private int width;
  private int centerX;

  private Image splashImage = null;
  private long lastPaintTime = -1L;

  /**
   * Key bit masks: pressedKeys holds bits that went down this frame, heldKeys the bits currently
   * down, prevHeldKeys last frame's heldKeys; pendingPressed and pendingReleased collect events
   * from the event thread until run() merges them.
   */
  private int pressedKeys = 0;
  private int heldKeys = 0;
  private int prevHeldKeys = 0;
  private int pendingPressed = 0;
  private int pendingReleased = 0;
  /**
   * Key codes that keyToMask matches in addition to the standard game actions; the soft-key codes
   * also match with the opposite sign.
   */
  private int softLeftCode = -6;
  private int softRightCode = -7;
  private int fireCode = 999999;
  private int upCode = 999999;
  private int downCode = 999999;
  private int starKey = KEY_STAR;
  private int hashKey = KEY_POUND;
  private boolean idleFlag = false;
  private boolean keyEventsEnabled = true;

  /**
   * Word offsets for the soft-key labels, drawn as word index plus 10; -1 hides a label and -99
   * draws labelLeftText or labelRightText instead.
   */
  private int leftCmd = -1;
  private int rightCmd = -1;
  /**
   * Label lifetime in painted frames; -1 keeps labels forever, otherwise paint counts
   * ticksRemaining down and stops drawing them at 0.
   */
  private int timeoutTicks = -1;
  private int ticksRemaining = -1;
  /**
   * Labels sit at height minus labelTop, anchored by their bottom edge; labelOffset is the
   * horizontal inset from each side.
   */
  private int labelTop;
  private int labelOffset;
  private int labelAlign;
  private Font labelFont = null;
  private int labelColor = 0;
  private int savedLeftCmd;
  private int savedRightCmd;
  private String labelLeftText = null;
  private String labelRightText = null;
  private int pointerX = -1;
  private int pointerY = -1;
  private int releasedX = -1;
  private int releasedY = -1;
  private boolean pointerHeld = false;
  private int pendingIndex = -1;
  private long lastSoundTime = -1L;
  private static int sentinel;
  private int spareCount = 0;
  /**
   * States below 1000 are handled in this class, 1000 and up by the scene; prevState is the state
   * left on the last transition.
   */
  private int currentState = 0;
  private int prevState = 0;
  /**
   * pendingCode records the latest requested state of 2000 or above, or 0 after a lower one;
   * prevPendingCode keeps the value it replaced.
   */
  private int pendingCode = 0;
  private int prevPendingCode = 0;
  /**
   * Absolute stateTime at which timed states (splash, logos, outro, demo text) move on;
   * checkTimers treats 0 as no timeout.
   */
  private long stateDeadline;
  private String messageText;
  private Object dialogData;
  private String pendingUrl;
  private boolean paused;
  private boolean scrollEnabled;
  private String helpText;
  /**
   * Holds the language index parked by hideNotify during the early states; -1 when nothing is
   * parked.
   */
  private byte savedLangIndex;
  private static boolean portraitWarning;
  private boolean centeredDraw;
  /**
   * Sixteen font slots filled by loadFont: the Font, its colour, and the packed code used to share
   * one Font object between slots with equal codes.
   */
  private int[] fontColors;
  private int[] fontCodes;
  private Font[] fontSlots;
  private Object[] imageCache;
  /**
   * Maps six font roles to slots, -1 when unassigned; role 2 draws the soft-key labels and role 4
   * the pause and scrolling text.
   */
  private int[] fontHandles;
  /**
   * Targets of the message screen (state 12): the left soft key goes to afterKeyState, the right
   * soft key to afterOtherState.
   */
  private int afterKeyState;
  private int afterOtherState;
  /**
   * demoState caches the C2M-Demo check in isFullVersion: -1 not yet read, 1 when the attribute
   * matches, 0 otherwise. demoMode gives the demo and outro screens a 5 s timeout and a right
   * label of word 11 instead of 12.
   */
  private boolean demoMode;
  private int demoState;
  private boolean outroDone;
  private String buySetupText;

  private String menuTitle;
  private String[] menuTexts;
  /**
   * Parallel arrays of up to 32 menu entries: menuCodes holds the state an entry leads to (0 marks
   * a non-selectable line, and navigation also skips negative codes), menuFlags the word id it was
   * built from or -1 for free text.
   */
  private int[] menuCodes;
  private int[] menuFlags;
  private boolean menuValid;
  /**
   * menuCount entries are in use; selectedIndex is -1 when no entry is selectable, and
   * firstSelectable and lastSelectable bound cursor movement.
   */
  private int menuCount;
  private int selectedIndex;
  private int firstSelectable;
  private int lastSelectable;
  /**
   * Arrow hints for the view: bit 16 means more above, bit 1 more below; wrapping menus start from
   * 17 so both always show.
   */
  private int textFlags;
  private int scrollOffset;
  private int leftAction;
  private int rightAction;
  private int selectMask;
  /**
   * useSelectedCode lets the left soft key fire the selected entry when leftAction is 0;
   * rightActionEnabled gates the 1048576 key bit in handleSoftKeys.
   */
  private boolean useSelectedCode;
  private boolean rightActionEnabled;
  private boolean wrapDefault;
  private boolean wrapMenu;
  private int visibleRows;
  /**
   * Pointer latches: keyRepeatReady allows one pointer action per contact and selectionFired
   * blocks repeats after a pointer selection; both rearm when the pointer is up.
   */
  private boolean keyRepeatReady;
  private boolean selectionFired;
  private String dialogCaption;
  private Object dialogLines;
  /**
   * Scrolling-text state: counter is the scroll position, kept within 0 to rangeEnd - rangeStart
   * in manual mode; in timed mode it grows by pixel steps and the screen ends once it passes
   * rangeEnd font heights.
   */
  private int counter;
  private int rangeStart;
  private int rangeEnd;
  private boolean timedMode;
  private long timerStart;
  private int tickStep;
  private int timerDelay;
  /**
   * Menu history from allocHistory: parallel entries of state, selected index and selected word
   * id; historyIndex is the number in use and historyDirty marks that the current state built a
   * menu worth recording.
   */
  private int[] historyScenes;
  private int[] historySelections;
  private int[] historyCodes;
  private int historyCount;
  private int historyIndex;
  private boolean historyDirty;
  /**
   * Prefix for record store names; setting n lives in the store named saveName + "_" + n.
   */
  private static final String saveName;
  private boolean soundOn;
  private boolean soundDefault;
  private boolean soundStarted;
  private Object[] imageObjects;
  public static boolean debugFlag;
  private SoundPlayer soundPlayer;
  private boolean spareFlag1;
  private boolean idle;
  private int pendingTrack;
  /**
   * Per-slot sound data for 24 slots: the resource path and flags, where bit 65536 marks a track
   * findPlayable may pick and bit 262144 one played as a tone.
   */
  private int[] soundFlags;
  private String[] soundNames;
  private boolean spareFlag2;

  /**
   * The loaded language file kept in memory and read back through babbleStream for each word
   * lookup.
   */
  private static byte[] babbleBytes;
  /**
   * Column into wordTable for built-in words and index into langCodes for the language file
   * suffix.
   */
  private static byte langIndex;
  private static DataInputStream babbleStream;
  private static String[] langCodes;
  private static String[] copyrightStrings;
  private static String[][] wordTable;

  static {
    String s = "microedition.platform";
    String property;
    if ((property = System.getProperty("microedition.platform")) == null) {
      property = (new StringBuffer()).append("NULL from ").append(s).toString();
    }

    String s1 = property;
    short[] codes = new short[]{0, 56, 55, 52, 49, 52, 53, 53, 51, 54, 54, 0, 57, 57, 0, 0, 0, 49, 0, 50, 51, 56, 0, 55, 0, 50};

    sentinel = -999;
    // keyNames and keyBits pair by position and name the bits keyToMask produces; for example
    // CKEY_UP_BIT is 8196, the keypad-up bit 4 plus the d-pad-up bit 8192, CKEY_FIRE_BIT is 4128,
    // and CKEY_BACK_BIT is 1048576.
    String[] keyNames = new String[]{"CKEY_NUM0_BIT", "CKEY_NUM1_BIT", "CKEY_NUM2_BIT", "CKEY_NUM3_BIT", "CKEY_NUM4_BIT", "CKEY_NUM5_BIT", "CKEY_NUM6_BIT", "CKEY_NUM7_BIT", "CKEY_NUM8_BIT", "CKEY_NUM9_BIT", "CKEY_STAR_BIT", "CKEY_HASH_BIT", "CKEY_DPAD_FIRE_BIT", "CKEY_DPAD_UP_BIT", "CKEY_DPAD_RIGHT_BIT", "CKEY_DPAD_DOWN_BIT", "CKEY_DPAD_LEFT_BIT", "CKEY_LSOFT_BIT", "CKEY_RSOFT_BIT", "CKEY_MSOFT_BIT", "CKEY_BACK_BIT", "CKEY_CANCEL_BIT", "CKEY_SELECT_BIT", "CKEY_NUM_UP_BIT", "CKEY_NUM_RIGHT_BIT", "CKEY_NUM_DOWN_BIT", "CKEY_NUM_LEFT_BIT", "CKEY_NUM_FIRE_BIT", "CKEY_NUMBER_BIT", "CKEY_NUMPAD_BIT", "CKEY_DPAD_DIR_BIT", "CKEY_NUM_DIR_BIT", "CKEY_DIR_BIT", "CKEY_SOFT_BIT", "CKEY_NONE", "CKEY_ANY", "CKEY_UP_BIT", "CKEY_DOWN_BIT", "CKEY_LEFT_BIT", "CKEY_RIGHT_BIT", "CKEY_FIRE_BIT", "CKEY_FIRE_SELECT_BIT"};

    int[] keyBits = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 4, 64, 256, 16, 32, 1023, 4095, 122880, 340, 123220, 917504, 0, -1073741825, 8196, 33024, 65552, 16448, 4128, 4198432};

    portraitWarning = false;
    saveName = new String("game.save");
    debugFlag = false;

    byte[] blob = new byte[]{77, 84, 104, 100, 0, 0, 0, 6, 0, 1, 0, 2, 0, 120, 77, 84, 114, 107, 0, 0, 0, 25, 0, -1, 88, 4, 4, 2, 24, 8, 0, -1, 89, 2, 0, 0, 0, -1, 81, 3, 9, 39, -64, 0, -1, 47, 0, 77, 84, 114, 107, 0, 0, 0, 41, 0, -1, 33, 1, 0, 0, -64, 115, 0, -80, 7, 127, 0, -112, 66, 100, 0, 67, 100, 0, 69, 100, 0, 63, 100, 44, 63, 0, 0, 66, 0, 0, 67, 0, 0, 69, 0, 0, -1, 47, 0};
    AlertType[] alertTypes = new AlertType[]{AlertType.INFO, AlertType.WARNING, AlertType.ERROR, AlertType.ALARM, AlertType.CONFIRMATION};

    langIndex = 0;
    langCodes = new String[]{"en-GB"};
    copyrightStrings = new String[]{"(c) 2010", "Example Games", "www.examplegames.example", "v"};
    wordTable = new String[][]{{"ENGLISH"}, {"Loading"}, {"Game Suspended"}, {"Press Any Key"}, {"To Continue"}, {"Tap Screen"}, {"SELECT"}, {"EXIT"}};
  }

  /**
   * Binds the canvas and MIDlet into the statics and fixes the logical screen size: the real
   * canvas size unless GameConfig.sizeOverride supplies positive values, each axis on its own.
   * centerX is half the width, e.g. 120 for a 240 pixel wide screen. Finally creates the
   * DrawContext that paint() draws through.
   */
  public static final MainCanvas attach(MainCanvas canvas, MIDlet app) {
    instance = canvas;
    midlet = app;
    int heightOverride = -1;
    int widthOverride = -1;

    canvas.width = canvas.screenWidth();
    canvas.height = canvas.screenHeight();

    if (GameConfig.sizeOverride) {
      widthOverride = GameConfig.overrideWidth;
      heightOverride = GameConfig.overrideHeight;
    }

    if (widthOverride <= 0) {
      canvas.width = canvas.screenWidth();
    } else {
      canvas.width = widthOverride;
    }

    if (heightOverride <= 0) {
      canvas.height = canvas.screenHeight();
    } else {
      canvas.height = heightOverride;
    }

    canvas.centerX = canvas.width >> 1;

    System.gc();
    canvas.paintContext = new DrawContext(canvas);

    canvas.paused = false;
    return instance;
  }

  /**
   * super(false) keeps key events flowing to keyPressed and keyReleased, which the input model
   * relies on. Every font role starts at -1 and the select mask is 4128, the keypad-5 fire bit 32
   * plus the d-pad fire bit 4096.
   */
  public MainCanvas() {
    super(false);
    this.stateDeadline = 0L;
    this.messageText = null;
    this.dialogData = null;
    this.pendingUrl = null;
    this.paused = false;
    this.scrollEnabled = false;
    this.helpText = null;
    this.savedLangIndex = -1;
    this.centeredDraw = false;
    this.fontColors = null;
    this.fontCodes = null;
    this.fontSlots = null;
    this.imageCache = null;
    this.fontHandles = new int[6];

    for (int i = 0; i < 6; ++i) {
      this.fontHandles[i] = -1;
    }

    this.afterKeyState = 0;
    this.afterOtherState = 0;
    this.demoState = -1;
    this.outroDone = false;
    this.buySetupText = null;
    this.menuTitle = null;
    this.menuTexts = new String[32];
    this.menuCodes = new int[32];
    this.menuFlags = new int[32];
    this.menuValid = false;
    this.useSelectedCode = false;
    this.rightActionEnabled = true;
    this.selectMask = 4128;
    this.wrapDefault = true;
    this.wrapMenu = true;
    this.visibleRows = -1;
    this.keyRepeatReady = true;
    this.selectionFired = false;
    this.dialogCaption = null;
    this.dialogLines = null;
    this.counter = 0;
    this.rangeStart = 0;
    this.rangeEnd = 0;
    this.timedMode = false;
    this.timerStart = 0L;
    this.tickStep = 1;
    this.timerDelay = 2000;
    this.historyCount = 0;
    this.historyIndex = 0;
    this.historyDirty = false;
    this.soundOn = true;
    this.soundDefault = true;
    this.soundStarted = false;
    this.imageObjects = null;
    this.soundPlayer = null;
    this.spareFlag1 = true;
    this.idle = false;
    this.pendingTrack = -1;
    this.spareFlag2 = false;
    this.setFullScreenMode(true);
    System.out.println((new StringBuffer()).append("screen width: ").append(super.getWidth()).append(", screen height: ").append(super.getHeight()).toString());
    System.gc();
  }

  static final MIDlet getMidlet() {
    return midlet;
  }

  /**
   * Links a view to the live canvas and lets it attach itself; does nothing before attach().
   */
  public static final void setScene(GameView view) {
    if (instance == null) {
      return;
    }

    instance.scene = view;
    instance.scene.attach(instance);
  }

  protected final void setResourcePaths(String[] paths) {
    this.resourcePaths = paths;
  }

  /**
   * Drops the graphics, scene and instance references; after this paint() returns without drawing.
   */
  public static final void release() {
    if (instance != null) {
      if (instance.paintContext != null) {
        instance.paintContext.graphics = null;
      }

      instance.paintContext = null;
      instance.scene = null;
      instance = null;
    }
  }

  /**
   * Opens pendingUrl, set when the buy screen exits through state 20, through the platform before
   * destroying the MIDlet; a failed request still exits.
   */
  private void exitApp() {
    if (this.pendingUrl != null) {
      try {
        midlet.platformRequest(this.pendingUrl);
      } catch (Exception ex) {
      }
    }

    release();
    midlet.notifyDestroyed();
  }

  private static String readAppProperty(String key, String fallback) {
    return midlet.getAppProperty(key);
  }

  /**
   * synchronized so two concurrent start() calls cannot create two loop threads.
   */
  public final synchronized void start() {
    Display.getDisplay(midlet).setCurrent(this);
    if (gameThread == null) {
      gameThread = new Thread(this);
    }

    if (!gameThread.isAlive()) {
      gameThread.start();
    }

  }

  /**
   * One iteration per frame while running is set: update the frame-time average, merge input,
   * advance the state, repaint, then sleep.
   */
  public final void run() {
    if (instance == null) {
      return;
    }

    do {
      ++this.frameCount;
      long currentTimeMillis = System.currentTimeMillis();
      if (this.lastTickTime > 0L) {
        // Weights of 29/40 for the old value and 10/40 for the new gap, e.g. old 66 and a 100 ms
        // gap give (1914 + 1000) / 40 = 72; for steady frames of d ms it settles at 10d/11, about
        // 60 for 66 ms frames.
        this.avgFrameTime = (this.avgFrameTime * 29L + 10L * (currentTimeMillis - this.lastTickTime)) / 40L;
        if (this.avgFrameTime == 0L) {
          this.avgFrameTime = 1L;
        }
      }

      this.lastTickTime = currentTimeMillis;
      // opposite directions cancel each other out
      if ((this.pendingPressed & 8196) > 0) {
        // 8196 is both up bits, keypad 4 and d-pad 8192; -33025 is ~33024, so the down bits 256
        // and 32768 drop out of heldKeys.
        this.heldKeys &= -33025;
      }

      if ((this.pendingPressed & 33024) > 0) {
        // A new down press (33024) clears both up bits through ~8196.
        this.heldKeys &= -8197;
      }

      if ((this.pendingPressed & 65552) > 0) {
        // A new left press (65552, bits 16 and 65536) clears both right bits through ~16448.
        this.heldKeys &= -16449;
      }

      if ((this.pendingPressed & 16448) > 0) {
        // A new right press (16448, bits 64 and 16384) clears both left bits through ~65552.
        this.heldKeys &= -65553;
      }

      // Snapshot taken before the merge so pressedKeys below holds only bits that were not already
      // down.
      this.prevHeldKeys = this.heldKeys;
      // Taken and cleared under the lock that keyPressed and keyReleased hold, so no key is lost.
      synchronized (this) {
        this.heldKeys |= this.pendingPressed;
        // Edge detection: a key held across frames counts as pressed for one frame only, e.g. fire
        // arriving with held 0 gives pressed 4096, and the next frame with held and prev both 4096
        // gives 0.
        this.pressedKeys = this.heldKeys & ~this.prevHeldKeys;
        // Releases are applied after the edge is taken, so a press and release that land within
        // the same frame still count as one press.
        this.heldKeys &= ~this.pendingReleased;
        this.pendingPressed = 0;
        this.pendingReleased = 0;
      }
      if (!this.paused) {
        this.stateTime = System.currentTimeMillis() - this.pausedDuration;
        // The first frame enters state 1, which also sets the 2000 ms splash deadline.
        if (this.currentState == 0) {
          this.setState(1);
        }

        if (this.currentState < 1000) {
          int state = this.currentState;
          switch (state) {
            case 1:
              MainCanvas canvas;
              int next;
              // Init work is spread over frames, one step per call, so the splash loaded at step 1
              // can paint before the heavier setup: step 0 makes 32 image slots, step 1 loads
              // resourcePaths[0] into slot 0, step 2 waits a frame, step 3 builds fonts, layout
              // and the sound player and reads settings.
              if ((canvas = instance).initStep == 0) {
                canvas.imageObjects = new Object[32];

                for (int k = 0; k < 32; ++k) {
                  canvas.imageObjects[k] = null;
                }

                canvas.initStep++;
                next = 1;
              } else if (canvas.initStep == 1) {
                canvas.loadImageSlot(0, 0);
                canvas.dirty = true;
                canvas.initStep++;
                next = 1;
              } else if (canvas.initStep == 2) {
                canvas.initStep++;
                next = 1;
              } else {
                if (canvas.initStep == 3) {
                  canvas.fontColors = new int[16];
                  canvas.fontSlots = new Font[16];
                  canvas.fontCodes = new int[16];

                  int k;
                  for (k = 0; k < 16; ++k) {
                    canvas.fontCodes[k] = 0;
                    canvas.fontColors[k] = 0;
                    canvas.fontSlots[k] = null;
                  }

                  canvas.initLayout();
                  canvas.soundPlayer = new SoundPlayer();
                  canvas.soundFlags = new int[24];
                  canvas.soundNames = new String[24];

                  for (k = 0; k < 24; ++k) {
                    canvas.soundNames[k] = null;
                  }

                  // Stops anything playing and empties all 24 player slots before any sound is
                  // queued.
                  if (canvas.soundPlayer != null) {
                    canvas.soundPlayer.stopAll();
                    SoundPlayer player = canvas.soundPlayer;

                    for (k = 0; k < 24; ++k) {
                      player.players[k] = null;
                    }

                    player.currentPriority = -1;
                  }

                  byte[] data;
                  // Setting 0 is the 3-byte record written by setSound, byte 1 sound on and byte 2
                  // the default flag; with no store yet sound starts on.
                  if ((data = loadRecord(0)) == null) {
                    canvas.soundOn = true;
                    canvas.soundDefault = false;
                  } else {
                    canvas.soundOn = data[1] > 0;
                    canvas.soundDefault = data[2] > 0;
                  }

                  canvas.initStep++;
                }

                next = 0;
              }

              // Only after the last step does the scene get onEnter, and then state 2 holds the
              // splash until the deadline from state 1 passes.
              if (next == 0) {
                instance.scene.onEnter();
                this.setState(2);
              }
              break;
            case 2:
              // State 2 sets no deadline of its own, so the splash lasts 2000 ms from entering
              // state 1, init frames included.
              if (this.stateTime >= this.stateDeadline) {
                this.setState(3);
              }
              break;
            case 3:
            case 9:
            case 11:
            case 16:
            case 17:
            case 20:
            case 22:
            default:
              break;
            case 4:
              if (this.stateTime >= this.stateDeadline) {
                this.setState(5);
              }
              break;
            case 5:
              if (this.stateTime >= this.stateDeadline) {
                this.setState(6);
              }

              // scrollEnabled turns on for the last 1000 ms before the deadline.
              if (this.stateTime >= this.stateDeadline - 1000L) {
                this.scrollEnabled = true;
                this.dirty = true;
              }
              break;
            case 6:
              if (this.stateTime >= this.stateDeadline) {
                this.setState(7);
              }
              break;
            case 7:
              if (this.stateTime >= this.stateDeadline) {
                this.setState(8);
              }
              break;
            case 8:
              this.updateMenu();
              break;
            case 10:
              this.updateScroll();
              break;
            case 12:
              // Message screen: the left soft key leads to afterKeyState, the right one to
              // afterOtherState; the first right press also starts sound, since playTrack does
              // nothing until soundStarted is set.
              if (this.testFlag(131072)) {
                this.setState(this.afterKeyState);
              }

              if (this.testFlag(262144)) {
                this.setState(this.afterOtherState);
                if (!this.soundStarted) {
                  this.soundStarted = true;
                  this.setSound(this.soundOn);
                }
              }
              break;
            case 13:
            case 14:
              this.updateScroll();
              break;
            case 15:
              // Demo text screens share checkTimers with different next states: the scene's menu
              // state 0 from 15, state 21 from 18 and state 22 from 19.
              this.checkTimers(this.scene.getMenuState(0));
              break;
            case 18:
              this.checkTimers(21);
              break;
            case 19:
              this.checkTimers(22);
              break;
            case 21:
              if (this.stateTime >= this.stateDeadline) {
                this.setState(22);
              }
          }
        } else {
          // From 1000 upward the scene owns the per-frame logic.
          this.scene.tick(this.currentState);
        }

        // Drops bits for keys released on the event thread after the merge block, so such a key
        // does not stay pressed into the next frame.
        this.pressedKeys &= ~this.pendingReleased;
      }

      // serviceRepaints blocks until paint() has run, so drawing finishes before the sleep and
      // never overlaps the next update.
      if (this.repaintEnabled) {
        this.repaint();
        this.serviceRepaints();
      }

      // When GameConfig.fixedSleep is set, the loop uses a fixed sleep (20 ms by default).
      // Otherwise it sleeps only enough to make each frame last at least 66 ms, about 15 frames
      // per second.
      if (GameConfig.fixedSleep) {
        int sleepMs = 20;
        if (GameConfig.fixedSleepMs > 0) {
          sleepMs = GameConfig.fixedSleepMs;
        }

        try {
          Thread.yield();
          Thread.yield();
          Thread.sleep(sleepMs);
          Thread.yield();
          Thread.yield();
        } catch (Exception ex) {
        }
      } else {
        long elapsed;
        // For example 40 ms of work leaves a 26 ms sleep; frames longer than 66 ms run back to
        // back.
        if ((elapsed = System.currentTimeMillis() - this.lastSleepTime) < 66L) {
          try {
            Thread.sleep(66L - elapsed);
            Thread.yield();
          } catch (Exception ex) {
          }
        }

        this.lastSleepTime = System.currentTimeMillis();
      }
    } while(this.running);

  }

  public static void collectGarbage() {
    System.gc();
  }

  public final void countIdle() {
    if (!GameConfig.noIdleCount) {
      ++this.idleCounter;
    }

  }

  /**
   * Pauses only from state 8 on and only once: stops sound, parks the soft keys and clears every
   * key and pointer value so nothing held before the pause fires after it. A full repaint is
   * always requested, which draws the pause screen when paused.
   */
  public final void hideNotify() {
    if (this.currentState >= 8 && !this.paused) {
      this.stopSound();
      if (!this.paused) {
        this.savedLeftCmd = this.leftCmd;
        this.savedRightCmd = this.rightCmd;
      }

      // Called while paused is still false, so it hides the visible labels rather than overwriting
      // the saved pair that resume() restores.
      this.setPendingSoftKeys(-1, -1);
      this.paused = true;
      this.pauseStartTime = System.currentTimeMillis();
      this.pendingReleased = 0;
      this.pendingPressed = 0;
      this.prevHeldKeys = 0;
      this.pressedKeys = 0;
      this.heldKeys = 0;
      this.pointerX = -1;
      this.pointerY = -1;
      this.releasedX = -1;
      this.releasedY = -1;
      this.pointerHeld = false;
      // Before state 4, the language index is parked in savedLangIndex and reset to 0.
      if (this.currentState <= 3) {
        this.savedLangIndex = langIndex;
        langIndex = 0;
      }
    }

    this.repaintEnabled = true;
    this.forceRedraw = true;
    this.dirty = true;
  }

  public final void showNotify() {
  }

  // GameCanvas's constructor asks for the size before attach() sets these fields.
  public final int getWidth() {
    return this.width > 0 ? this.width : super.getWidth();
  }

  public final int getHeight() {
    return this.height > 0 ? this.height : super.getHeight();
  }

  public final int getCenterX() {
    return this.centerX;
  }

  public final void markDirty() {
    this.dirty = true;
  }

  /**
   * Three paths: the portrait warning when a portrait-only build is turned sideways, the pause
   * screen, or, when dirty, the current state's content; soft-key labels are then drawn on top
   * from state 2 upward.
   */
  public final void paint(Graphics graphics) {
    if (instance == null) {
      return;
    }

    if (GameConfig.pauseOnPaintGap) {
      int elapsed;
      // If paint calls are further apart than GameConfig.paintGapMs ms, the canvas treats the
      // gap as having been hidden and pauses.
      if (this.lastPaintTime != -1L && (elapsed = (int)(System.currentTimeMillis() - this.lastPaintTime)) > GameConfig.paintGapMs) {
        this.hideNotify();
      }

      this.lastPaintTime = System.currentTimeMillis();
    }

    // The warning replaces all game drawing; anchor 20 is TOP | LEFT and every line starts a
    // quarter of the way across.
    if (GameConfig.portraitOnly && GameConfig.portraitOnlyEnabled && super.getWidth() > super.getHeight()) {
      graphics.setColor(0);
      graphics.setClip(0, 0, super.getWidth(), super.getHeight());
      graphics.fillRect(0, 0, super.getWidth(), super.getHeight());
      int lineHeight = graphics.getFont().getHeight();
      String langList = midlet.getAppProperty("C2M-LangList");
      graphics.setColor(16777215);
      // portraitWarning is set on entering state 4, once the language is known, so from then on a
      // single line is chosen by langCodes[0]; before that every language listed in the
      // C2M-LangList attribute gets its own line.
      if (portraitWarning) {
        String lang = langCodes[0];
        String message = "Please return to Portrait mode";
        if (lang.indexOf("en-") >= 0) {
          message = "Please return to Portrait mode";
        } else if (lang.indexOf("fr-") >= 0) {
          message = "R\u00e9orientez l\u00b4\u00e9cran s\u00b4il vous pla\u00eet";
        } else if (lang.indexOf("it-") >= 0) {
          message = "Riposiziona Schermo";
        } else if (lang.indexOf("de-") >= 0) {
          message = "Bitte richte Display neu aus";
        } else if (lang.indexOf("es-") >= 0) {
          message = "Reorienta la pantalla del m\u00f3vil";
        }

        graphics.drawString(message, super.getWidth() >> 2, super.getHeight() >> 1, 20);
        return;
      }

      if (langList != null) {
        // Starts two and a half lines above the middle so up to five lines sit around it, e.g.
        // height 240 and line height 16 give 120 - 32 - 8 = 80.
        int lineY = (super.getHeight() >> 1) - (lineHeight << 1) - (lineHeight >> 1);
        if (langList.indexOf("en-") >= 0) {
          graphics.drawString("Please return to Portrait mode", super.getWidth() >> 2, lineY, 20);
          lineY += lineHeight;
        }

        if (langList.indexOf("fr-") >= 0) {
          graphics.drawString("R\u00e9orientez l\u00b4\u00e9cran s\u00b4il vous pla\u00eet", super.getWidth() >> 2, lineY, 20);
          lineY += lineHeight;
        }

        if (langList.indexOf("it-IT") >= 0) {
          graphics.drawString("Riposiziona Schermo", super.getWidth() >> 2, lineY, 20);
          lineY += lineHeight;
        }

        if (langList.indexOf("de-") >= 0) {
          graphics.drawString("Bitte richte Display neu aus", super.getWidth() >> 2, lineY, 20);
          lineY += lineHeight;
        }

        if (langList.indexOf("es-") >= 0) {
          graphics.drawString("Reorienta la pantalla del m\u00f3vil", super.getWidth() >> 2, lineY, 20);
        }

        return;
      }

      if (langList == null) {
        graphics.drawString("Please return to Portrait mode", super.getWidth() >> 2, (super.getHeight() >> 1) - (lineHeight << 1) - (lineHeight >> 1), 20);
        graphics.drawString("Rorientez lcran sil vous plat", super.getWidth() >> 2, (super.getHeight() >> 1) - lineHeight - (lineHeight >> 1), 20);
        graphics.drawString("Riposiziona Schermo", super.getWidth() >> 2, (super.getHeight() >> 1) - (lineHeight >> 1), 20);
        graphics.drawString("Bitte richte Display neu aus", super.getWidth() >> 2, (super.getHeight() >> 1) + lineHeight - (lineHeight >> 1), 20);
        graphics.drawString("Reorienta la pantalla del mvil", super.getWidth() >> 2, (super.getHeight() >> 1) + (lineHeight << 1) - (lineHeight >> 1), 20);
      }
    } else {
      DrawContext ctx = this.paintContext;
      ctx.graphics = graphics;
      int state = this.currentState;
      // The pause screen: the scene draws layer -1 behind words 6, 7 and 8, which are wordTable
      // rows 2 to 4, the suspended notice and the two continue lines.
      if (this.paused) {
        String line1 = getWordText(6);
        String line2 = getWordText(7);
        String line3 = getWordText(8);
        this.scene.drawLayer(ctx, -1);
        int fontId;
        // Font role 4 is loaded on demand here, in white, when no font was assigned to it yet.
        if ((fontId = this.fontHandles[4]) < 0) {
          fontId = this.fontHandles[4] = this.loadFont(4, 1879048721, 16777215);
        }

        int lineH = this.getFontHeight(fontId);
        int y;
        // Raises the block one pixel at a time until four line heights fit below y or y reaches 0.
        for (y = this.centerX - (lineH << 1); y + (lineH << 2) > this.height && y > 0; --y) {
        }

        // With no room left, the third line is dropped and the other two move down a line.
        if (y < 0) {
          line3 = null;
          y += lineH;
        }

        this.drawText(ctx, fontId, line1, this.centerX, y, 17);
        this.drawText(ctx, fontId, line2, this.centerX, y + (lineH << 1), 17);
        if (line3 != null) {
          this.drawText(ctx, fontId, line3, this.centerX, y + lineH * 3, 17);
        }
      } else if (this.dirty) {
        if (state < 1000) {
          this.paintContext.setClip(0, 0, this.width, this.height);
          switch (state) {
            case 1:
            case 2:
              ctx.setColor(this.scene.backgroundColor(2));
              this.paintContext.fillRect(0, 0, this.width, this.height);
              this.drawCenteredImage(ctx, 0);
              break;
            case 3:
            case 9:
            case 11:
            case 16:
            case 17:
            case 20:
            default:
              break;
            case 4:
              this.scene.drawLayer(ctx, 4);
              this.drawCenteredImage(ctx, 0);
              break;
            case 5:
              this.scene.drawLayer(ctx, 5);
              int fontId;
              if ((fontId = this.fontHandles[4]) >= 0) {
                int lineH = this.getFontHeight(fontId);
                // The text area lies between the top label strip and an equal strip at the bottom,
                // cut to whole lines, e.g. height 320, label bottom 18 and line height 15 give 15
                // * (280 / 15) = 270.
                int top = this.getLabelBottomY() + 2;
                int areaH = lineH * ((this.height - (this.getLabelBottomY() << 1) - 4) / lineH);
                ctx.setClip(0, top, this.width, areaH);
                int totalH = this.linesHeight(fontId, this.dialogData, 0);
                int scrollIdx = 0;
                // Long text jumps forward by one page once scrollEnabled turns on.
                if (totalH > areaH && this.scrollEnabled) {
                  scrollIdx = areaH / lineH;
                }

                this.drawLines(ctx, fontId, this.dialogData, this.centerX, top, areaH, 17, scrollIdx);
              }
              break;
            case 6:
              this.scene.drawLayer(ctx, 6);
              this.drawCenteredImage(ctx, 0);
              break;
            case 7:
              this.scene.drawLayer(ctx, 7);
              this.drawCenteredImage(ctx, 0);
              break;
            case 8:
              this.scene.drawLayer(ctx, 8);
              this.scene.drawMenu(ctx);
              break;
            case 10:
              this.scene.drawLayer(ctx, 10);
              this.scene.drawTextScreen(ctx);
              break;
            case 12:
              this.scene.drawLayer(ctx, 12);
              this.scene.drawMessage(ctx);
              break;
            case 13:
            case 14:
              this.scene.drawLayer(ctx, state);
              this.scene.drawTextScreen(ctx);
              break;
            case 15:
            case 18:
              this.scene.drawDemoText(ctx);
              break;
            case 19:
            case 21:
              ctx.setColor(this.scene.backgroundColor(state));
              this.paintContext.fillRect(0, 0, this.width, this.height);
              this.drawCenteredImage(ctx, 0);
              if (state == 21 || state == 19 && !this.outroDone) {
                int textColor = this.scene.backgroundColor(21) == 0 ? 16777215 : 0;
                Graphics gfx = ctx.graphics;
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                gfx.setFont(font);
                gfx.setColor(textColor);
                int fontHeight = font.getHeight();
                gfx.drawString(getWordText(0), this.centerX, 1, 17);
                gfx.drawString(getWordText(1), this.centerX, fontHeight + 1, 17);
                if (this.leftCmd != -1 || this.rightCmd != -1) {
                  this.getLabelBottomY();
                }
              }
          }
        } else {
          // Scene-owned states draw themselves; the demo tag is added on the scene's menu state 0
          // when isFullVersion() is true.
          this.scene.drawState(state, ctx, this.forceRedraw);
          if (this.isFullVersion() && this.scene.getMenuState(0) == this.currentState) {
            this.scene.drawDemoTag(ctx);
          }
        }
      }

      // Cleared even on the pause path, so the next frame redraws only if something sets them
      // again.
      this.dirty = false;
      this.forceRedraw = false;
      if (this.currentState > 1) {
        graphics.setClip(0, 0, this.width, this.height);
        // Labels show while their countdown runs or is unlimited, unless labelTop has pushed them
        // more than one label height below the screen.
        if ((this.ticksRemaining == -1 || this.ticksRemaining > 0) && this.labelTop >= -this.getFontHeight(this.fontHandles[2])) {
          if (!isExitState(this.currentState)) {
            this.scene.drawBackground(ctx);
          }

          // barY is the bottom edge of both labels.
          int barY = this.height - this.labelTop;
          ctx.setClip(0, 0, this.width, this.height);
          if (this.leftCmd != -1) {
            // 32 is BOTTOM; with labelAlign 4 the left label is LEFT-anchored and the right one
            // RIGHT-anchored at width minus labelOffset, otherwise both are HCENTER-anchored at
            // those x values.
            this.drawLabel(ctx, this.leftCmd, this.labelOffset + 8, barY, 32 | (this.labelAlign == 4 ? 4 : 1), false);
          }

          if (this.rightCmd != -1) {
            this.drawLabel(ctx, this.rightCmd, this.width - this.labelOffset, barY, 32 | (this.labelAlign == 4 ? 8 : 1), true);
          }
        }

        // The countdown runs per painted frame, so timeoutTicks is a frame count.
        if (this.ticksRemaining > 0) {
          --this.ticksRemaining;
        }
      }

      if (GameConfig.crashOnPaint) {
        ((Graphics)null).drawImage(null, 0, 0, 0);
      }

    }
  }

  /**
   * True if any bit of flag went down this frame. A key stays pressed for the rest of the frame,
   * so several callers may test the same key until clearFlags consumes it; a hit also marks the
   * screen dirty.
   */
  public final boolean testFlag(int flag) {
    boolean set = (this.pressedKeys & flag) > 0;
    if (this.keyEventsEnabled && set) {
      this.dirty = true;
    }

    return set;
  }

  /**
   * Removes bits from both masks so later tests this frame, and the held state, no longer see the
   * key.
   */
  public final void clearFlags(int flags) {
    this.pressedKeys &= ~flags;
    this.heldKeys &= ~flags;
  }

  /**
   * Maps a key code to one bit: soft and fire codes first, then game actions, where a digit key
   * maps to the keypad bits (up 4, left 16, fire 32, right 64, down 256) and any other key to the
   * d-pad bits (8192, 65536, 4096, 16384, 32768). Then star, hash, plain digits and the two extra
   * codes; 0 for anything else.
   */
  private int keyToMask(int keyCode) {
    int result;
    // Soft-key codes match in either sign and also as -6 and -7, giving 131072 for left and 262144
    // for right; the fire code gives 524288.
    if ((result = keyCode == this.softLeftCode || keyCode == -this.softLeftCode || keyCode == -6 ? 131072 : (keyCode == this.softRightCode || keyCode == -this.softRightCode || keyCode == -7 ? 262144 : (keyCode == this.fireCode || keyCode == -this.fireCode ? 524288 : 0))) != 0) {
      return result;
    } else {
      int gameBits;
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
        switch (this.getGameAction(keyCode)) {
          case UP:
            gameBits = 4;
            break;
          case LEFT:
            gameBits = 16;
            break;
          case 3:
          case 4:
          case 7:
          default:
            gameBits = 0;
            break;
          case RIGHT:
            gameBits = 64;
            break;
          case DOWN:
            gameBits = 256;
            break;
          case FIRE:
            gameBits = 32;
        }
      } else {
        switch (this.getGameAction(keyCode)) {
          case UP:
            gameBits = 8192;
            break;
          case LEFT:
            gameBits = 65536;
            break;
          case 3:
          case 4:
          case 7:
          default:
            gameBits = 0;
            break;
          case RIGHT:
            gameBits = 16384;
            break;
          case DOWN:
            gameBits = 32768;
            break;
          case FIRE:
            gameBits = 4096;
        }
      }

      if (gameBits != 0) {
        return gameBits;
      } else if (keyCode == this.starKey) {
        return 1024;
      } else if (keyCode == this.hashKey) {
        return 2048;
      } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
        // Digits not mapped to a direction, e.g. KEY_NUM7 gives 1 << 7 = 128. The keypad direction
        // bits above agree with this, e.g. key 2 as UP gives 4 = 1 << 2.
        return 1 << keyCode - KEY_NUM0;
      } else if (keyCode == this.upCode) {
        return 2097152;
      } else if (keyCode == this.downCode) {
        return 2097152;
      } else {
        return 0;
      }
    }
  }

  /**
   * Runs on the event thread and shares the object lock with the merge in run(). While paused the
   * key only resumes the game and is not recorded.
   */
  protected final synchronized void keyPressed(int keyCode) {
    if (this.paused) {
      this.resume();
    } else {
      int mask = this.keyToMask(keyCode);
      // The mask is computed first, but code -10 is dropped before anything is recorded.
      if (keyCode == -10) {
        return;
      }

      System.out.println("nav key: " + mask + ": " + keyCode);
      // The same opposite-direction rule as in run(), applied to presses still waiting, so
      // pressing down after up before the next frame keeps only down.
      if ((mask & 8196) > 0) {
        this.pendingPressed &= -33025;
      }

      if ((mask & 33024) > 0) {
        this.pendingPressed &= -8197;
      }

      if ((mask & 65552) > 0) {
        this.pendingPressed &= -16449;
      }

      if ((mask & 16448) > 0) {
        this.pendingPressed &= -65553;
      }

      this.pendingPressed |= mask;
    }
  }

  /**
   * Releases are collected here and applied after the next frame's press edge.
   */
  protected final synchronized void keyReleased(int keyCode) {
    if (keyCode == -10) {
      return;
    }

    this.pendingReleased |= this.keyToMask(keyCode);
  }

  /**
   * Also restarts the running countdown so the current labels get the new lifetime.
   */
  public final void setTimeoutTicks(int ticks) {
    if (ticks != -1) {
      this.timeoutTicks = ticks * 15 / 15;
    } else {
      this.timeoutTicks = -1;
    }

    this.ticksRemaining = this.timeoutTicks;
  }

  /**
   * While paused the pair is stored for resume() so the pause screen keeps no labels; otherwise it
   * shows at once, restarts the label countdown and requests a repaint.
   */
  public final void setPendingSoftKeys(int left, int right) {
    if (this.paused) {
      this.savedLeftCmd = left;
      this.savedRightCmd = right;
    } else {
      this.leftCmd = left;
      this.rightCmd = right;
      this.ticksRemaining = this.timeoutTicks;
      this.dirty = true;
    }
  }

  /**
   * -99 makes drawLabel use these strings for both sides.
   */
  public final void setLabelTexts(String left, String right) {
    this.labelLeftText = left;
    this.labelRightText = right;
    this.setPendingSoftKeys(-99, -99);
  }

  public final int getLeftCmd() {
    return this.leftCmd;
  }

  public final int getRightCmd() {
    return this.rightCmd;
  }

  public final void setLabelOffset(int offset) {
    this.labelOffset = offset;
  }

  /**
   * Only 1 (HCENTER) is kept; anything else becomes 4, which paint turns into left and right
   * alignment.
   */
  public final void setLabelAlign(int align) {
    if (align != 1) {
      align = 4;
    }

    this.labelAlign = align;
  }

  private void initLayout() {
    this.labelTop = 1;
    this.labelOffset = 2;
    this.setLabelAlign(4);
  }

  /**
   * Bottom y of the top label strip; with no label font role, getFontHeight(-1) is 0 and the
   * result is labelTop + 1.
   */
  public final int getLabelBottomY() {
    return this.labelTop + this.getFontHeight(this.fontHandles[2]) + 1;
  }

  /**
   * Picks free text for -99 or word index + 10, so command 3 shows word 13, and draws it with font
   * role 2, or with labelFont and labelColor when that role is -1, as the outro sets it.
   */
  private void drawLabel(DrawContext ctx, int index, int x, int y, int align, boolean right) {
    String text;
    if (index == -99) {
      if (right) {
        text = this.labelRightText;
      } else {
        text = this.labelLeftText;
      }
    } else {
      text = getWordText(index + 10);
    }

    int fontId;
    if ((fontId = this.fontHandles[2]) >= 0) {
      this.drawText(ctx, fontId, text, x, y, align);
    } else {
      ctx.setColor(this.labelColor);
      ctx.graphics.setFont(this.labelFont);
      // Align 3 is HCENTER | VCENTER, which drawString rejects, so the text is raised half its
      // height and drawn TOP | HCENTER.
      if (align == 3) {
        y -= this.labelFont.getHeight() >> 1;
        align = 17;
      }

      ctx.graphics.drawString(text, x, y, align);
    }
  }

  /**
   * A tap while paused only resumes; otherwise pointerX, pointerY and pointerHeld describe the
   * contact for updateMenu.
   */
  public final void pointerPressed(int x, int y) {
    if (this.paused) {
      this.resume();
    } else {
      y += 55;
      System.out.println("pointerpress: " + x + ", " + y);
      this.pointerHeld = true;
      this.pointerX = x;
      this.pointerY = y;
    }
  }

  public final void pointerDragged(int x, int y) {
    y += 55;
    this.pointerX = x;
    this.pointerY = y;
    this.pointerHeld = true;
  }

  /**
   * Clears the live position and keeps where the contact ended in releasedX and releasedY.
   */
  public final void pointerReleased(int x, int y) {
    y += 55;
    this.pointerY = -1;
    this.pointerX = -1;
    this.releasedX = x;
    this.releasedY = y;
    this.pointerHeld = false;
  }

  public final void onPointerRange(int x, int y, int w, int h, int code) {
  }

  public final boolean canSkip(int key) {
    return false;
  }

  /**
   * Runs three phases in fixed order: leave actions for currentState, a menu history record, then
   * enter actions for the new state. Enter actions may call setState again (3 to 4, 5 to 6, 9 to
   * 1000, 20 to 22), chaining through states in one call; the outer call's remaining steps run
   * after the nested one returns.
   */
  public final void setState(int state) {
    if (this.currentState < 1000) {
      this.keyEventsEnabled = true;
      switch (this.currentState) {
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
          // Leaving a splash, logo or outro screen frees image slot 0.
          this.clearAllImages(0);
          break;
        case 3:
          // Entering 3 immediately enters 4, so this leave step loads the language file right
          // after the splash.
          loadBabble("/language", 0);
          break;
        case 8:
          // Leaving the sound prompt: the first item (word 43) turns sound on, anything else off,
          // and the menu is cleared for the next screen.
          if (this.getSelectedCode() == 43) {
            this.setSound(true);
          } else {
            this.setSound(false);
          }

          this.resetMenu();
          break;
        case 16:
        case 19:
        case 21:
          this.clearAllImages(0);
          break;
        default:
          break;
      }
    } else {
      // Scene states get the old and new state before the change is made.
      this.scene.onEvent(this.currentState, state);
    }

    // historyDirty is set only by updateSelection, so only states that built a menu are recorded,
    // and only after allocHistory was called.
    if (this.historyDirty) {
      int current = this.currentState;
      if (this.historyCount > 0 && this.selectedIndex != -1) {
        int historyPos;
        // A state already in the history is rewritten in place and entries after it are dropped,
        // e.g. history [10, 15] with index 2, leaving 10 again, writes slot 0 and ends with index
        // 1.
        if ((historyPos = this.indexOfHistory(current)) != -1) {
          this.historyIndex = historyPos;
        }

        // drop the oldest entry when the history is full
        if (this.historyIndex == this.historyCount) {
          // Shifts every entry down one so the newest can go in the last slot.
          for (int k = 1; k < this.historyCount; ++k) {
            this.historyScenes[k - 1] = this.historyScenes[k];
            this.historySelections[k - 1] = this.historySelections[k];
            this.historyCodes[k - 1] = this.historyCodes[k];
          }

          --this.historyIndex;
        }

        this.historyScenes[this.historyIndex] = current;
        this.historySelections[this.historyIndex] = this.selectedIndex;
        this.historyCodes[this.historyIndex] = this.getSelectedCode();
        ++this.historyIndex;
      }
    }

    this.historyDirty = false;
    this.prevState = this.currentState;
    this.currentState = state;

    if (state < 1000) {
      switch (this.currentState) {
        case 1:
          this.soundStarted = false;
          this.setPendingSoftKeys(-1, -1);
          // Splash deadline, 2000 ms from now; state 2 waits on it.
          this.stateDeadline = this.stateTime + 2000L;
          break;
        case 3:
          this.setState(4);
          break;
        case 4:
          portraitWarning = true;
          // Each optional logo screen is skipped when its resourcePaths entry is null.
          if (this.resourcePaths[1] != null) {
            this.loadImageSlot(0, 1);
            this.setPendingSoftKeys(-1, -1);
            this.stateDeadline = this.stateTime + 2000L;
            break;
          }

          this.setState(5);
          break;
        case 5:
          this.messageText = null;
          this.setState(6);
          break;
        case 6:
          if (this.resourcePaths[2] != null) {
            this.loadImageSlot(0, 2);
            this.setPendingSoftKeys(-1, -1);
            this.stateDeadline = this.stateTime + 2000L;
            break;
          }

          this.setState(7);
          break;
        case 7:
          this.loadImageSlot(0, 3);
          this.setPendingSoftKeys(-1, -1);
          this.stateDeadline = this.stateTime + 2000L;
          break;
        case 8:
          int index;
          // The sound prompt: title word 42 and items 43 and 44, both leading to 9, with the
          // cursor preset to match the current sound setting.
          this.showMenuSimple(42, 0, -1, 9, 0, true, false, 4128);
          this.addItem(43, 9);
          this.addItem(44, 9);
          index = this.soundOn ? 0 : 1;
          if (index >= 0 && index < this.menuCount && this.menuCodes[index] > 0) {
            this.selectedIndex = index;
            this.updateSelection();
          }

          this.refreshMenu();
          break;
        case 9:
          this.soundStarted = true;
          // Past the prompt the scene takes over at state 1000.
          this.setState(1000);
          break;
        case 10:
          if (this.helpText == null) {
            String name = midlet.getAppProperty("MIDlet-Name");
            String version = midlet.getAppProperty("MIDlet-Version");
            String vendor = midlet.getAppProperty("MIDlet-Vendor");
            String demoTag = this.isFullVersion() ? "demo" : "";
            this.helpText = (new StringBuffer()).append(name).append("\n\n")
                .append(getWordText(3)).append(" ").append(version).append(" ").append(demoTag).append("\n\n")
                .append(getWordText(47)).append("\n").append(vendor).append("\n")
                .append(getWordText(2)).append("\n\n")
                .append(getWordText(48)).append("\n\n")
                .append(getWordText(0)).append(" ")
                .append(getWordText(1)).toString();
            String summary;
            if ((summary = this.scene.getSummary()) != null) {
              this.helpText = (new StringBuffer()).append(this.helpText).append("\n\n").append(summary).toString();
            }
          }

          this.showTextChoice(getWordText(49), this.helpText, -1, 2, 0, this.scene.getMenuState(0), true, 0, true);
          break;
        case 11:
          // A toggle state: flips sound and goes straight on to the scene's menu state 1.
          this.setSound(!this.soundOn);
          this.setState(this.scene.getMenuState(1));
          break;
        case 13:
          String demoText;
          if ((demoText = this.getLabel(false)) == null) {
            demoText = getWordText(60);
          }

          this.showTextChoice(demoText, getWordText(36), -1, 2, 0, this.scene.getMenuState(2), true, 0, false);
          break;
        case 14:
          this.showDialog(61, 37, -1, 2, 0, this.scene.getMenuState(2), true, 0, false);
          break;
        case 15:
          this.demoInit(false);
          break;
        case 16:
          // Left leads to 20 and the buy URL, right back to the scene's menu state 0.
          this.setMessage(getWordText(46), 20, this.scene.getMenuState(0));
          break;
        case 17:
          try {
            System.out.println("Entering exit start...");
            this.stopSound();
            this.soundStarted = false;
            // Left goes to 18 when isFullVersion() is true and to 19 otherwise.
            this.setMessage(getWordText(46), this.isFullVersion() ? 18 : 19, this.scene.getMenuState(0));
            break;
          } catch (Exception e) {
            e.printStackTrace();
            break;
          }
        case 18:
          this.demoInit(true);
          break;
        case 19:
          System.out.println("entering outro...");
          // The outro shows only with "exit" in C2M-BuySetup and a URL; it prefers the
          // C2M-BuyImage-<language> image, then resourcePaths[4].
          if (this.isBuySetupFlag(false) && this.getUrl() != null) {
            this.demoMode = true;
            String buyImage = readAppProperty("C2M-BuyImage-" + langCodes[0], null);
            this.outroDone = true;
            if (buyImage == null) {
              if (this.resourcePaths == null && this.resourcePaths[4] == null || 0 != this.loadImageSlot(0, 4)) {
                this.outroDone = false;
              }
            } else if (!this.loadImageFile(0, buyImage)) {
              this.outroDone = false;
            }

            // With no buy image loaded the splash is shown and the labels switch to a small system
            // font, since font role 2 is set to -1.
            if (!this.outroDone) {
              this.loadImageSlot(0, 0);
              int textColor = this.scene.backgroundColor(21) == 0 ? 16777215 : 0;
              this.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
              this.labelColor = textColor;
              this.fontHandles[2] = -1;
            }

            this.setupLabels(9);
            this.initLayout();
            break;
          }

          this.setState(21);
          break;
        case 20:
          this.stopSound();
          // The URL is stored rather than opened here; exitApp opens it while exiting in state 22.
          this.pendingUrl = this.getUrl();
          this.setState(22);
          break;
        case 21:
          this.loadImageSlot(0, 0);
          this.setPendingSoftKeys(-1, -1);
          this.initLayout();
          this.stateDeadline = this.stateTime + 2000L;
          break;
        case 22:
          try {
            this.exitApp();
            break;
          } catch (Exception e) {
            e.printStackTrace();
            break;
          }
        default:
          break;
      }
    } else {
      this.scene.onStateChange(this.prevState, this.currentState);
    }

    if (this.currentState != this.prevPendingCode) {
      this.prevPendingCode = this.pendingCode;
      if (state >= 2000) {
        this.pendingCode = state;
      } else {
        this.pendingCode = 0;
      }
    }

    // Every transition forces a full redraw.
    this.forceRedraw = true;
    this.dirty = true;
  }

  public final int getState() {
    return this.currentState;
  }

  public static boolean isMenuState(int state) {
    if (state == 2 || state == 4 || state == 6 || state == 7 || state == 16 || state == 19 || state == 21) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * States 17 to 22 are the exit and outro path; paint skips scene.drawBackground for them.
   */
  public static boolean isExitState(int state) {
    if (state >= 17 && state <= 22) {
      return true;
    }

    return false;
  }

  private void drawCenteredImage(DrawContext ctx, int index) {
    if (this.imageObjects != null && this.imageObjects[0] != null) {
      int imageW = this.getImageWidth(0);
      int imageH = this.getImageHeight(0);
      // Subtraction binds tighter than the shift, so x is (width - imageW) / 2, e.g. 240 and 200
      // give 20; anchor 20 is TOP | LEFT.
      ctx.drawSprite(0, this.width - imageW >> 1, this.height - imageH >> 1, 20);
    }
  }

  /**
   * Only acts when the canvas is shown, so an event reaching a hidden canvas does not unpause it.
   */
  private void resume() {
    if (!this.isShown()) {
      return;
    }

    this.paused = false;
    this.setPendingSoftKeys(this.savedLeftCmd, this.savedRightCmd);

    // Adding the pause length keeps stateTime continuous, so deadlines resume where they stopped.
    this.pausedDuration += System.currentTimeMillis() - this.pauseStartTime;
    if (this.scene != null) {
      this.scene.resume();
    }

    // Scene states restart the first auto-play track.
    if (this.soundPlayer != null && this.currentState >= 1000) {
      this.playTrack(this.findPlayable(), true);
    }

    this.repaintEnabled = true;
    this.dirty = true;
    this.forceRedraw = true;
    if (this.savedLangIndex >= 0) {
      this.savedLangIndex = -1;
      langIndex = this.savedLangIndex;
    }

  }

  public final void drawScene(DrawContext ctx, int state) {
    ctx.setColor(this.scene.backgroundColor(state));
    ctx.fillRect(0, 0, this.width, this.height);
  }

  // The code packs face, style and size bits; 0x70000000 marks a valid font code.
  public final int loadFont(int slot, int code, int value) {
    int loaded = 0;
    // Returns -1 without change when the slot already holds a font or the code lacks the marker;
    // otherwise the colour goes to the slot and the Font is copied from any slot with the same
    // code, or created.
    if (this.fontSlots[slot] != null) {
      return -1;
    } else {
      if ((code & 1879048192) == 1879048192) {
        this.fontColors[slot] = value;

        int probe;
        for (probe = 0; probe < 16; ++probe) {
          if (this.fontCodes[probe] == code) {
            this.fontSlots[slot] = this.fontSlots[probe];
            this.fontCodes[slot] = code;
            loaded = 1;
            break;
          }
        }

        if (loaded != 1) {
          this.fontCodes[slot] = code;
          // The marker bits are stripped and the low bits read: 0x80 system, 0x100 monospace,
          // 0x200 proportional face; 1 plain, 2 bold, 4 italic, 8 underlined; 0x10 small, 0x20
          // medium, 0x40 large. For example 0x70000222 gives a proportional bold medium font.
          int masked = code & -1879048193;
          int face = Font.FACE_SYSTEM;
          if ((masked & 268435584) != 0) {
            face = Font.FACE_SYSTEM;
          } else if ((masked & 268435712) != 0) {
            face = Font.FACE_MONOSPACE;
          } else if ((masked & 268435968) != 0) {
            face = Font.FACE_PROPORTIONAL;
          }

          int style = Font.STYLE_PLAIN;
          if ((masked & 1073741825) != 0) {
            style = Font.STYLE_PLAIN;
          }

          if ((masked & 1073741826) != 0) {
            style = Font.STYLE_BOLD;
          }

          if ((masked & 1073741828) != 0) {
            style |= Font.STYLE_ITALIC;
          }

          if ((masked & 1073741832) != 0) {
            style |= Font.STYLE_UNDERLINED;
          }

          int size = Font.SIZE_MEDIUM;
          if ((masked & 536870928) != 0) {
            size = Font.SIZE_SMALL;
          } else if ((masked & 536870944) != 0) {
            size = Font.SIZE_MEDIUM;
          } else if ((masked & 536870976) != 0) {
            size = Font.SIZE_LARGE;
          }

          this.fontSlots[slot] = Font.getFont(face, style, size);
          loaded = 1;
        }
      }

      if (loaded == 0) {
        return -1;
      } else {
        return slot;
      }
    }
  }

  /**
   * fontId -1 gives height 0, which getLabelBottomY relies on before a label font exists.
   */
  public final int getFontHeight(int fontId) {
    return fontId != -1 ? this.fontSlots[fontId].getHeight() : 0;
  }

  public final int charWidth(int fontId, char ch) {
    return this.fontSlots[fontId].charWidth(ch);
  }

  public final int stringWidth(int fontId, String text) {
    return this.fontSlots[fontId].stringWidth(text);
  }

  /**
   * Splits text into lines no wider than maxWidth by summing char widths: a newline ends a line
   * and the next line's leading spaces are skipped, and a line that reaches maxWidth breaks at its
   * last space. Returns an empty Vector for null or empty text. Example: 6 px characters and
   * maxWidth 30 turn "ab cd ef" into "ab", "cd", "ef".
   */
  public final Object wrapText(int fontId, String text, int maxWidth) {
    Font font = this.fontSlots[fontId];
    Vector lines = new Vector();
    int length;
    if ((length = text == null ? 0 : text.length()) == 0) {
      return lines;
    } else {
      char[] chars = text.toCharArray();
      int lineStart = 0;

      while(true) {
        int start = lineStart;
        int lineWidth = 0;
        int span = 1;

        while(true) {
          int end;
          if ((end = start + span - 1) >= length) {
            if (start < length) {
              lines.addElement(new String(chars, start, length - start));
            }

            lines.trimToSize();
            return lines;
          }

          char c = chars[end];
          lineWidth += font.charWidth(c);
          if (c == '\n') {
            for(lineStart = end + 1; lineStart < length && chars[lineStart] == ' '; ++lineStart) {
            }

            lines.addElement(new String(chars, start, end - start));
            break;
          }

          // The width test follows adding the current char, so when the sum reaches maxWidth that
          // char is the one that crossed.
          if (lineWidth < maxWidth) {
            ++span;
          } else {
            // Searches back for a space to break at; the space itself is dropped from both lines.
            for(; end > start && chars[end] != ' '; --end) {
            }

            if (chars[end] == ' ') {
              lineStart = end + 1;
              lines.addElement(new String(chars, start, end - start));
              break;
            }

            // No space: the line ends before the overflowing char, which starts the next line.
            lineStart = lineStart + span - 1;
            lines.addElement(new String(chars, start, lineStart - start));
            break;
          }
        }
      }
    }
  }

  /**
   * Saves the clip in ctx, clips to the text area and splits scrollPx into whole rows and a pixel
   * remainder, e.g. 40 px with 15 px lines skips 2 rows and shifts up 10; centeredDraw makes
   * drawLines start one row earlier so the partly scrolled row still shows. The clip is restored
   * afterwards.
   */
  public final void drawWrapped(DrawContext ctx, int fontId, Object lines, int x, int y, int areaHeight, int align, int scrollPx) {
    ctx.offsetX = ctx.graphics.getClipX();
    ctx.offsetY = ctx.graphics.getClipY();
    ctx.regionW = ctx.graphics.getClipWidth();
    ctx.regionH = ctx.graphics.getClipHeight();
    ctx.setClip(0, y, this.width, areaHeight);
    int lineH = this.getFontHeight(fontId);
    int rows = scrollPx / lineH;
    int top = y - (scrollPx - rows * lineH);
    this.centeredDraw = true;
    this.drawLines(ctx, fontId, lines, x, top, areaHeight, 33, rows);
    this.centeredDraw = false;
    ctx.graphics.setClip(ctx.offsetX, ctx.offsetY, ctx.regionW, ctx.regionH);
  }

  /**
   * Draws lines from firstLine downward from y in the slot's colour, one font height apart;
   * returns true if it stopped because the next line would pass the limit, false when the list ran
   * out or is empty. A negative height uses the clip height.
   */
  public final boolean drawLines(DrawContext ctx, int fontId, Object lines, int x, int y, int height, int align, int firstLine) {
    Vector vector = (Vector)lines;
    ctx.setColor(this.fontColors[fontId]);
    Font font = this.fontSlots[fontId];
    boolean done;
    if (vector != null && !vector.isEmpty()) {
      if (height < 0) {
        height = ctx.graphics.getClipHeight();
      }

      int lineY = y;
      int lineH = font.getHeight();
      if (firstLine < 0) {
        firstLine = 0;
      }

      if (this.centeredDraw && firstLine > 0) {
        --firstLine;
        lineY -= lineH;
      }

      ctx.graphics.setFont(font);
      int i = firstLine;

      while(true) {
        if (i >= vector.size()) {
          done = false;
          break;
        }

        // The limit is y + height - lineH, raised by one line in centered mode.
        if (lineY >= y + height + (this.centeredDraw ? lineH : 0) - lineH) {
          done = true;
          break;
        }

        String s = (String)vector.elementAt(i);
        ctx.graphics.drawString(s, x, lineY, align);
        lineY += lineH;
        ++i;
      }
    } else {
      done = false;
    }

    return done;
  }

  /**
   * Height of the lines from first on, e.g. 12 lines starting at 2 with 15 px lines give 150.
   */
  public final int linesHeight(int fontId, Object lines, int first) {
    return (((Vector)lines).size() - first) * this.fontSlots[fontId].getHeight();
  }

  public static int sizeOf(Object list) {
    return ((Vector)list).size();
  }

  public final void drawText(DrawContext ctx, int fontId, String text, int x, int y, int align) {
    ctx.setColor(this.fontColors[fontId]);
    ctx.graphics.setFont(this.fontSlots[fontId]);
    // Same conversion as in drawLabel, since drawString rejects VCENTER.
    if (align == 3) {
      y -= this.fontSlots[fontId].getHeight() >> 1;
      align = 17;
    }

    ctx.graphics.drawString(text, x, y, align);
  }

  /**
   * Keeps as many characters as fit in maxWidth less the width of "..", measured char by char, and
   * appends ".." when any are dropped.
   */
  public final String truncateText(String text, int fontId, int maxWidth) {
    int ellipsisW = this.stringWidth(2, "..");
    int remaining = maxWidth - ellipsisW;
    int length = text.length();
    int charW = 0;

    int i;
    for(i = 0; i < length && (charW = this.charWidth(2, text.charAt(i))) <= remaining; remaining -= charW) {
      ++i;
    }

    // If only the last char failed and it is narrower than "..", the whole text is kept, e.g.
    // maxWidth 40, 5 px chars and a 6 px "..": "abcdefg" stops at g with 4 px left, and 5 < 6
    // returns the text as is.
    if (charW < ellipsisW && i == length - 1) {
      i = length;
    }

    return i == length ? text : text.substring(0, i) + "..";
  }

  public final void setFontHandle(int slot, int index) {
    this.fontHandles[index] = slot;
  }

  /**
   * Targets are set first because setState(12) enters the message state right away; soft keys 3
   * and 4 show words 13 and 14, and showMessage runs after the transition.
   */
  public final void setMessage(String text, int keyState, int otherState) {
    this.afterKeyState = keyState;
    this.afterOtherState = otherState;
    this.setPendingSoftKeys(3, 4);
    this.setState(12);
    this.scene.showMessage(text);
  }

  /**
   * Reads C2M-Label-<language>, falling back to word 29, optionally upper-cased; a result longer
   * than 16 chars is cut to its first 15.
   */
  private String getLabel(boolean upper) {
    String label = readAppProperty("C2M-Label-" + langCodes[0], null);
    String result;
    if (label != null && label.length() != 0) {
      // decode \\uXXXX escapes written in the property value
      if (label.indexOf("\\u") >= 0) {
        StringBuffer buffer = new StringBuffer(label);
        int i = 0;
        char[] hex = new char[4];

        do {
          if (buffer.charAt(i++) == '\\' && buffer.charAt(i) == 'u') {
            buffer.getChars(i + 1, i + 5, hex, 0);
            buffer.setCharAt(i - 1, (char)Integer.parseInt(new String(hex), 16));
            buffer.delete(i, i + 5);
          }
        } while(i < buffer.length());

        result = buffer.toString();
      } else {
        result = label;
      }
    } else {
      result = getWordText(29);
    }

    if (upper) {
      result = result.toUpperCase();
    }

    if (result.length() > 16) {
      result = result.substring(0, 15);
    }

    return result;
  }

  /**
   * Null when the attribute is absent or empty; every buy item, label and outro checks this.
   */
  private String getUrl() {
    String url;
    if ((url = readAppProperty("C2M-URL-" + langCodes[0], null)) != null && url.length() != 0) {
      return url;
    } else {
      return null;
    }
  }

  /**
   * Reads C2M-BuySetup once; "menu" enables the buy menu entries and "exit" the outro.
   */
  private boolean isBuySetupFlag(boolean menu) {
    if (this.buySetupText == null) {
      this.buySetupText = readAppProperty("C2M-BuySetup", null);
    }

    if (this.buySetupText != null && this.buySetupText.length() != 0) {
      if (menu) {
        if (this.buySetupText.indexOf("menu") > -1) {
          return true;
        }

        return false;
      } else {
        if (this.buySetupText.indexOf("exit") > -1) {
          return true;
        }

        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Reads C2M-Demo once and compares it case-insensitively with a fixed code; returns false only
   * on a match.
   */
  public final boolean isFullVersion() {
    if (this.demoState < 0) {
      this.demoState = 0;
      String appProperty;
      if ((appProperty = midlet.getAppProperty("C2M-Demo")) != null && appProperty.toLowerCase().compareTo("73305CP".toLowerCase()) == 0) {
        this.demoState = 1;
      }
    }

    if (this.demoState == 1) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Builds the demo text from words 32 and 33, each followed by a newline and left out when it
   * reads "NULL", then word 34 with a buy URL or 35 without; labels and the deadline come from
   * setupLabels(15).
   */
  private void demoInit(boolean flag) {
    this.demoMode = flag;
    String newline = "\n";
    String text = "";
    if (!"NULL".equals(getWordText(32))) {
      StringBuffer buffer = (new StringBuffer()).append(text);
      text = buffer.append(getWordText(32)).append(newline).toString();
    }

    if (!"NULL".equals(getWordText(33))) {
      StringBuffer buffer = (new StringBuffer()).append(text);
      text = buffer.append(getWordText(33)).append(newline).toString();
    }

    String demoText;
    if (this.getUrl() != null) {
      StringBuffer buffer = (new StringBuffer()).append(text);
      demoText = buffer.append(getWordText(34)).toString();
    } else {
      StringBuffer buffer = (new StringBuffer()).append(text);
      demoText = buffer.append(getWordText(35)).toString();
    }

    (new StringBuffer()).append("demoInit(): text = ").append(demoText).toString();
    this.setupLabels(15);
    this.scene.setDemoText(demoText);
  }

  /**
   * With a buy URL, code 15 shows word 25 on the left and other codes show getLabel(true) as free
   * text; without one there is no left label. The right label is word 11 in demo mode and 12
   * otherwise. Demo mode gets a 5 s deadline, otherwise none.
   */
  private void setupLabels(int code) {
    if (this.getUrl() != null) {
      System.out.println("setting up  buy more labels");
      String label = null;
      if (code != 15) {
        label = this.getLabel(true);
      }

      System.out.println("labelLeft: " + label);
      int leftCode;
      if (label != null) {
        System.out.println("using softKeySet function... ");
        this.labelLeftText = label;
        leftCode = -99;
      } else {
        leftCode = code;
      }

      this.setPendingSoftKeys(leftCode, this.demoMode ? 1 : 2);
    } else {
      this.setPendingSoftKeys(-1, this.demoMode ? 1 : 2);
    }

    if (this.demoMode) {
      this.stateDeadline = this.stateTime + 5000L;
    } else {
      this.stateDeadline = 0L;
    }

  }

  /**
   * The left soft key goes to the buy path (20) when there is a URL; the right soft key, or in
   * demo mode the back bit 1048576, goes to nextState, as does passing a non-zero deadline.
   * Several may fire in one frame, each calling setState.
   */
  private void checkTimers(int nextState) {
    if (this.getUrl() != null && this.testFlag(131072)) {
      this.setState(20);
    }

    if (this.testFlag(262144) || this.demoMode && this.testFlag(1048576)) {
      this.setState(nextState);
    }

    if (this.stateDeadline != 0L) {
      if (this.stateTime >= this.stateDeadline) {
        this.setState(nextState);
      }

    }
  }

  public final boolean isBuyAvailable() {
    if (this.getUrl() != null && this.isBuySetupFlag(false)) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isOutroDone() {
    return this.outroDone;
  }

  public final void showMenuSimple(int textId, int leftCmd, int rightCmd, int leftAction, int rightAction, boolean useSelected, boolean rightEnabled, int mask) {
    this.showMenu(getWordText(textId), 0, rightCmd, leftAction, rightAction, true, rightEnabled, 4128);
  }

  /**
   * useSelectedCode is set after startMenu because resetMenu does not touch it; it decides whether
   * the left soft key fires the selected entry.
   */
  public final void showMenu(String text, int leftCmd, int rightCmd, int leftAction, int rightAction, boolean useSelected, boolean rightEnabled, int mask) {
    this.startMenu(text, leftCmd, rightCmd, leftAction, rightAction, rightEnabled, mask);
    this.useSelectedCode = useSelected;
  }

  /**
   * Empties all 32 entries and the selection, and clears historyDirty so a cleared menu is not
   * recorded.
   */
  private void resetMenu() {
    this.menuValid = false;
    this.menuCount = 0;
    this.scrollOffset = 0;
    this.selectedIndex = -1;
    this.firstSelectable = -1;
    this.lastSelectable = -1;
    this.textFlags = 0;
    this.rightAction = 0;
    this.leftAction = 0;

    for (int i = 0; i < 32; ++i) {
      this.menuTexts[i] = null;
      this.menuCodes[i] = 0;
      this.menuFlags[i] = 0;
    }

    this.menuTitle = null;
    this.historyDirty = false;
    System.gc();
  }

  /**
   * Word-based entry: stores textId as the flag, so getSelectedCode reports the word id.
   */
  public final void addItem(int textId, int code) {
    this.addEntry(getWordText(textId), code, textId);
  }

  public final void addTextItem(String text, int code) {
    this.addEntry(text, code, -1);
  }

  /**
   * Entries past 32 are ignored. A non-zero code makes the entry selectable and the first such one
   * becomes the selection. The menu stays invalid until updateSelection runs.
   */
  public final void addEntry(String text, int code, int flag) {
    if (this.menuCount < 32) {
      this.menuTexts[this.menuCount] = text;
      this.menuCodes[this.menuCount] = code;
      this.menuFlags[this.menuCount] = flag;
      if (code != 0) {
        if (this.firstSelectable < 0) {
          this.firstSelectable = this.menuCount;
          this.selectedIndex = this.menuCount;
        }

        this.lastSelectable = this.menuCount;
      }

      ++this.menuCount;
      this.menuValid = false;
    }
  }

  public final String getMenuTitle() {
    return this.menuTitle;
  }

  public final int getSelectedIndex() {
    return this.selectedIndex;
  }

  /**
   * The selected entry's flag: its word id, or -1 for free text or no selection.
   */
  public final int getSelectedCode() {
    if (this.selectedIndex < 0) {
      return -1;
    }

    return this.menuFlags[this.selectedIndex];
  }

  public final String getMenuText(int index) {
    return this.menuTexts[index];
  }

  public final int getScrollOffset() {
    return this.scrollOffset;
  }

  public final int getVisibleRows() {
    return this.visibleRows;
  }

  /**
   * Clamped to menuCount, then selection and scroll are recomputed.
   */
  public final void setVisibleRows(int rows) {
    this.visibleRows = rows;
    if (this.visibleRows > this.menuCount) {
      this.visibleRows = this.menuCount;
    }

    this.updateSelection();
  }

  public final int getMenuCount() {
    return this.menuCount;
  }

  /**
   * Finalizes a built menu: default of 4 rows, restore the remembered selection, scroll it into
   * view, set arrows, then mark it valid and historyDirty so leaving the state records it.
   */
  private void updateSelection() {
    if (this.menuCount == 0) {
      this.menuValid = false;
      return;
    }

    if (this.visibleRows < 0) {
      this.visibleRows = 4;
    }

    if (this.visibleRows == 0) {
      this.menuValid = false;
      return;
    }

    // restore the selection remembered for this state
    int historyPos;
    // The stored index is used only if the entry there still has the same word id and is in range;
    // otherwise the first selectable entry is chosen. History after this state is dropped.
    if ((historyPos = this.indexOfHistory(this.currentState)) != -1) {
      this.selectedIndex = this.historyCount > 0 && historyPos < this.historyIndex ? this.historySelections[historyPos] : -1;
      int code = this.getSelectedCode();
      if (code != (this.historyCount > 0 && historyPos < this.historyIndex ? this.historyCodes[historyPos] : -1) || this.selectedIndex >= this.menuCount) {
        this.selectedIndex = this.firstSelectable;
      }

      this.historyIndex = historyPos + 1;
    }

    // Smallest offset that shows the selection, e.g. selection 6 with 4 rows gives offset 3,
    // showing rows 3 to 6.
    this.scrollOffset = 0;
    while (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
      ++this.scrollOffset;
    }

    this.updateArrows();
    // Menus of one or two items take wrapping from wrapDefault.
    if (this.menuCount <= 2) {
      this.wrapMenu = this.wrapDefault;
    }

    this.menuValid = true;
    this.historyDirty = true;
  }

  /**
   * Per-frame menu input; does nothing until updateSelection has validated a non-empty menu.
   */
  public final void updateMenu() {
    if (this.menuValid && this.menuCount != 0) {
      this.textFlags = this.wrapMenu ? 17 : 0;
      boolean up = this.testFlag(8196);
      boolean down = this.testFlag(33024);
      MainCanvas canvas;
      if ((canvas = instance).pointerHeld) {
        if (!this.selectionFired) {
          int hit = -1;
          if (this.keyRepeatReady && hit == 3) {
            if (this.scrollOffset + this.visibleRows < this.menuCount) {
              ++this.scrollOffset;
              ++this.selectedIndex;
              this.dirty = true;
            } else if (this.selectedIndex < this.menuCount - 1) {
              ++this.selectedIndex;
              this.dirty = true;
            }

            this.keyRepeatReady = false;
          } else if (this.keyRepeatReady && hit == 2) {
            if (this.scrollOffset > 0) {
              --this.scrollOffset;
              --this.selectedIndex;
              this.dirty = true;
            } else if (this.selectedIndex > 0) {
              --this.selectedIndex;
              this.dirty = true;
            }

            this.keyRepeatReady = false;
          } else if (hit >= 6 && hit != -1) {
            hit -= 6;
            if (hit <= this.lastSelectable && this.menuCodes[this.selectedIndex] > 0) {
              this.scene.cue(4);
              int target = hit + this.scrollOffset;
              if (this.selectedIndex != target) {
                this.selectedIndex = target;
                this.dirty = true;
              } else if (this.keyRepeatReady) {
                this.setState(this.menuCodes[this.selectedIndex]);
                this.selectionFired = true;
                this.dirty = true;
              }

              this.keyRepeatReady = false;
            }
          }
        }
      } else {
        // The latches rearm once the pointer is up.
        this.keyRepeatReady = true;
        this.selectionFired = false;
      }

      // With a selection, up and down step over entries whose code is 0 or less and scroll just
      // enough; at either end wrapMenu jumps to the other end. With no selection they only scroll
      // the view.
      if (this.selectedIndex >= 0) {
        if (down) {
          if (this.selectedIndex < this.lastSelectable) {
            do {
              ++this.selectedIndex;
            } while (this.menuCodes[this.selectedIndex] <= 0);

            while (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
              ++this.scrollOffset;
            }
          } else if (this.wrapMenu) {
            this.selectedIndex = this.firstSelectable;
            this.scrollOffset = 0;
          }

          this.scene.cue(2);
        }

        if (up) {
          if (this.selectedIndex > this.firstSelectable) {
            do {
              --this.selectedIndex;
            } while (this.menuCodes[this.selectedIndex] <= 0);

            while (this.selectedIndex < this.scrollOffset) {
              --this.scrollOffset;
            }
          } else if (this.wrapMenu) {
            this.selectedIndex = this.lastSelectable;
            // Scrolls to the last page, e.g. 10 entries and 4 rows give 6, floored at 0.
            this.scrollOffset = this.menuCount - this.visibleRows;
            if (this.scrollOffset < 0) {
              this.scrollOffset = 0;
            }
          }

          this.scene.cue(1);
        }
      } else {
        if (down) {
          if (this.scrollOffset < this.menuCount - this.visibleRows) {
            ++this.scrollOffset;
          }

          this.scene.cue(2);
        }

        if (up) {
          if (this.scrollOffset > 0) {
            --this.scrollOffset;
          }

          this.scene.cue(1);
        }
      }

      this.updateArrows();
      // The select keys fire the selected entry's state; the return skips handleSoftKeys so one
      // press acts once.
      if (this.testFlag(this.selectMask)) {
        this.setState(this.menuCodes[this.selectedIndex]);
        return;
      }

      this.handleSoftKeys();
    }
  }

  private void updateArrows() {
    this.textFlags = this.wrapMenu ? 17 : 0;
    if (this.selectedIndex >= 0) {
      if (this.selectedIndex > this.firstSelectable) {
        this.textFlags |= 16;
      }

      if (this.selectedIndex < this.lastSelectable) {
        this.textFlags |= 1;
      }
    } else {
      if (this.scrollOffset > 0) {
        this.textFlags |= 16;
      }

      if (this.scrollOffset < this.menuCount - this.visibleRows) {
        this.textFlags |= 1;
      }
    }
  }

  /**
   * Recomputes the selection, then tells the scene so it can lay out the new menu.
   */
  public final void refreshMenu() {
    this.updateSelection();
    this.scene.menuChanged();
  }

  /**
   * Main menu: word 50 leads to help (10), an optional buy entry, then word 41 to the exit message
   * (17). The buy entry is word 30 to state 15 when isFullVersion() is true, else the custom label
   * to 16.
   */
  protected final void addMainMenuItems() {
    this.addItem(50, 10);
    if (this.isBuySetupFlag(true) && this.getUrl() != null) {
      if (this.isFullVersion()) {
        this.addItem(30, 15);
      } else {
        this.addEntry(this.getLabel(false), 16, -1);
      }
    }

    this.addItem(41, 17);
  }

  /**
   * The same buy choice for other menus, leading to 14 or 13.
   */
  protected final void addBuyItem() {
    if (this.isBuySetupFlag(true) && this.getUrl() != null) {
      if (this.isFullVersion()) {
        this.addItem(30, 14);
        return;
      }

      this.addEntry(this.getLabel(false), 13, -1);
    }
  }

  /**
   * Looks up the text (null for a negative id) and caption by word id and opens them as a scroll
   * screen.
   */
  public final void showDialog(int textId, int captionId, int leftCmd, int rightCmd, int leftAction, int rightAction, boolean rightEnabled, int mask, boolean timed) {
    String text;
    if (textId >= 0) {
      text = getWordText(textId);
    } else {
      text = null;
    }

    this.showTextChoice(text, getWordText(captionId), -1, 2, 0, rightAction, true, 0, false);
  }

  /**
   * Starts a scroll screen: a menu titled with the text, a display list the scene builds from
   * caption and text, and a timer starting now. The range stays 0 to 0, so updateScroll moves
   * nothing until setRange is called.
   */
  public final void showTextChoice(String text, String caption, int leftCmd, int rightCmd, int leftAction, int rightAction, boolean rightEnabled, int mask, boolean timed) {
    this.startMenu(text, leftCmd, rightCmd, leftAction, rightAction, rightEnabled, mask);
    this.dialogCaption = caption;
    this.rangeStart = 0;
    this.rangeEnd = 0;
    this.counter = 0;
    this.timedMode = timed;
    this.dialogLines = this.scene.buildList(this.dialogCaption, text);
    this.timerStart = this.stateTime;
  }

  public final Object getDialogData() {
    return this.dialogLines;
  }

  public final void setRange(int start, int end) {
    this.rangeStart = start;
    this.rangeEnd = end;
  }

  public final int getCounter() {
    return this.counter;
  }

  /**
   * True while the manual scroll position has not reached the end of the range.
   */
  public final boolean hasMore() {
    return this.counter < this.rangeEnd - this.rangeStart;
  }

  /**
   * Timed mode scrolls on its own after timerDelay and leaves to rightAction once counter passes
   * rangeEnd font heights; manual mode moves counter with up and down and clamps it. Soft keys are
   * handled either way.
   */
  public final void updateScroll() {
    if (this.rangeStart < this.rangeEnd) {
      if (this.timedMode) {
        int charH = this.getFontHeight(this.fontHandles[4]);
        // a negative step advances once every -step frames
        int step;
        // e.g. tickStep -3 advances one unit on frames divisible by 3 and none on the others.
        if ((step = this.tickStep) < 0) {
          if (this.frameCount % -step == 0L) {
            step = 1;
          } else {
            step = 0;
          }
        }

        // Waits timerDelay, 2000 ms unless changed, after the screen opened.
        if (this.stateTime > this.timerStart + this.timerDelay) {
          this.counter += step;
        }

        // e.g. rangeEnd 10 with 15 px lines ends the screen once counter passes 150.
        if (this.counter > this.rangeEnd * charH) {
          this.setState(this.rightAction);
        }

        this.dirty = true;
      } else {
        boolean up = this.testFlag(8196);
        if (this.testFlag(33024)) {
          ++this.counter;
          this.scene.cue(16);
        }

        if (up) {
          --this.counter;
          this.scene.cue(16);
        }

        int span = this.rangeEnd - this.rangeStart;
        if (this.counter > span) {
          this.counter = span;
        }

        if (this.counter < 0) {
          this.counter = 0;
        }
      }
    }

    this.handleSoftKeys();
  }

  public final boolean isTimed() {
    return this.timedMode;
  }

  public final void showChoice(int textId, int leftCmd, int rightCmd, int leftAction, int rightAction, boolean rightEnabled, int mask) {
    this.startMenu(getWordText(70), -1, 2, 0, 1001, true, 4128);
  }

  /**
   * resetMenu runs first because it zeroes the title and actions set after it.
   */
  private void startMenu(String caption, int leftCmd, int rightCmd, int leftAction, int rightAction, boolean rightEnabled, int mask) {
    this.resetMenu();
    this.menuTitle = caption;
    this.leftAction = leftAction;
    this.rightAction = rightAction;
    this.rightActionEnabled = rightEnabled;
    this.selectMask = mask;
    this.wrapMenu = true;
    this.setPendingSoftKeys(leftCmd, rightCmd);
  }

  /**
   * Maps soft keys to actions; a left or right key counts only while its label is shown. Several
   * tests may fire in one frame, each calling setState.
   */
  public final void handleSoftKeys() {
    if (this.testFlag(131072)) {
      // Left runs leftAction, or, when that is 0 and useSelectedCode is set, the selected entry's
      // state.
      if (this.leftCmd != -1) {
        this.scene.cue(4);
        if (this.leftAction != 0) {
          this.setState(this.leftAction);
        } else if (this.useSelectedCode && this.selectedIndex >= 0 && this.selectedIndex < this.menuCount) {
          this.setState(this.menuCodes[this.selectedIndex]);
        }
      }
    }

    if (this.testFlag(262144) && this.rightCmd != -1) {
      this.scene.cue(8);
      if (this.rightAction != 0) {
        this.setState(this.rightAction);
      }
    }

    // The back bit acts like the right key when rightActionEnabled is set, even with no right
    // label shown.
    if (this.testFlag(1048576) && this.rightActionEnabled && this.rightAction != 0) {
      this.scene.cue(8);
      this.setState(this.rightAction);
    }

    // The select keys run leftAction when one is set.
    if (this.testFlag(this.selectMask) && this.leftAction != 0) {
      this.scene.cue(4);
      this.setState(this.leftAction);
    }

  }

  /**
   * Enables menu history with 20 entries; until this is called historyCount stays 0 and nothing is
   * recorded or restored.
   */
  public final void allocHistory(int unused) {
    this.historyScenes = new int[20];
    this.historySelections = new int[20];
    this.historyCodes = new int[20];
    this.historyCount = 20;
    this.historyIndex = 0;
  }

  /**
   * Searches only the first historyIndex entries, the part in use.
   */
  private int indexOfHistory(int scene) {
    if (this.historyCount > 0) {
      for (int i = 0; i < this.historyIndex; ++i) {
        if (this.historyScenes[i] == scene) {
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Saves the setting as record 0 on every call, bytes [1, on, default]. Turning sound on restarts
   * the auto-play track from state 8 on; turning it off stops playback only if it was on.
   */
  public final void setSound(boolean on) {
    boolean previous = this.soundOn;
    this.soundOn = on;
    byte[] data = new byte[3];
    data[0] = 1;
    data[1] = (byte)(this.soundOn ? 1 : 0);
    data[2] = (byte)(this.soundDefault ? 1 : 0);
    saveRecord(0, data);
    if (this.soundOn) {
      if (this.pendingTrack >= 0 && this.currentState >= 8) {
        if (-1 != this.pendingTrack) {
          this.playTrack(this.pendingTrack, true);
          return;
        }
      }

    } else if (previous) {
      this.stopSound();
    }
  }

  public final boolean isSoundOn() {
    return this.soundOn;
  }

  /**
   * Game data goes to store 1, apart from the sound setting in store 0.
   */
  public final void saveSetting(int unused, byte[] data) {
    saveRecord(1, data);
  }

  public final byte[] loadSetting(int unused) {
    return loadRecord(1);
  }

  /**
   * Each index has its own store holding one record; RMS record ids start at 1, so the first write
   * adds record 1 and later writes replace it. Errors are swallowed.
   */
  private static void saveRecord(int index, byte[] data) {
    RecordStore store = null;
    try {
      if ((store = RecordStore.openRecordStore(saveName + "_" + index, true)).getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }

      store.closeRecordStore();
    } catch (Exception exception) {
      (new StringBuffer()).append("savedataWrite() - Exception: ").append(exception.toString()).toString();
      try {
        // A failed add or set still closes the store it opened.
        store.closeRecordStore();
      } catch (Exception closing) {
      }
    }

  }

  /**
   * Returns record 1 of the index's store, or null when the store does not exist; other errors
   * return whatever was read, null if getRecord failed.
   */
  private static byte[] loadRecord(int index) {
    byte[] data = null;

    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore(saveName + "_" + index, false)) == null) {
        return null;
      }

      data = store.getRecord(1);
      store.closeRecordStore();
    } catch (RecordStoreNotFoundException rnf) {
      return null;
    } catch (Exception exception) {
      (new StringBuffer()).append("savedataRead() - Exception: ").append(exception.toString()).toString();
    }

    return data;
  }

  /**
   * Loads the image named by resourcePaths[index] into the slot; returns the slot, or -1 when
   * there is no path or loading fails.
   */
  public final int loadImageSlot(int slot, int index) {
    String path;
    if ((path = this.resourcePaths[index]) == null) {
      return -1;
    } else {
      if (!this.loadImageFile(slot, path)) {
        return -1;
      } else {
        return slot;
      }
    }
  }

  public final void clearImage(int index) {
    this.imageObjects[index] = null;
    System.gc();
  }

  /**
   * Frees image slot 0, the slot the built-in screens load into.
   */
  private void clearAllImages(int unused) {
    if (0 >= this.imageObjects.length) {
      return;
    }

    this.imageObjects[0] = null;
    System.gc();
  }

  public final Image getImage(int index) {
    return (Image)this.imageObjects[index];
  }

  public final boolean hasImage(int index) {
    if (this.imageObjects[index] != null) {
      return true;
    } else {
      return false;
    }
  }

  public final int getImageWidth(int index) {
    return ((Image)this.imageObjects[index]).getWidth();
  }

  public final int getImageHeight(int index) {
    return ((Image)this.imageObjects[index]).getHeight();
  }

  /**
   * Paths are made absolute and given a .png suffix, e.g. "logo" loads "/logo.png"; failure
   * returns false and leaves the slot unchanged.
   */
  private boolean loadImageFile(int index, String path) {
    if (!path.startsWith("/")) {
      path = "/" + path;
    }

    try {
      this.imageObjects[index] = Image.createImage(path + ".png");
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Registers resourcePaths[index] in a free slot from 0 to 23; returns the slot, or -1 if the
   * slot is out of range or taken, there is no path, or loading fails.
   */
  public final int queueSound(int slot, int index, int flags) {
    if (slot >= 0 && slot < 24 && this.soundNames[slot] == null) {
      String path;
      if ((path = this.resourcePaths[index]) != null && path != "") {
        if (!path.startsWith("/")) {
          path = "/" + path;
        }

        this.soundNames[slot] = path;
        this.soundFlags[slot] = flags;
        // Paths beginning "/beep", and any sound when no player exists, become tone slots (bit
        // 262144) and load nothing.
        if (!path.startsWith("/beep") && this.soundPlayer != null) {
          // share an already loaded clip with the same path
          for(int k = 0; k < 24; ++k) {
            // A path already loaded in another slot shares that player instead of loading twice;
            // -1 if that player never loaded.
            if (k != slot && path.equals(this.soundNames[k])) {
              if (this.soundPlayer.players[k] == null) {
                return -1;
              }

              this.soundPlayer.players[slot] = this.soundPlayer.players[k];
              return slot;
            }
          }

          if (!this.soundPlayer.loadClip(slot)) {
            return -1;
          } else {
            return slot;
          }
        } else {
          this.soundFlags[slot] |= 262144;
          return slot;
        }
      } else {
        return -1;
      }
    } else {
      return -1;
    }
  }

  public final void playSfx(int slot) {
    this.playTrack(2, false);
  }

  public final void playLoop(int slot) {
    this.playTrack(0, true);
  }

  public final void stopSfx(int slot) {
    if ((this.soundFlags[0] & 393216) != 0) {
      return;
    } else {
      if (this.soundPlayer != null) {
        this.soundPlayer.stopClip(0);
      }

    }
  }

  public final void stopSound() {
    if (this.soundPlayer != null) {
      this.soundPlayer.stopAll();
    }

  }

  /**
   * Picks the lowest slot flagged 65536 as the track setSound restarts, or -1 when turned off.
   */
  final void setAutoPlay(boolean on) {
    this.pendingTrack = -1;
    if (on) {
      this.pendingTrack = this.findPlayable();
    }

  }

  final void setIdle(boolean value) {
    this.idle = value;
  }

  public final String getSoundName(int index) {
    return this.soundNames[index];
  }

  /**
   * Masks off the high internal bits such as 65536 and 262144.
   */
  public final int getSoundFlags(int index) {
    return this.soundFlags[index] & 0xffff;
  }

  public final boolean isIdle() {
    return this.idle;
  }

  /**
   * Plays nothing until sound is on and soundStarted is set, which happens after the sound prompt
   * or the message screen. Tone slots, or no player, give a short tone; otherwise the player gets
   * the slot and loop flag and runs on a new thread so loading and starting do not stall the frame
   * loop.
   */
  private void playTrack(int slot, boolean loop) {
    if (this.soundOn && this.soundStarted) {
      if (slot == -1) {
        return;
      } else if ((this.soundFlags[slot] & 262144) != 0) {
        playBeep();
      } else if (this.soundPlayer == null) {
        playBeep();
      } else {
        this.soundPlayer.pendingSlot = slot;
        this.soundPlayer.looping[slot] = loop;
        (new Thread(this.soundPlayer)).start();
      }
    }
  }

  private static void playBeep() {
    try {
      // MIDI note 64 for 200 ms at volume 70; errors such as missing tone support are ignored.
      Manager.playTone(64, 200, 70);
    } catch (Exception ex) {
    }

  }

  /**
   * The lowest slot with a name and flag 65536, or -1.
   */
  private int findPlayable() {
    for(int i = 0; i < 24; ++i) {
      if (this.soundNames[i] != null && (this.soundFlags[i] & 65536) != 0) {
        return i;
      }
    }

    return -1;
  }

  public static String getWord(int index) {
    return getWordText(index);
  }

  // The file starts with its length followed by the raw word table.
  private static void loadBabble(String name, int unused) {
    // Always loads the first language, with langIndex reset to 0, from the name plus "." plus its
    // code, e.g. "/language.en-GB". A read may return fewer bytes than asked, so it loops until
    // length bytes are in.
    try {
      langIndex = 0;
      DataInputStream stream = new DataInputStream(MainCanvas.class.getResourceAsStream(name + "." + langCodes[langIndex]));
      int length = stream.readInt();
      babbleBytes = new byte[length];
      int total = 0;
      while((total += stream.read(babbleBytes, total, length - total)) < length) {
      }
      stream.close();
    } catch(IOException e) {
      System.out.println("ERROR: Couldn't load babble file." + e);
    }

    // Wrapped so each lookup can reset() to the start and skip() to an entry.
    babbleStream = new DataInputStream(new ByteArrayInputStream(babbleBytes));
  }

  /**
   * Ids 0 to 3 and 4 to 11 come from the built-in tables; higher ids read the language file, which
   * loadBabble must have loaded first, and an IOException yields null.
   */
  private static String getWordText(int index) {
    try {
      if (index <= 3) {
        return copyrightStrings[index];
      }

      if (index <= 11) {
        return wordTable[index - 4][langIndex];
      }

      // words past the built-in ones come from the offset table in the babble file
      index -= 12;
      // e.g. id 14: rewind, skip 8 bytes to entry 2, read its 4-byte offset n, skip n bytes and 2
      // more, then readUTF reads the word.
      babbleStream.reset();
      babbleStream.skip(index << 2);
      babbleStream.skip(babbleStream.readInt());
      babbleStream.skip(2L);
      return babbleStream.readUTF();
    } catch(IOException e) {
      System.out.println("Couldn't find word " + index + " " + e);
      return null;
    }
  }

  /**
   * These bypass the overridden getWidth and getHeight to read the real canvas size.
   */
  private int screenWidth() {
    return super.getWidth();
  }

  private int screenHeight() {
    return super.getHeight();
  }
}
