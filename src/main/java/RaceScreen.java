/*
 * Runs one match between two RacingCar objects. initGame loads every image and sets up the lanes,
 * the scroll limits and a steering grid. After that, handleKey switches among numbered stages, and
 * tick advances the cars, the clock, the banner, the screen shake and the camera on each frame.
 * render paints according to the current stage: the full race view, a results or award page, or
 * the close-up steering view used when racerOne is focused in stages 4 and 5. Painting and ticking
 * share the scroll position, the dirty rectangles recorded as racers are drawn, and three redraw
 * flags; most positions are 16.16 fixed point.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Reads and writes the inherited stage, startTime, phase, stopped and host fields directly, so
 * those values drive the stage logic here as well as in GameThread.
 */
public final class RaceScreen extends GameThread implements Runnable {
  /**
   * Number of rounds in a match, taken from host.getSkinType() in initGame. The last round has
   * index sceneKind - 1, and a decision win needs sceneKind >> 1 credited rounds.
   */
  private static byte sceneKind;
  /**
   * Each layout table is a run of fifteen five-int records. loadSpriteSet hands it to
   * spriteRenderer.palette while a sheet loads, and pickTrack chooses which table serves the front
   * racer and which serves the back racer.
   */
  public static final int[] layoutFrontA = {
    0x0427, 4, 0, 1, 0, 0x0428, 4, 0, 1, 0, 0x0429, 4, 0, 1, 0, 0x042A, 4, 0, 1, 0,
    0x0439, 4, 0, 0, 0, 0x043A, 4, 0, 0, 0, 0x03F2, 4, 10, 2, 0, 0x03F3, 4, 10, 2, 0,
    0x03F4, 4, 10, 2, 0, 0x03F5, 4, 10, 2, 0, 0x03F6, 4, 10, 2, 0, 0x0440, 4, 10, 2, 0,
    0x0441, 4, 10, 2, 0, 0x0442, 4, 10, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideB = {
    0x0427, 4, 1, 1, 0, 0x0428, 4, 1, 1, 0, 0x0429, 4, 1, 1, 0, 0x042A, 4, 1, 1, 0,
    0x0439, 4, 5, 0, 0, 0x043A, 4, 5, 0, 0, 0x03F2, 4, 11, 2, 0, 0x03F3, 4, 11, 2, 0,
    0x03F4, 4, 11, 2, 0, 0x03F5, 4, 11, 2, 0, 0x03F6, 4, 11, 2, 0, 0x0440, 4, 11, 2, 0,
    0x0441, 4, 11, 2, 0, 0x0442, 4, 11, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideC = {
    0x0427, 4, 2, 1, 0, 0x0428, 4, 2, 1, 0, 0x0429, 4, 2, 1, 0, 0x042A, 4, 2, 1, 0,
    0x0439, 4, 2, 0, 0, 0x043A, 4, 2, 0, 0, 0x03F2, 4, 6, 2, 0, 0x03F3, 4, 6, 2, 0,
    0x03F4, 4, 6, 2, 0, 0x03F5, 4, 6, 2, 0, 0x03F6, 4, 6, 2, 0, 0x0440, 4, 6, 2, 0,
    0x0441, 4, 6, 2, 0, 0x0442, 4, 6, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideD = {
    0x0427, 4, 5, 1, 0, 0x0428, 4, 5, 1, 0, 0x0429, 4, 5, 1, 0, 0x042A, 4, 5, 1, 0,
    0x0439, 4, 0, 0, 0, 0x043A, 4, 0, 0, 0, 0x03F2, 4, 3, 2, 0, 0x03F3, 4, 3, 2, 0,
    0x03F4, 4, 3, 2, 0, 0x03F5, 4, 3, 2, 0, 0x03F6, 4, 3, 2, 0, 0x0440, 4, 3, 2, 0,
    0x0441, 4, 3, 2, 0, 0x0442, 4, 3, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideE = {
    0x0427, 4, 4, 1, 0, 0x0428, 4, 4, 1, 0, 0x0429, 4, 4, 1, 0, 0x042A, 4, 4, 1, 0,
    0x0439, 4, 4, 0, 0, 0x043A, 4, 4, 0, 0, 0x03F2, 4, 8, 2, 0, 0x03F3, 4, 8, 2, 0,
    0x03F4, 4, 8, 2, 0, 0x03F5, 4, 8, 2, 0, 0x03F6, 4, 8, 2, 0, 0x0440, 4, 8, 2, 0,
    0x0441, 4, 8, 2, 0, 0x0442, 4, 8, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideF = {
    0x0427, 4, 3, 1, 0, 0x0428, 4, 3, 1, 0, 0x0429, 4, 3, 1, 0, 0x042A, 4, 3, 1, 0,
    0x0439, 4, 0, 0, 0, 0x043A, 4, 0, 0, 0, 0x03F2, 4, 7, 2, 0, 0x03F3, 4, 7, 2, 0,
    0x03F4, 4, 7, 2, 0, 0x03F5, 4, 7, 2, 0, 0x03F6, 4, 7, 2, 0, 0x0440, 4, 7, 2, 0,
    0x0441, 4, 7, 2, 0, 0x0442, 4, 7, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideG = {
    0x0427, 4, 0, 1, 0, 0x0428, 4, 0, 1, 0, 0x0429, 4, 0, 1, 0, 0x042A, 4, 0, 1, 0,
    0x0439, 4, 6, 0, 0, 0x043A, 4, 6, 0, 0, 0x03F2, 4, 2, 2, 0, 0x03F3, 4, 2, 2, 0,
    0x03F4, 4, 2, 2, 0, 0x03F5, 4, 2, 2, 0, 0x03F6, 4, 2, 2, 0, 0x0440, 4, 2, 2, 0,
    0x0441, 4, 2, 2, 0, 0x0442, 4, 2, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideH = {
    0x0427, 4, 3, 1, 0, 0x0428, 4, 3, 1, 0, 0x0429, 4, 3, 1, 0, 0x042A, 4, 3, 1, 0,
    0x0439, 4, 6, 0, 0, 0x043A, 4, 6, 0, 0, 0x03F2, 4, 9, 2, 0, 0x03F3, 4, 9, 2, 0,
    0x03F4, 4, 9, 2, 0, 0x03F5, 4, 9, 2, 0, 0x03F6, 4, 9, 2, 0, 0x0440, 4, 9, 2, 0,
    0x0441, 4, 9, 2, 0, 0x0442, 4, 9, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideI = {
    0x0427, 4, 3, 1, 0, 0x0428, 4, 3, 1, 0, 0x0429, 4, 3, 1, 0, 0x042A, 4, 3, 1, 0,
    0x0439, 4, 4, 0, 0, 0x043A, 4, 4, 0, 0, 0x03F2, 4, 4, 2, 0, 0x03F3, 4, 4, 2, 0,
    0x03F4, 4, 4, 2, 0, 0x03F5, 4, 4, 2, 0, 0x03F6, 4, 4, 2, 0, 0x0440, 4, 4, 2, 0,
    0x0441, 4, 4, 2, 0, 0x0442, 4, 4, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideJ = {
    0x0427, 4, 5, 1, 0, 0x0428, 4, 5, 1, 0, 0x0429, 4, 5, 1, 0, 0x042A, 4, 5, 1, 0,
    0x0439, 4, 5, 0, 0, 0x043A, 4, 5, 0, 0, 0x03F2, 4, 1, 2, 0, 0x03F3, 4, 1, 2, 0,
    0x03F4, 4, 1, 2, 0, 0x03F5, 4, 1, 2, 0, 0x03F6, 4, 1, 2, 0, 0x0440, 4, 1, 2, 0,
    0x0441, 4, 1, 2, 0, 0x0442, 4, 1, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideK = {
    0x0427, 4, 4, 1, 0, 0x0428, 4, 4, 1, 0, 0x0429, 4, 4, 1, 0, 0x042A, 4, 4, 1, 0,
    0x0439, 4, 3, 0, 0, 0x043A, 4, 3, 0, 0, 0x03F2, 4, 6, 2, 0, 0x03F3, 4, 6, 2, 0,
    0x03F4, 4, 6, 2, 0, 0x03F5, 4, 6, 2, 0, 0x03F6, 4, 6, 2, 0, 0x0440, 4, 6, 2, 0,
    0x0441, 4, 6, 2, 0, 0x0442, 4, 6, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideL = {
    0x0427, 4, 5, 1, 0, 0x0428, 4, 5, 1, 0, 0x0429, 4, 5, 1, 0, 0x042A, 4, 5, 1, 0,
    0x0439, 4, 4, 0, 0, 0x043A, 4, 4, 0, 0, 0x03F2, 4, 6, 2, 0, 0x03F3, 4, 6, 2, 0,
    0x03F4, 4, 6, 2, 0, 0x03F5, 4, 6, 2, 0, 0x03F6, 4, 6, 2, 0, 0x0440, 4, 6, 2, 0,
    0x0441, 4, 6, 2, 0, 0x0442, 4, 6, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideM = {
    0x0427, 4, 3, 1, 0, 0x0428, 4, 3, 1, 0, 0x0429, 4, 3, 1, 0, 0x042A, 4, 3, 1, 0,
    0x0439, 4, 5, 0, 0, 0x043A, 4, 5, 0, 0, 0x03F2, 4, 1, 2, 0, 0x03F3, 4, 1, 2, 0,
    0x03F4, 4, 1, 2, 0, 0x03F5, 4, 1, 2, 0, 0x03F6, 4, 1, 2, 0, 0x0440, 4, 1, 2, 0,
    0x0441, 4, 1, 2, 0, 0x0442, 4, 1, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideN = {
    0x0427, 4, 2, 1, 0, 0x0428, 4, 2, 1, 0, 0x0429, 4, 2, 1, 0, 0x042A, 4, 2, 1, 0,
    0x0439, 4, 0, 0, 0, 0x043A, 4, 0, 0, 0, 0x03F2, 4, 8, 2, 0, 0x03F3, 4, 8, 2, 0,
    0x03F4, 4, 8, 2, 0, 0x03F5, 4, 8, 2, 0, 0x03F6, 4, 8, 2, 0, 0x0440, 4, 8, 2, 0,
    0x0441, 4, 8, 2, 0, 0x0442, 4, 8, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideO = {
    0x0427, 4, 4, 1, 0, 0x0428, 4, 4, 1, 0, 0x0429, 4, 4, 1, 0, 0x042A, 4, 4, 1, 0,
    0x0439, 4, 4, 0, 0, 0x043A, 4, 4, 0, 0, 0x03F2, 4, 11, 2, 0, 0x03F3, 4, 11, 2, 0,
    0x03F4, 4, 11, 2, 0, 0x03F5, 4, 11, 2, 0, 0x03F6, 4, 11, 2, 0, 0x0440, 4, 11, 2, 0,
    0x0441, 4, 11, 2, 0, 0x0442, 4, 11, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideP = {
    0x0427, 4, 2, 1, 0, 0x0428, 4, 2, 1, 0, 0x0429, 4, 2, 1, 0, 0x042A, 4, 2, 1, 0,
    0x0439, 4, 3, 0, 0, 0x043A, 4, 3, 0, 0, 0x03F2, 4, 6, 2, 0, 0x03F3, 4, 6, 2, 0,
    0x03F4, 4, 6, 2, 0, 0x03F5, 4, 6, 2, 0, 0x03F6, 4, 6, 2, 0, 0x0440, 4, 6, 2, 0,
    0x0441, 4, 6, 2, 0, 0x0442, 4, 6, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideQ = {
    0x0427, 4, 3, 1, 0, 0x0428, 4, 3, 1, 0, 0x0429, 4, 3, 1, 0, 0x042A, 4, 3, 1, 0,
    0x0439, 4, 2, 0, 0, 0x043A, 4, 2, 0, 0, 0x03F2, 4, 6, 2, 0, 0x03F3, 4, 6, 2, 0,
    0x03F4, 4, 6, 2, 0, 0x03F5, 4, 6, 2, 0, 0x03F6, 4, 6, 2, 0, 0x0440, 4, 6, 2, 0,
    0x0441, 4, 6, 2, 0, 0x0442, 4, 6, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideR = {
    0x0427, 4, 4, 1, 0, 0x0428, 4, 4, 1, 0, 0x0429, 4, 4, 1, 0, 0x042A, 4, 4, 1, 0,
    0x0439, 4, 6, 0, 0, 0x043A, 4, 6, 0, 0, 0x03F2, 4, 1, 2, 0, 0x03F3, 4, 1, 2, 0,
    0x03F4, 4, 1, 2, 0, 0x03F5, 4, 1, 2, 0, 0x03F6, 4, 1, 2, 0, 0x0440, 4, 1, 2, 0,
    0x0441, 4, 1, 2, 0, 0x0442, 4, 1, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideS = {
    0x0427, 4, 1, 1, 0, 0x0428, 4, 1, 1, 0, 0x0429, 4, 1, 1, 0, 0x042A, 4, 1, 1, 0,
    0x0439, 4, 5, 0, 0, 0x043A, 4, 5, 0, 0, 0x03F2, 4, 8, 2, 0, 0x03F3, 4, 8, 2, 0,
    0x03F4, 4, 8, 2, 0, 0x03F5, 4, 8, 2, 0, 0x03F6, 4, 8, 2, 0, 0x0440, 4, 8, 2, 0,
    0x0441, 4, 8, 2, 0, 0x0442, 4, 8, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideT = {
    0x0427, 4, 5, 1, 0, 0x0428, 4, 5, 1, 0, 0x0429, 4, 5, 1, 0, 0x042A, 4, 5, 1, 0,
    0x0439, 4, 3, 0, 0, 0x043A, 4, 3, 0, 0, 0x03F2, 4, 11, 2, 0, 0x03F3, 4, 11, 2, 0,
    0x03F4, 4, 11, 2, 0, 0x03F5, 4, 11, 2, 0, 0x03F6, 4, 11, 2, 0, 0x0440, 4, 11, 2, 0,
    0x0441, 4, 11, 2, 0, 0x0442, 4, 11, 2, 0, 0x043B, 0, 0, 0, 0
  };

  public static final int[] layoutSideU = {
    0x0427, 4, 2, 1, 0, 0x0428, 4, 2, 1, 0, 0x0429, 4, 2, 1, 0, 0x042A, 4, 2, 1, 0,
    0x0439, 4, 6, 0, 0, 0x043A, 4, 6, 0, 0, 0x03F2, 4, 5, 2, 0, 0x03F3, 4, 5, 2, 0,
    0x03F4, 4, 5, 2, 0, 0x03F5, 4, 5, 2, 0, 0x03F6, 4, 5, 2, 0, 0x0440, 4, 5, 2, 0,
    0x0441, 4, 5, 2, 0, 0x0442, 4, 5, 2, 0, 0x043C, 0, 0, 0, 0
  };

  /**
   * pickTrack uses the V and W tables only in hard mode, V for the front racer and W for the back.
   */
  public static final int[] layoutWinnerV = {
    0x0427, 4, 2, 1, 0, 0x0428, 4, 2, 1, 0, 0x0429, 4, 2, 1, 0, 0x042A, 4, 2, 1, 0,
    0x0439, 4, 6, 0, 0, 0x043A, 4, 6, 0, 0, 0x03F2, 4, 5, 2, 0, 0x03F3, 4, 5, 2, 0,
    0x03F4, 4, 5, 2, 0, 0x03F5, 4, 5, 2, 0, 0x03F6, 4, 5, 2, 0, 0x0440, 4, 5, 2, 0,
    0x0441, 4, 5, 2, 0, 0x0442, 4, 5, 2, 0, 0x041C, 0, 0, 0, 0
  };

  public static final int[] layoutWinnerW = {
    0x0427, 4, 0, 1, 0, 0x0428, 4, 0, 1, 0, 0x0429, 4, 0, 1, 0, 0x042A, 4, 0, 1, 0,
    0x0439, 4, 2, 0, 0, 0x043A, 4, 2, 0, 0, 0x03F2, 4, 5, 2, 0, 0x03F3, 4, 5, 2, 0,
    0x03F4, 4, 5, 2, 0, 0x03F5, 4, 5, 2, 0, 0x03F6, 4, 5, 2, 0, 0x0440, 4, 5, 2, 0,
    0x0441, 4, 5, 2, 0, 0x0442, 4, 5, 2, 0, 0x041C, 4, 1, 3, 0
  };

  /**
   * Stages in which init does not call host.onMenuKey while stopped is set.
   */
  public static final int[] idleStates = {14, 17, 18};
  /**
   * Text id drawn in the hard-mode top box by paintHudTop. tickSelect and tickLevel set it,
   * together with needsHudRedraw, so the box repaints once.
   */
  private static int currentSoundId;
  /**
   * Indexed by levelIndex, so levelIndex must stay within 0..16. tickLevel raises it each time
   * racerTwo reports nearFinish.
   */
  public final short[] levelSoundIds = {
    104, 87, 89, 88, 90, 94, 96, 95, 97,
    91, 92, 98, 99, 100, 101, 102, 103
  };

  /**
   * Text ids for the six stat rows of the results page, one for each label index 0..5.
   */
  private final short[] buttonIconIds = {66, 67, 68, 69, 70, 71};
  /**
   * Backdrop image ids indexed by host.arena, so arena must be 0..4.
   */
  private final short[] carSpriteIds = {3, 4, 5, 6, 7};
  /**
   * Zero-based round number. paintLapCount shows roundIndex + 1, and tickResult compares it with
   * sceneKind - 1 to detect the last round.
   */
  private byte roundIndex;
  /**
   * Race clock in ms. enterPlay sets it to 180000 and checkTimeout drains it at three times dt, so
   * a full clock lasts about 60 s of play.
   */
  private long timeLeftMs;
  /**
   * Rounds credited to racerOne: enterRetry adds one on distance, and tickRace adds one when
   * racerOne wins after the 11 s limit.
   */
  private byte hitCount;
  /**
   * handleKey stores its target here and raises transitioning until it finishes. If init runs in
   * between, it commits pendingState to stage.
   */
  private int pendingState;
  private boolean transitioning;
  public int levelIndex;
  /**
   * Step in tickLevel's prompt cycle: 3 right after a level advance, then 1, 2 and 0 as
   * racerTwo.timer runs.
   */
  public static int cueIndex;
  private SpriteSet spriteRenderer;
  private RacingCar racerOne;
  private RacingCar racerTwo;
  /**
   * The racer currently in its special state. tick picks it, giving racerOne priority, and render
   * and tickRace use it to tell whether the player or the rival is in the close-up phase.
   */
  private RacingCar focusedRacer;
  /**
   * Winner, set by tickStart, tickRace or enterFinish; null until one of them decides.
   */
  private RacingCar finishedRacer;
  /**
   * Racer whose finished flag ended the race in tickStart. paintResultsTable shows different text
   * when this is racerOne.
   */
  private RacingCar crashedRacer;
  private AnimationPlayer countdownSprite;
  private AnimationPlayer trophySprite;
  private AnimationPlayer markerSprite;
  private AnimationPlayer cameraSprite;
  private int menuIconIndex;
  private int menuNextState;
  /**
   * Camera centre in 16.16 world units. updateScroll eases it toward cameraTargetX and keeps it
   * within [minScrollX, maxScrollX).
   */
  private int scrollX;
  private int cameraTargetX;
  private int scrollVelocity;
  /**
   * World pixel at the left screen edge; cameraOffset subtracts it from racer positions.
   */
  public int cameraOffsetX;
  private int minScrollX;
  private int maxScrollX;
  private int cameraSide = 0;
  private int laneLeftX;
  private int laneRightX;
  private int leftLaneStart;
  private int rightLaneStart;
  private int hudBarTop;
  private int hudBottom;
  private int trackLeftX;
  private int trackTop;
  /**
   * 16.16 screen y of the flash banner. It rests at cameraMaxY, the screen bottom, and slides 33
   * px up to cameraMinY while cameraVelocity is nonzero.
   */
  private int cameraY;
  private int cameraVelocity;
  private int cameraMinY;
  private int cameraMaxY;
  /**
   * Clock value captured by restartFlash; tick starts sliding the banner back down once timeLeftMs
   * has fallen 4000 below it.
   */
  private long resumeTimeMs;
  private AnimationPlayer flashSprite;
  /**
   * 16.16 bounds for steerX and steerY in the close-up view. They are inset by half the width of
   * image 142 so the cursor stays fully on screen.
   */
  private int gridLeft;
  private int gridRight;
  private int gridTop;
  private int gridBottom;
  private int targetX;
  private int targetY;
  /**
   * Squared 16.16 distance from the grid centre to a corner. steerCar divides by it to turn
   * distance into closeness.
   */
  private int maxDistSq;
  /**
   * needsFullRedraw blacks out the screen once; needsRepaint forces a whole backdrop instead of
   * dirty-rectangle repair; needsHudRedraw repaints the top HUD in full.
   */
  private boolean needsFullRedraw;
  private boolean needsRepaint;
  private boolean needsHudRedraw;
  private int steerX;
  private int steerY;
  private int steerDX;
  private int steerDY;
  /**
   * Screen rectangles of what was drawn last frame for each racer, its overlay, the marker and a
   * spare slot. paintSetup repaints the backdrop only inside rectangles with nonzero width.
   */
  private int racerAClipX;
  private int racerAClipY;
  private int racerAClipW;
  private int racerAClipH;
  private int racerBClipX;
  private int racerBClipY;
  private int racerBClipW;
  private int racerBClipH;
  private int racerAExtraX;
  private int racerAExtraY;
  private int racerAExtraW;
  private int racerAExtraH;
  private int racerBExtraX;
  private int racerBExtraY;
  private int racerBExtraW;
  private int racerBExtraH;
  private int markerClipX;
  private int markerClipY;
  private int markerClipW;
  private int markerClipH;
  private int ghostClipX;
  private int ghostClipY;
  private int ghostClipW;
  private int ghostClipH;
  /**
   * Precomputed in initGame so each gauge bar is 66 px wide at the gauge cap or rpm limit; see
   * paintGaugeA for a worked value.
   */
  private int racerASpeedScale;
  private int racerBSpeedScale;
  private int racerAGearScale;
  private int racerBGearScale;
  /**
   * Frames rendered so far; paintTrack uses its low two bits to rotate gauge refreshes.
   */
  private long frameCounter;
  /**
   * Values from pickRacerSpeed, passed to copyFrames before each racer is drawn so that racer's
   * own frames are active.
   */
  private int racerASpeed;
  private int racerBSpeed;
  /**
   * Horizontal shake offset added to the backdrop, the status bar and the ground strip. tickShake
   * flips its sign on every tick and decays the amplitude.
   */
  private boolean shakeActive;
  private int shakeDirection;
  private int shakeAmplitude;
  private int shakeOffset;
  private int shakeElapsed;
  private int shakeDuration;
  private int shakeDecay;
  /**
   * Size of the centred box drawn by paintDialog, fixed by the constructor.
   */
  private final int dialogWidth;
  private final int dialogHeight;

  // 16.16 fixed-point multiply
  private static final int fixedMul(int a, int b) {
    // Example: fixedMul(3 << 16, 1 << 15) is 98304, which is 1.5. The long product keeps the
    // multiplication from overflowing int before the shift.
    return (int)(((long)a * b) >> 16);
  }

  // 16.16 fixed-point divide
  private static final int fixedDiv(int a, int b) {
    // Example: fixedDiv(248 << 16, 20 << 16) is 812646, about 12.4. A b of zero throws
    // ArithmeticException.
    return (int)(((long)a << 16) / b);
  }

  public RaceScreen(BoxingCanvas host, SpriteSet atlas) {
    super(host);
    System.gc();
    spriteRenderer = atlas;
    menuIconIndex = -1;
    menuNextState = -1;
    transitioning = false;
    // Without a title font the dialog is half the screen wide and 20 px tall. Otherwise it fits
    // text 32 in the title font plus 3 px on each side.
    if (host.titleFont == null) {
      dialogWidth = ((Displayable)host).getWidth() >> 1;
      dialogHeight = 20;
    } else {
      dialogWidth = host.titleFont.stringWidth(host.getText(32)) + 6;
      dialogHeight = host.titleFont.height + 6;
    }
    System.gc();
  }

  /**
   * Loads one image with the given layout table and alt flag, then sets useAltImages back to false
   * and clears the colours and palette so the next load starts from defaults. Each call adds 2 to
   * phase.
   */
  private void loadSpriteSet(boolean useAlt, int[] paletteTable, int imageId) {
    spriteRenderer.useAltImages = useAlt;
    spriteRenderer.palette = paletteTable;
    spriteRenderer.loadImages(super.host.textTable, imageId);
    spriteRenderer.useAltImages = false;
    spriteRenderer.resetColors();
    spriteRenderer.clearPalette();
    phase += 2;
    System.gc();
  }

  /**
   * Runs initGame. On OutOfMemoryError it frees the racers and sprite players with dispose, waits
   * 50 ms, collects garbage and tries once more. A second failure stops the host loop, unless the
   * host is already stopping.
   */
  public final synchronized void update() {
    try {
      initGame();
    } catch (OutOfMemoryError ex) {
      dispose();
      try {
        Thread.sleep(50L);
      } catch (Exception e) {
      }
      System.gc();
      try {
        initGame();
      } catch (OutOfMemoryError ex2) {
        if (host.stopping) { return; }
        ex.printStackTrace();
        super.host.stopLoop();
        return;
      }
    }
  }

  /**
   * Loads images and builds the race in a fixed order, checking host.stopping between steps so
   * that a shutdown returns early and leaves phase at the last value reached. The racer values
   * come first because copyFrames needs racerASpeed before any car image loads. Lane and scroll
   * geometry need image 127, so they come after the loads. The method ends by resetting the round,
   * entering stage 22 in hard mode or stage 1 otherwise, and setting stopped.
   */
  public final void initGame() {
    System.gc();
    RaceScreen.sceneKind = host.getSkinType();
    phase = 1;
    if (host.stopping) {
      return;
    }
    racerASpeed = pickRacerSpeed(true);
    racerBSpeed = pickRacerSpeed(false);
    spriteRenderer.useAltImages = false;
    phase = 5;
    if (host.stopping) {
      return;
    }
    spriteRenderer.copyFrames(host.uiMetricG, racerASpeed, host.uiMetricT);
    phase = 10;
    if (host.stopping) {
      return;
    }
    // countdownSprite starts on animation 141. flashSprite is set up on 128 but held paused until
    // restartFlash plays it.
    countdownSprite = spriteRenderer.createPlayer();
    countdownSprite.play(141, true, false);
    flashSprite = spriteRenderer.createPlayer();
    flashSprite.play(128, true, false);
    flashSprite.playing = false;
    // The banner starts at the bottom of the screen (cameraMaxY) and can rise 33 px to cameraMinY.
    int h = ((Displayable)host).getHeight();
    cameraY = h << 16;
    cameraVelocity = 0;
    cameraMinY = (h - 33) << 16;
    cameraMaxY = h << 16;
    resumeTimeMs = 0L;
    // Each front and back pair below loads the same image once with each racer's layout table, the
    // back one with useAltImages set.
    spriteRenderer.loadImages(host.textTable, carSpriteIds[host.arena]);
    phase = 15;
    int[] layoutFront = pickTrack(true);
    int[] layoutBack = pickTrack(false);
    loadSpriteSet(false, layoutFront, 13);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 13);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 14);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 14);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 15);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 15);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 129);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 129);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 145);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 145);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 130);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 130);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 16);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 16);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 146);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 146);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 83);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 83);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 144);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 144);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 84);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 84);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 81);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 81);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 82);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 82);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 17);
    if (host.stopping) { return; }
    loadSpriteSet(true, layoutBack, 17);
    if (host.stopping) { return; }
    loadSpriteSet(false, layoutFront, 0);
    if (host.stopping) { return; }
    // The back racer's image 0 loads while copyFrames has racerBSpeed active; every earlier load
    // ran under racerASpeed, set at the start.
    spriteRenderer.useAltImages = true;
    spriteRenderer.copyFrames(host.uiMetricG, racerBSpeed, host.uiMetricT);
    loadSpriteSet(true, layoutBack, 0);
    if (host.stopping) { return; }
    spriteRenderer.useAltImages = false;
    spriteRenderer.resetColors();
    spriteRenderer.clearPalette();
    if (host.stopping) { return; }
    spriteRenderer.loadImages(host.textTable, 140);
    spriteRenderer.loadImages(host.textTable, 141);
    spriteRenderer.loadImages(host.textTable, 142);
    spriteRenderer.loadImages(host.textTable, 143);
    if (host.stopping) { return; }
    spriteRenderer.loadImages(host.textTable, 97);
    phase = 74;
    spriteRenderer.loadImages(host.textTable, 126);
    phase = 76;
    spriteRenderer.loadImages(host.textTable, 127);
    phase = 78;
    if (host.stopping) { return; }
    spriteRenderer.loadImages(host.textTable, 108);
    phase = 80;
    spriteRenderer.loadImages(host.textTable, 132);
    phase = 82;
    spriteRenderer.loadImages(host.textTable, 133);
    phase = 84;
    spriteRenderer.loadImages(host.textTable, 131);
    phase = 86;
    if (host.stopping) { return; }
    spriteRenderer.loadImages(host.textTable, 120);
    phase = 88;
    spriteRenderer.loadImages(host.textTable, 122);
    phase = 90;
    spriteRenderer.loadImages(host.textTable, 93);
    spriteRenderer.loadImages(host.textTable, 94);
    spriteRenderer.loadImages(host.textTable, 95);
    phase = 92;
    spriteRenderer.loadImages(host.textTable, 96);
    spriteRenderer.loadImages(host.textTable, 128);
    spriteRenderer.loadImages(host.textTable, 123);
    spriteRenderer.loadImages(host.textTable, 77);
    if (host.stopping) { return; }
    // Centres a 248 px lane inside image 127. With a 320 px image, laneLeftX is 36 px, and
    // laneRightX (16252928 is 248 << 16) is 284 px.
    laneLeftX = ((spriteRenderer.getSpanWidth(127, 0) - 248) / 2) << 16;
    laneRightX = laneLeftX + 16252928;
    // The scroll limits keep half a screen inside the image on each side: a 176 px screen and a
    // 320 px image give 88 to 232 px.
    minScrollX = ((Displayable)host).getWidth() / 2 << 16;
    maxScrollX = (spriteRenderer.getSpanWidth(127, 0) << 16) - minScrollX;
    // The lane is split into 20 parts of 12.4 px. The racers start at parts 5 and 15, which are 62
    // and 186 px from the lane's left edge.
    int laneSpan = fixedDiv(laneRightX - laneLeftX, 1310720);
    leftLaneStart = laneLeftX + fixedMul(laneSpan, 327680);
    rightLaneStart = laneLeftX + fixedMul(laneSpan, 983040);
    racerOne = new RacingCar(laneLeftX, laneRightX, host);
    phase = 94;
    racerTwo = new RacingCar(laneLeftX, laneRightX, host);
    // Each car refers to the other through rival; tickRace and enterFinish read it to find the
    // other side.
    racerOne.rival = racerTwo;
    racerTwo.rival = racerOne;
    phase = 96;
    if (host.stopping) { return; }
    racerOne.gameScreen = this;
    racerOne.position = leftLaneStart;
    racerOne.setSpeed(1);
    racerOne.playerControlled = true;
    racerTwo.gameScreen = this;
    racerTwo.position = rightLaneStart;
    racerTwo.setSpeed(-1);
    racerTwo.playerControlled = false;
    // trackLeftX holds a y value: the backdrop is drawn just below the image 97 HUD, and hudBarTop
    // is the backdrop's bottom edge.
    trackLeftX = spriteRenderer.getSpanHeight(97, 0) + 0;
    hudBarTop = trackLeftX + spriteRenderer.getSpanHeight(carSpriteIds[host.arena], 0);
    // hudBottom leaves room at the bottom for images 126 and 132. The racers are drawn on
    // trackTop, one pixel below it.
    hudBottom = ((Displayable)host).getHeight() - spriteRenderer.getSpanHeight(126, 0) - spriteRenderer.getSpanHeight(132, 0);
    trackTop = hudBottom + 1;
    if (host.stopping) { return; }
    // Half the cursor width keeps the grid inside the screen horizontally and between the HUD and
    // the ground vertically.
    int margin = spriteRenderer.getSpanWidth(142, 0) >> 1;
    gridLeft = margin << 16;
    gridRight = ((Displayable)host).getWidth() - margin - 1 << 16;
    gridTop = trackLeftX + margin << 16;
    gridBottom = hudBottom - margin - 1 << 16;
    targetX = gridLeft + (gridRight - gridLeft >> 1);
    targetY = gridTop + (gridBottom - gridTop >> 1);
    // Sum of dx squared and dy squared from the centre to the top-left corner, both in 16.16.
    maxDistSq = fixedMul(targetX - gridLeft, targetX - gridLeft);
    maxDistSq += fixedMul(targetY - gridTop, targetY - gridTop);
    if (host.stopping) { return; }
    racerOne.run();
    if (host.stopping) { return; }
    racerTwo.run();
    phase = 97;
    host.setSoftKeys(-1, 64);
    if (host.stopping) { return; }
    // Zeroed rectangles mean paintSetup restores nothing until a racer has been drawn.
    racerAClipX = racerAClipY = racerAClipW = racerAClipH = 0;
    racerBClipX = racerBClipY = racerBClipW = racerBClipH = 0;
    racerAExtraX = racerAExtraY = racerAExtraW = racerAExtraH = 0;
    racerBExtraX = racerBExtraY = racerBExtraW = racerBExtraH = 0;
    markerClipX = markerClipY = markerClipW = markerClipH = 0;
    ghostClipX = ghostClipY = ghostClipW = ghostClipH = 0;
    // 276824064 is 66 << 22, so the scale comes to 66 * 2048 / cap. A cap of 100 gives 1351 after
    // integer division.
    racerASpeedScale = 276824064 / (racerOne.getGaugeCap() << 11);
    racerBSpeedScale = 276824064 / (racerTwo.getGaugeCap() << 11);
    racerAGearScale = 276824064 / (racerOne.getRpmLimit() << 11);
    racerBGearScale = 276824064 / (racerTwo.getRpmLimit() << 11);
    markerSprite = spriteRenderer.createPlayer();
    markerSprite.play(108, true, true);
    cameraSprite = spriteRenderer.createPlayer();
    phase = 100;
    // resetRound enters stage 1 itself; the handleKey call that follows then replaces it with
    // stage 22 or stage 1 again.
    resetRound();
    if (host.isHardMode()) {
      handleKey(22);
    } else {
      handleKey(1);
    }
    freezeTime();
    stopped = true;
    System.gc();
  }

  /**
   * Puts both racers back on their start marks with cleared state and stats, zeroes the clock, the
   * round and the score, centres the scroll, requests every redraw and enters stage 1. Startup and
   * the dialog's mode-16 key both use it.
   */
  private void resetRound() {
    timeLeftMs = 0L;
    roundIndex = 0;
    hitCount = 0;
    // Midpoint of the scroll range: limits of 88 and 232 px give 160 px.
    scrollX = maxScrollX + minScrollX >> 1;
    racerOne.position = leftLaneStart;
    racerOne.resetState();
    racerOne.resetStats();
    racerOne.reset();
    racerTwo.position = rightLaneStart;
    racerTwo.resetState();
    racerTwo.resetStats();
    racerTwo.reset();
    host.setSoftKeys(-1, 64);
    needsFullRedraw = true;
    needsRepaint = true;
    needsHudRedraw = true;
    frameCounter = 0L;
    crashedRacer = null;
    focusedRacer = null;
    finishedRacer = null;
    freezeTime();
    handleKey(1);
  }

  /**
   * If a handleKey call is still marked as transitioning and the stage is outside the listed ones,
   * commits pendingState and restarts the stage timer. When stopped is set and the stage is not
   * one of idleStates, it opens the host's menu.
   */
  public final synchronized void init() {
    if (stage != 10 && stage != 11 && stage != 12 && stage != 19
        && stage != 20 && stage != 14 && stage != 17 && stage != 18 && transitioning) {
      stage = pendingState;
      startTime = 0L;
    }

    if (stopped) {
      boolean yes = true;
      for (int k = 0; yes && k < idleStates.length; k++) {
        if (stage == idleStates[k]) { yes = false; }
      }
      if (yes) { super.host.onMenuKey(); }
    }
  }

  /**
   * Forces a full backdrop and HUD repaint on the next render.
   */
  public final synchronized void reset() {
    needsRepaint = true;
    needsHudRedraw = true;
  }

  /**
   * Drops the racers and sprite players. tick, paintRacers and updateCamera return early while
   * either racer is null.
   */
  public final synchronized void dispose() {
    System.gc();
    cameraSprite = null;
    markerSprite = null;
    flashSprite = null;
    countdownSprite = null;
    racerTwo = null;
    racerOne = null;
    System.gc();
  }

  public final void render(Graphics g) {
    if (needsFullRedraw) {
      g.setColor(0);
      g.fillRect(0, 0, ((Displayable) super.host).getWidth(), ((Displayable) super.host).getHeight());
      needsFullRedraw = false;
    }

    // Stages 4 and 5 with racerOne focused show the steering close-up. Every other case picks a
    // page by stage.
    if ((stage != 5 && stage != 4) || focusedRacer != racerOne) {
      switch (stage) {
        case 11:
          paintMenuResults(g);
          break;
        case 12:
        case 19:
        case 20:
          paintTitleScreen(g);
          break;
        case 18:
          paintDialog(g);
          break;
        default:
          // In stage 2, when no full repaint is pending, only the dirty rectangles are restored.
          // Otherwise the whole backdrop is drawn and the flag is cleared.
          if (stage == 2 && !needsRepaint) {
            paintSetup(g);
          } else {
            paintBackdrop(g);
            needsRepaint = false;
          }
          paintRacers(g);
          paintScroll(g);
          // Hard mode shows a text box at the top in place of the gauge HUD.
          if (super.host.isHardMode()) {
            paintHudTop(g);
          } else {
            paintTrack(g);
          }
          paintSpark(g);
          // While the host's stamina bars are animating, the HUD and the backdrop are forced to
          // repaint next frame.
          if (super.host.isStaminaBelowMax() || super.host.isStaminaDraining() || super.host.isStaminaAboveMax()) {
            super.host.paintStaminaBars(g);
            needsHudRedraw = true;
            needsRepaint = true;
          }
          switch (stage) {
            case 4:
            case 5:
              // Stages 4 and 5 reach this point only when racerTwo or nobody is focused, so the
              // countdown digit is drawn over the normal view.
              if (focusedRacer != racerOne) {
                paintCountdownDigit(g);
              }
              break;
            case 6:
              paintMessage(g, 127);
              break;
            case 10:
              paintResultsTable(g);
              break;
            case 15:
              // Message 126 appears only after stage 15 has run for 1 s.
              if (startTime > 1000L) {
                paintMessage(g, 126);
              }
              break;
            case 23:
              paintNotice(g);
              break;
          }
          break;
      }
      frameCounter += 1L;
    } else {
      paintGameplay(g);
      frameCounter += 1L;
    }
  }

  /**
   * The drawing order decides what ends up on top, since whatever is drawn later covers what came
   * before. A racer in overlay state has its own car drawn last. Otherwise the order depends on
   * isAutomatic, isManual and racerOne.trackIndex. After the cars, a frozen racer gets the
   * cameraSprite marker, and racerOne is checked first.
   */
  private void paintRacers(Graphics g) {
    if (this.racerOne == null || this.racerTwo == null) {
      return;
    }

    if (this.racerOne.isOverlayState()) {
      paintRacerAGauge(g);
      paintRacerBGauge(g);
      paintRacerB(g);
      paintRacerA(g);
    } else if (this.racerTwo.isOverlayState()) {
      paintRacerBGauge(g);
      paintRacerAGauge(g);
      paintRacerA(g);
      paintRacerB(g);
    } else {
      if (this.racerOne.isAutomatic()) {
        if (this.racerTwo.isManual()) {
          paintRacerA(g);
          paintRacerB(g);
        } else {
          paintRacerB(g);
          paintRacerA(g);
        }
      } else if (this.racerOne.isManual()) {
        if (this.racerOne.trackIndex != 4) {
          paintRacerA(g);
          paintRacerB(g);
        } else {
          paintRacerB(g);
          paintRacerA(g);
        }
      } else {
        paintRacerA(g);
        paintRacerB(g);
      }
    }

    if (this.racerOne.frozen) {
      paintRacerMarker(g, this.racerOne);
      return;
    }

    if (this.racerTwo.frozen) {
      paintRacerMarker(g, this.racerTwo);
    }
  }

  /**
   * Draws racerTwo with its own frames active, then records the drawn sprite's rectangle in screen
   * space so paintSetup can erase it next frame. When the car is boosting, the marker rectangle is
   * recorded the same way.
   */
  private void paintRacerB(Graphics g) {
    this.spriteRenderer.copyFrames(super.host.uiMetricG, this.racerBSpeed, super.host.uiMetricT);
    int screenX = this.cameraOffset(this.racerTwo);
    this.racerTwo.paintSprite(g, screenX, this.trackTop);
    this.racerBClipX = this.spriteRenderer.getMinX(this.racerTwo.getSpriteId(), this.racerTwo.getSpriteIndex());
    this.racerBClipY = this.spriteRenderer.getMinY(this.racerTwo.getSpriteId(), this.racerTwo.getSpriteIndex());
    this.racerBClipW = this.spriteRenderer.getSpanWidth(this.racerTwo.getSpriteId(), this.racerTwo.getSpriteIndex());
    this.racerBClipH = this.spriteRenderer.getSpanHeight(this.racerTwo.getSpriteId(), this.racerTwo.getSpriteIndex());
    // the right-hand racer is drawn mirrored
    this.racerBClipX = screenX - this.racerBClipW - this.racerBClipX;
    this.racerBClipY += this.trackTop;
    if (this.racerTwo.boosting) {
      this.markerSprite.paint(g, screenX, this.trackTop);
      this.captureMarker();
      this.markerClipX = screenX - this.markerClipW - this.markerClipX;
      this.markerClipY += this.trackTop;
    }
  }

  /**
   * Same as paintRacerB for racerOne, unmirrored, so minX is simply shifted by screenX.
   */
  private void paintRacerA(Graphics g) {
    this.spriteRenderer.copyFrames(super.host.uiMetricG, this.racerASpeed, super.host.uiMetricT);
    int screenX = this.cameraOffset(this.racerOne);
    this.racerOne.paintSprite(g, screenX, this.trackTop);
    this.racerAClipX = this.spriteRenderer.getMinX(this.racerOne.getSpriteId(), this.racerOne.getSpriteIndex());
    this.racerAClipY = this.spriteRenderer.getMinY(this.racerOne.getSpriteId(), this.racerOne.getSpriteIndex());
    this.racerAClipW = this.spriteRenderer.getSpanWidth(this.racerOne.getSpriteId(), this.racerOne.getSpriteIndex());
    this.racerAClipH = this.spriteRenderer.getSpanHeight(this.racerOne.getSpriteId(), this.racerOne.getSpriteIndex());
    this.racerAClipX += screenX;
    this.racerAClipY += this.trackTop;
    if (this.racerOne.boosting) {
      this.markerSprite.paint(g, screenX, this.trackTop);
      this.captureMarker();
      this.markerClipX += screenX;
      this.markerClipY += this.trackTop;
    }
  }

  /**
   * Draws racerTwo's overlay and records its mirrored rectangle the same way paintRacerB does.
   */
  private void paintRacerBGauge(Graphics g) {
    int screenX = this.cameraOffset(this.racerTwo);
    this.racerTwo.drawOverlay(g, screenX, this.trackTop);
    this.racerBExtraX = this.spriteRenderer.getMinX(this.racerTwo.getOverlayFrame(), this.racerTwo.getOverlayIndex());
    this.racerBExtraY = this.spriteRenderer.getMinY(this.racerTwo.getOverlayFrame(), this.racerTwo.getOverlayIndex());
    this.racerBExtraW = this.spriteRenderer.getSpanWidth(this.racerTwo.getOverlayFrame(), this.racerTwo.getOverlayIndex());
    this.racerBExtraH = this.spriteRenderer.getSpanHeight(this.racerTwo.getOverlayFrame(), this.racerTwo.getOverlayIndex());
    this.racerBExtraX = screenX - this.racerBExtraW - this.racerBExtraX;
    this.racerBExtraY += this.trackTop;
  }

  /**
   * Draws racerOne's overlay and records its rectangle for paintSetup.
   */
  private void paintRacerAGauge(Graphics g) {
    int screenX = this.cameraOffset(this.racerOne);
    this.racerOne.drawOverlay(g, screenX, this.trackTop);
    this.racerAExtraX = this.spriteRenderer.getMinX(this.racerOne.getOverlayFrame(), this.racerOne.getOverlayIndex());
    this.racerAExtraY = this.spriteRenderer.getMinY(this.racerOne.getOverlayFrame(), this.racerOne.getOverlayIndex());
    this.racerAExtraW = this.spriteRenderer.getSpanWidth(this.racerOne.getOverlayFrame(), this.racerOne.getOverlayIndex());
    this.racerAExtraH = this.spriteRenderer.getSpanHeight(this.racerOne.getOverlayFrame(), this.racerOne.getOverlayIndex());
    this.racerAExtraX += screenX;
    this.racerAExtraY += this.trackTop;
  }

  /**
   * Draws the flash banner, centred horizontally, only while it is above its resting y, that is,
   * while at least part of it has slid onto the screen.
   */
  private void paintSpark(Graphics g) {
    if (this.cameraY < this.cameraMaxY) {
      this.flashSprite.paint(g, ((Displayable) super.host).getWidth() >> 1, this.cameraY >> 16);
    }
  }

  /**
   * Draws a three-line frame around the top area, which is as tall as image 97. It then fills the
   * area and draws currentSoundId's text, but only when needsHudRedraw is set; while the host is
   * transitioning it draws text 120 instead. The clip captured on entry is restored at the end.
   */
  private void paintHudTop(Graphics g) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int w = ((Displayable) super.host).getWidth();
    int h = this.spriteRenderer.getSpanHeight(97, 0);
    g.setColor(15765006);
    g.drawRect(0, 0, w - 1, h - 1);
    g.setColor(16763674);
    g.drawRect(1, 1, w - 3, h - 3);
    g.setColor(15765006);
    g.drawRect(2, 2, w - 5, h - 5);
    BitmapFont font = super.host.font;
    if (!super.host.transitioning) {
      if (needsHudRedraw) {
        g.setColor(0);
        g.fillRect(3, 3, w - 6, h - 6);
        super.host.paintTextCentred(g, RaceScreen.currentSoundId, super.host.font,
            ((Displayable) super.host).getWidth() - 8, 10, 4, 4, 20);
        needsHudRedraw = false;
      }
    } else {
      g.setColor(0);
      g.fillRect(3, 3, w - 6, h - 6);
      super.host.drawLine(g, 120, font, w >> 1, h >> 1, 3);
    }

    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * A full HUD redraw clears the top strip and draws image 97, the names, all four gauges and the
   * round number. Otherwise only one gauge is redrawn.
   */
  private void paintTrack(Graphics g) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    if (needsHudRedraw) {
      g.setColor(0);
      g.fillRect(0, 0, ((Displayable) super.host).getWidth(), this.spriteRenderer.getSpanHeight(97, 0));
      this.spriteRenderer.draw(g, 97, 0, 0, 0, false, false);
      paintNames(g);
      paintGaugeA(g);
      paintGaugeB2(g);
      paintGaugeB(g);
      paintGaugeA2(g);
      paintLapCount(g);
      needsHudRedraw = false;
    } else {
      // refresh one gauge per frame
      switch ((int)(frameCounter & 65535L) & 3) {
        case 0: paintGaugeA(g); break;
        case 1: paintGaugeB(g); break;
        case 2: paintGaugeB2(g); break;
        case 3: paintGaugeA2(g); break;
      }
    }

    // The timer is drawn only when a small font exists. paintTimer leaves its own clip set, so the
    // saved clip is put back afterwards.
    if (super.host.smallFont != null) { paintTimer(g); }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  private void paintNotice(Graphics g) {
    super.host.paintDialogIdsAt(g, (char)1, 96, -1, (int[]) null, 0, 36);
  }

  /**
   * The box width assumes every character is as wide as 'x' plus spacing. A 10-character message
   * with a 5 px 'x' and spacing 1 gives 59 px.
   */
  private void paintMessage(Graphics g, int messageId) {
    BitmapFont font = super.host.font;
    int rawWidth = super.host.getText(messageId).length();
    int boxW = rawWidth * (font.charWidth('x') + font.spacing) - 1;
    int boxH = font.height;
    paintPanel(g, boxW, boxH);
    super.host.drawLine(g, messageId, font, ((Displayable) super.host).getWidth() >> 1, ((Displayable) super.host).getHeight() >> 1, 3);
  }

  /**
   * Adds an 11 px border on every side and centres the frame on the screen.
   */
  private void paintPanel(Graphics g, int contentW, int contentH) {
    int outerW = contentW + 22;
    int outerH = contentH + 22;
    drawFrame(g, ((Displayable) super.host).getWidth() - outerW >> 1, ((Displayable) super.host).getHeight() - outerH >> 1, outerW, outerH);
  }

  /**
   * Draws three nested outlines, the middle one in a second colour, then a black fill 3 px inside.
   * w and h include the outline.
   */
  private void drawFrame(Graphics g, int x, int y, int w, int h) {
    g.setColor(15765006);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(16763674);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    g.setColor(15765006);
    g.drawRect(x + 2, y + 2, w - 5, h - 5);
    g.setColor(0);
    g.fillRect(x + 3, y + 3, w - 6, h - 6);
  }

  /**
   * Paints the whole statistics page and saves the career every time it is drawn. Six rows from y
   * 67 to 112 list stat columns 0, 1 and 4 of racerOne, the last one followed by text 54. Below
   * them come racerTwo.hitCount, this.hitCount and the rounds racerOne was not credited with.
   */
  private void paintMenuResults(Graphics g) {
    super.host.saveCareer();
    BitmapFont font = super.host.font;
    g.setColor(5570560);
    g.fillRect(0, 0, ((Displayable) super.host).getWidth(), ((Displayable) super.host).getHeight());
    super.host.paintCareerPanel(g, 2, 46);
    this.spriteRenderer.draw(g, 77, 0, 0, 0, false, false);
    super.host.drawLine(g, 117, super.host.titleFont, 131, 27, 17);
    super.host.drawLine(g, 51, font, 106, 55, 17);
    super.host.drawLine(g, 52, font, 129, 55, 17);
    super.host.drawLine(g, 53, font, 167, 55, 24);
    StringBuffer sb = new StringBuffer();

    for (int label = 0; label < 6; label++) {
      int y = 67 + label * 9;
      super.host.drawLine(g, this.buttonIconIds[label], font, 14, y, 20);
      sb.setLength(0);
      sb.append(this.racerOne.getStat(label, 0));
      font.drawString(g, sb.toString(), 106, y, 17);
      sb.setLength(0);
      sb.append(this.racerOne.getStat(label, 1));
      font.drawString(g, sb.toString(), 129, y, 17);
      sb.setLength(0);
      sb.append(this.racerOne.getStat(label, 4));
      sb.append(super.host.getText(54));
      font.drawString(g, sb.toString(), 167, y, 24);
    }

    g.setColor(12682593);
    g.fillRect(9, 121, 162, 2);
    g.fillRect(9, 165, 162, 2);
    super.host.drawLine(g, 58, font, 14, 127, 20);
    sb.setLength(0);
    sb.append(this.racerTwo.hitCount);
    font.drawString(g, sb.toString(), 167, 127, 24);
    super.host.drawLine(g, 59, font, 14, 136, 20);
    sb.setLength(0);
    sb.append(this.hitCount);
    font.drawString(g, sb.toString(), 167, 136, 24);
    super.host.drawLine(g, 60, font, 14, 145, 20);
    sb.setLength(0);
    // roundIndex + 1 counts the rounds played, so 4 rounds played with 3 credited shows 1.
    sb.append(this.roundIndex + 1 - this.hitCount);
    font.drawString(g, sb.toString(), 167, 145, 24);
    // Career wins and losses appear only in normal mode.
    if (super.host.isNormalMode()) {
      sb.setLength(0);
      sb.append(super.host.getText(61)).append(super.host.careerWins);
      super.host.titleFont.drawString(g, sb.toString(), 14, 169, 20);
      sb.setLength(0);
      sb.append(super.host.getText(62)).append(super.host.careerLosses);
      super.host.titleFont.drawString(g, sb.toString(), 167, 169, 24);
    }

    sb.setLength(0);
    // Clearing both flags stops the next frame from wiping the page.
    needsFullRedraw = false;
    needsRepaint = false;
  }

  /**
   * Clips to a black box centred on the screen, fills and outlines it, and centres text 32 in it.
   * The clip is left set to the box.
   */
  private void paintDialog(Graphics g) {
    int cx = ((Displayable) super.host).getWidth() >> 1;
    int cy = ((Displayable) super.host).getHeight() >> 1;
    g.setClip(cx - (this.dialogWidth >> 1) - 1, cy - (this.dialogHeight >> 1) - 1, this.dialogWidth, this.dialogHeight);
    g.setColor(0);
    g.fillRect(cx - (this.dialogWidth >> 1) - 1, cy - (this.dialogHeight >> 1) - 1, this.dialogWidth, this.dialogHeight);
    g.setColor(16777215);
    g.drawRect(cx - (this.dialogWidth >> 1), cy - (this.dialogHeight >> 1), this.dialogWidth - 3, this.dialogHeight - 3);
    super.host.drawLine(g, 32, super.host.titleFont, cx, cy, 3);
    needsFullRedraw = false;
    needsRepaint = false;
  }

  /**
   * Steering close-up. Repaints the HUD, the backdrop, the cars and the ground, then draws cursor
   * image 142 at steerX/steerY and target image 143 at the grid centre. needsRepaint is raised so
   * the normal view repaints in full once this view ends.
   */
  public final void paintGameplay(Graphics g) {
    needsRepaint = true;
    paintTrack(g);
    paintBackdrop(g);
    paintRacers(g);
    paintScroll(g);
    this.spriteRenderer.draw(g, 142, 0, this.steerX >> 16, this.steerY >> 16, false, false);
    this.spriteRenderer.draw(g, 143, 0, this.targetX >> 16, this.targetY >> 16, false, false);
    // In stage 5 the countdown animation plays at the target; in stage 4 the blinking digit is
    // drawn there instead.
    if (stage == 5) {
      this.countdownSprite.paint(g, this.targetX >> 16, this.targetY >> 16);
    } else {
      paintCountdownDigit(g);
    }
  }

  /**
   * Shows frame (startTime - 1000) / 1000 of image 140 from the second second onward. It is hidden
   * for the last 60 ms of each second, so it blinks: startTime 2500 shows 1, while 2950 shows
   * nothing.
   */
  public final void paintCountdownDigit(Graphics g) {
    if (startTime > 1000L && startTime % 1000L < 940L) {
      int digit = (int)((startTime - 1000L) / 1000L);
      this.spriteRenderer.draw(g, 140, digit, this.targetX >> 16, this.targetY >> 16, false, false);
    }
  }

  /**
   * Moves the cursor in the held direction, then pushes part of that move back. The push grows
   * with the focused racer's timing score and with closeness to the target. Random jitter follows,
   * the cursor is clamped to the grid, and coming within 5 px of the target snaps it there and
   * enters stage 5.
   */
  private void steerCar(long dt) {
    int speed = 3000;
    // 3000 in 16.16 is about 0.046 px per ms, so dt 20 gives 60000, about 0.92 px, multiplied by a
    // steerDX of -1, 0 or 1.
    int nudgeX = fixedMul(fixedMul(speed, (int)dt << 16), this.steerDX);
    int nudgeY = fixedMul(fixedMul(speed, (int)dt << 16), this.steerDY);
    this.steerX += nudgeX;
    this.steerY += nudgeY;

    int relX = this.targetX - this.steerX;
    int relY = this.targetY - this.steerY;
    int dist = fixedMul(relX, relX) + fixedMul(relY, relY);
    // closeness is 1.0 at the target and 0 at a grid corner.
    int closeness = fixedDiv(this.maxDistSq - dist, this.maxDistSq);
    int factor = fixedMul(this.focusedRacer.getTimingScore(), closeness);

    // push back against the player's movement, harder near the target
    int pullX = fixedMul(factor, -nudgeX);
    int pullY = fixedMul(factor, -nudgeY);
    this.steerX += pullX;
    this.steerY += pullY;

    // Jitter of randomInRange(0, 2) - 1 whole pixels on each axis.
    this.steerX += (BoxingCanvas.randomInRange(0, 2) - 1) << 16;
    this.steerY += (BoxingCanvas.randomInRange(0, 2) - 1) << 16;

    this.steerX = this.steerX < this.gridLeft
        ? this.gridLeft : (this.steerX > this.gridRight ? this.gridRight : this.steerX);
    this.steerY = this.steerY < this.gridTop
        ? this.gridTop : (this.steerY > this.gridBottom ? this.gridBottom : this.steerY);

    relX = this.targetX - this.steerX;
    relY = this.targetY - this.steerY;

    // 1638400 is 25 << 16, a squared distance of 25 px², so the snap happens within 5 px.
    if (fixedMul(relX, relX) + fixedMul(relY, relY) < 1638400) {
      this.steerX = this.targetX;
      this.steerY = this.targetY;
      this.racerOne.overtakeReady = true;
      this.handleKey(5);
    }
  }

  /**
   * Paints pages 12, 19 and 20 on a solid background. Stage 20 needs trophySprite, which
   * enterPause creates.
   */
  public final void paintTitleScreen(Graphics g) {
    int centerX = ((Displayable) super.host).getWidth() >> 1;
    int height = ((Displayable) super.host).getHeight();
    g.setColor(5570560);
    g.fillRect(0, 0, ((Displayable) super.host).getWidth(), ((Displayable) super.host).getHeight());
    switch (stage) {
      case 12:
        super.host.drawLine(g, 133, super.host.titleFont, centerX, 17, 17);
        super.host.titleFont.drawString(g, super.host.boxerName, centerX, 31, 17);
        this.spriteRenderer.draw(g, 22, 0, 52, 54, false, false);
        drawHighlightFrame(g, 51, 53, 73, 103);
        return;
      case 19: {
        int imageH = this.spriteRenderer.getSpanHeight(134, 0);
        this.spriteRenderer.draw(g, 147, 0, centerX, height - imageH >> 1, false, false);
        drawHighlightFrame(g, 18, 49, 140, 100);
        super.host.drawLine(g, 134, super.host.titleFont, centerX, 151, 17);
        return;
      }
      case 20:
        // In stage 20 the texts appear in sequence: 135 after 750 ms, the division text after 1.5
        // s and, in division 2, text 139 after 3 s.
        if (startTime > 750L) {
          super.host.drawLine(g, 135, super.host.titleFont, centerX, 8, 17);
        }
        if (startTime > 1500L) {
          int textId = 136;
          // Division 0 keeps text 136; divisions 1 and 2 switch to 137 and 138.
          if (super.host.careerDivision == 1) {
            textId = 137;
          } else if (super.host.careerDivision == 2) {
            textId = 138;
          }
          super.host.drawLine(g, textId, super.host.titleFont, centerX, 22, 17);
        }
        this.spriteRenderer.draw(g, 22, 0, 52, 47, false, false);
        this.trophySprite.paint(g, 51, 47);
        drawHighlightFrame(g, 51, 47, 73, 103);
        if (startTime > 3000L && super.host.careerDivision == 2) {
          super.host.drawLine(g, 139, super.host.titleFont, centerX, 162, 17);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Two outlines: the outer one in the second colour, with the first colour 1 px inside it.
   */
  public final void drawHighlightFrame(Graphics g, int x, int y, int w, int h) {
    g.setColor(15765006);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    g.setColor(16763674);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * Per-frame order: animations, shake, racerTwo's driver, both car updates, the banner slide, the
   * stage handler and then the camera. Does nothing until both racers exist.
   */
  public final void tick(long dt) {
    if (this.racerOne == null || this.racerTwo == null) {
      return;
    }

    if (this.markerSprite != null) {
      this.markerSprite.update((int)dt);
    }
    if (this.cameraSprite != null) {
      this.cameraSprite.update((int)dt);
    }
    // Once the animation started by startShake has finished, or if no cameraSprite exists, the
    // shake is cleared, so a shake lasts as long as animation 123.
    if (this.cameraSprite == null || !this.cameraSprite.playing) {
      this.freezeTime();
    }
    this.tickShake(dt);
    // Stage 2 drives racerTwo with updateAi. Stage 21 uses updateTutorial until levelIndex reaches
    // 16.
    if (this.stage == 2) {
      this.racerTwo.updateAi(dt);
    }
    if (this.stage == 21) {
      if (this.levelIndex >= 16) {
        this.racerTwo.updateAi(dt);
      } else {
        this.racerTwo.updateTutorial(dt);
      }
    }
    this.racerOne.update(dt);
    this.racerTwo.update(dt);
    // Stage 17 stops here, so the banner, the stage logic and the camera are not updated.
    if (this.stage == 17) {
      return;
    }

    // slide the banner in when the clock passes 7 seconds
    if (this.timeLeftMs - dt <= 7000L && 7000L <= this.timeLeftMs + (dt << 1)) {
      // -4325 per ms moves the banner up about 0.066 px per ms, so the 33 px climb takes about 500
      // ms.
      this.cameraVelocity = -4325;
    }
    // and out again 4000 ms after the flash was restarted
    if (this.resumeTimeMs - 4000L - dt <= this.timeLeftMs && this.timeLeftMs <= this.resumeTimeMs - 4000L + (dt << 1)) {
      this.cameraVelocity = 4325;
    }
    if (this.cameraVelocity != 0) {
      // Reaching either end clamps cameraY and stops the slide.
      this.cameraY += (int)(this.cameraVelocity * dt);
      if (this.cameraY > this.cameraMaxY) {
        this.cameraY = this.cameraMaxY;
        this.cameraVelocity = 0;
      } else if (this.cameraY < this.cameraMinY) {
        this.cameraY = this.cameraMinY;
        this.cameraVelocity = 0;
      }
    }
    this.flashSprite.update((int)dt);
    this.startTime += dt;

    // racerOne takes focus if both racers are in the special state. Focus is not cleared here,
    // only by the stage routines.
    if (this.racerOne != null && this.racerOne.isSpecialState()) {
      this.focusedRacer = this.racerOne;
    } else if (this.racerTwo != null && this.racerTwo.isSpecialState()) {
      this.focusedRacer = this.racerTwo;
    }

    switch (this.stage) {
      case 1: this.tickOpening(dt); break;
      case 2: this.tickStart(dt); break;
      case 3: this.tickWait(dt); break;
      case 4:
        if (this.stage != 4) {
          break;
        }
        this.tickRace(dt);
        break;
      case 5: this.tickFinish(dt); break;
      case 6: this.tickResult(dt); break;
      case 15: this.tickIntro(dt); break;
      case 18: this.tickLoad(dt); break;
      case 20: this.tickReplay(dt); break;
      case 21: this.tickLevel(dt); break;
      case 22: this.tickSelect(dt); break;
      case 24:
        if (this.startTime > 1500L) {
          this.handleKey(6);
        }
        break;
      default:
        break;
    }

    // The camera target is recomputed after the stage logic, so position changes made this frame
    // are followed at once.
    this.updateCamera();
    this.updateScroll(dt);
  }

  /**
   * After 2 s, and once the host reports full stamina, the race starts in stage 2.
   */
  private void tickIntro(long dt) {
    if (this.startTime > 2000L
        && super.host.isStaminaFull()) {
      this.handleKey(2);
    }
  }

  /**
   * Keeps the level's text in the HUD box, then enters stage 21 after 2 s once stamina is full.
   */
  private void tickSelect(long dt) {
    RaceScreen.currentSoundId = this.levelSoundIds[this.levelIndex];
    super.host.measureLine(this.levelSoundIds[this.levelIndex], super.host.font,
        ((Displayable) super.host).getWidth() - 8);

    if (this.startTime > 2000L
        && super.host.isStaminaFull()) {
      this.handleKey(21);
    }
  }

  /**
   * During the race, a clock timeout ends the stage. A racer entering its special state moves play
   * to stage 3. A racer whose finished flag is set loses to the other and ends the match in stage
   * 10.
   */
  private void tickStart(long dt) {
    if (this.checkTimeout(dt)) {
      return;
    }

    if (this.focusedRacer != null) {
      this.handleKey(3);
      return;
    }

    // racerOne is checked first, so if both finish in the same frame racerTwo is the winner.
    if (this.racerOne != null && this.racerOne.finished) {
      this.crashedRacer = this.racerOne;
      this.finishedRacer = this.racerTwo;
      this.handleKey(10);
      return;
    }

    if (this.racerTwo != null && this.racerTwo.finished) {
      this.crashedRacer = this.racerTwo;
      this.finishedRacer = this.racerOne;
      this.handleKey(10);
    }
  }

  /**
   * Cycles the prompt text as racerTwo.timer runs. Above 2000 it shows 106, from 1 to 2000 it
   * shows 107, and at 0 or below it shows the level's text. cueIndex lets each text be set once
   * per cycle (3 or 1, then 2, then 0), and a pending needsHudRedraw makes the current branch run
   * again until the box is painted.
   */
  private void tickLevel(long dt) {
    if (this.racerTwo.nearFinish) {
      this.racerTwo.nearFinish = false;
      this.needsHudRedraw = false;
      this.levelIndex++;
      RaceScreen.cueIndex = 3;
    }

    if (this.racerTwo.timer > 2000) {
      if (RaceScreen.cueIndex == 1 || this.needsHudRedraw) {
        RaceScreen.currentSoundId = 106;
        super.host.measureLine(106, super.host.font, ((Displayable) super.host).getWidth() - 8);
        this.needsHudRedraw = true;
        RaceScreen.cueIndex = 2;
        return;
      }
    } else if (this.racerTwo.timer > 0) {
      if (RaceScreen.cueIndex == 2 || this.needsHudRedraw) {
        RaceScreen.currentSoundId = 107;
        super.host.measureLine(107, super.host.font, ((Displayable) super.host).getWidth() - 8);
        this.needsHudRedraw = true;
        RaceScreen.cueIndex = 0;
        return;
      }
    } else if (RaceScreen.cueIndex == 3 || this.needsHudRedraw) {
      RaceScreen.currentSoundId = this.levelSoundIds[this.levelIndex];
      super.host.measureLine(this.levelSoundIds[this.levelIndex], super.host.font, ((Displayable) super.host).getWidth() - 8);
      this.needsHudRedraw = true;
      RaceScreen.cueIndex = 1;
    }
  }

  /**
   * When the clock has not run out and the focused racer reports isDown, stage 4 begins.
   * focusedRacer must be set, which tickStart guarantees before entering stage 3.
   */
  private void tickWait(long dt) {
    if (!this.checkTimeout(dt) && this.focusedRacer.isDown()) {
      this.handleKey(4);
    }
  }

  /**
   * Close-up phase. A timeout, or the rival leaving its special state, returns play to the race.
   */
  private void tickRace(long dt) {
    if (this.checkTimeout(dt)) {
      return;
    }

    if (this.focusedRacer == this.racerTwo
        && !this.focusedRacer.isSpecialState()) {
      this.focusedRacer = null;
      this.handleKey(2);
      return;
    }

    // After 11 s, a focused racer still in its special state loses and its rival wins. A racerOne
    // win adds to hitCount and, in play mode 1, to knockoutWins.
    if (this.startTime > 11000L) {
      if (this.focusedRacer.isSpecialState()) {
        this.finishedRacer = this.focusedRacer.rival;
        if (this.finishedRacer == this.racerOne) {
          switch (super.host.playMode) {
            case 1: super.host.knockoutWins++; break;
          }
          this.hitCount++;
        }
        this.handleKey(10);
      }
    } else if (this.racerOne != null && this.racerOne.isSpecialState()) {
      this.steerCar(dt);
    }
  }

  /**
   * Plays the countdown animation for 700 ms, then clears the focus and resumes the race.
   */
  private void tickFinish(long dt) {
    if (this.checkTimeout(dt)) {
      return;
    }

    if (this.startTime >= 700L) {
      this.focusedRacer = null;
      this.handleKey(2);
      return;
    }

    this.countdownSprite.update((int)dt);
  }

  /**
   * After 750 ms, input resumes while stamina is not above max. After 2250 ms with stamina above
   * max, the last round (index sceneKind - 1) ends the match; any earlier round advances
   * roundIndex and enters stage 15.
   */
  private void tickResult(long dt) {
    if (this.startTime > 750L && !super.host.isStaminaAboveMax()) {
      super.host.resumeInput();
      return;
    }

    if (this.startTime > 2250L && super.host.isStaminaAboveMax()) {
      if (this.roundIndex == RaceScreen.sceneKind - 1) {
        this.handleKey(10);
        return;
      }

      if (this.stage == 6) {
        this.roundIndex++;
        this.handleKey(15);
      }
    }
  }

  /**
   * Animates the trophy. After 3.5 s, while both soft keys are still unset, it sets them and saves
   * the career; setting the keys keeps this from repeating.
   */
  private void tickReplay(long dt) {
    this.trophySprite.update((int)dt);
    if (super.host.leftSoftKey == -1 && super.host.rightSoftKey == -1
        && this.startTime > 3500L) {
      super.host.setSoftKeys(2, -1);
      super.host.saveCareer();
    }
  }

  /**
   * Repaints on every tick so the stage 18 dialog shows, then enters stage 14 after 200 ms.
   */
  private void tickLoad(long dt) {
    ((Canvas)super.host).repaint();
    if (this.startTime > 200L) {
      this.handleKey(14);
    }
  }

  /**
   * Mode 64 flushes the queued key events and opens the host's menu. Any other mode goes to the
   * handler for the current stage, and stages without one ignore input.
   */
  public final void onPointer(int event, int mode) {
    if (mode == 64) {
      super.host.menuSelection = 0;
      super.host.clearKeys();
      super.host.clearHeldKeys();
      int releaseMask = 0;
      // Negative events add their negated bits to releaseMask, and a positive event clears its
      // bits only while releaseMask equals 1 << k. Each slot is zeroed as it is read.
      for (int k = 1; k <= 18; k++) {
        for (int m = 0; m < super.host.keyEventCount; m++) {
          if (super.host.keyEvents[m] < 0) {
            releaseMask |= -super.host.keyEvents[m];
          } else if (releaseMask == (1 << k) && super.host.keyEvents[m] > 0) {
            releaseMask &= ~super.host.keyEvents[m];
          }
          super.host.keyEvents[m] = 0;
        }
      }

      // The collected bits are cleared from the host's key state, and the queue is emptied before
      // the menu opens.
      super.host.clearKeyState(releaseMask);
      super.host.clearKeys();
      super.host.keyEventCount = 0;
      super.host.onMenuKey();
      return;
    }

    switch (this.stage) {
      case 2: this.handleRaceKey(event, mode); break;
      case 4: this.handleSteerKey(event, mode); break;
      case 10: case 12: case 19: case 20: this.handleMenuKey(event, mode); break;
      case 11: this.handleResultKey(event, mode); break;
      case 15: this.handleLoadKey(event, mode); break;
      case 21: this.handleRaceKey(event, mode); break;
      case 23: this.handleDialogKey(event, mode); break;
    }
  }

  /**
   * In stage 15 only mode 64 does anything: it opens the menu.
   */
  private void handleLoadKey(int event, int mode) {
    if (mode == 64) {
      super.host.clearHeldKeys();
      super.host.onMenuKey();
    }
  }

  /**
   * Mode 64 opens the menu; every other input goes to racerOne's own key handling.
   */
  private void handleRaceKey(int event, int mode) {
    if (mode == 64) {
      super.host.clearHeldKeys();
      super.host.onMenuKey();
    } else {
      this.racerOne.handleKeys(event, mode);
    }
  }

  /**
   * Mode 16 restarts the match with resetRound. Mode 32 leaves through stage 18 with menuNextState
   * 7.
   */
  private void handleDialogKey(int event, int mode) {
    if (mode == 16) {
      super.host.clearHeldKeys();
      this.resetRound();
    } else if (mode == 32) {
      super.host.clearHeldKeys();
      this.menuNextState = 7;
      this.handleKey(18);
    }
  }

  /**
   * Bits in 32784 move the cursor left and bits in 65600 move it right; 8196 moves it up and 16640
   * down. The first matching mask wins, no match stops that axis, and each value is ±1.0 in 16.16.
   */
  private void handleSteerKey(int event, int mode) {
    if ((event & 32784) != 0) {
      this.steerDX = -65536;
    } else if ((event & 65600) != 0) {
      this.steerDX = 65536;
    } else {
      this.steerDX = 0;
    }

    if ((event & 8196) != 0) {
      this.steerDY = -65536;
    } else if ((event & 16640) != 0) {
      this.steerDY = 65536;
    } else {
      this.steerDY = 0;
    }
  }

  /**
   * True for division 0 at rank 15 or lower, and for divisions 1 and 2 only at rank 1 or lower.
   * Examples: division 0 with rank 12 gives true, and division 1 with rank 2 gives false.
   */
  private boolean canRetry() {
    if ((super.host.careerDivision != 0 || super.host.careerRank > 15)
        && (super.host.careerDivision != 1 || super.host.careerRank > 1)
        && (super.host.careerDivision != 2 || super.host.careerRank > 1)) {
      return false;
    }
    return true;
  }

  /**
   * On a confirm (mask 4128 or mode 2), saves the career and steps through the post-match pages.
   * Stage 10 goes to 12 when a normal-mode player win passes canRetry, and to 11 otherwise. Then
   * 12 goes to 19 and 19 to 20, and 20 advances the career and leaves through stage 18.
   */
  private void handleMenuKey(int event, int mode) {
    if ((event & 4128) != 0 || mode == 2) {
      super.host.saveCareer();
      if (this.stage == 10 && super.host.isNormalMode()
          && this.finishedRacer == this.racerOne && this.canRetry()) {
        super.host.clearKeyState(4128);
        super.host.clearHeldKeys();
        this.handleKey(12);
      } else if (this.stage == 12) {
        super.host.clearKeyState(4128);
        super.host.clearHeldKeys();
        this.handleKey(19);
      } else if (this.stage == 19) {
        super.host.clearKeyState(4128);
        super.host.clearHeldKeys();
        this.handleKey(20);
      } else if (this.stage == 20) {
        super.host.clearKeyState(4128);
        super.host.clearHeldKeys();
        // In stage 20, a confirm before 3.5 s is consumed with no effect.
        if (this.startTime > 3500L) {
          super.host.advanceCareer();
          this.menuNextState = 44;
          this.spriteRenderer.releaseImages(147);
          super.host.setSoftKeys(-1, -1);
          this.menuIconIndex = 0;
          this.handleKey(18);
          System.gc();
        }
      } else {
        super.host.clearKeyState(4128);
        super.host.clearHeldKeys();
        this.handleKey(11);
      }
    }
  }

  /**
   * Confirm on the statistics page. Normal mode leaves through stage 18 toward menu 44 after a win
   * or 13 after a loss; other modes go to the stage 23 dialog.
   */
  private void handleResultKey(int event, int mode) {
    if ((event & 4128) != 0 || mode == 2) {
      super.host.saveCareer();
      super.host.clearKeyState(4128);
      super.host.clearHeldKeys();
      this.menuIconIndex = 0;
      if (super.host.isNormalMode()) {
        if (this.finishedRacer == this.racerOne) {
          this.menuNextState = 44;
        } else {
          this.menuNextState = 13;
        }
        this.handleKey(18);
      } else {
        this.handleKey(23);
      }
    }
  }

  /**
   * Central stage switch. Pauses both cars except in stages 2 and 21, runs the enter routine, then
   * resets startTime and sets stage. pendingState and transitioning let init complete the switch
   * if it is interrupted.
   */
  public final void handleKey(int nextState) {
    System.gc();

    if (nextState == 2 || nextState == 21) {
      this.racerOne.paused = false;
      this.racerTwo.paused = false;
    } else {
      this.racerOne.paused = true;
      this.racerTwo.paused = true;
    }

    this.pendingState = nextState;
    this.transitioning = true;

    switch (nextState) {
      case 1: this.enterIntro(); break;
      case 2: this.enterPlay(); break;
      case 3: this.enterPlacing(); break;
      case 4: this.enterGo(); break;
      case 5: this.enterRaceStart(); break;
      case 6: this.enterRetry(); break;
      case 10: this.enterFinish(); break;
      case 11: this.enterResults(); break;
      case 12: this.enterReplay(); break;
      // Stage 14's routine calls handleKey(17) itself, so returning here keeps the nested call's
      // stage 17 instead of overwriting it with 14.
      case 14: this.enterLoadLevel(); return;
      case 15: this.enterCountdownReset(nextState); break;
      case 17: this.enterMenuState(); break;
      case 18: this.enterLoad(); break;
      case 19: this.enterAwards(); break;
      case 20: this.enterPause(); break;
      case 21: this.enterCountdown(); break;
      case 22: this.enterReset(); break;
      case 23: this.enterSplash(); break;
      // Stage 24 ends the race at once and clears the shake.
      case 24: this.freezeTime(); this.racerOne.finishRace(); this.racerTwo.finishRace(); break;
    }

    // Every stage timer, such as the 2 s, 750 ms and 11 s checks, counts from here.
    this.startTime = 0L;
    this.stage = nextState;
    this.transitioning = false;
    System.gc();
  }

  /**
   * Sets the host delay to 120 and leaves for menuIconIndex. It goes through changeScreen with
   * menuNextState when one is set, consuming it, and through setScreen otherwise.
   */
  private void enterMenuState() {
    super.host.delay = 120;
    if (this.menuNextState != -1) {
      super.host.changeScreen(this.menuIconIndex, this.menuNextState);
      this.menuNextState = -1;
    } else {
      super.host.setScreen(this.menuIconIndex);
    }
  }

  /**
   * If the host is stopping, only init runs. Otherwise levelIndex restarts at 0, the cars return
   * to their marks, the camera snaps to them, input is reset and paused, and both cars restart a
   * lap.
   */
  private synchronized void enterReset() {
    if (super.host.stopping) {
      this.init();
      return;
    }

    this.levelIndex = 0;
    this.resetPositions();
    this.snapCamera();
    super.host.resetInput();
    super.host.pauseInput();
    this.racerOne.restartLap();
    this.racerTwo.restartLap();
  }

  /**
   * Sizes text 36 to 80 px and offers the soft keys whose modes, 16 and 32, handleDialogKey acts
   * on.
   */
  private void enterSplash() {
    super.host.measureLine(36, super.host.font, 80);
    super.host.setSoftKeys(16, 32);
    this.needsHudRedraw = true;
  }

  /**
   * Between rounds: returns the cars to their marks, snaps the camera and pauses input. Outside
   * hard mode it starts the banner rising.
   */
  private synchronized void enterCountdownReset(int nextState) {
    if (super.host.stopping) {
      this.init();
      return;
    }

    if (!super.host.isHardMode()) {
      this.cameraVelocity = -4325;
    }

    this.resetPositions();
    this.snapCamera();
    super.host.pauseInput();
    this.racerOne.restartLap();
    this.racerTwo.restartLap();
  }

  /**
   * Coming from stage 15, a new round gets a full 180000 clock and the banner flash, which records
   * that clock in resumeTimeMs.
   */
  private synchronized void enterPlay() {
    if (this.stage == 15) {
      this.timeLeftMs = 180000L;
      this.restartFlash();
    }

    this.needsRepaint = true;
    this.needsHudRedraw = true;
  }

  private synchronized void enterCountdown() {
    this.needsRepaint = true;
    this.needsHudRedraw = true;
  }

  /**
   * Fully resets both cars and the host input, then puts the banner at rest before it rises,
   * except in hard mode.
   */
  private void enterIntro() {
    this.racerOne.resetAll();
    this.racerTwo.resetAll();
    super.host.resetInput();
    super.host.pauseInput();
    this.cameraY = this.cameraMaxY;
    if (!super.host.isHardMode()) {
      this.cameraVelocity = -4325;
    }
  }

  /**
   * Stage 1 lasts 2 s, then moves to stage 15.
   */
  private void tickOpening(long dt) {
    if (this.startTime > 2000L) {
      this.handleKey(15);
    }
  }

  /**
   * The unfocused racer is sent 120 px (7864320 is 120 << 16) from the focused one: ahead of
   * racerOne, or behind racerTwo.
   */
  private void enterPlacing() {
    if (this.focusedRacer != null) {
      if (this.focusedRacer == this.racerOne) {
        this.racerTwo.setTarget(this.racerOne.position + 7864320);
      } else {
        this.racerOne.setTarget(this.racerTwo.position - 7864320);
      }
    }
  }

  /**
   * For the player's close-up, the cursor starts at rest at a random grid corner.
   */
  private void enterGo() {
    super.host.setSoftKeys(-1, 64);
    if (this.focusedRacer != null && this.focusedRacer == this.racerOne) {
      if (BoxingCanvas.randomInRange(0, 1) == 1) {
        this.steerX = this.gridLeft;
      } else {
        this.steerX = this.gridRight;
      }

      if (BoxingCanvas.randomInRange(0, 1) == 1) {
        this.steerY = this.gridTop;
      } else {
        this.steerY = this.gridBottom;
      }

      this.steerDX = 0;
      this.steerDY = 0;
    }
  }

  private void enterRaceStart() {
    this.countdownSprite.play(141, true, false);
  }

  /**
   * A round ends on the clock. racerOne is credited when its distance is not greater than
   * racerTwo's, so a tie goes to racerOne. Before the final round, both cars are sent to the lane
   * ends.
   */
  private void enterRetry() {
    this.restartFlash();
    this.freezeTime();
    this.racerOne.finishRace();
    this.racerTwo.finishRace();
    if (this.racerOne.distance <= this.racerTwo.distance) {
      this.hitCount++;
    }

    if (this.roundIndex < RaceScreen.sceneKind - 1) {
      this.racerOne.setTarget(this.laneLeftX);
      this.racerTwo.setTarget(this.laneRightX);
    }
  }

  /**
   * Ends the match. With no winner yet, the round count decides it. In normal mode the career is
   * then updated for a win or a loss. Both cars finally get their end states.
   */
  private synchronized void enterFinish() {
    super.host.pauseInput();
    this.needsHudRedraw = true;
    super.host.setSoftKeys(2, -1);

    if (this.finishedRacer == null) {
      // Without a knockout, the winner is decided by round count. racerOne wins if it took at
      // least half of sceneKind rounds, 4, 6 or 10: an even split goes to racerOne.
      if (this.hitCount >= RaceScreen.sceneKind >> 1) {
        this.finishedRacer = this.racerOne;
        switch (super.host.playMode) { case 1: super.host.decisionWins++; break; }
      } else {
        this.finishedRacer = this.racerTwo;
      }

      this.focusedRacer = null;
    }

    if (super.host.isNormalMode()) {
      if (this.finishedRacer == this.racerOne) {
        super.host.careerWins++;
        super.host.isCustomName = true;
        // After a win, careerRank is capped at roundCount, and the purse is both recorded and paid
        // through addMoney.
        if (super.host.careerRank > super.host.roundCount) {
          super.host.careerRank = super.host.roundCount;
        }

        super.host.careerEarnings += super.host.purse;
        super.host.addMoney(super.host.purse);
        super.host.careerInProgress = false;
        super.host.careerStarted = false;
        super.host.setAchievement(super.host.roundCount - 1);
      } else {
        super.host.careerInProgress = false;
        super.host.isCustomName = false;
        // A loss moves divisions 0 and 1 down one rank and sets division 2 to rank 11.
        if (super.host.careerDivision == 0 || super.host.careerDivision == 1) {
          super.host.careerRank++;
        }

        if (super.host.careerDivision == 2) {
          super.host.careerRank = 11;
        }

        super.host.careerLosses++;
      }
    }

    // finishedRacer is non-null here, because the branch above sets it when nothing else has.
    this.finishedRacer.setState(23);
    this.finishedRacer.rival.setState(24);
  }

  /**
   * Opens the statistics page. The banner is parked and the screen is blacked out once before
   * paintMenuResults draws.
   */
  private void enterResults() {
    this.needsFullRedraw = true;
    this.needsRepaint = true;
    this.cameraVelocity = 0;
    this.cameraY = this.cameraMaxY;
    super.host.setSoftKeys(2, 64);
  }

  /**
   * Resets the host, then loads image 22 for the post-match pages with a local layout table,
   * restoring the defaults afterwards.
   */
  private void enterReplay() {
    super.host.resetAll();
    System.gc();
    this.spriteRenderer.useAltImages = false;
    int[] paletteTable = {1029, 4, 2, 1, 0, 1030, 4, 6, 0, 0, 1031, 0, 0, 0, 0};
    this.spriteRenderer.palette = paletteTable;
    this.spriteRenderer.loadImages(super.host.textTable, 22);
    this.spriteRenderer.resetColors();
    this.spriteRenderer.clearPalette();
  }

  private void enterAwards() {
    this.spriteRenderer.loadImages(super.host.textTable, 147);
  }

  /**
   * Image 147 is released before 135 loads. The trophySprite created here is what tickReplay and
   * stage 20's painting use, so stage 20 must be entered through this routine.
   */
  private void enterPause() {
    this.spriteRenderer.releaseImages(147);
    this.spriteRenderer.loadImages(super.host.textTable, 135);
    this.trophySprite = this.spriteRenderer.createPlayer();
    this.trophySprite.play(135, true, true);
    super.host.setSoftKeys(-1, -1);
    System.gc();
  }

  private void enterLoad() {
    super.host.setSoftKeys(-1, -1);
  }

  /**
   * A fresh normal-mode career adds racerOne's stats to the host and keeps the current
   * menuNextState. Otherwise normal mode leaves toward menu 16 and other modes toward 7. Either
   * way it ends in stage 17.
   */
  private void enterLoadLevel() {
    super.host.setSoftKeys(-1, -1);
    this.menuIconIndex = 0;
    if (super.host.isNormalMode() && super.host.isFreshCareer) {
      int[][] stats = new int[6][2];
      this.racerOne.copyStats(stats);
      super.host.addStats(stats);
    } else if (super.host.isNormalMode()) {
      this.menuNextState = 16;
    } else {
      this.menuNextState = 7;
    }

    super.host.saveCareer();
    this.handleKey(17);
  }

  private void resetPositions() {
    this.racerOne.position = this.leftLaneStart;
    this.racerTwo.position = this.rightLaneStart;
  }

  /**
   * Formats as m:ss: 65000 gives "1:05", 9999 gives "0:09", and zero or less gives "0:00".
   */
  private String formatTime(long ms) {
    if (ms <= 0L) {
      return "0:00";
    }

    long minutes = 0L;
    long seconds;
    if ((seconds = ms / 1000L) >= 60L) {
      minutes = seconds / 60L;
      seconds %= 60L;
    }

    StringBuffer sb = new StringBuffer().append(minutes).append(":");
    if (seconds < 10L) {
      sb.append(0);
    }

    sb.append(seconds);
    return sb.toString();
  }

  /**
   * Draws the arena backdrop below the HUD, shifted by the shake, then the status bar.
   */
  private void paintBackdrop(Graphics g) {
    this.spriteRenderer.draw(g, this.carSpriteIds[super.host.arena],
        0, 0 + this.shakeOffset, this.trackLeftX, false, false);
    this.paintStatusBar(g);
  }

  /**
   * Clears a 15 px strip at hudBarTop, resets the clip to the whole screen, and draws image 127
   * below the strip shifted by cameraOffsetX so that it scrolls with the racers.
   */
  private void paintStatusBar(Graphics g) {
    g.setClip(0, this.hudBarTop, ((Displayable) super.host).getWidth(), 15);
    g.setColor(0);
    g.fillRect(0, this.hudBarTop, ((Displayable) super.host).getWidth(), 15);
    g.setClip(0, 0, ((Displayable) super.host).getWidth(), ((Displayable) super.host).getHeight());
    this.spriteRenderer.draw(g, 127, 0, -this.cameraOffsetX + this.shakeOffset, this.hudBarTop + 15, false, false);
  }

  private void paintScroll(Graphics g) {
    // the ground strip scrolls five times faster than the camera
    int vx = fixedMul(this.scrollX, 327680) + 32768 >> 16;
    int frameW = this.spriteRenderer.getSpanWidth(126, 0);
    for (int x = -(vx % frameW); x < ((Displayable) super.host).getWidth(); x += frameW) {
      this.spriteRenderer.draw(g, 126, 0, x + this.shakeOffset, this.hudBottom, false, false);
    }
  }

  // repaints the backdrop only under the areas drawn last frame
  private void paintSetup(Graphics g) {
    // Redraws the backdrop through each recorded rectangle. Racer rectangles are kept for the next
    // frame, while overlay and marker rectangles are cleared once restored. During a shake the
    // whole backdrop has moved, so it is drawn in full first.
    if (this.shakeActive) {
      this.paintBackdrop(g);
    }

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    if (this.ghostClipW > 0) {
      g.setClip(this.ghostClipX, this.ghostClipY, this.ghostClipW, this.ghostClipH);
      this.spriteRenderer.drawFrames(g, this.carSpriteIds[super.host.arena], 0, 0, this.trackLeftX, false, false, true);
    }

    if (this.racerAClipW > 0) {
      g.setClip(this.racerAClipX, this.racerAClipY, this.racerAClipW, this.racerAClipH);
      this.spriteRenderer.drawFrames(g, this.carSpriteIds[super.host.arena], 0, 0, this.trackLeftX, false, false, true);
    }

    if (this.racerAExtraW > 0) {
      g.setClip(this.racerAExtraX, this.racerAExtraY, this.racerAExtraW, this.racerAExtraH);
      this.spriteRenderer.drawFrames(g, this.carSpriteIds[super.host.arena], 0, 0, this.trackLeftX, false, false, true);
      this.racerAExtraX = this.racerAExtraY = this.racerAExtraW = this.racerAExtraH = 0;
    }

    if (this.racerBClipW > 0) {
      g.setClip(this.racerBClipX, this.racerBClipY, this.racerBClipW, this.racerBClipH);
      this.spriteRenderer.drawFrames(g, this.carSpriteIds[super.host.arena], 0, 0, this.trackLeftX, false, false, true);
    }

    if (this.racerBExtraW > 0) {
      g.setClip(this.racerBExtraX, this.racerBExtraY, this.racerBExtraW, this.racerBExtraH);
      this.spriteRenderer.drawFrames(g, this.carSpriteIds[super.host.arena], 0, 0, this.trackLeftX, false, false, true);
      this.racerBExtraX = this.racerBExtraY = this.racerBExtraW = this.racerBExtraH = 0;
    }

    if (this.markerClipW > 0) {
      g.setClip(this.markerClipX, this.markerClipY, this.markerClipW, this.markerClipH);
      this.spriteRenderer.drawFrames(g, this.carSpriteIds[super.host.arena], 0, 0, this.trackLeftX, false, false, true);
      this.clearMarker();
    }

    g.setClip(clipX, clipY, clipW, clipH);
    // The status bar and image 127 are repainted in full every time.
    this.paintStatusBar(g);
  }

  /**
   * If the racers are within width - 31 px of each other, aims at their midpoint. Otherwise it
   * follows racerOne, keeping it 15 px in from the left edge, or racerTwo, 15 px in from the
   * right, when cameraSide is 1. Example on a 176 px screen with racerOne at 100 px: 100 + 88 - 15
   * gives a target of 173 px. The midpoint uses the 16.16 position fields, while the follow
   * branches shift getPosition left by 16.
   */
  private void updateCamera() {
    if (this.racerOne == null || this.racerTwo == null) {
      return;
    }

    if (this.racerOne.distanceTo(this.racerTwo)
        <= ((Displayable) super.host).getWidth() - 31) {
      this.cameraTargetX = this.racerOne.position + this.racerTwo.position >> 1;
    } else if (this.cameraSide == 1) {
      this.cameraTargetX = (this.racerTwo.getPosition()
          - (((Displayable) super.host).getWidth() >> 1) + 15) << 16;
    } else {
      this.cameraTargetX = (this.racerOne.getPosition()
          + (((Displayable) super.host).getWidth() >> 1) - 15) << 16;
    }

    if (this.cameraTargetX < this.minScrollX) {
      this.cameraTargetX = this.minScrollX;
    } else if (this.cameraTargetX >= this.maxScrollX) {
      this.cameraTargetX = this.maxScrollX - 1;
    }
  }

  // damped spring towards the camera target, stepped in 20 ms slices
  private void updateScroll(long dt) {
    // Example: dt 50 runs two 20 ms slices and a 10 ms remainder. Each slice adds about 0.13 ×
    // distance (426 × 20) to the velocity, then keeps 75% of it (16384 is 0.25). distance is taken
    // once, before the slices. A dt above 200 is cut to 200 so a long stall cannot fling the
    // camera.
    if (dt > 200L) {
      dt = 200L;
    }

    int distance = this.cameraTargetX - this.scrollX;
    int remaining;
    for (remaining = (int)dt << 16; remaining > 1310720; remaining -= 1310720) {
      this.scrollVelocity += fixedMul(fixedMul(426, 1310720), distance);
      this.scrollVelocity -= fixedMul(16384, this.scrollVelocity);
    }

    if (remaining > 0) {
      this.scrollVelocity += fixedMul(fixedMul(426, remaining), distance);
      this.scrollVelocity -= fixedMul(16384, this.scrollVelocity);
    }

    this.scrollX += this.scrollVelocity;
    // The result is clamped to [minScrollX, maxScrollX). Velocity is zeroed only when it points further out
    // of range, so the camera can still move back inward on the next frame.
    if (this.scrollX >= this.maxScrollX) {
      this.scrollX = this.maxScrollX - 1;
      if (this.scrollVelocity > 0) {
        this.scrollVelocity = 0;
      }
    } else if (this.scrollX < this.minScrollX) {
      this.scrollX = this.minScrollX;
      if (this.scrollVelocity < 0) {
        this.scrollVelocity = 0;
      }
    }

    // Example: a scrollX of 160.5 px rounds to 161, and subtracting 88 gives 73.
    this.cameraOffsetX = (this.scrollX + 32768 >> 16)
        - (((Displayable) super.host).getWidth() >> 1);
  }

  /**
   * Screen x of a racer: its world pixel position minus the left edge of the view.
   */
  private int cameraOffset(RacingCar racer) {
    return racer.getPosition() - this.cameraOffsetX;
  }

  /**
   * Jumps straight to the target without easing; scrollVelocity is left as it is.
   */
  private void snapCamera() {
    this.updateCamera();
    this.scrollX = this.cameraTargetX;
  }

  /**
   * racerOne's label is drawn left-aligned at x 2, and racerTwo's right-aligned 2 px from the
   * right edge.
   */
  private void paintNames(Graphics g) {
    int rightMargin = ((Displayable) super.host).getWidth() - 2;
    if (this.racerOne != null) {
      super.host.font.drawString(g, this.racerOne.label, 2, 14, 20);
    }

    if (this.racerTwo != null) {
      super.host.font.drawString(g, this.racerTwo.label, rightMargin, 14, 24);
    }
  }

  /**
   * racerOne's gauge row at y 7, growing rightward from x 0: the filled part, then the part up to
   * getGaugeMax, then black out to 66 px. Example with cap 100 and scale 1351: a value of 50 gives
   * a barW of round(50 × 1351 / 2048), which is 33 px. The width rounds, but maxW truncates.
   */
  private void paintGaugeA(Graphics g) {
    int value = this.racerOne.getGauge();
    int max = this.racerOne.getGaugeMax();

    if (value < 0) { value = 0; }
    int barW = ((value << 11) * this.racerASpeedScale >> 11) + 1024 >> 11;
    g.setColor(2772479);
    g.fillRect(0, 7, barW, 4);

    if (barW < 66) {
      int maxW = ((max << 11) * this.racerASpeedScale) >> 22;
      g.setColor(1452165);
      g.fillRect(0 + barW, 7, maxW - barW, 4);
      if (maxW < 66) {
        g.setColor(0);
        g.fillRect(0 + maxW, 7, 66 - maxW, 4);
      }
    }

    this.spriteRenderer.draw(g, 93, 0, 0, 0, false, false);
  }

  /**
   * Same layout for racerOne's rpm on row y 23. During cooldown the fill switches to a pale colour
   * whenever the clock's ms & 255 exceeds 128, so it blinks about every 256 ms.
   */
  private void paintGaugeB2(Graphics g) {
    int value = this.racerOne.getRpm();
    int max = this.racerOne.getRpmMax();

    if (value < 0) { value = 0; }
    int barW = ((value << 11) * this.racerAGearScale >> 11) + 1024 >> 11;

    if (this.racerOne.isCooldown() && (System.currentTimeMillis() & 255L) > 128L) {
      g.setColor(16777130);
    } else {
      g.setColor(16305701);
    }
    g.fillRect(0, 23, barW, 4);

    if (barW < 66) {
      int maxW = ((max << 11) * this.racerAGearScale) >> 22;
      g.setColor(8810012);
      g.fillRect(0 + barW, 23, maxW - barW, 4);
      if (maxW < 66) {
        g.setColor(0);
        g.fillRect(0 + maxW, 23, 66 - maxW, 4);
      }
    }

    this.spriteRenderer.draw(g, 94, 0, 0, 0, false, false);
  }

  /**
   * racerTwo's mirrored gauge, growing leftward from x 176. The black remainder starts at x 110,
   * which is 176 - 66.
   */
  private void paintGaugeB(Graphics g) {
    int value = this.racerTwo.getGauge();
    int max = this.racerTwo.getGaugeMax();

    if (value < 0) { value = 0; }
    int barW = ((value << 11) * this.racerBSpeedScale >> 11) + 1024 >> 11;
    g.setColor(16651264);
    g.fillRect(176 - barW, 7, barW, 4);

    if (barW < 66) {
      int maxW = ((max << 11) * this.racerBSpeedScale) >> 22;
      g.setColor(9246477);
      g.fillRect(176 - maxW, 7, maxW - barW, 4);
      if (maxW < 66) {
        g.setColor(0);
        g.fillRect(110, 7, 66 - maxW, 4);
      }
    }

    this.spriteRenderer.draw(g, 95, 0, 0, 0, false, false);
  }

  /**
   * racerTwo's mirrored rpm bar, blinking during cooldown the same way as paintGaugeB2.
   */
  private void paintGaugeA2(Graphics g) {
    int value = this.racerTwo.getRpm();
    int max = this.racerTwo.getRpmMax();

    if (value < 0) { value = 0; }
    int barW = ((value << 11) * this.racerBGearScale >> 11) + 1024 >> 11;

    if (this.racerTwo.isCooldown() && (System.currentTimeMillis() & 255L) > 128L) {
      g.setColor(16777130);
    } else {
      g.setColor(16305701);
    }
    g.fillRect(176 - barW, 23, barW, 4);

    if (barW < 66) {
      int maxW = ((max << 11) * this.racerBGearScale) >> 22;
      g.setColor(8810012);
      g.fillRect(176 - maxW, 23, maxW - barW, 4);
      if (maxW < 66) {
        g.setColor(0);
        g.fillRect(110, 23, 66 - maxW, 4);
      }
    }

    this.spriteRenderer.draw(g, 96, 0, 0, 0, false, false);
  }

  /**
   * Clips to the 15 × 5 time box, redraws image 97 inside it to erase the old digits, then draws
   * the clock. The clip stays set.
   */
  private void paintTimer(Graphics g) {
    g.setClip(74, 19, 15, 5);
    this.spriteRenderer.drawFrames(g, 97, 0, 0, 0, false, false, true);
    String text = this.formatTime(this.timeLeftMs);
    super.host.smallFont.drawString(g, text, 74, 19, 20);
  }

  /**
   * Shows the one-based round number centred at x 98 on the HUD.
   */
  private void paintLapCount(Graphics g) {
    StringBuffer sb = new StringBuffer().append(this.roundIndex + 1);
    super.host.font.drawString(g, sb.toString(), 98, 18, 17);
    sb.setLength(0);
  }

  /**
   * Hard mode always uses the V/W pair. In normal mode the front uses layoutSideU. Otherwise
   * playerBoxer and opponentBoxer select from the 20-entry table and must be in 0..19.
   */
  public final int[] pickTrack(boolean isFront) {
    // Row order matters: host.playerBoxer and host.opponentBoxer index this table, and
    // pickRacerSpeed indexes its own 20 entries with the same values.
    int[][] layouts = {
      layoutSideB, layoutSideF, layoutSideG, layoutSideJ,
      layoutSideC, layoutSideH, layoutFrontA, layoutSideI,
      layoutSideD, layoutSideE, layoutSideK, layoutSideL,
      layoutSideM, layoutSideN, layoutSideO, layoutSideP,
      layoutSideQ, layoutSideR, layoutSideS, layoutSideT
    };

    int[] chosen;
    if (super.host.isHardMode()) {
      if (isFront) {
        chosen = layoutWinnerV;
      } else {
        chosen = layoutWinnerW;
      }
    } else if (isFront && super.host.isNormalMode()) {
      chosen = layoutSideU;
    } else if (isFront) {
      chosen = layouts[super.host.playerBoxer];
    } else {
      chosen = layouts[super.host.opponentBoxer];
    }

    return chosen;
  }

  /**
   * Returns the value copyFrames uses for a racer. Hard mode always returns uiMetricI, and the
   * front racer in normal mode returns uiMetricH. Otherwise playerBoxer or opponentBoxer, which
   * must be in 0..19, selects from the table, where indices 10 to 14 and 15 to 19 both give
   * findFrame(1017) to findFrame(1021).
   */
  public final int pickRacerSpeed(boolean isFront) {
    int[] speeds = {
      super.host.uiMetricM, super.host.uiMetricN, super.host.uiMetricS,
      super.host.uiMetricR, super.host.uiMetricK, super.host.uiMetricQ,
      super.host.uiMetricJ, super.host.uiMetricO, super.host.uiMetricL,
      super.host.uiMetricP, this.spriteRenderer.findFrame(1017),
      this.spriteRenderer.findFrame(1018), this.spriteRenderer.findFrame(1019),
      this.spriteRenderer.findFrame(1020), this.spriteRenderer.findFrame(1021),
      this.spriteRenderer.findFrame(1017), this.spriteRenderer.findFrame(1018),
      this.spriteRenderer.findFrame(1019), this.spriteRenderer.findFrame(1020),
      this.spriteRenderer.findFrame(1021)
    };

    int result;
    if (super.host.isHardMode()) {
      result = super.host.uiMetricI;
    } else if (isFront) {
      if (super.host.isNormalMode()) {
        result = super.host.uiMetricH;
      } else {
        result = speeds[super.host.playerBoxer];
      }
    } else {
      result = speeds[super.host.opponentBoxer];
    }

    return result;
  }

  /**
   * Same as reset, without synchronisation: backdrop and HUD repaint on the next render.
   */
  public final void requestRedraw() {
    this.needsRepaint = true;
    this.needsHudRedraw = true;
  }

  /**
   * Records the marker's current frame rectangle relative to its anchor; the callers shift it into
   * screen space and mirror it for racerTwo.
   */
  private void captureMarker() {
    this.markerClipX = this.spriteRenderer.getMinX(this.markerSprite.frameIndex, this.markerSprite.frame);
    this.markerClipY = this.spriteRenderer.getMinY(this.markerSprite.frameIndex, this.markerSprite.frame);
    this.markerClipW = this.spriteRenderer.getSpanWidth(this.markerSprite.frameIndex, this.markerSprite.frame);
    this.markerClipH = this.spriteRenderer.getSpanHeight(this.markerSprite.frameIndex, this.markerSprite.frame);
  }

  private void clearMarker() {
    this.markerClipX = this.markerClipY = this.markerClipW = this.markerClipH = 0;
  }

  /**
   * The clock runs only while neither racer is frozen. Only in stage 2 does a negative clock act:
   * it enters stage 6, or stage 24 if either car is crashing, then clears the focus and the clock
   * and returns true so the caller skips the rest of its tick. In stages 3 to 5 the clock still
   * drains without this check firing.
   */
  private boolean checkTimeout(long dt) {
    if (!this.racerOne.frozen && !this.racerTwo.frozen) {
      this.timeLeftMs -= dt * 3L;
    }

    if (this.timeLeftMs < 0L && super.stage == 2) {
      if (!this.racerOne.isCrashing()
          && !this.racerTwo.isCrashing()) {
        this.handleKey(6);
      } else {
        this.handleKey(24);
      }

      this.focusedRacer = null;
      this.timeLeftMs = 0L;
      return true;
    }

    return false;
  }

  /**
   * Draws the cameraSprite animation at the racer's screen position, offset by the racer's own
   * sprite delta and offset.
   */
  private void paintRacerMarker(Graphics g, RacingCar racer) {
    int screenX = this.cameraOffset(racer) + racer.getSpriteDelta();
    int screenY = this.trackTop + racer.getSpriteOffset();
    this.cameraSprite.paint(g, screenX, screenY);
  }

  /**
   * Starts animation 123 on cameraSprite. tick clears the shake through freezeTime as soon as that
   * animation stops, and isShakeDone reports the same condition.
   */
  public final void startShake(int amplitude, int duration, int decay) {
    this.shakeActive = true;
    this.shakeAmplitude = amplitude;
    this.shakeDuration = duration;
    this.shakeDecay = decay;
    this.cameraSprite.play(123, true, false);
  }

  public final boolean isShakeDone() {
    return !this.cameraSprite.playing;
  }

  /**
   * Example with amplitude 6, decay 2, duration 100 and direction -1: the offset alternates -6, +6
   * for 100 ms, then ±4, then ±2, and reaches 0 after about 300 ms.
   */
  public final void tickShake(long dt) {
    if (this.shakeActive) {
      this.shakeOffset = this.shakeAmplitude * this.shakeDirection;
      this.shakeDirection = 0 - this.shakeDirection;
      this.shakeElapsed = (int)(this.shakeElapsed + dt);
      if (this.shakeElapsed >= this.shakeDuration && this.shakeAmplitude > 0) {
        this.shakeAmplitude -= this.shakeDecay;
        this.shakeElapsed = 0;
      }
    }
  }

  /**
   * Clears every shake value. Direction -1 makes the first offset after startShake negative.
   */
  private void freezeTime() {
    this.shakeAmplitude = this.shakeElapsed = this.shakeDecay = this.shakeOffset = this.shakeDuration = 0;
    this.shakeActive = false;
    this.shakeDirection = -1;
  }

  /**
   * Replays the banner flash and stores the current clock so tick knows when to slide the banner
   * out.
   */
  private void restartFlash() {
    this.flashSprite.play(128, true, false);
    this.resumeTimeMs = this.timeLeftMs;
  }

  /**
   * Three centred lines in a frame a quarter of the way down the screen: racerOne's label, a win
   * or loss text, and a text for how the match ended.
   */
  private void paintResultsTable(Graphics g) {
    BitmapFont font = super.host.font;
    int panelY = ((Displayable) super.host).getHeight() >> 2;
    int lineH = font.height + 8;
    String line0 = this.racerOne.label;
    String line1;
    String line2;

    // A racerOne finish takes texts 129 and 132. Otherwise the winner chooses 128 or 129, and 131
    // replaces 130 when focusedRacer is still set, as it is after tickRace's 11 s ending.
    if (this.crashedRacer == this.racerOne) {
      line1 = super.host.getText(129);
      line2 = super.host.getText(132);
    } else {
      if (this.finishedRacer == this.racerOne) {
        line1 = super.host.getText(128);
      } else {
        line1 = super.host.getText(129);
      }

      if (this.focusedRacer == null) {
        line2 = super.host.getText(130);
      } else {
        line2 = super.host.getText(131);
      }
    }

    // The width of the widest line plus 32, capped at the screen width. The height is three lines
    // of font.height + 8 plus 8.
    int maxW = Math.max(font.stringWidth(line0),
        Math.max(font.stringWidth(line1), font.stringWidth(line2)));
    maxW += 32;
    if (maxW > ((Displayable) super.host).getWidth()) {
      maxW = ((Displayable) super.host).getWidth();
    }

    drawFrame(g, ((Displayable) super.host).getWidth() - maxW >> 1, panelY, maxW, lineH * 3 + 8);
    font.drawString(g, line0, ((Displayable) super.host).getWidth() >> 1, panelY + 8, 1);
    font.drawString(g, line1, ((Displayable) super.host).getWidth() >> 1, panelY + 8 + lineH, 1);
    font.drawString(g, line2, ((Displayable) super.host).getWidth() >> 1, panelY + 8 + lineH + lineH, 1);
  }
}
