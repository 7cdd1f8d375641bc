import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RaceScene extends BaseScene implements Runnable
{
    private static byte difficulty;
    public static final int[] trackFramesA;
    public static final int[] trackFramesB;
    public static final int[] trackFramesC;
    public static final int[] trackFramesD;
    public static final int[] trackFramesE;
    public static final int[] trackFramesF;
    public static final int[] trackFramesG;
    public static final int[] trackFramesH;
    public static final int[] trackFramesI;
    public static final int[] trackFramesJ;
    public static final int[] trackFramesK;
    public static final int[] trackFramesL;
    public static final int[] trackFramesM;
    public static final int[] trackFramesN;
    public static final int[] trackFramesO;
    public static final int[] trackFramesP;
    public static final int[] trackFramesQ;
    public static final int[] trackFramesR;
    public static final int[] trackFramesS;
    public static final int[] trackFramesT;
    public static final int[] trackFramesU;
    public static final int[] trackFramesV;
    public static final int[] trackFramesW;
    public static final int[] stateSkipList;
    private static int currentBgFrame;
    public final short[] bgFrames;
    private final short[] buttonFrames;
    private final short[] roadFrames;
    private byte lapCountLeft;
    private long raceTimeLeft;
    private byte wins;
    private int pendingState;
    private boolean stateChanging;
    public int carIndex;
    private int bonusCounter;
    private SpriteBank spriteBank;
    private CarTrack carLeft;
    private CarTrack carRight;
    private CarTrack leadCar;
    private CarTrack targetCar;
    private CarTrack collidedCar;
    private SpriteAnim marker;
    private SpriteAnim trophyAnim;
    private SpriteAnim sparkAnim;
    private SpriteAnim bannerAnim;
    private int menuCursorA;
    private int menuCursorB;
    private int cameraX;
    private int cameraTarget;
    private int cameraSpeed;
    public int cameraOffset;
    private int leftLimit;
    private int rightLimit;
    private int cameraSide;
    private int trackLeft;
    private int trackRight;
    private int leftLaneX;
    private int rightLaneX;
    private int roadY;
    private int hudTop;
    private int carTopY;
    private int roadYOffset;
    private int scrollY;
    private int scrollSpeed;
    private int scrollMin;
    private int scrollMax;
    private long raceTimeMark;
    private SpriteAnim finishAnim;
    private int boundLeft;
    private int boundRight;
    private int boundTop;
    private int boundBottom;
    private int targetX;
    private int targetY;
    private int targetDist;
    private boolean needsClear;
    private boolean redrawRoad;
    private boolean redrawHud;
    private int chaseX;
    private int chaseY;
    private int steerX;
    private int steerY;
    private int carLeftX;
    private int carLeftY;
    private int carRightX;
    private int carRightY;
    private int carRightW;
    private int altLeftX;
    private int altLeftY;
    private int altRightX;
    private int altRightY;
    private int altRightW;
    private int sparkX;
    private int sparkY;
    private int sparkW;
    private int leftScaleA;
    private int rightScaleA;
    private int leftScaleB;
    private int rightScaleB;
    private long frameCounter;
    private int leftUnit;
    private int rightUnit;
    private boolean leftClip;
    private int shakeSign;
    private int shakeAmp;
    private int shakeOffset;
    private int shakeTime;
    private int shakeLimit;
    private int shakeDecay;

    // 16.16 fixed-point multiply and divide
    private static final int mulFixed(final int a, final int b) {
        return (int)((long)a * b >> 16);
    }
    private static final int divFixed(final int a, final int b) {
        return (int)(((long)a << 16) / b);
    }
    private void loadUnitSprite(final boolean mirrored, final int[] units, final int frameId) {
        this.spriteBank.mirrored = mirrored;
        this.spriteBank.unitSizes = units;
        this.spriteBank.load(super.game.introPanel, frameId);
        this.spriteBank.mirrored = false;
        this.spriteBank.buildFrames();
        this.spriteBank.releaseSource();
        super.loadStep += 2;
        System.gc();
    }
    // Loads the scene in small steps; each call advances loadStep.
    public final void load() {
        System.gc();
        try {
            final int[] leftFrames = pickTrackFrames(true);
            final int[] rightFrames = pickTrackFrames(false);
            switch (super.loadStep) {
                case 0: {
                    difficulty = super.game.getDifficulty();
                    super.loadStep = 1;
                    return;
                }
                case 1: {
                    this.leftUnit = pickSlotValue(true);
                    this.rightUnit = pickSlotValue(false);
                    this.spriteBank.reset();
                    System.gc();
                    try {
                        Thread.sleep(50L);
                    }
                    catch (Exception ex) {}
                    this.spriteBank.mirrored = false;
                    super.loadStep = 5;
                    return;
                }
                case 5: {
                    this.spriteBank.applyPalette(super.game.paletteSource, this.leftUnit, super.game.paletteMode);
                    super.loadStep = 10;
                    return;
                }
                case 10: {
                    this.marker = this.spriteBank.createAnim();
                    this.marker.play(141, true, false);
                    this.finishAnim = this.spriteBank.createAnim();
                    this.finishAnim.play(128, true, false);
                    this.finishAnim.playing = false;
                    final int height = super.game.getHeight();
                    this.scrollY = height << 16;
                    this.scrollSpeed = 0;
                    this.scrollMin = height - 33 << 16;
                    this.scrollMax = height << 16;
                    this.raceTimeMark = 0L;
                    this.spriteBank.load(super.game.introPanel, this.roadFrames[super.game.roadStyle]);
                    super.loadStep = 15;
                    return;
                }
                case 15: {
                    this.loadUnitSprite(false, leftFrames, 13);
                    return;
                }
                case 17: {
                    this.loadUnitSprite(true, rightFrames, 13);
                    return;
                }
                case 19: {
                    this.loadUnitSprite(false, leftFrames, 14);
                    return;
                }
                case 21: {
                    this.loadUnitSprite(true, rightFrames, 14);
                    return;
                }
                case 23: {
                    this.loadUnitSprite(false, leftFrames, 15);
                    return;
                }
                case 25: {
                    this.loadUnitSprite(true, rightFrames, 15);
                    return;
                }
                case 27: {
                    this.loadUnitSprite(false, leftFrames, 129);
                    return;
                }
                case 29: {
                    this.loadUnitSprite(true, rightFrames, 129);
                    return;
                }
                case 31: {
                    this.loadUnitSprite(false, leftFrames, 145);
                    return;
                }
                case 33: {
                    this.loadUnitSprite(true, rightFrames, 145);
                    return;
                }
                case 35: {
                    this.loadUnitSprite(false, leftFrames, 130);
                    return;
                }
                case 37: {
                    this.loadUnitSprite(true, rightFrames, 130);
                    return;
                }
                case 39: {
                    this.loadUnitSprite(false, leftFrames, 16);
                    return;
                }
                case 41: {
                    this.loadUnitSprite(true, rightFrames, 16);
                    return;
                }
                case 43: {
                    this.loadUnitSprite(false, leftFrames, 146);
                    return;
                }
                case 45: {
                    this.loadUnitSprite(true, rightFrames, 146);
                    return;
                }
                case 47: {
                    this.loadUnitSprite(false, leftFrames, 83);
                    return;
                }
                case 49: {
                    this.loadUnitSprite(true, rightFrames, 83);
                    return;
                }
                case 51: {
                    this.loadUnitSprite(false, leftFrames, 144);
                    return;
                }
                case 53: {
                    this.loadUnitSprite(true, rightFrames, 144);
                    return;
                }
                case 55: {
                    this.loadUnitSprite(false, leftFrames, 84);
                    return;
                }
                case 57: {
                    this.loadUnitSprite(true, rightFrames, 84);
                    return;
                }
                case 59: {
                    this.loadUnitSprite(false, leftFrames, 81);
                    return;
                }
                case 61: {
                    this.loadUnitSprite(true, rightFrames, 81);
                    return;
                }
                case 63: {
                    this.loadUnitSprite(false, leftFrames, 82);
                    return;
                }
                case 65: {
                    this.loadUnitSprite(true, rightFrames, 82);
                    return;
                }
                case 67: {
                    this.loadUnitSprite(false, leftFrames, 17);
                    return;
                }
                case 69: {
                    this.loadUnitSprite(true, rightFrames, 17);
                    return;
                }
                case 71: {
                    this.loadUnitSprite(false, leftFrames, 0);
                    return;
                }
                case 73: {
                    this.spriteBank.mirrored = true;
                    this.spriteBank.applyPalette(super.game.paletteSource, this.rightUnit, super.game.paletteMode);
                    this.loadUnitSprite(true, rightFrames, 0);
                    this.spriteBank.mirrored = false;
                    this.spriteBank.buildFrames();
                    this.spriteBank.releaseSource();
                    this.spriteBank.load(super.game.introPanel, 140);
                    this.spriteBank.load(super.game.introPanel, 141);
                    this.spriteBank.load(super.game.introPanel, 142);
                    this.spriteBank.load(super.game.introPanel, 143);
                    this.spriteBank.load(super.game.introPanel, 97);
                    super.loadStep = 74;
                    this.spriteBank.load(super.game.introPanel, 126);
                    super.loadStep = 76;
                    this.spriteBank.load(super.game.introPanel, 127);
                    super.loadStep = 78;
                    return;
                }
                case 78: {
                    this.spriteBank.load(super.game.introPanel, 108);
                    super.loadStep = 80;
                    this.spriteBank.load(super.game.introPanel, 132);
                    super.loadStep = 82;
                    this.spriteBank.load(super.game.introPanel, 133);
                    super.loadStep = 84;
                    this.spriteBank.load(super.game.introPanel, 131);
                    super.loadStep = 86;
                    return;
                }
                case 86: {
                    this.spriteBank.load(super.game.introPanel, 120);
                    super.loadStep = 88;
                    this.spriteBank.load(super.game.introPanel, 122);
                    super.loadStep = 90;
                    this.spriteBank.load(super.game.introPanel, 93);
                    this.spriteBank.load(super.game.introPanel, 94);
                    this.spriteBank.load(super.game.introPanel, 95);
                    this.spriteBank.load(super.game.introPanel, 96);
                    this.spriteBank.load(super.game.introPanel, 128);
                    this.spriteBank.load(super.game.introPanel, 123);
                    this.spriteBank.load(super.game.introPanel, 77);
                    super.loadStep = 92;
                    return;
                }
                case 92: {
                    this.trackLeft = (this.spriteBank.frameWidth(127, 0) - 248) / 2 << 16;
                    this.trackRight = this.trackLeft + (248 << 16);
                    this.leftLimit = super.game.getWidth() / 2 << 16;
                    this.rightLimit = (this.spriteBank.frameWidth(127, 0) << 16) - this.leftLimit;
                    final int laneStep = divFixed(this.trackRight - this.trackLeft, 20 << 16);
                    this.leftLaneX = this.trackLeft + mulFixed(laneStep, 5 << 16);
                    this.rightLaneX = this.trackLeft + mulFixed(laneStep, 15 << 16);
                    this.carLeft = new CarTrack(this.trackLeft, this.trackRight, super.game);
                    super.loadStep = 94;
                    this.carRight = new CarTrack(this.trackLeft, this.trackRight, super.game);
                    this.carLeft.assets = this.carRight;
                    this.carRight.assets = this.carLeft;
                    super.loadStep = 96;
                    return;
                }
                case 96: {
                    this.carLeft.introPanel = this;
                    this.carLeft.rightDrawn = this.leftLaneX;
                    this.carLeft.setDirection(1);
                    this.carLeft.needsRedraw = true;
                    this.carRight.introPanel = this;
                    this.carRight.rightDrawn = this.rightLaneX;
                    this.carRight.setDirection(-1);
                    this.carRight.needsRedraw = false;
                    this.carTopY = this.spriteBank.frameHeight(97, 0) + 0 + 4;
                    this.roadY = this.carTopY + this.spriteBank.frameHeight(this.roadFrames[super.game.roadStyle], 0);
                    this.hudTop = super.game.getHeight() - this.spriteBank.frameHeight(126, 0) - this.spriteBank.frameHeight(132, 0);
                    this.roadYOffset = this.hudTop + 1;
                    final int halfMarker = this.spriteBank.frameWidth(142, 0) >> 1;
                    this.boundLeft = halfMarker << 16;
                    this.boundRight = super.game.getWidth() - halfMarker - 1 << 16;
                    this.boundTop = this.carTopY + halfMarker << 16;
                    this.boundBottom = this.hudTop - halfMarker - 1 << 16;
                    this.targetX = this.boundLeft + (this.boundRight - this.boundLeft >> 1);
                    this.targetY = this.boundTop + (this.boundBottom - this.boundTop >> 1);
                    this.targetDist = mulFixed(this.targetX - this.boundLeft, this.targetX - this.boundLeft);
                    this.targetDist += mulFixed(this.targetY - this.boundTop, this.targetY - this.boundTop);
                    this.carLeft.run();
                    this.carRight.run();
                    super.loadStep = 97;
                    return;
                }
                case 97: {
                    super.game.setSoftKeys(64, -1);
                    this.carLeftX = 0;
                    this.carLeftY = 0;
                    this.carRightX = 0;
                    this.carRightY = 0;
                    this.carRightW = 0;
                    this.altLeftX = 0;
                    this.altLeftY = 0;
                    this.altRightX = 0;
                    this.altRightY = 0;
                    this.altRightW = 0;
                    this.sparkX = 0;
                    this.sparkY = 0;
                    this.sparkW = 0;
                    this.leftScaleA = 276824064 / (this.carLeft.maxHealth() << 11);
                    this.rightScaleA = 276824064 / (this.carRight.maxHealth() << 11);
                    this.leftScaleB = 276824064 / (this.carLeft.maxPower() << 11);
                    this.rightScaleB = 276824064 / (this.carRight.maxPower() << 11);
                    this.sparkAnim = this.spriteBank.createAnim();
                    this.sparkAnim.play(108, true, true);
                    this.bannerAnim = this.spriteBank.createAnim();
                    super.loadStep = 100;
                    return;
                }
                case 100: {
                    this.resetRace();
                    break;
                }
                default: {
                    break;
                }
            }
            if (super.game.isTutorial()) {
                setState(22);
            }
            else {
                setState(1);
            }
            this.clearBanner();
            loaded = true;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            if (super.game.interrupted) {
                return;
            }
            outOfMemoryError.printStackTrace();
            super.game.onOutOfMemory();
        }
        System.gc();
    }
    private void resetRace() {
        this.raceTimeLeft = 0L;
        this.lapCountLeft = 0;
        this.wins = 0;
        this.cameraX = this.rightLimit + this.leftLimit >> 1;
        this.carLeft.rightDrawn = this.leftLaneX;
        this.carLeft.resetPosition();
        this.carLeft.resetState();
        this.carLeft.resetAnim();
        this.carRight.rightDrawn = this.rightLaneX;
        this.carRight.resetPosition();
        this.carRight.resetState();
        this.carRight.resetAnim();
        super.game.setSoftKeys(64, -1);
        this.needsClear = true;
        this.redrawRoad = true;
        this.redrawHud = true;
        this.frameCounter = 0L;
        this.collidedCar = null;
        this.leadCar = null;
        this.targetCar = null;
        this.clearBanner();
        setState(1);
    }
    public final synchronized void refreshState() {
        if (state != 10 && state != 11 && state != 12 && state != 19 && state != 20 && state != 14 && state != 17 && state != 18 && this.stateChanging) {
            state = this.pendingState;
            stateTime = 0L;
        }
        if (loaded) {
            boolean canPause = true;
            for (int i = 0; canPause && i < RaceScene.stateSkipList.length; ++i) {
                if (state == RaceScene.stateSkipList[i]) {
                    canPause = false;
                }
            }
            if (canPause) {
                super.game.pause();
            }
        }
    }
    public final synchronized void markDirty() {
        this.redrawRoad = true;
        this.redrawHud = true;
    }
    public final synchronized void releaseResources() {
        System.gc();
        this.bannerAnim = null;
        this.sparkAnim = null;
        this.spriteBank.unload(77);
        this.spriteBank.unload(123);
        this.spriteBank.unload(128);
        this.spriteBank.unload(96);
        this.spriteBank.unload(95);
        this.spriteBank.unload(94);
        this.spriteBank.unload(93);
        this.spriteBank.unload(122);
        this.spriteBank.unload(120);
        this.spriteBank.unload(131);
        this.spriteBank.unload(133);
        this.spriteBank.unload(132);
        this.spriteBank.unload(108);
        this.spriteBank.unload(127);
        this.spriteBank.unload(126);
        this.spriteBank.unload(97);
        this.spriteBank.unload(143);
        this.spriteBank.unload(142);
        this.spriteBank.unload(141);
        this.spriteBank.unload(140);
        this.spriteBank.unload(0);
        this.spriteBank.unload(17);
        this.spriteBank.unload(82);
        this.spriteBank.unload(81);
        this.spriteBank.unload(84);
        this.spriteBank.unload(144);
        this.spriteBank.unload(83);
        this.spriteBank.unload(146);
        this.spriteBank.unload(16);
        this.spriteBank.unload(130);
        this.spriteBank.unload(145);
        this.spriteBank.unload(129);
        this.spriteBank.unload(15);
        this.spriteBank.unload(14);
        this.spriteBank.unload(13);
        this.spriteBank.unload(this.roadFrames[super.game.roadStyle]);
        this.finishAnim = null;
        this.marker = null;
        this.carRight = null;
        this.carLeft = null;
        System.gc();
    }
    public final void render(final Graphics graphics) {
        if (this.needsClear) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, super.game.getWidth(), super.game.getHeight());
            this.needsClear = false;
        }
        if ((state == 5 || state == 4) && this.leadCar == this.carLeft) {
            this.renderOverlay(graphics);
            ++this.frameCounter;
            return;
        }
        switch (state) {
            case 11: {
                this.drawResults(graphics);
                break;
            }
            case 12:
            case 19:
            case 20: {
                this.renderMenu(graphics);
                break;
            }
            case 18: {
                break;
            }
            default: {
                if (state == 2 && !this.redrawRoad) {
                    this.drawRoadWithEdge(graphics);
                }
                else {
                    this.drawRoad(graphics);
                    this.redrawRoad = false;
                }
                this.drawCars(graphics);
                this.drawStripes(graphics);
                if (super.game.isTutorial()) {
                    this.drawTopHud(graphics);
                }
                else {
                    this.drawBottomHud(graphics);
                }
                this.drawFinishMarker(graphics);
                if (super.game.isPopupVisible() || super.game.isFadingIn() || super.game.isFadingOut()) {
                    super.game.drawOverlay(graphics);
                    this.redrawHud = true;
                    this.redrawRoad = true;
                }
                switch (state) {
                    case 4:
                    case 5: {
                        if (this.leadCar != this.carLeft) {
                            this.renderTimer(graphics);
                        }
                        break;
                    }
                    case 6: {
                        this.drawBanner(graphics, 127);
                        break;
                    }
                    case 10: {
                        this.drawWinBox(graphics);
                        break;
                    }
                    case 15: {
                        if (stateTime > 1000L) {
                            this.drawBanner(graphics, 126);
                        }
                        break;
                    }
                    case 23: {
                        this.drawTitle(graphics);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
        ++this.frameCounter;
    }
    private void drawCars(final Graphics graphics) {
        if (this.carLeft == null || this.carRight == null) {
            return;
        }
        if (this.carLeft.isGrabbing()) {
            this.drawLeftMeter(graphics);
            this.drawRightMeter(graphics);
            this.drawRightCar(graphics);
            this.drawLeftCar(graphics);
        }
        else if (this.carRight.isGrabbing()) {
            this.drawRightMeter(graphics);
            this.drawLeftMeter(graphics);
            this.drawLeftCar(graphics);
            this.drawRightCar(graphics);
        }
        else if (this.carLeft.isJumping()) {
            if (this.carRight.isFalling()) {
                this.drawLeftCar(graphics);
                this.drawRightCar(graphics);
            }
            else {
                this.drawRightCar(graphics);
                this.drawLeftCar(graphics);
            }
        }
        else if (this.carLeft.isFalling()) {
            if (this.carLeft.action != 4) {
                this.drawLeftCar(graphics);
                this.drawRightCar(graphics);
            }
            else {
                this.drawRightCar(graphics);
                this.drawLeftCar(graphics);
            }
        }
        else {
            this.drawLeftCar(graphics);
            this.drawRightCar(graphics);
        }
        if (this.carLeft.hit) {
            this.drawCarIcon(graphics, this.carLeft);
        }
        else if (this.carRight.hit) {
            this.drawCarIcon(graphics, this.carRight);
        }
    }
    private void drawRightCar(final Graphics graphics) {
        this.spriteBank.applyPalette(super.game.paletteSource, this.rightUnit, super.game.paletteMode);
        final int screenX = this.carScreenX(this.carRight);
        this.carRight.draw(graphics, screenX, this.roadYOffset);
        this.carRightX = this.spriteBank.offsetX(this.carRight.frameId(), this.carRight.frameIndex());
        this.carRightY = this.spriteBank.offsetY(this.carRight.frameId(), this.carRight.frameIndex());
        this.carRightW = this.spriteBank.frameWidth(this.carRight.frameId(), this.carRight.frameIndex());
        this.carRightX = screenX - this.carRightW - this.carRightX;
        this.carRightY += this.roadYOffset;
        if (this.carRight.sparking) {
            this.sparkAnim.draw(graphics, screenX, this.roadYOffset);
            this.updateSpark();
            this.sparkX = screenX - this.sparkW - this.sparkX;
            this.sparkY += this.roadYOffset;
        }
    }
    private void drawLeftCar(final Graphics graphics) {
        this.spriteBank.applyPalette(super.game.paletteSource, this.leftUnit, super.game.paletteMode);
        final int screenX = this.carScreenX(this.carLeft);
        this.carLeft.draw(graphics, screenX, this.roadYOffset);
        this.carLeftX = this.spriteBank.offsetX(this.carLeft.frameId(), this.carLeft.frameIndex());
        this.carLeftY = this.spriteBank.offsetY(this.carLeft.frameId(), this.carLeft.frameIndex());
        this.carLeftX += screenX;
        this.carLeftY += this.roadYOffset;
        if (this.carLeft.sparking) {
            this.sparkAnim.draw(graphics, screenX, this.roadYOffset);
            this.updateSpark();
            this.sparkX += screenX;
            this.sparkY += this.roadYOffset;
        }
    }
    private void drawRightMeter(final Graphics graphics) {
        final int screenX = this.carScreenX(this.carRight);
        this.carRight.drawLayer(graphics, screenX, this.roadYOffset);
        this.altRightX = this.spriteBank.offsetX(this.carRight.layerFrameId(), this.carRight.layerFrameIndex());
        this.altRightY = this.spriteBank.offsetY(this.carRight.layerFrameId(), this.carRight.layerFrameIndex());
        this.altRightW = this.spriteBank.frameWidth(this.carRight.layerFrameId(), this.carRight.layerFrameIndex());
        this.altRightX = screenX - this.altRightW - this.altRightX;
        this.altRightY += this.roadYOffset;
    }
    private void drawLeftMeter(final Graphics graphics) {
        final int screenX = this.carScreenX(this.carLeft);
        this.carLeft.drawLayer(graphics, screenX, this.roadYOffset);
        this.altLeftX = this.spriteBank.offsetX(this.carLeft.layerFrameId(), this.carLeft.layerFrameIndex());
        this.altLeftY = this.spriteBank.offsetY(this.carLeft.layerFrameId(), this.carLeft.layerFrameIndex());
        this.altLeftX += screenX;
        this.altLeftY += this.roadYOffset;
    }
    private void drawFinishMarker(final Graphics graphics) {
        if (this.scrollY < this.scrollMax) {
            this.finishAnim.draw(graphics, super.game.getWidth() >> 1, this.scrollY >> 16);
        }
    }
    private void drawTopHud(final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int width = super.game.getWidth();
        final int hudHeight = this.spriteBank.frameHeight(97, 0);
        graphics.setColor(15765006);
        graphics.drawRect(0, 0, width - 1, hudHeight - 1);
        graphics.setColor(16763674);
        graphics.drawRect(1, 1, width - 3, hudHeight - 3);
        graphics.setColor(15765006);
        graphics.drawRect(2, 2, width - 5, hudHeight - 5);
        final GameFont font = super.game.font;
        if (super.game.paused) {
            graphics.setColor(0);
            graphics.fillRect(3, 3, width - 6, hudHeight - 6);
            super.game.drawText(graphics, 120, font, width >> 1, hudHeight >> 1, 3);
        }
        else if (this.redrawHud) {
            graphics.setColor(0);
            graphics.fillRect(3, 3, width - 6, hudHeight - 6);
            super.game.drawTextBlock(graphics, RaceScene.currentBgFrame, super.game.font, super.game.getWidth() - 8, 10, 4, 4, 20);
            this.redrawHud = false;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    private void drawBottomHud(final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (this.redrawHud) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, super.game.getWidth(), this.spriteBank.frameHeight(97, 0));
            this.spriteBank.drawFrame(graphics, 97, 0, 0, 0, false, false);
            this.drawNames(graphics);
            this.drawLeftHealth(graphics);
            this.drawLeftPower(graphics);
            this.drawRightHealth(graphics);
            this.drawRightPower(graphics);
            this.drawLapLabel(graphics);
            this.redrawHud = false;
        }
        else {
            // Refresh one bar per frame
            switch ((int)(this.frameCounter & 0xFFFFL) & 0x3) {
                case 0: {
                    this.drawLeftHealth(graphics);
                    break;
                }
                case 1: {
                    this.drawRightHealth(graphics);
                    break;
                }
                case 2: {
                    this.drawLeftPower(graphics);
                    break;
                }
                case 3: {
                    this.drawRightPower(graphics);
                    break;
                }
            }
        }
        this.drawClock(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    private void drawTitle(final Graphics graphics) {
        super.game.drawDialog(graphics, '\u0001', 96, -1, (int[])null, 0, 36);
    }
    private void drawCenteredBox(final Graphics graphics, final int contentWidth, final int contentHeight) {
        final int boxWidth = contentWidth + 22;
        final int boxHeight = contentHeight + 22;
        this.drawBox(graphics, super.game.getWidth() - boxWidth >> 1, super.game.getHeight() - boxHeight >> 1, boxWidth, boxHeight);
    }
    private void drawBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(15765006);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16763674);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(15765006);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        graphics.setColor(0);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    }
    private void drawBanner(final Graphics graphics, final int textId) {
        final GameFont font = super.game.font;
        final String text = super.game.getText(textId);
        this.drawCenteredBox(graphics, text.length() * (font.charWidth('x') + font.spacing) - 1, font.height);
        super.game.drawText(graphics, textId, font, super.game.getWidth() >> 1, super.game.getHeight() >> 1, 3);
    }
    private void drawResults(final Graphics graphics) {
        final GameFont font = super.game.font;
        graphics.setColor(5570560);
        graphics.fillRect(0, 0, super.game.getWidth(), super.game.getHeight());
        super.game.drawBackground(graphics, 2, 46);
        this.spriteBank.drawFrame(graphics, 77, 0, 0, 0, false, false);
        super.game.drawText(graphics, 117, super.game.levels, 131, 27, 17);
        super.game.drawText(graphics, 51, font, 96, 55, 17);
        super.game.drawText(graphics, 52, font, 129, 55, 17);
        super.game.drawText(graphics, 53, font, 167, 55, 24);
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; ++i) {
            final int rowY = 67 + i * 9;
            super.game.drawText(graphics, this.buttonFrames[i], font, 14, rowY, 20);
            sb.setLength(0);
            sb.append(this.carLeft.getStat(i, 0));
            font.drawString(graphics, sb.toString(), 96, rowY, 17);
            sb.setLength(0);
            sb.append(this.carLeft.getStat(i, 1));
            font.drawString(graphics, sb.toString(), 129, rowY, 17);
            sb.setLength(0);
            sb.append(this.carLeft.getStat(i, 4));
            sb.append(super.game.getText(54));
            font.drawString(graphics, sb.toString(), 167, rowY, 24);
        }
        graphics.setColor(12682593);
        graphics.fillRect(9, 121, 162, 2);
        graphics.fillRect(9, 165, 162, 2);
        super.game.drawText(graphics, 58, font, 14, 127, 20);
        sb.setLength(0);
        sb.append(this.carRight.statTotal);
        font.drawString(graphics, sb.toString(), 167, 127, 24);
        super.game.drawText(graphics, 59, font, 14, 136, 20);
        sb.setLength(0);
        sb.append(this.wins);
        font.drawString(graphics, sb.toString(), 167, 136, 24);
        super.game.drawText(graphics, 60, font, 14, 145, 20);
        sb.setLength(0);
        sb.append(this.lapCountLeft + 1 - this.wins);
        font.drawString(graphics, sb.toString(), 167, 145, 24);
        if (super.game.isCareer()) {
            sb.setLength(0);
            sb.append(super.game.getText(61)).append(super.game.victories);
            super.game.levels.drawString(graphics, sb.toString(), 14, 169, 20);
            sb.setLength(0);
            sb.append(super.game.getText(62)).append(super.game.losses);
            super.game.levels.drawString(graphics, sb.toString(), 167, 169, 24);
        }
        sb.setLength(0);
        this.needsClear = false;
        this.redrawRoad = false;
    }
    public final void renderOverlay(final Graphics graphics) {
        this.redrawRoad = true;
        this.drawBottomHud(graphics);
        this.drawRoad(graphics);
        this.drawCars(graphics);
        this.drawStripes(graphics);
        this.spriteBank.drawFrame(graphics, 142, 0, this.chaseX >> 16, this.chaseY >> 16, false, false);
        this.spriteBank.drawFrame(graphics, 143, 0, this.targetX >> 16, this.targetY >> 16, false, false);
        if (state == 5) {
            this.marker.draw(graphics, this.targetX >> 16, this.targetY >> 16);
        }
        else {
            this.renderTimer(graphics);
        }
    }
    public final void renderTimer(final Graphics graphics) {
        if (stateTime > 1000L && stateTime % 1000L < 940L) {
            this.spriteBank.drawFrame(graphics, 140, (int)((stateTime - 1000L) / 1000L), this.targetX >> 16, this.targetY >> 16, false, false);
        }
    }
    private void steerCar(final long dt) {
        int dist = 0;
        int dx = 0;
        int dy = 0;
        final int stepX = mulFixed(mulFixed(3000, (int)dt << 16), this.steerX);
        final int stepY = mulFixed(mulFixed(3000, (int)dt << 16), this.steerY);
        this.chaseX += stepX;
        this.chaseY += stepY;
        dx += this.targetX - this.chaseX;
        dy += this.targetY - this.chaseY;
        dist += mulFixed(dx, dx) + mulFixed(dy, dy);
        final int falloff = divFixed(this.targetDist - dist, this.targetDist);
        final int pull;
        final int pullX = mulFixed(pull = mulFixed(this.leadCar.pullStrength(), falloff), -stepX);
        final int pullY = mulFixed(pull, -stepY);
        this.chaseX += pullX;
        this.chaseY += pullY;
        this.chaseX += GameMidlet.randomInt(0, 2) - 1 << 16;
        this.chaseY += GameMidlet.randomInt(0, 2) - 1 << 16;
        if (this.chaseX < this.boundLeft) {
            this.chaseX = this.boundLeft;
        }
        else if (this.chaseX > this.boundRight) {
            this.chaseX = this.boundRight;
        }
        if (this.chaseY < this.boundTop) {
            this.chaseY = this.boundTop;
        }
        else if (this.chaseY > this.boundBottom) {
            this.chaseY = this.boundBottom;
        }
        final int restX = this.targetX - this.chaseX;
        final int restY = this.targetY - this.chaseY;
        if (mulFixed(restX, restX) + mulFixed(restY, restY) < 1638400) {
            this.chaseX = this.targetX;
            this.chaseY = this.targetY;
            this.carLeft.struck = true;
            setState(5);
        }
    }
    public final void renderMenu(final Graphics graphics) {
        final int centerX = super.game.getWidth() >> 1;
        final int height = super.game.getHeight();
        graphics.setColor(5570560);
        graphics.fillRect(0, 0, super.game.getWidth(), super.game.getHeight());
        switch (state) {
            case 12: {
                super.game.drawText(graphics, 133, super.game.levels, centerX, 17, 17);
                super.game.levels.drawString(graphics, super.game.playerName, centerX, 31, 17);
                this.spriteBank.drawFrame(graphics, 22, 0, 52, 54, false, false);
                this.drawFrame(graphics, 51, 53, 73, 103);
                break;
            }
            case 19: {
                final int iconHeight = this.spriteBank.frameHeight(134, 0);
                this.spriteBank.drawFrame(graphics, 147, 0, centerX, height - iconHeight >> 1, false, false);
                this.drawFrame(graphics, 18, 49, 140, 100);
                super.game.drawText(graphics, 134, super.game.levels, centerX, 151, 17);
                break;
            }
            case 20: {
                if (stateTime > 750L) {
                    super.game.drawText(graphics, 135, super.game.levels, centerX, 8, 17);
                }
                if (stateTime > 1500L) {
                    int textId = 136;
                    if (super.game.tier == 1) {
                        textId = 137;
                    }
                    else if (super.game.tier == 2) {
                        textId = 138;
                    }
                    super.game.drawText(graphics, textId, super.game.levels, centerX, 22, 17);
                }
                this.spriteBank.drawFrame(graphics, 22, 0, 52, 47, false, false);
                this.trophyAnim.draw(graphics, 51, 47);
                this.drawFrame(graphics, 51, 47, 73, 103);
                if (stateTime > 3000L && super.game.tier == 2) {
                    super.game.drawText(graphics, 139, super.game.levels, centerX, 162, 17);
                    break;
                }
                break;
            }
        }
    }
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(15765006);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(16763674);
        graphics.drawRect(x, y, width - 1, height - 1);
    }
    public final void onTick(final long dt) {
        if (this.carLeft == null || this.carRight == null) {
            return;
        }
        this.sparkAnim.update((int)dt);
        this.bannerAnim.update((int)dt);
        if (!this.bannerAnim.playing) {
            this.clearBanner();
        }
        this.updateShake(dt);
        if (state == 2) {
            this.carRight.updateAi(dt);
        }
        if (state == 21) {
            if (this.carIndex >= 16) {
                this.carRight.updateAi(dt);
            }
            else {
                this.carRight.updateScripted(dt);
            }
        }
        this.carLeft.update(dt);
        this.carRight.update(dt);
        if (state == 17) {
            return;
        }
        if (this.raceTimeLeft - dt <= 7000L && 7000L <= this.raceTimeLeft + (dt << 1)) {
            this.scrollSpeed = -4325;
        }
        if (this.raceTimeMark - 4000L - dt <= this.raceTimeLeft && this.raceTimeLeft <= this.raceTimeMark - 4000L + (dt << 1)) {
            this.scrollSpeed = 4325;
        }
        if (this.scrollSpeed != 0) {
            this.scrollY += (int)(this.scrollSpeed * dt);
            if (this.scrollY > this.scrollMax) {
                this.scrollY = this.scrollMax;
                this.scrollSpeed = 0;
            }
            else if (this.scrollY < this.scrollMin) {
                this.scrollY = this.scrollMin;
                this.scrollSpeed = 0;
            }
        }
        this.finishAnim.update((int)dt);
        stateTime += dt;
        if (this.carLeft != null && this.carLeft.isStunned()) {
            this.leadCar = this.carLeft;
        }
        else if (this.carRight != null && this.carRight.isStunned()) {
            this.leadCar = this.carRight;
        }
        switch (state) {
            case 1: {
                this.tickIntro(dt);
                break;
            }
            case 2: {
                this.tickRace(dt);
                break;
            }
            case 3: {
                this.tickCountdown(dt);
                break;
            }
            case 4: {
                if (state == 4) {
                    this.tickCrash(dt);
                    break;
                }
                break;
            }
            case 5: {
                this.tickLap(dt);
                break;
            }
            case 6: {
                this.tickEnd(dt);
                break;
            }
            case 15: {
                this.tickBonus(dt);
                break;
            }
            case 18: {
                this.tickRepaint(dt);
                break;
            }
            case 20: {
                this.tickMarker(dt);
                break;
            }
            case 21: {
                this.tickSpeedFrame(dt);
                break;
            }
            case 22: {
                this.tickBgFrame(dt);
                break;
            }
            case 24: {
                if (stateTime > 1500L) {
                    this.setState(6);
                    break;
                }
                break;
            }
        }
        this.clampCamera();
        this.updateCamera(dt);
    }
    private void tickBonus(final long dt) {
        if (stateTime > 2000L && super.game.anyKeyPressed()) {
            setState(2);
        }
    }
    private void tickBgFrame(final long dt) {
        RaceScene.currentBgFrame = this.bgFrames[this.carIndex];
        super.game.prepareText(this.bgFrames[this.carIndex], super.game.font, super.game.getWidth() - 8);
        if (stateTime > 2000L && super.game.anyKeyPressed()) {
            setState(21);
        }
    }
    private void tickRace(final long dt) {
        if (this.checkTimeout(dt)) {
            return;
        }
        if (this.leadCar != null) {
            setState(3);
            return;
        }
        if (this.carLeft != null && this.carLeft.defeated) {
            this.collidedCar = this.carLeft;
            this.targetCar = this.carRight;
            setState(10);
            return;
        }
        if (this.carRight != null && this.carRight.defeated) {
            this.collidedCar = this.carRight;
            this.targetCar = this.carLeft;
            setState(10);
            return;
        }
    }
    private void tickSpeedFrame(final long dt) {
        if (this.carRight.stepDone) {
            this.carRight.stepDone = false;
            this.redrawHud = false;
            this.carIndex += 1;
            this.bonusCounter = 3;
        }
        if (this.carRight.hintTimer > 2000) {
            if (this.bonusCounter == 1 || this.redrawHud) {
                RaceScene.currentBgFrame = 106;
                super.game.prepareText(RaceScene.currentBgFrame, super.game.font, super.game.getWidth() - 8);
                this.redrawHud = true;
                this.bonusCounter = 2;
                return;
            }
        }
        else if (this.carRight.hintTimer > 0) {
            if (this.bonusCounter == 2 || this.redrawHud) {
                RaceScene.currentBgFrame = 107;
                super.game.prepareText(RaceScene.currentBgFrame, super.game.font, super.game.getWidth() - 8);
                this.redrawHud = true;
                this.bonusCounter = 0;
                return;
            }
        }
        else if (this.bonusCounter == 3 || this.redrawHud) {
            RaceScene.currentBgFrame = this.bgFrames[this.carIndex];
            super.game.prepareText(this.bgFrames[this.carIndex], super.game.font, super.game.getWidth() - 8);
            this.redrawHud = true;
            this.bonusCounter = 1;
        }
    }
    private void tickCountdown(final long dt) {
        if (this.checkTimeout(dt)) {
            return;
        }
        if (this.leadCar.hasLanded()) {
            setState(4);
        }
    }
    private void tickCrash(final long dt) {
        if (this.checkTimeout(dt)) {
            return;
        }
        if (this.leadCar == this.carRight && !this.leadCar.isStunned()) {
            this.leadCar = null;
            setState(2);
            return;
        }
        if (stateTime > 11000L) {
            if (this.leadCar.isStunned()) {
                this.targetCar = this.leadCar.assets;
                if (this.targetCar == this.carLeft) {
                    switch (super.game.gameMode) {
                        case 1: {
                            super.game.specialWins++;
                        }
                    }
                    ++this.wins;
                }
                setState(10);
            }
        }
        else if (this.carLeft != null && this.carLeft.isStunned()) {
            this.steerCar(dt);
        }
    }
    private void tickLap(final long dt) {
        if (this.checkTimeout(dt)) {
            return;
        }
        if (stateTime >= 700L) {
            this.leadCar = null;
            setState(2);
            return;
        }
        this.marker.update((int)dt);
    }
    private void tickEnd(final long dt) {
        if (stateTime > 750L && !super.game.isFadingOut()) {
            super.game.startFadeOut();
            return;
        }
        if (stateTime > 2250L && super.game.isFadingOut()) {
            if (this.lapCountLeft == RaceScene.difficulty - 1) {
                setState(10);
                return;
            }
            if (state == 6) {
                ++this.lapCountLeft;
                setState(15);
            }
        }
    }
    private void tickMarker(final long dt) {
        this.trophyAnim.update((int)dt);
        if (super.game.leftSoftKey == -1 && super.game.rightSoftKey == -1 && stateTime > 3500L) {
            super.game.setSoftKeys(-1, 2);
        }
    }
    private void tickRepaint(final long dt) {
        ((Canvas)super.game).repaint();
        ((Canvas)super.game).serviceRepaints();
        if (stateTime > 200L) {
            setState(14);
        }
    }
    public final void onKey(final int keys, final int action) {
        if (action == 64) {
            super.game.acknowledgeInput();
            super.game.pause();
            return;
        }
        switch (state) {
            case 2:
            case 21: {
                this.onCarKey(keys, action);
                return;
            }
            case 4: {
                this.onDirectionKey(keys, action);
                return;
            }
            case 10:
            case 12:
            case 19:
            case 20: {
                this.onSelectKey(keys, action);
                return;
            }
            case 11: {
                this.onStartKey(keys, action);
                return;
            }
            case 15: {
                this.onFinishKey(keys, action);
                return;
            }
            case 23: {
                this.onMenuKey(keys, action);
                break;
            }
        }
    }
    private void onFinishKey(final int keys, final int action) {
        if (action == 64) {
            super.game.acknowledgeInput();
            super.game.pause();
        }
    }
    private void onCarKey(final int keys, final int action) {
        if (action == 64) {
            super.game.acknowledgeInput();
            super.game.pause();
            return;
        }
        this.carLeft.handleKey(keys, action);
    }
    private void onMenuKey(final int keys, final int action) {
        if (action == 16) {
            super.game.acknowledgeInput();
            this.resetRace();
            return;
        }
        if (action == 32) {
            super.game.quitRequested = true;
            super.game.acknowledgeInput();
            this.menuCursorB = 7;
            setState(18);
        }
    }
    private void onDirectionKey(final int keys, final int action) {
        if ((keys & 0x8010) != 0x0) {
            this.steerX = -65536;
        }
        else if ((keys & 0x10040) != 0x0) {
            this.steerX = 65536;
        }
        else {
            this.steerX = 0;
        }
        if ((keys & 0x2004) != 0x0) {
            this.steerY = -65536;
        }
        else if ((keys & 0x4100) != 0x0) {
            this.steerY = 65536;
        }
        else {
            this.steerY = 0;
        }
    }
    private boolean canSkip() {
        return (super.game.tier == 0 && super.game.penalty <= 15) || (super.game.tier == 1 && super.game.penalty <= 1) || (super.game.tier == 2 && super.game.penalty <= 1);
    }
    private void onSelectKey(final int keys, final int action) {
        if ((keys & 0x1020) != 0x0 || action == 2) {
            if (state == 10 && super.game.isCareer() && this.targetCar == this.carLeft && this.canSkip()) {
                super.game.clearKeys(4128);
                super.game.acknowledgeInput();
                setState(12);
                return;
            }
            if (state == 12) {
                super.game.clearKeys(4128);
                super.game.acknowledgeInput();
                setState(19);
                return;
            }
            if (state == 19) {
                super.game.clearKeys(4128);
                super.game.acknowledgeInput();
                setState(20);
                return;
            }
            if (state == 20) {
                super.game.clearKeys(4128);
                super.game.acknowledgeInput();
                if (stateTime > 3500L) {
                    super.game.saveProgress();
                    this.menuCursorB = 44;
                    this.spriteBank.unload(147);
                    super.game.setSoftKeys(-1, -1);
                    this.menuCursorA = 0;
                    setState(18);
                }
                return;
            }
            super.game.clearKeys(4128);
            super.game.acknowledgeInput();
            setState(11);
            super.game.storeResults();
        }
    }
    private void onStartKey(final int keys, final int action) {
        if ((keys & 0x1020) != 0x0 || action == 2) {
            super.game.clearKeys(4128);
            super.game.acknowledgeInput();
            this.menuCursorA = 0;
            if (super.game.isCareer()) {
                if (this.targetCar == this.carLeft) {
                    this.menuCursorB = 44;
                }
                else {
                    this.menuCursorB = 13;
                }
                setState(18);
            }
            else {
                setState(23);
            }
        }
    }
    public final void setState(final int nextState) {
        System.gc();
        if (nextState == 2 || nextState == 21) {
            this.carLeft.frozen = false;
            this.carRight.frozen = false;
        }
        else {
            this.carLeft.frozen = true;
            this.carRight.frozen = true;
        }
        this.pendingState = nextState;
        this.stateChanging = true;
        switch (nextState) {
            case 23: {
                this.showTitleFade();
                break;
            }
            case 17: {
                this.showPending();
                break;
            }
            case 21: {
                this.resetIntro();
                break;
            }
            case 5: {
                this.stepLoad();
                break;
            }
            case 15: {
                this.resetRaceWith(nextState);
                break;
            }
            case 22: {
                this.startRace();
                break;
            }
            case 2: {
                this.beginRace();
                break;
            }
            case 6: {
                this.stepRace();
                break;
            }
            case 10: {
                this.stepFinish();
                break;
            }
            case 12: {
                this.stepMenu();
                break;
            }
            case 19: {
                this.stepPause();
                break;
            }
            case 20: {
                this.stepResults();
                break;
            }
            case 18: {
                this.stepWait();
                break;
            }
            case 14: {
                this.stepSetup();
                return;
            }
            case 4: {
                this.stepStart();
                break;
            }
            case 3: {
                this.followCar();
                break;
            }
            case 24: {
                this.clearBanner();
                this.carLeft.freeze();
                this.carRight.freeze();
                break;
            }
            case 1: {
                this.enterTitle();
                break;
            }
            case 11: {
                this.stepRetry();
                break;
            }
            default: {
                break;
            }
        }
        stateTime = 0L;
        state = nextState;
        this.stateChanging = false;
        System.gc();
    }
    private void showPending() {
        super.game.holding = 120;
        if (this.menuCursorB != -1) {
            super.game.switchScreen(this.menuCursorA, this.menuCursorB);
            this.menuCursorB = -1;
        }
        else {
            super.game.openScreen(this.menuCursorA);
        }
    }
    private synchronized void startRace() {
        if (super.game.interrupted) {
            this.refreshState();
            return;
        }
        this.carIndex = 0;
        this.resetCarFrames();
        this.resetCamera();
        super.game.resetRound();
        super.game.resetControls();
        this.carLeft.prepareRound();
        this.carRight.prepareRound();
    }
    private void showTitleFade() {
        super.game.prepareText(36, super.game.font, 80);
        super.game.setSoftKeys(32, 16);
        this.redrawHud = true;
    }
    private synchronized void resetRaceWith(final int nextState) {
        if (super.game.interrupted) {
            this.refreshState();
            return;
        }
        if (!super.game.isTutorial()) {
            this.scrollSpeed = -4325;
        }
        this.resetCarFrames();
        this.resetCamera();
        super.game.resetControls();
        this.carLeft.prepareRound();
        this.carRight.prepareRound();
    }
    private synchronized void beginRace() {
        if (state == 15) {
            this.raceTimeLeft = 180000L;
            this.startFinish();
        }
        this.redrawRoad = true;
        this.redrawHud = true;
    }
    private synchronized void resetIntro() {
        this.redrawRoad = true;
        this.redrawHud = true;
    }
    private void enterTitle() {
        this.carLeft.prepareIntro();
        this.carRight.prepareIntro();
        super.game.resetRound();
        super.game.resetControls();
        this.scrollY = this.scrollMax;
        if (!super.game.isTutorial()) {
            this.scrollSpeed = -4325;
        }
    }
    private void tickIntro(final long dt) {
        if (stateTime > 2000L) {
            setState(15);
        }
    }
    private void followCar() {
        if (this.leadCar != null) {
            if (this.leadCar == this.carLeft) {
                this.carRight.moveTo(this.carLeft.rightDrawn + 7864320);
            }
            else {
                this.carLeft.moveTo(this.carRight.rightDrawn - 7864320);
            }
        }
    }
    private void stepStart() {
        super.game.setSoftKeys(64, -1);
        if (this.leadCar == null || this.leadCar != this.carLeft) {
            return;
        }
        if (GameMidlet.randomInt(0, 1) == 1) {
            this.chaseX = this.boundLeft;
        }
        else {
            this.chaseX = this.boundRight;
        }
        if (GameMidlet.randomInt(0, 1) == 1) {
            this.chaseY = this.boundTop;
        }
        else {
            this.chaseY = this.boundBottom;
        }
        this.steerX = 0;
        this.steerY = 0;
    }
    private void stepLoad() {
        this.marker.play(141, true, false);
    }
    private void stepRace() {
        this.startFinish();
        this.clearBanner();
        this.carLeft.freeze();
        this.carRight.freeze();
        if (this.carLeft.damageTaken <= this.carRight.damageTaken) {
            ++this.wins;
        }
        if (this.lapCountLeft < RaceScene.difficulty - 1) {
            this.carLeft.moveTo(this.trackLeft);
            this.carRight.moveTo(this.trackRight);
        }
    }
    private synchronized void stepFinish() {
        super.game.resetControls();
        this.redrawHud = true;
        super.game.setSoftKeys(-1, 2);
        if (this.targetCar == null) {
            if (this.wins >= RaceScene.difficulty >> 1) {
                this.targetCar = this.carLeft;
                super.game.roundWins++;
            }
            else {
                this.targetCar = this.carRight;
            }
            this.leadCar = null;
        }
        if (super.game.isCareer()) {
            if (this.targetCar == this.carLeft) {
                super.game.victories++;
                super.game.lastWon = true;
                if (super.game.penalty > super.game.levelCap) {
                    super.game.penalty = super.game.levelCap;
                }
                super.game.money += super.game.prize;
                super.game.addScore(super.game.prize);
                super.game.retryAllowed = false;
                super.game.leftClip = false;
                super.game.unlockLevel(super.game.levelCap - 1);
            }
            else {
                super.game.retryAllowed = false;
                super.game.lastWon = false;
                if (super.game.tier == 0 || super.game.tier == 1) {
                    super.game.penalty++;
                }
                if (super.game.tier == 2) {
                    super.game.penalty = 11;
                }
                super.game.losses++;
            }
        }
        this.targetCar.setPose(23);
        this.targetCar.assets.setPose(24);
    }
    private void stepRetry() {
        this.needsClear = true;
        this.redrawRoad = true;
        this.scrollSpeed = 0;
        this.scrollY = this.scrollMax;
        super.game.setSoftKeys(64, 2);
    }
    private void stepMenu() {
        super.game.releaseImages();
        System.gc();
        this.spriteBank.mirrored = false;
        final int[] unitSizes = {1031, 4, 2, 1, 0, 1032, 4, 6, 0, 0, 1033, 0, 0, 0, 0};
        this.spriteBank.unitSizes = unitSizes;
        this.spriteBank.load(super.game.introPanel, 22);
        this.spriteBank.buildFrames();
        this.spriteBank.releaseSource();
    }
    private void stepPause() {
        this.spriteBank.load(super.game.introPanel, 147);
    }
    private void stepResults() {
        this.spriteBank.unload(147);
        this.spriteBank.load(super.game.introPanel, 135);
        (this.trophyAnim = this.spriteBank.createAnim()).play(135, true, true);
        super.game.setSoftKeys(-1, -1);
    }
    private void stepWait() {
        super.game.setSoftKeys(-1, -1);
    }
    private void stepSetup() {
        super.game.setSoftKeys(-1, -1);
        this.menuCursorA = 0;
        if (super.game.isCareer() && super.game.statsEnabled) {
            final int[][] stats = new int[6][2];
            this.carLeft.copyStats(stats);
            super.game.submitStats(stats);
        }
        else if (super.game.isCareer()) {
            this.menuCursorB = 16;
        }
        else {
            this.menuCursorB = 7;
        }
        super.game.storeResults();
        setState(17);
    }
    private void resetCarFrames() {
        this.carLeft.rightDrawn = this.leftLaneX;
        this.carRight.rightDrawn = this.rightLaneX;
    }
    private String formatClock(long millis) {
        if (millis <= 0L) {
            return "0:00";
        }
        long seconds;
        final long totalSeconds = seconds = millis / 1000L;
        long minutes = 0L;
        if (totalSeconds >= 60L) {
            minutes = totalSeconds / 60L;
            seconds = totalSeconds % 60L;
        }
        StringBuffer stringBuffer = new StringBuffer().append(minutes).append(":");
        if (seconds < 10L) {
            stringBuffer = stringBuffer.append(0);
        }
        stringBuffer.append(seconds);
        return stringBuffer.toString();
    }
    private void drawRoad(final Graphics graphics) {
        this.spriteBank.drawFrame(graphics, this.roadFrames[super.game.roadStyle], 0, 0 + this.shakeOffset, this.carTopY, false, false);
        this.drawRoadEdge(graphics);
    }
    private void drawRoadEdge(final Graphics graphics) {
        this.spriteBank.drawFrame(graphics, 127, 0, -this.cameraOffset + this.shakeOffset, this.roadY, false, false);
    }
    private void drawStripes(final Graphics graphics) {
        final int offset = mulFixed(this.cameraX, 5 << 16) + 32768 >> 16;
        final int tileWidth = this.spriteBank.frameWidth(126, 0);
        for (int i = -(offset % tileWidth); i < super.game.getWidth(); i += tileWidth) {
            this.spriteBank.drawFrame(graphics, 126, 0, i + this.shakeOffset, this.hudTop, false, false);
        }
    }
    private void drawRoadWithEdge(final Graphics graphics) {
        this.drawRoad(graphics);
        graphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        this.drawRoadEdge(graphics);
    }
    private void clampCamera() {
        if (this.carLeft == null || this.carRight == null) {
            return;
        }
        if (this.carLeft.distanceTo(this.carRight) <= super.game.getWidth() - 31) {
            this.cameraTarget = this.carLeft.rightDrawn + this.carRight.rightDrawn >> 1;
        }
        else if (this.cameraSide == 1) {
            this.cameraTarget = this.carRight.worldX() - (super.game.getWidth() >> 1) + 15 << 16;
        }
        else {
            this.cameraTarget = this.carLeft.worldX() + (super.game.getWidth() >> 1) - 15 << 16;
        }
        if (this.cameraTarget < this.leftLimit) {
            this.cameraTarget = this.leftLimit;
        }
        else if (this.cameraTarget >= this.rightLimit) {
            this.cameraTarget = this.rightLimit - 1;
        }
    }
    // Spring-damped camera, integrated in 20 ms steps
    private void updateCamera(long dt) {
        if (dt > 200L) {
            dt = 200L;
        }
        int distance = this.cameraTarget - this.cameraX;
        int remaining = (int)dt << 16;
        while (remaining > 1310720) {
            this.cameraSpeed += mulFixed(mulFixed(426, 1310720), distance);
            this.cameraSpeed -= mulFixed(16384, this.cameraSpeed);
            remaining -= 1310720;
        }
        if (remaining > 0) {
            this.cameraSpeed += mulFixed(mulFixed(426, remaining), distance);
            this.cameraSpeed -= mulFixed(16384, this.cameraSpeed);
        }
        this.cameraX += this.cameraSpeed;
        if (this.cameraX >= this.rightLimit) {
            this.cameraX = this.rightLimit - 1;
            if (this.cameraSpeed > 0) {
                this.cameraSpeed = 0;
            }
        }
        else if (this.cameraX < this.leftLimit) {
            this.cameraX = this.leftLimit;
            if (this.cameraSpeed < 0) {
                this.cameraSpeed = 0;
            }
        }
        this.cameraOffset = (this.cameraX + 32768 >> 16) - (super.game.getWidth() >> 1);
    }
    private int carScreenX(final CarTrack carTrack) {
        return carTrack.worldX() - this.cameraOffset;
    }
    private void resetCamera() {
        this.clampCamera();
        this.cameraX = this.cameraTarget;
    }
    private void drawNames(final Graphics graphics) {
        final int rightX = super.game.getWidth() - 2;
        if (this.carLeft != null) {
            super.game.font.drawString(graphics, this.carLeft.fighterName, 2, 14, 20);
        }
        if (this.carRight != null) {
            super.game.font.drawString(graphics, this.carRight.fighterName, rightX, 14, 24);
        }
    }
    private void drawLeftHealth(final Graphics graphics) {
        int value = this.carLeft.health();
        final int trail = this.carLeft.healthTrail();
        if (value < 0) {
            value = 0;
        }
        final int filled = ((value << 11) * this.leftScaleA >> 11) + 1024 >> 11;
        graphics.setColor(2772479);
        graphics.fillRect(0, 7, filled, 4);
        if (filled < 66) {
            final int trailEnd = (trail << 11) * this.leftScaleA >> 22;
            graphics.setColor(1452165);
            graphics.fillRect(0 + filled, 7, trailEnd - filled, 4);
            if (trailEnd < 66) {
                graphics.setColor(0);
                graphics.fillRect(0 + trailEnd, 7, 66 - trailEnd, 4);
            }
        }
        this.spriteBank.drawFrame(graphics, 93, 0, 0, 0, false, false);
    }
    private void drawLeftPower(final Graphics graphics) {
        int value = this.carLeft.power();
        final int trail = this.carLeft.powerTrail();
        if (value < 0) {
            value = 0;
        }
        final int filled = ((value << 11) * this.leftScaleB >> 11) + 1024 >> 11;
        if (this.carLeft.isPowerFull() && (System.currentTimeMillis() & 0xFFL) > 128L) {
            graphics.setColor(16777130);
        }
        else {
            graphics.setColor(16305701);
        }
        graphics.fillRect(0, 23, filled, 4);
        if (filled < 66) {
            final int trailEnd = (trail << 11) * this.leftScaleB >> 22;
            graphics.setColor(8810012);
            graphics.fillRect(0 + filled, 23, trailEnd - filled, 4);
            if (trailEnd < 66) {
                graphics.setColor(0);
                graphics.fillRect(0 + trailEnd, 23, 66 - trailEnd, 4);
            }
        }
        this.spriteBank.drawFrame(graphics, 94, 0, 0, 0, false, false);
    }
    private void drawRightHealth(final Graphics graphics) {
        int value = this.carRight.health();
        final int trail = this.carRight.healthTrail();
        if (value < 0) {
            value = 0;
        }
        final int filled = ((value << 11) * this.rightScaleA >> 11) + 1024 >> 11;
        graphics.setColor(16651264);
        graphics.fillRect(176 - filled, 7, filled, 4);
        if (filled < 66) {
            final int trailEnd = (trail << 11) * this.rightScaleA >> 22;
            graphics.setColor(9246477);
            graphics.fillRect(176 - trailEnd, 7, trailEnd - filled, 4);
            if (trailEnd < 66) {
                graphics.setColor(0);
                graphics.fillRect(110, 7, 66 - trailEnd, 4);
            }
        }
        this.spriteBank.drawFrame(graphics, 95, 0, 0, 0, false, false);
    }
    private void drawRightPower(final Graphics graphics) {
        int value = this.carRight.power();
        final int trail = this.carRight.powerTrail();
        if (value < 0) {
            value = 0;
        }
        final int filled = ((value << 11) * this.rightScaleB >> 11) + 1024 >> 11;
        if (this.carRight.isPowerFull() && (System.currentTimeMillis() & 0xFFL) > 128L) {
            graphics.setColor(16777130);
        }
        else {
            graphics.setColor(16305701);
        }
        graphics.fillRect(176 - filled, 23, filled, 4);
        if (filled < 66) {
            final int trailEnd = (trail << 11) * this.rightScaleB >> 22;
            graphics.setColor(8810012);
            graphics.fillRect(176 - trailEnd, 23, trailEnd - filled, 4);
            if (trailEnd < 66) {
                graphics.setColor(0);
                graphics.fillRect(110, 23, 66 - trailEnd, 4);
            }
        }
        this.spriteBank.drawFrame(graphics, 96, 0, 0, 0, false, false);
    }
    private void drawClock(final Graphics graphics) {
        graphics.setClip(74, 19, 15, 5);
        this.spriteBank.drawFrameClipped(graphics, 97, 0, 0, 0, false, false, true);
        final String clock = this.formatClock(this.raceTimeLeft);
        super.game.titlePanel.drawString(graphics, clock, 74, 19, 20);
    }
    private void drawLapLabel(final Graphics graphics) {
        final StringBuffer sb = new StringBuffer().append(this.lapCountLeft + 1);
        super.game.font.drawString(graphics, sb.toString(), 98, 18, 17);
        sb.setLength(0);
    }
    public final int[] pickTrackFrames(final boolean left) {
        final int[][] tables = { RaceScene.trackFramesB, RaceScene.trackFramesF, RaceScene.trackFramesG, RaceScene.trackFramesJ, RaceScene.trackFramesC, RaceScene.trackFramesH, RaceScene.trackFramesA, RaceScene.trackFramesI, RaceScene.trackFramesD, RaceScene.trackFramesE, RaceScene.trackFramesK, RaceScene.trackFramesL, RaceScene.trackFramesM, RaceScene.trackFramesN, RaceScene.trackFramesO, RaceScene.trackFramesP, RaceScene.trackFramesQ, RaceScene.trackFramesR, RaceScene.trackFramesS, RaceScene.trackFramesT };
        int[] frames;
        if (super.game.isTutorial()) {
            if (left) {
                frames = RaceScene.trackFramesV;
            }
            else {
                frames = RaceScene.trackFramesW;
            }
        }
        else if (left && super.game.isCareer()) {
            frames = RaceScene.trackFramesU;
        }
        else if (left) {
            frames = tables[super.game.leftTeam];
        }
        else {
            frames = tables[super.game.rightTeam];
        }
        return frames;
    }
    public final int pickSlotValue(final boolean left) {
        final int[] palettes = { super.game.teamColor0, super.game.teamColor1, super.game.teamColor2, super.game.teamColor3, super.game.teamColor4, super.game.teamColor5, super.game.teamColor6, super.game.teamColor7, super.game.teamColor8, super.game.teamColor9, this.spriteBank.lookupPalette(1019), this.spriteBank.lookupPalette(1020), this.spriteBank.lookupPalette(1021), this.spriteBank.lookupPalette(1022), this.spriteBank.lookupPalette(1023), this.spriteBank.lookupPalette(1019), this.spriteBank.lookupPalette(1020), this.spriteBank.lookupPalette(1021), this.spriteBank.lookupPalette(1022), this.spriteBank.lookupPalette(1023) };
        if (super.game.isTutorial()) {
            return super.game.tutorialColor;
        }
        if (left) {
            if (super.game.isCareer()) {
                return super.game.careerColor;
            }
            return palettes[super.game.leftTeam];
        }
        else {
            return palettes[super.game.rightTeam];
        }
    }
    public final void requestRedraw() {
        this.redrawRoad = true;
        this.redrawHud = true;
    }
    private void updateSpark() {
        this.sparkX = this.spriteBank.offsetX(this.sparkAnim.frameId, this.sparkAnim.frame);
        this.sparkY = this.spriteBank.offsetY(this.sparkAnim.frameId, this.sparkAnim.frame);
        this.sparkW = this.spriteBank.frameWidth(this.sparkAnim.frameId, this.sparkAnim.frame);
    }
    private boolean checkTimeout(final long dt) {
        if (!this.carLeft.hit && !this.carRight.hit) {
            this.raceTimeLeft -= 3L * dt;
        }
        if (this.raceTimeLeft < 0L && state == 2) {
            if (!this.carLeft.isBusy() && !this.carRight.isBusy()) {
                setState(6);
            }
            else {
                setState(24);
            }
            this.leadCar = null;
            this.raceTimeLeft = 0L;
            return true;
        }
        return false;
    }
    private void drawCarIcon(final Graphics graphics, final CarTrack carTrack) {
        this.bannerAnim.draw(graphics, this.carScreenX(carTrack) + carTrack.hitOffsetX(), this.roadYOffset + carTrack.hitOffsetY());
    }
    public final void startShake(final int amplitude, final int interval, final int decay) {
        this.leftClip = true;
        this.shakeAmp = amplitude;
        this.shakeLimit = interval;
        this.shakeDecay = decay;
        this.bannerAnim.play(123, true, false);
    }
    public final boolean isBannerActive() {
        return !this.bannerAnim.playing;
    }
    public final void updateShake(final long dt) {
        if (this.leftClip) {
            this.shakeOffset = this.shakeAmp * this.shakeSign;
            this.shakeSign = 0 - this.shakeSign;
            this.shakeTime += (int)dt;
            if (this.shakeTime >= this.shakeLimit && this.shakeAmp > 0) {
                this.shakeAmp -= this.shakeDecay;
                this.shakeTime = 0;
            }
        }
    }
    private void clearBanner() {
        this.leftClip = false;
        this.shakeOffset = 0;
        this.shakeAmp = 0;
        this.shakeSign = -1;
        this.shakeTime = 0;
        this.shakeDecay = 0;
        this.shakeLimit = 0;
    }
    private void startFinish() {
        this.finishAnim.play(128, true, false);
        this.raceTimeMark = this.raceTimeLeft;
        super.game.playSound(1, 0);
    }
    private void drawWinBox(final Graphics graphics) {
        final GameFont font = super.game.font;
        final int boxY = super.game.getHeight() >> 2;
        final int lineHeight = font.height + 8;
        final String name = this.carLeft.fighterName;
        String status;
        String detail;
        if (this.collidedCar == this.carLeft) {
            status = super.game.getText(129);
            detail = super.game.getText(132);
        }
        else {
            if (this.targetCar == this.carLeft) {
                status = super.game.getText(128);
            }
            else {
                status = super.game.getText(129);
            }
            if (this.leadCar == null) {
                detail = super.game.getText(130);
            }
            else {
                detail = super.game.getText(131);
            }
        }
        int boxWidth = Math.max(font.stringWidth(name), Math.max(font.stringWidth(status), font.stringWidth(detail)));
        if ((boxWidth += 32) > super.game.getWidth()) {
            boxWidth = super.game.getWidth();
        }
        this.drawBox(graphics, super.game.getWidth() - boxWidth >> 1, boxY, boxWidth, lineHeight * 3 + 8);
        font.drawString(graphics, name, super.game.getWidth() >> 1, boxY + 8, 1);
        font.drawString(graphics, status, super.game.getWidth() >> 1, boxY + 8 + lineHeight, 1);
        font.drawString(graphics, detail, super.game.getWidth() >> 1, boxY + 8 + lineHeight + lineHeight, 1);
    }
    public RaceScene(final GameMidlet gameMidlet, final SpriteBank spriteBank) {
        super(gameMidlet);
        this.bgFrames = new short[] { 104, 87, 89, 88, 90, 94, 96, 95, 97, 91, 92, 98, 99, 100, 101, 102, 103 };
        this.buttonFrames = new short[] { 66, 67, 68, 69, 70, 71 };
        this.roadFrames = new short[] { 3, 4, 5, 6, 7 };
        this.cameraSide = 0;
        System.gc();
        this.spriteBank = spriteBank;
        this.menuCursorA = -1;
        this.menuCursorB = -1;
        this.stateChanging = false;
        if (gameMidlet.levels != null) {
            gameMidlet.levels.stringWidth(gameMidlet.getText(32));
        }
        System.gc();
    }
    static {
        trackFramesA = new int[] { 1066, 4, 0, 1, 0, 1067, 4, 0, 1, 0, 1068, 4, 0, 1, 0, 1069, 4, 0, 1, 0, 1083, 4, 0, 0, 0, 1084, 4, 0, 0, 0, 1010, 4, 10, 2, 0, 1011, 4, 10, 2, 0, 1012, 4, 10, 2, 0, 1013, 4, 10, 2, 0, 1014, 4, 10, 2, 0, 1090, 4, 10, 2, 0, 1091, 4, 10, 2, 0, 1092, 4, 10, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesB = new int[] { 1066, 4, 1, 1, 0, 1067, 4, 1, 1, 0, 1068, 4, 1, 1, 0, 1069, 4, 1, 1, 0, 1083, 4, 5, 0, 0, 1084, 4, 5, 0, 0, 1010, 4, 11, 2, 0, 1011, 4, 11, 2, 0, 1012, 4, 11, 2, 0, 1013, 4, 11, 2, 0, 1014, 4, 11, 2, 0, 1090, 4, 11, 2, 0, 1091, 4, 11, 2, 0, 1092, 4, 11, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesC = new int[] { 1066, 4, 2, 1, 0, 1067, 4, 2, 1, 0, 1068, 4, 2, 1, 0, 1069, 4, 2, 1, 0, 1083, 4, 2, 0, 0, 1084, 4, 2, 0, 0, 1010, 4, 6, 2, 0, 1011, 4, 6, 2, 0, 1012, 4, 6, 2, 0, 1013, 4, 6, 2, 0, 1014, 4, 6, 2, 0, 1090, 4, 6, 2, 0, 1091, 4, 6, 2, 0, 1092, 4, 6, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesD = new int[] { 1066, 4, 5, 1, 0, 1067, 4, 5, 1, 0, 1068, 4, 5, 1, 0, 1069, 4, 5, 1, 0, 1083, 4, 0, 0, 0, 1084, 4, 0, 0, 0, 1010, 4, 3, 2, 0, 1011, 4, 3, 2, 0, 1012, 4, 3, 2, 0, 1013, 4, 3, 2, 0, 1014, 4, 3, 2, 0, 1090, 4, 3, 2, 0, 1091, 4, 3, 2, 0, 1092, 4, 3, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesE = new int[] { 1066, 4, 4, 1, 0, 1067, 4, 4, 1, 0, 1068, 4, 4, 1, 0, 1069, 4, 4, 1, 0, 1083, 4, 4, 0, 0, 1084, 4, 4, 0, 0, 1010, 4, 8, 2, 0, 1011, 4, 8, 2, 0, 1012, 4, 8, 2, 0, 1013, 4, 8, 2, 0, 1014, 4, 8, 2, 0, 1090, 4, 8, 2, 0, 1091, 4, 8, 2, 0, 1092, 4, 8, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesF = new int[] { 1066, 4, 3, 1, 0, 1067, 4, 3, 1, 0, 1068, 4, 3, 1, 0, 1069, 4, 3, 1, 0, 1083, 4, 0, 0, 0, 1084, 4, 0, 0, 0, 1010, 4, 7, 2, 0, 1011, 4, 7, 2, 0, 1012, 4, 7, 2, 0, 1013, 4, 7, 2, 0, 1014, 4, 7, 2, 0, 1090, 4, 7, 2, 0, 1091, 4, 7, 2, 0, 1092, 4, 7, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesG = new int[] { 1066, 4, 0, 1, 0, 1067, 4, 0, 1, 0, 1068, 4, 0, 1, 0, 1069, 4, 0, 1, 0, 1083, 4, 6, 0, 0, 1084, 4, 6, 0, 0, 1010, 4, 2, 2, 0, 1011, 4, 2, 2, 0, 1012, 4, 2, 2, 0, 1013, 4, 2, 2, 0, 1014, 4, 2, 2, 0, 1090, 4, 2, 2, 0, 1091, 4, 2, 2, 0, 1092, 4, 2, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesH = new int[] { 1066, 4, 3, 1, 0, 1067, 4, 3, 1, 0, 1068, 4, 3, 1, 0, 1069, 4, 3, 1, 0, 1083, 4, 6, 0, 0, 1084, 4, 6, 0, 0, 1010, 4, 9, 2, 0, 1011, 4, 9, 2, 0, 1012, 4, 9, 2, 0, 1013, 4, 9, 2, 0, 1014, 4, 9, 2, 0, 1090, 4, 9, 2, 0, 1091, 4, 9, 2, 0, 1092, 4, 9, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesI = new int[] { 1066, 4, 3, 1, 0, 1067, 4, 3, 1, 0, 1068, 4, 3, 1, 0, 1069, 4, 3, 1, 0, 1083, 4, 4, 0, 0, 1084, 4, 4, 0, 0, 1010, 4, 4, 2, 0, 1011, 4, 4, 2, 0, 1012, 4, 4, 2, 0, 1013, 4, 4, 2, 0, 1014, 4, 4, 2, 0, 1090, 4, 4, 2, 0, 1091, 4, 4, 2, 0, 1092, 4, 4, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesJ = new int[] { 1066, 4, 5, 1, 0, 1067, 4, 5, 1, 0, 1068, 4, 5, 1, 0, 1069, 4, 5, 1, 0, 1083, 4, 5, 0, 0, 1084, 4, 5, 0, 0, 1010, 4, 1, 2, 0, 1011, 4, 1, 2, 0, 1012, 4, 1, 2, 0, 1013, 4, 1, 2, 0, 1014, 4, 1, 2, 0, 1090, 4, 1, 2, 0, 1091, 4, 1, 2, 0, 1092, 4, 1, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesK = new int[] { 1066, 4, 4, 1, 0, 1067, 4, 4, 1, 0, 1068, 4, 4, 1, 0, 1069, 4, 4, 1, 0, 1083, 4, 3, 0, 0, 1084, 4, 3, 0, 0, 1010, 4, 6, 2, 0, 1011, 4, 6, 2, 0, 1012, 4, 6, 2, 0, 1013, 4, 6, 2, 0, 1014, 4, 6, 2, 0, 1090, 4, 6, 2, 0, 1091, 4, 6, 2, 0, 1092, 4, 6, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesL = new int[] { 1066, 4, 5, 1, 0, 1067, 4, 5, 1, 0, 1068, 4, 5, 1, 0, 1069, 4, 5, 1, 0, 1083, 4, 4, 0, 0, 1084, 4, 4, 0, 0, 1010, 4, 6, 2, 0, 1011, 4, 6, 2, 0, 1012, 4, 6, 2, 0, 1013, 4, 6, 2, 0, 1014, 4, 6, 2, 0, 1090, 4, 6, 2, 0, 1091, 4, 6, 2, 0, 1092, 4, 6, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesM = new int[] { 1066, 4, 3, 1, 0, 1067, 4, 3, 1, 0, 1068, 4, 3, 1, 0, 1069, 4, 3, 1, 0, 1083, 4, 5, 0, 0, 1084, 4, 5, 0, 0, 1010, 4, 1, 2, 0, 1011, 4, 1, 2, 0, 1012, 4, 1, 2, 0, 1013, 4, 1, 2, 0, 1014, 4, 1, 2, 0, 1090, 4, 1, 2, 0, 1091, 4, 1, 2, 0, 1092, 4, 1, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesN = new int[] { 1066, 4, 2, 1, 0, 1067, 4, 2, 1, 0, 1068, 4, 2, 1, 0, 1069, 4, 2, 1, 0, 1083, 4, 0, 0, 0, 1084, 4, 0, 0, 0, 1010, 4, 8, 2, 0, 1011, 4, 8, 2, 0, 1012, 4, 8, 2, 0, 1013, 4, 8, 2, 0, 1014, 4, 8, 2, 0, 1090, 4, 8, 2, 0, 1091, 4, 8, 2, 0, 1092, 4, 8, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesO = new int[] { 1066, 4, 4, 1, 0, 1067, 4, 4, 1, 0, 1068, 4, 4, 1, 0, 1069, 4, 4, 1, 0, 1083, 4, 4, 0, 0, 1084, 4, 4, 0, 0, 1010, 4, 11, 2, 0, 1011, 4, 11, 2, 0, 1012, 4, 11, 2, 0, 1013, 4, 11, 2, 0, 1014, 4, 11, 2, 0, 1090, 4, 11, 2, 0, 1091, 4, 11, 2, 0, 1092, 4, 11, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesP = new int[] { 1066, 4, 2, 1, 0, 1067, 4, 2, 1, 0, 1068, 4, 2, 1, 0, 1069, 4, 2, 1, 0, 1083, 4, 3, 0, 0, 1084, 4, 3, 0, 0, 1010, 4, 6, 2, 0, 1011, 4, 6, 2, 0, 1012, 4, 6, 2, 0, 1013, 4, 6, 2, 0, 1014, 4, 6, 2, 0, 1090, 4, 6, 2, 0, 1091, 4, 6, 2, 0, 1092, 4, 6, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesQ = new int[] { 1066, 4, 3, 1, 0, 1067, 4, 3, 1, 0, 1068, 4, 3, 1, 0, 1069, 4, 3, 1, 0, 1083, 4, 2, 0, 0, 1084, 4, 2, 0, 0, 1010, 4, 6, 2, 0, 1011, 4, 6, 2, 0, 1012, 4, 6, 2, 0, 1013, 4, 6, 2, 0, 1014, 4, 6, 2, 0, 1090, 4, 6, 2, 0, 1091, 4, 6, 2, 0, 1092, 4, 6, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesR = new int[] { 1066, 4, 4, 1, 0, 1067, 4, 4, 1, 0, 1068, 4, 4, 1, 0, 1069, 4, 4, 1, 0, 1083, 4, 6, 0, 0, 1084, 4, 6, 0, 0, 1010, 4, 1, 2, 0, 1011, 4, 1, 2, 0, 1012, 4, 1, 2, 0, 1013, 4, 1, 2, 0, 1014, 4, 1, 2, 0, 1090, 4, 1, 2, 0, 1091, 4, 1, 2, 0, 1092, 4, 1, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesS = new int[] { 1066, 4, 1, 1, 0, 1067, 4, 1, 1, 0, 1068, 4, 1, 1, 0, 1069, 4, 1, 1, 0, 1083, 4, 5, 0, 0, 1084, 4, 5, 0, 0, 1010, 4, 8, 2, 0, 1011, 4, 8, 2, 0, 1012, 4, 8, 2, 0, 1013, 4, 8, 2, 0, 1014, 4, 8, 2, 0, 1090, 4, 8, 2, 0, 1091, 4, 8, 2, 0, 1092, 4, 8, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesT = new int[] { 1066, 4, 5, 1, 0, 1067, 4, 5, 1, 0, 1068, 4, 5, 1, 0, 1069, 4, 5, 1, 0, 1083, 4, 3, 0, 0, 1084, 4, 3, 0, 0, 1010, 4, 11, 2, 0, 1011, 4, 11, 2, 0, 1012, 4, 11, 2, 0, 1013, 4, 11, 2, 0, 1014, 4, 11, 2, 0, 1090, 4, 11, 2, 0, 1091, 4, 11, 2, 0, 1092, 4, 11, 2, 0, 1070, 0, 0, 0, 0 };
        trackFramesU = new int[] { 1066, 4, 2, 1, 0, 1067, 4, 2, 1, 0, 1068, 4, 2, 1, 0, 1069, 4, 2, 1, 0, 1083, 4, 6, 0, 0, 1084, 4, 6, 0, 0, 1010, 4, 5, 2, 0, 1011, 4, 5, 2, 0, 1012, 4, 5, 2, 0, 1013, 4, 5, 2, 0, 1014, 4, 5, 2, 0, 1090, 4, 5, 2, 0, 1091, 4, 5, 2, 0, 1092, 4, 5, 2, 0, 1071, 0, 0, 0, 0 };
        trackFramesV = new int[] { 1066, 4, 2, 1, 0, 1067, 4, 2, 1, 0, 1068, 4, 2, 1, 0, 1069, 4, 2, 1, 0, 1083, 4, 6, 0, 0, 1084, 4, 6, 0, 0, 1010, 4, 5, 2, 0, 1011, 4, 5, 2, 0, 1012, 4, 5, 2, 0, 1013, 4, 5, 2, 0, 1014, 4, 5, 2, 0, 1090, 4, 5, 2, 0, 1091, 4, 5, 2, 0, 1092, 4, 5, 2, 0, 1054, 0, 0, 0, 0 };
        trackFramesW = new int[] { 1066, 4, 0, 1, 0, 1067, 4, 0, 1, 0, 1068, 4, 0, 1, 0, 1069, 4, 0, 1, 0, 1083, 4, 2, 0, 0, 1084, 4, 2, 0, 0, 1010, 4, 5, 2, 0, 1011, 4, 5, 2, 0, 1012, 4, 5, 2, 0, 1013, 4, 5, 2, 0, 1014, 4, 5, 2, 0, 1090, 4, 5, 2, 0, 1091, 4, 5, 2, 0, 1092, 4, 5, 2, 0, 1054, 4, 1, 3, 0 };
        stateSkipList = new int[] { 14, 17, 18 };
    }
}
