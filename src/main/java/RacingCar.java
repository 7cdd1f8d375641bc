/*
 * Simulates one car in a two-car duel, with gauge, rpm and position kept as 16.16 fixed-point
 * values and a numbered state machine that picks the clips played on its sprite and overlay. The
 * owner calls update(dt) each frame, which applies queued input bits through processFlags,
 * advances the current state, regenerates gauge and rpm and steps both animations. The player sets
 * those bits through handleKeys, while updateAi or updateTutorial set the same bits for a scripted
 * car. The two cars are linked through rival and call each other's private methods, so a contact
 * resolved by one car changes the other's state, gauge and cooldown. run() has to finish before
 * setState or update, because it loads the base stats, derives the floors and scales and creates
 * the animation players.
 */
import javax.microedition.lcdui.Graphics;

public final class RacingCar implements Runnable {

    // Fractions (16.16) of the hit strength taken from rpm and rpmMax
    private static final int MISS_RPM_LOSS = divFixed(6553600, 6553600);
    private static final int BLOCKED_RPM_LOSS = divFixed(4915200, 6553600);
    private static final int HIT_RPM_LOSS = divFixed(3276800, 6553600);
    private static final int MISS_RPM_MAX_LOSS = divFixed(327680, 6553600);
    private static final int BLOCKED_RPM_MAX_LOSS = divFixed(196608, 6553600);
    private static final int HIT_RPM_MAX_LOSS = divFixed(65536, 6553600);
    /**
     * 0.2 in 16.16 (13107): the share of each received hit's strength that updateChase removes
     * from gaugeMax, e.g. about 4.5 units for a 22.5-unit hit.
     */
    private static final int GAUGE_MAX_DRAIN = divFixed(1310720, 6553600);

    private BoxingCanvas controller;
    /**
     * 99 until run() calls setState(0); apart from the constructor, only setState writes this
     * field, and each write also restarts elapsedMs.
     */
    public int state;
    public int trackIndex;
    /**
     * Set once the move reaches its contact window; after that checkOvertake is skipped for the
     * move, and the miss penalty in update is not applied when the clip ends.
     */
    private boolean inZone;
    /**
     * Step 0..3 of the four-move sequence produced by nextGearIndex; resetGearCycle puts it back
     * to 0.
     */
    private int phase;
    /**
     * Time of the last sequence (mode 0) commit; checkTimeout restarts the sequence once 1500 ms
     * pass after it.
     */
    private long lastInputTime;
    /**
     * Set by canCommit when a sequence request arrives during the first three steps; processFlags
     * turns it back into a request once the car leaves state 1.
     */
    private boolean queuedTurn;
    /**
     * Input bits: 1 move request, 2 accelerate, 4 brake, 8 switch to race mode, 0x10 switch out of
     * it, 0x20 startup, 0x40 commit. handleKeys, the AI helpers and updateTutorial write them;
     * processFlags consumes them.
     */
    private int flags;
    public boolean paused;
    /**
     * Move kind passed to requestShift, 0 for the sequence and 1 to 5 for single moves;
     * commitShift sets it back to 99.
     */
    private int stepMode;
    /**
     * gauge, gaugeMax, gaugeCap and gaugeFloor are 16.16: current level, the ceiling that hits
     * wear down, the starting ceiling from baseStats[0], and a third of gaugeCap as the lowest
     * ceiling.
     */
    private int gauge;
    private int gaugeMax;
    private int gaugeCap;
    private int gaugeFloor;
    /**
     * rpm, rpmMax and rpmLimit mirror the gauge fields (baseStats[1]); rpmFloor is a third of
     * rpmLimit, and rpmScale is 1 / rpmLimit in 16.16, used by getRpmRatio.
     */
    private int rpm;
    private int rpmMax;
    private int rpmLimit;
    private int rpmFloor;
    private int rpmScale;
    private int gearValue;
    private int weight;
    public String label;
    private int thresholdA;
    private int thresholdB;
    private int thresholdC;
    private int chanceA;
    private int chanceB;
    private int chanceC;
    /**
     * AI pacing in ms: updateAi adds dt to elapsed and decides only once it reaches delayFrames;
     * adjustTimer then pushes elapsed back down.
     */
    private int delayFrames;
    private int elapsed;
    /**
     * gearValue / 100 in 16.16; a higher value shortens the AI delays and raises the movement
     * speed from computeTarget.
     */
    private int gearFactor;
    /**
     * massFloor and massScale turn received hit strength and hit counts into getTimingScore; run()
     * keeps massFloor at 2000 units (131072000) or more, so the divisions by it never see zero.
     */
    private int massFloor;
    private int massScale;
    private int[] baseStats;
    /**
     * Time state 18 began; update ends the hold 2000 ms later.
     */
    private long lastShift;
    /**
     * Milliseconds left in which rpm is pinned to rpmMax and applyForce does nothing.
     */
    private int cooldown;
    /**
     * While boosting the car gets no regeneration; endBoost ends it after 8000 ms on boostTimer,
     * and updateChase or the end of state 17 can end it sooner.
     */
    public boolean boosting;
    private long boostTimer;
    /**
     * Set when state 17 cuts a boost short; the end of state 20 or 21 turns it into a 5000 ms
     * cooldown.
     */
    private boolean recovering;
    private int targetPos;
    /**
     * Lets a car in state 10 get up. The computer car sets it from getTimingScore, and a car
     * starting a boost clears the rival's flag in exchange for a gauge refill.
     */
    public boolean overtakeReady;
    public boolean raceMode;
    /**
     * Incremented by every committed move; the rival's AI copies it into lastSeenLap to tell one
     * move from the next.
     */
    public int shiftCount;
    private int lastSeenLap;
    /**
     * trackIndex at the AI's last early-phase lane change, so the same move step does not trigger
     * a second one.
     */
    private int lastTurn;
    /**
     * While set, update does nothing for this car or its rival until the screen shake finishes.
     */
    public boolean frozen;
    /**
     * Six slots of [successes, attempts], filled by recordStat and read by getStat.
     */
    public int[][] stats;
    public AnimationPlayer sprite;
    private AnimationPlayer overlay;
    public RacingCar rival;
    public GameThread gameScreen;
    /**
     * hitCount counts entries into state 8 and only resetAll clears it; nudgeCount counts the
     * same, is also cleared by restartLap and feeds getTimingScore.
     */
    public byte hitCount;
    private byte nudgeCount;
    /**
     * position, minPos and maxPos are 16.16; speed is a 16.16 multiplier that moveBy applies to
     * every delta.
     */
    public int position;
    public int speed;
    public int minPos;
    public int maxPos;
    public long elapsedMs;
    public boolean playerControlled;
    /**
     * Count of landed column 13 moves; the third sets finished.
     */
    private int warnings;
    public boolean finished;
    /**
     * Both add up the strength of hits this car receives; restartLap clears distance, while
     * distanceSub, used by getTimingScore, is cleared only by resetAll.
     */
    public int distance;
    private int distanceSub;
    /**
     * Tutorial fields: timer counts down in updateTutorial, and nearFinish is raised when it
     * expires or when level 15's goal is met.
     */
    public boolean nearFinish;
    public int timer;
    public int trackSlot;

    /**
     * 16.16 multiply through a long so the product cannot overflow before the shift; e.g.
     * mulFixed(3 << 16, 32768) = 98304, i.e. 3 × 0.5 = 1.5.
     */
    private static final int mulFixed(int a, int b) {
        return (int) ((long) a * (long) b >> 16);
    }

    /**
     * 16.16 divide with the dividend widened and shifted first, so the quotient keeps 16 fraction
     * bits; e.g. divFixed(1 << 16, 3 << 16) = 21845, about 0.333. A zero divisor throws
     * ArithmeticException.
     */
    private static final int divFixed(int a, int b) {
        return (int) (((long) a << 16) / (long) b);
    }

    /**
     * Leaves the car idle, with state, trackIndex and stepMode at 99, paused set and all AI odds
     * at 50. sprite, overlay, rival and gameScreen stay unset, so the owner must assign rival and
     * gameScreen and call run() before setState or update.
     */
    public RacingCar(int minPos, int maxPos, BoxingCanvas controller) {
        this.minPos = minPos;
        this.maxPos = maxPos;
        this.controller = controller;
        this.state = 99;
        this.raceMode = false;
        this.trackIndex = 99;
        this.inZone = false;
        this.paused = true;
        this.stepMode = 99;
        this.resetGearCycle();
        this.lastInputTime = System.currentTimeMillis();
        this.elapsedMs = 0L;
        this.hitCount = 0;
        this.nudgeCount = 0;
        this.playerControlled = true;
        this.thresholdA = 50;
        this.thresholdB = 50;
        this.thresholdC = 50;
        this.chanceA = 50;
        this.chanceB = 50;
        this.chanceC = 50;
        this.stats = new int[6][2];
        // Sized to one row of boxer stats so loadBaseStats can copy any row into it.
        this.baseStats = new int[PngImageLoader.boxerStats[0].length];
        for (int i = 0; i < this.stats.length; ++i) {
            for (int j = 0; j < this.stats[0].length; ++j) {
                this.stats[i][j] = 0;
            }
        }
        this.lastShift = 0L;
        this.warnings = 0;
        this.finished = false;
        this.recovering = false;
        this.flags = 0;
        this.cooldown = 0;
        this.boosting = false;
        this.overtakeReady = false;
        this.shiftCount = 0;
        this.lastSeenLap = 0;
        this.lastTurn = 0;
        this.nearFinish = false;
        this.timer = 0;
        this.frozen = false;
    }

    /**
     * Converts a whole multiplier to 16.16: setSpeed(1) lets moveBy deltas through unchanged, and
     * setSpeed(2) doubles them.
     */
    public final void setSpeed(int v) {
        this.speed = v << 16;
    }

    /**
     * Starts the clip for the new state, usually picking between two ids by raceMode, then records
     * the state and restarts elapsedMs. State 1 plays the clip that playCue picks from trackIndex,
     * so the move must be set first; states absent from the switch, such as 4, change only the
     * bookkeeping.
     */
    public final void setState(int s) {
        switch (s) {
            case 0:
                if (this.raceMode) {
                    this.sprite.play(98, false, true);
                } else {
                    this.sprite.play(99, false, true);
                }
                break;
            case 1:
                playCue(this.trackIndex);
                break;
            case 2:
                if (this.raceMode) {
                    this.sprite.play(1, false, true);
                } else {
                    this.sprite.play(2, false, true);
                }
                break;
            case 3:
                if (this.raceMode) {
                    this.sprite.play(124, false, true);
                } else {
                    this.sprite.play(125, false, true);
                }
                break;
            case 5:
                // Entering the hit state with no gauge and no boost freezes this car and, through
                // rival.frozen, its rival until the shake ends; the clip also depends on the
                // attacker's lane and column 14 of its move.
                if (this.gauge <= 0 && !this.boosting) {
                    this.frozen = true;
                    ((RaceScreen) this.gameScreen).startShake(6, 100, 1);
                }
                boolean zoneFlag = PngImageLoader.imageTransformConfigs[this.rival.trackIndex][14] == 1;
                if (this.rival.isLeftLane() && zoneFlag) {
                    this.sprite.play(137, true, false);
                } else if (!this.rival.isLeftLane() && zoneFlag) {
                    this.sprite.play(138, true, false);
                } else if (this.rival.isLeftLane()) {
                    this.sprite.play(68, true, false);
                } else {
                    this.sprite.play(67, true, false);
                }
                break;
            case 8:
                // A knockdown hit always freezes with a longer shake and counts toward hitCount
                // and nudgeCount.
                this.frozen = true;
                ((RaceScreen) this.gameScreen).startShake(12, 50, 1);
                if (this.rival.isLeftLane()) {
                    this.sprite.play(106, true, false);
                } else {
                    this.sprite.play(107, true, false);
                }
                this.hitCount++;
                this.nudgeCount++;
                break;
            case 9:
                this.sprite.play(80, true, false);
                break;
            case 10:
                this.sprite.play(148, true, true);
                break;
            case 11:
                if (this.raceMode) {
                    this.sprite.play(116, true, false);
                } else {
                    this.sprite.play(118, true, false);
                }
                break;
            case 12:
                if (this.isManual()) {
                    this.sprite.play(114, true, false);
                } else {
                    this.sprite.play(115, true, false);
                }
                break;
            case 13:
                if (this.raceMode) {
                    this.sprite.play(117, true, false);
                } else {
                    this.sprite.play(119, true, false);
                }
                break;
            case 14:
                if (this.raceMode) {
                    this.sprite.play(71, true, false);
                } else {
                    this.sprite.play(72, true, false);
                }
                break;
            case 15:
                this.overlay.play(58, true, false);
                this.sprite.play(54, true, false);
                break;
            case 16:
                this.sprite.play(57, true, false);
                break;
            case 17:
                this.overlay.play(62, true, false);
                this.sprite.play(61, true, false);
                break;
            case 18:
                // The stamp lets update end the hold 2000 ms after it began.
                this.lastShift = System.currentTimeMillis();
                this.overlay.play(60, true, true);
                this.sprite.play(59, true, true);
                break;
            case 19:
                this.sprite.play(53, true, true);
                break;
            case 20:
                this.sprite.play(52, true, false);
                break;
            case 21:
                this.overlay.play(56, true, false);
                this.sprite.play(55, true, false);
                break;
            case 22:
                this.sprite.play(139, true, false);
                break;
            case 23:
                this.sprite.play(151, true, false);
                break;
            case 24:
                this.sprite.play(148, true, true);
                break;
            default:
                break;
        }
        this.state = s;
        this.elapsedMs = 0L;
    }

    /**
     * Per-frame step, dt in ms. A frozen car, or one whose rival is frozen, does nothing more;
     * otherwise the sequence timeout and boost clock run, queued input is applied, the state
     * switch advances or ends the current state, regeneration and cooldown apply, and both
     * animations are stepped.
     */
    public final void update(long dt) {
        this.elapsedMs = this.elapsedMs + dt;
        if (this.frozen) {
            if (!((RaceScreen) this.gameScreen).isShakeDone()) {
                return;
            }
            this.frozen = false;
        }
        // Returning before any timing work keeps this car still while the rival is frozen in its
        // shake.
        if (this.rival.frozen) {
            return;
        }
        this.checkTimeout();
        if (this.boosting) {
            this.boostTimer += dt;
            this.endBoost();
        }
        this.processFlags(dt);
        switch (this.state) {
            // While the move clip plays, configured forward or back motion applies and contact is
            // tested until it lands. When the clip ends, a move that never reached its window
            // costs the miss penalty, while a landed column 13 move counts a warning and the third
            // sets finished.
            case 1: {
                if (this.sprite.playing) {
                    this.applyTrackEffect((int) dt);
                    if (!this.inZone) {
                        this.checkOvertake();
                    }
                } else {
                    if (!this.inZone) {
                        this.decayDrag();
                    } else if (this.hasSpecialPass()) {
                        ++this.warnings;
                        if (this.warnings >= 3) {
                            this.finished = true;
                        }
                    }
                    this.trackIndex = 99;
                    this.inZone = false;
                    // A zero delta moves nothing but still applies the rival spacing and the
                    // minPos..maxPos clamp.
                    this.moveBy(0, true);
                    this.setState(0);
                }
                break;
            }
            case 0:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16: {
                if (!this.sprite.playing) {
                    this.setState(0);
                }
                break;
            }
            // Holds the rival for 2000 ms after lastShift, then releases both: this car enters 21
            // and the rival 20.
            case 18: {
                this.alignToRival(dt);
                long now = System.currentTimeMillis();
                if ((int) (now - this.lastShift) >= 2000) {
                    this.setState(21);
                    this.rival.setState(20);
                }
                break;
            }
            // From clip frame 9 on, both release states slide the car back by 3000 raw units per
            // ms, about 0.046 units at speed 1.0. When the clip ends, a pending recovery becomes a
            // 5000 ms cooldown.
            case 20: 
            case 21: {
                if (!this.sprite.playing) {
                    if (this.recovering) {
                        this.cooldown = 5000;
                        this.recovering = false;
                    }
                    this.setState(0);
                    break;
                }
                if (this.sprite.frame >= 9) {
                    this.moveBy(-mulFixed(3000, (int) dt << 16), true);
                    break;
                }
                break;
            }
            // When the hit clip ends with no gauge, the car starts boosting from zero gauge and a
            // fresh boostTimer. The rival loses any pending overtakeReady in exchange for 12000 ms
            // of gauge, about 90 units, and gets a 5000 ms cooldown and a restarted sequence.
            // During clips 137 and 138 the car slides back at 4000 raw units per ms.
            case 5: {
                if (!this.sprite.playing) {
                    if (this.gauge <= 0 && !this.boosting) {
                        this.gauge = 0;
                        this.boostTimer = 0L;
                        this.boosting = true;
                        if (this.rival.overtakeReady) {
                            this.rival.overtakeReady = false;
                            this.rival.addGauge(12000L);
                        }
                        this.rival.cooldown = 5000;
                        this.rival.resetGearCycle();
                    }
                    this.setState(0);
                    if (!this.sprite.playing) {
                        this.cooldown = 5000;
                        this.setState(0);
                    }
                    break;
                }
                if (this.sprite.frameIndex != 137 && this.sprite.frameIndex != 138) break;
                this.moveBy(-mulFixed(4000, (int) dt << 16), true);
                break;
            }
            // States 2 and 3 last only while the accelerate bit (2) or brake bit (4) is still set.
            case 2: {
                if ((this.flags & 2) != 0) break;
                this.setState(0);
                break;
            }
            case 3: {
                if ((this.flags & 4) != 0) break;
                this.setState(0);
                break;
            }
            case 4: {
                // Equality works as the end test because moveToTarget clamps at targetPos instead
                // of stepping past it.
                if (this.isAtTarget()) {
                    this.setState(0);
                } else {
                    this.moveToTarget(dt);
                }
                break;
            }
            // For the computer car the wait is getTimingScore × 10200 ms (668467200 is 10200 in
            // 16.16): one nudge and little distance give a score near 0.4, so after about 4079 ms
            // it sets overtakeReady. A threshold of 10000 or more is not acted on here. Getting up
            // adds 20000 ms of gauge, about 150 units, and forces race mode.
            case 10: {
                if (!this.playerControlled) {
                    int threshold = mulFixed(this.getTimingScore(), 668467200) >> 16;
                    if (this.elapsedMs >= threshold && threshold < 10000) {
                        this.overtakeReady = true;
                    }
                }
                if (this.overtakeReady) {
                    this.overtakeReady = false;
                    this.addGauge(20000L);
                    this.raceMode = true;
                    this.setState(9);
                }
                break;
            }
            case 8: {
                if (!this.sprite.playing) {
                    // After clip 106 or 107 ends, clip 149 plays; once that clip ends the
                    // frameIndex no longer matches, so the car goes down into state 10.
                    if (this.sprite.frameIndex == 106 || this.sprite.frameIndex == 107) {
                        this.sprite.play(149, true, false);
                    } else {
                        this.setState(10);
                    }
                }
                break;
            }
            case 15: {
                if (!this.sprite.playing) {
                    // Close means within 80 units (655360 << 3); otherwise the startup ends in 16.
                    if (this.isRivalClose()) {
                        this.setState(17);
                    } else {
                        this.setState(16);
                    }
                }
                break;
            }
            // Keeps the rival in state 19 each frame. When the clip ends, a running boost is cut
            // short with 12000 ms of gauge and recovering set, otherwise 15000 ms of gauge, about
            // 112 units, is added, and the hold state 18 begins.
            case 17: {
                this.alignToRival(dt);
                if (this.rival.state != 19) {
                    this.rival.setState(19);
                }
                if (!this.sprite.playing) {
                    if (this.boosting) {
                        this.boosting = false;
                        this.addGauge(12000L);
                        this.recovering = true;
                    } else {
                        this.addGauge(15000L);
                    }
                    this.setState(18);
                }
                break;
            }
            case 19: {
                this.alignToRival(dt);
                break;
            }
            case 22: {
                if (this.sprite.playing) break;
                this.cooldown = 5000;
                this.setState(0);
                break;
            }
        }
        // Regeneration skips the states listed in canAdvance and any boost; over 1000 ms the gauge
        // rises by about 7.5 units and rpm by about 75, both capped at their current ceilings.
        if (this.canAdvance()) {
            this.addGauge(dt);
            this.addRpm(dt);
        }
        // The counter is clamped at 0 so isCooldown turns false on the frame it runs out.
        if (this.cooldown > 0) {
            this.rpm = this.rpmMax;
            this.cooldown = (int) ((long) this.cooldown - dt);
            if (this.cooldown < 0) {
                this.cooldown = 0;
            }
        }
        // A boosting car in a move animates at half of dt. Otherwise the frame step is three
        // quarters of dt plus a quarter scaled by the rpm ratio and rounded by the 32768 half:
        // with dt 40 that is 30 at zero rpm and 40 at full rpm.
        if (this.boosting && this.state == 1) {
            int boostFrames = (int) dt >> 1;
            this.sprite.update(boostFrames);
            this.overlay.update(boostFrames);
        } else {
            int scaled = (int) dt >> 2;
            int frames = scaled * 3;
            int factor = mulFixed((int) dt >> 2 << 16, this.getRpmRatio()) + 32768 >> 16;
            frames += factor;
            this.sprite.update(frames);
            this.overlay.update(frames);
        }
    }

    /**
     * Adds 492 raw units per ms, about 7.5 units per second, capped at gaugeMax; addGauge(12000)
     * adds about 90 units. dt must stay below 32768 so dt << 16 fits in an int.
     */
    private void addGauge(long dt) {
        this.gauge += mulFixed(492, (int) dt << 16);
        if (this.gauge > this.gaugeMax) {
            this.gauge = this.gaugeMax;
        }
    }

    /**
     * Adds 4915 raw units per ms, about 75 units per second, capped at rpmMax; same dt range as
     * addGauge.
     */
    private void addRpm(long dt) {
        this.rpm += mulFixed(4915, (int) dt << 16);
        if (this.rpm > this.rpmMax) {
            this.rpm = this.rpmMax;
        }
    }

    /**
     * No regeneration while boosting, moving to a target, hit, crashing, down, or before run()
     * (state 99).
     */
    private boolean canAdvance() {
        if (this.boosting) {
            return false;
        }
        switch (this.state) {
            case 4:
            case 5:
            case 8:
            case 9: 
            case 10: 
            case 99: {
                return false;
            }
        }
        return true;
    }

    public final boolean isNormalMode() {
        return !this.raceMode;
    }

    /**
     * Compares the whole-unit gap to the rival with getThreshold for a config row; a null rival
     * gives distanceTo's 6553600 as the gap.
     */
    private boolean isWithinReach(int trackIndex) {
        int threshold = this.getThreshold(trackIndex);
        int gap = this.distanceTo(this.rival);
        return gap <= threshold;
    }

    /**
     * True at or past either end of the range; checkSafety uses it to drop the movement bits.
     */
    public final boolean isOnTrack() {
        if (this.position <= this.minPos) {
            return true;
        }
        return this.position >= this.maxPos;
    }

    public final boolean isSpecialState() {
        return this.state == 8 || this.state == 10;
    }

    /**
     * Scales a 16.16 delta by speed and adds it. With check set, ending closer than 64 units
     * (twice getSideMargin) to the rival puts the car at the rival's position minus 64 units
     * scaled by speed, and the result is then clamped to minPos..maxPos. E.g. at speed 1.0 with
     * the rival at 500, a move that lands at 450 ends at 436.
     */
    private void moveBy(int delta, boolean check) {
        this.position += mulFixed(delta, this.speed);
        if (check && this.absDistanceTo(this.rival) < this.getSideMargin() << 1) {
            this.position = this.rival.position - mulFixed(this.speed, this.getSideMargin() << 1);
        }
        if (this.position < this.minPos) {
            this.position = this.minPos;
        }
        if (this.position > this.maxPos) {
            this.position = this.maxPos;
        }
    }

    /**
     * Whole-unit absolute gap; the subtraction is shifted before the sign is taken.
     */
    public final int distanceTo(RacingCar other) {
        if (other == null) {
            return 6553600;
        }
        int delta = this.position - other.position >> 16;
        return delta >= 0 ? delta : -delta;
    }

    /**
     * Keeps 16.16 precision, unlike distanceTo, and needs a non-null car.
     */
    public final int absDistanceTo(RacingCar other) {
        int delta = this.position - other.position;
        return delta >= 0 ? delta : -delta;
    }

    public final int getSpriteId() {
        return this.sprite.frameIndex;
    }

    /**
     * These getters drop the 16 fraction bits, rounding down: an rpm of 2654208 (40.5) reads as
     * 40.
     */
    public final int getRpm() {
        return this.rpm >> 16;
    }

    public final int getRpmMax() {
        return this.rpmMax >> 16;
    }

    public final int getRpmLimit() {
        return this.rpmLimit >> 16;
    }

    public final int getGauge() {
        return this.gauge >> 16;
    }

    public final int getGaugeMax() {
        return this.gaugeMax >> 16;
    }

    public final int getGaugeCap() {
        return this.gaugeCap >> 16;
    }

    /**
     * 32 units in 16.16; alignToRival keeps held cars this far apart and moveBy uses twice this as
     * its minimum spacing.
     */
    public final int getSideMargin() {
        return 131072 << 4;
    }

    public final int getPosition() {
        return this.position >> 16;
    }

    /**
     * Type 0 gives successes, 1 attempts, 3 misses, 4 and 5 the hit and miss percentages truncated
     * toward zero, and any other type -1. E.g. 3 of 8 gives 5, 37 and 62; with no attempts both
     * percentages are 0.
     */
    public final int getStat(int slot, int type) {
        int total = this.stats[slot][1];
        int successes = this.stats[slot][0];
        switch (type) {
            case 3: {
                return total - successes;
            }
            case 4: {
                if (total == 0) {
                    return 0;
                }
                return successes * 100 / total;
            }
            case 5: {
                if (total == 0) {
                    return 0;
                }
                return (total - successes) * 100 / total;
            }
            case 0: {
                return successes;
            }
            case 1: {
                return total;
            }
        }
        return -1;
    }

    /**
     * dest must have at least six rows of two entries.
     */
    public final void copyStats(int[][] dest) {
        for (int i = 0; i < this.stats.length; ++i) {
            for (int j = 0; j < this.stats[0].length; ++j) {
                dest[i][j] = this.stats[i][j];
            }
        }
    }

    /**
     * One-time setup. The player gets the career stats in normal mode or a roster row otherwise;
     * the opponent gets its roster row, raised in career divisions 2 and 3. Then the clip players
     * are created, flipped for the opponent, and the floors, scales and AI odds are derived from
     * the loaded stats.
     */
    public final void run() {
        this.trackSlot = this.playerControlled ? this.controller.playerBoxer : this.controller.opponentBoxer;
        if (this.playerControlled) {
            ((GameThread) this.gameScreen).host.resources.useAltImages = false;
            if (this.controller.isNormalMode()) {
                this.loadBaseStats(this.controller.boxerStats);
                this.setLabel("", this.controller.boxerName);
            } else {
                this.loadBaseStats(PngImageLoader.boxerStats[this.controller.playerBoxer]);
                this.setLabel(PngImageLoader.boxerNames[this.controller.playerBoxer][0], PngImageLoader.boxerNames[this.controller.playerBoxer][1]);
            }
        } else {
            if (this.controller.isNormalMode() && (this.controller.careerDivision == 2 || this.controller.careerDivision == 3)) {
                int[] modified = new int[PngImageLoader.boxerStats[0].length];
                System.arraycopy(PngImageLoader.boxerStats[this.controller.opponentBoxer], 0, modified, 0, modified.length);
                // Raises the first two stats by 100, capped at 1000, and every other stat by 10,
                // capped at 100, on a copy so the shared roster table is left unchanged.
                for (int i = modified.length - 1; i >= 0; --i) {
                    switch (i) {
                        case 0: 
                        case 1: {
                            modified[i] += 100;
                            if (modified[i] <= 1000) break;
                            modified[i] = 1000;
                            break;
                        }
                        default: {
                            modified[i] += 10;
                            if (modified[i] <= 100) break;
                            modified[i] = 100;
                        }
                    }
                }
                this.loadBaseStats(modified);
            } else {
                this.loadBaseStats(PngImageLoader.boxerStats[this.controller.opponentBoxer]);
            }
            // Set before the players are created so the opponent's clips come from the alternate
            // images; the flag on the host's resources is cleared again right after both are made.
            this.controller.resources.useAltImages = true;
            this.setLabel(PngImageLoader.boxerNames[this.controller.opponentBoxer][0], PngImageLoader.boxerNames[this.controller.opponentBoxer][1]);
        }
        this.sprite = ((GameThread) this.gameScreen).host.resources.createPlayer();
        this.overlay = ((GameThread) this.gameScreen).host.resources.createPlayer();
        ((GameThread) this.gameScreen).host.resources.useAltImages = false;
        if (!this.playerControlled) {
            this.sprite.flipped = true;
            this.overlay.flipped = true;
        }
        // A third of each starting limit, e.g. an rpmLimit of 90 gives an rpmFloor of 30; rpmScale
        // is 1 / rpmLimit, so getRpmRatio gives rpm as a share of the limit.
        this.rpmFloor = divFixed(this.rpmLimit, 196608);
        this.gaugeFloor = divFixed(this.gaugeCap, 196608);
        this.rpmScale = divFixed(65536, this.rpmLimit);
        // gaugeCap × 0.06 (3932) × weight, raised to at least 2000 units: gaugeCap 500 and weight
        // 80 give 2400, and massScale is that divided by 2.5, i.e. 960.
        this.massFloor = mulFixed(mulFixed(this.gaugeCap, 3932), this.weight << 16);
        if (this.massFloor < 131072000) {
            this.massFloor = 131072000;
        }
        this.massScale = divFixed(this.massFloor, 163840);
        // A normal-mode player keeps 50 on every odd; the opponent, or the player in other modes,
        // takes six values from its boxerRatings row.
        if (this.controller.isNormalMode() && this.playerControlled) {
            this.chanceC = 50;
            this.chanceB = 50;
            this.chanceA = 50;
            this.thresholdC = 50;
            this.thresholdB = 50;
            this.thresholdA = 50;
        } else {
            this.chanceC = PngImageLoader.boxerRatings[this.trackSlot][5];
            this.chanceB = PngImageLoader.boxerRatings[this.trackSlot][4];
            this.chanceA = PngImageLoader.boxerRatings[this.trackSlot][3];
            this.thresholdC = PngImageLoader.boxerRatings[this.trackSlot][2];
            this.thresholdB = PngImageLoader.boxerRatings[this.trackSlot][1];
            this.thresholdA = PngImageLoader.boxerRatings[this.trackSlot][0];
            this.resetGear();
            this.delayFrames = 200;
            // Delay is 200 ms plus 500 × (1 − gearFactor): a gear value of 60 (gearFactor 0.6)
            // gives 400 ms.
            int remaining = 65536 - this.gearFactor;
            this.delayFrames += mulFixed(remaining, 32768000) >> 16;
        }
        this.elapsed = 0;
        this.setState(0);
    }

    public final void paintSprite(Graphics g, int x, int y) {
        this.sprite.paint(g, x, y);
    }

    /**
     * The reset helpers refill a value and its ceiling from baseStats; call them only after
     * loadBaseStats, which also runs them.
     */
    public final void resetGauge() {
        this.gaugeCap = this.baseStats[0] << 16;
        this.gaugeMax = this.gaugeCap;
        this.gauge = this.gaugeMax;
    }

    public final void resetRpm() {
        this.rpmLimit = this.baseStats[1] << 16;
        this.rpmMax = this.rpmLimit;
        this.rpm = this.rpmMax;
    }

    public final void resetGear() {
        this.gearValue = this.baseStats[3];
        // gearValue / 100 in 16.16: a gearValue of 60 gives 39321.
        this.gearFactor = divFixed(this.gearValue << 16, 6553600);
    }

    public final void resetWeight() {
        this.weight = this.baseStats[4];
    }

    public final void setLabel(String category, String name) {
        this.label = name;
    }

    public final int getSpriteIndex() {
        return this.sprite.frame;
    }

    /**
     * Each pressed mask maps to one action. Move keys call requestShift and are consumed with
     * clearKeyState, so one press triggers one request. Accelerate and brake are rewritten on
     * every call from the pressed mask, so they stay on only while it still carries them. Nothing
     * happens for a computer car.
     */
    public final void handleKeys(int pressed, int held) {
        if (!this.playerControlled) {
            return;
        }
        if ((pressed & 4128) != 0) {
            this.requestShift(0);
            this.controller.clearKeyState(4128);
        }
        if ((pressed & 2) != 0) {
            this.requestShift(4);
            this.controller.clearKeyState(2);
        }
        if ((pressed & 128) != 0) {
            this.requestShift(3);
            this.controller.clearKeyState(128);
        }
        if ((pressed & 8) != 0) {
            this.requestShift(2);
            this.controller.clearKeyState(8);
        }
        if ((pressed & 512) != 0) {
            this.requestShift(1);
            this.controller.clearKeyState(512);
        }
        if ((pressed & 1024) != 0) {
            this.requestShift(5);
            this.controller.clearKeyState(1024);
        }
        if ((pressed & 32784) != 0) {
            this.flags |= 4;
        } else {
            this.flags &= 0xFFFFFFFB;
        }
        if ((pressed & 65600) != 0) {
            this.flags |= 2;
        } else {
            this.flags &= 0xFFFFFFFD;
        }
        // The two mode-switch bits cancel each other, so only the most recent one stays set.
        if ((pressed & 8196) != 0) {
            this.flags |= 8;
            this.flags &= 0xFFFFFFEF;
            this.controller.clearKeyState(8196);
        }
        if ((pressed & 16640) != 0) {
            this.flags |= 0x10;
            this.flags &= 0xFFFFFFF7;
            this.controller.clearKeyState(16640);
        }
        if ((pressed & 1) != 0) {
            this.flags |= 0x20;
            this.controller.clearKeyState(1);
        }
        if ((pressed & 2048) != 0) {
            this.flags |= 0x40;
            this.controller.clearKeyState(2048);
        }
    }

    /**
     * Records the move kind and raises bit 1; commitShift turns it into a move in processFlags.
     */
    private void requestShift(int mode) {
        this.flags |= 1;
        this.stepMode = mode;
    }

    /**
     * Applies queued bits in priority order, once per update while not paused. Mode-switch bits
     * persist until the car is in the requested mode; then only one of a move, a startup and a
     * commit runs per call, and accelerate or brake run only if none of those did.
     */
    public final void processFlags(long dt) {
        if (this.paused) {
            return;
        }
        // A held car keeps only the startup bit, so breaking free is the only action it can take.
        if (this.state == 19) {
            this.flags &= 0x20;
        }
        // A sequence request saved during a move is replayed here as soon as the car leaves state
        // 1.
        if (this.state != 1 && this.queuedTurn) {
            this.queuedTurn = false;
            this.flags |= 1;
            this.stepMode = 0;
        }
        if ((this.flags & 8) != 0) {
            this.tryEnterPit();
            if (this.raceMode) {
                this.flags &= 0xFFFFFFE7;
            }
        } else if ((this.flags & 0x10) != 0) {
            this.tryExitPit();
            if (!this.raceMode) {
                this.flags &= 0xFFFFFFE7;
            }
        }
        // Clearing with ~7 also drops this frame's accelerate and brake bits, so the movement keys
        // have to set them again.
        if ((this.flags & 1) != 0) {
            this.commitShift();
            this.flags &= 0xFFFFFFF8;
            return;
        }
        if ((this.flags & 0x20) != 0) {
            this.handleStartup();
            this.flags &= 0xFFFFFFDF;
            return;
        }
        if ((this.flags & 0x40) != 0) {
            this.handleCommit();
            this.flags &= 0xFFFFFFBF;
            return;
        }
        if ((this.flags & 4) != 0) {
            this.brake(dt);
        } else if ((this.flags & 2) != 0) {
            this.accelerate(dt);
        }
    }

    /**
     * From state 0, 2 or 3 a normal-mode car switches to race mode and restarts its sequence; a
     * car already in race mode plays state 11 instead.
     */
    private void tryEnterPit() {
        if (this.isForwardState() && !this.raceMode) {
            this.resetGearCycle();
            this.raceMode = true;
            this.setState(0);
        } else if (this.canShiftUp() && this.raceMode) {
            this.setState(11);
        }
    }

    private void tryExitPit() {
        if (this.isForwardState() && this.raceMode) {
            this.resetGearCycle();
            this.raceMode = false;
            this.setState(0);
        } else if (this.canShiftUp() && !this.raceMode) {
            this.setState(11);
        }
    }

    /**
     * A move needs state 0, 2, 3 or 13. The move kind picks the config row; a sequence move
     * refreshes lastInputTime, while a single move restarts the sequence. The attempt is counted
     * in stats before any contact decides success.
     */
    private void commitShift() {
        if (!this.canCommit()) {
            return;
        }
        ++this.shiftCount;
        this.trackIndex = this.nextShiftType();
        if (this.stepMode == 0) {
            this.lastInputTime = System.currentTimeMillis();
        } else {
            this.resetGearCycle();
        }
        this.inZone = false;
        this.stepMode = 99;
        this.setState(1);
        this.recordStat(this.trackIndex, 1);
    }

    /**
     * Movement rate in raw units per ms: 1966 plus 2294 × gearFactor × rpm ratio. With gearFactor
     * 0.6 and full rpm that is 3342, about 2 units per 40 ms frame; at zero rpm it is 1966, about
     * 1.2 units.
     */
    private int computeTarget() {
        int factor = mulFixed(2294, mulFixed(this.gearFactor, this.getRpmRatio()));
        return 1966 + factor;
    }

    /**
     * Enters state 3 if needed and moves backward by computeTarget × dt, only from states 0, 2 and
     * 3.
     */
    private void brake(long dt) {
        int target = this.computeTarget();
        if (this.canBrake()) {
            if (this.state != 3) {
                this.setState(3);
            }
            this.moveBy(mulFixed(-target, (int) dt << 16), true);
        }
    }

    private void accelerate(long dt) {
        int target = this.computeTarget();
        if (this.canAccelerate()) {
            if (this.state != 2) {
                this.setState(2);
            }
            this.moveBy(mulFixed(target, (int) dt << 16), true);
        }
    }

    /**
     * Maps move rows 0 to 13 to clip ids; any other row, such as 99, plays nothing and leaves the
     * previous clip running.
     */
    private void playCue(int trackType) {
        int soundId = 0;
        switch (trackType) {
            case 0: {
                soundId = 104;
                break;
            }
            case 1: {
                soundId = 102;
                break;
            }
            case 2: {
                soundId = 105;
                break;
            }
            case 3: {
                soundId = 103;
                break;
            }
            case 4: {
                soundId = 65;
                break;
            }
            case 5: {
                soundId = 63;
                break;
            }
            case 6: {
                soundId = 66;
                break;
            }
            case 7: {
                soundId = 64;
                break;
            }
            case 8: {
                soundId = 109;
                break;
            }
            case 9: {
                soundId = 87;
                break;
            }
            case 10: {
                soundId = 85;
                break;
            }
            case 11: {
                soundId = 150;
                break;
            }
            case 12: {
                soundId = 74;
                break;
            }
            case 13: {
                soundId = 73;
                break;
            }
            default: {
                return;
            }
        }
        this.sprite.play(soundId, true, false);
    }

    private boolean isForwardState() {
        switch (this.state) {
            case 0: 
            case 2: 
            case 3: {
                return true;
            }
        }
        return false;
    }

    private boolean canShiftUp() {
        return this.isForwardState();
    }

    /**
     * Beyond its boolean result this has a side effect: a sequence request during one of the first
     * three sequence moves is saved in queuedTurn.
     */
    private boolean canCommit() {
        switch (this.state) {
            case 0: 
            case 2: 
            case 3: 
            case 13: {
                return true;
            }
            case 1: {
                if (this.stepMode == 0 && this.isCorneringReady()) {
                    this.queuedTurn = true;
                }
                return false;
            }
        }
        return false;
    }

    private boolean canBrake() {
        switch (this.state) {
            case 0: 
            case 2: 
            case 3: {
                return true;
            }
        }
        return false;
    }

    private boolean canAccelerate() {
        return this.canBrake();
    }

    /**
     * Only against a rival in a state isControllable accepts. Contact needs the raw gap minus 16
     * units to be within column 4, and the clip frame within columns 0..1; e.g. a column 4 of 20
     * allows a gap of up to 36 units.
     */
    private void checkOvertake() {
        if (!this.rival.isControllable()) {
            return;
        }
        int margin = PngImageLoader.imageTransformConfigs[this.trackIndex][4] << 16;
        int frameStart = PngImageLoader.imageTransformConfigs[this.trackIndex][0];
        int frameEnd = PngImageLoader.imageTransformConfigs[this.trackIndex][1];
        if (this.absDistanceTo(this.rival) - 1048576 <= margin && this.sprite.frame >= frameStart && this.sprite.frame <= frameEnd) {
            this.inZone = true;
            this.attemptPass();
        }
    }

    /**
     * Three outcomes, judged on the defender: an evading defender (state 12 for this car, 13 for
     * the rival), a blocking defender (rival 14, blocked penalty here), or a landed hit, which
     * runs the rival's updateChase and counts a success. Column 13 moves skip the first two
     * checks.
     */
    private void attemptPass() {
        if (this.rival.canSlipstream() && !this.hasSpecialPass()) {
            this.rival.startBrake();
            this.startOvertake();
        } else if (this.rival.canFollow() && !this.hasSpecialPass()) {
            this.rival.beginOvertake();
            this.applyBrakeDecay();
        } else {
            this.rival.updateChase();
            this.applyDecel();
        }
    }

    /**
     * Even a landed hit costs rpm, half of the move's strength; it is also the only place that
     * counts a success in stats.
     */
    private void applyDecel() {
        this.applyForce(HIT_RPM_LOSS, HIT_RPM_MAX_LOSS);
        this.recordStat(this.trackIndex, 0);
    }

    private void decayDrag() {
        this.applyForce(MISS_RPM_LOSS, MISS_RPM_MAX_LOSS);
    }

    private void applyBrakeDecay() {
        this.applyForce(BLOCKED_RPM_LOSS, BLOCKED_RPM_MAX_LOSS);
    }

    /**
     * Skipped during a cooldown. The column 2 strength times each share is taken from rpm, floored
     * at 0, and from rpmMax, floored at rpmFloor; with strength 20 a miss costs 20 rpm and about 1
     * rpmMax, a hit 10 and 0.2.
     */
    private void applyForce(int gaugeFactor, int rpmFactor) {
        if (this.isCooldown()) {
            return;
        }
        int rpmBase = PngImageLoader.imageTransformConfigs[this.trackIndex][2] << 16;
        this.rpm -= mulFixed(rpmBase, gaugeFactor);
        if (this.rpm < 0) {
            this.rpm = 0;
        }
        this.rpmMax -= mulFixed(rpmBase, rpmFactor);
        if (this.rpmMax < this.rpmFloor) {
            this.rpmMax = this.rpmFloor;
        }
    }

    /**
     * Runs on the car that was hit, with rival as the attacker.
     */
    private void updateChase() {
        int base = PngImageLoader.imageTransformConfigs[this.rival.trackIndex][3] << 16;
        // Half the base strength always applies, the other half scales with the rival's rpm ratio
        int speedChange = mulFixed((base >> 1) + mulFixed(base >> 1, this.rival.getRpmRatio()), 65536);
        // Hits taken in state 12 or 22 are multiplied by 2.5: the 22.5 in the worked case becomes
        // 56.25.
        if (this.state == 12 || this.state == 22) {
            speedChange = mulFixed(speedChange, 163840);
        }
        // Outside hard mode the strength is added to the distance totals and, for a car not
        // boosting, taken from gauge and gaugeMax.
        if (!this.controller.isHardMode()) {
            this.distance += speedChange;
            this.distanceSub += speedChange;
        }
        // A boosting car is knocked down (state 8, boost ended) by a column 15 move unless that
        // move also has column 13 set and the attacker has at least two warnings; other hits just
        // play state 5.
        if (this.boosting) {
            boolean capFlag = this.rival.hasSpecialPass() && this.rival.warnings >= 2;
            this.pushRate(speedChange >> 16);
            if (this.rival.hasBonus() && !capFlag) {
                this.boosting = false;
                this.setState(8);
                if (this.rival.hasSpecialPass()) {
                    ++this.rival.warnings;
                }
            } else {
                this.setState(5);
            }
        } else {
            // Gauge can go below zero here; the setState(5) that follows sees it and freezes the
            // car, and when the clip ends update starts the boost.
            if (!this.controller.isHardMode()) {
                int drain = mulFixed(speedChange, GAUGE_MAX_DRAIN);
                this.gaugeMax -= drain;
                if (this.gaugeMax < this.gaugeFloor) {
                    this.gaugeMax = this.gaugeFloor;
                }
                this.gauge -= speedChange;
            }
            this.setState(5);
            if (this.rival.hasSpecialPass()) {
                this.cooldown = 5000;
            }
            // Strength 22.5 passes 22 here, giving a vibration of 110.
            this.pushRate(speedChange >> 16);
        }
    }

    private void beginOvertake() {
        this.setState(14);
    }

    /**
     * Single moves map to fixed rows 8 to 11; mode 5 picks row 12 or 13 by raceMode, and an unset
     * mode gives 99.
     */
    private int nextShiftType() {
        switch (this.stepMode) {
            case 0: {
                return this.nextGearIndex();
            }
            case 1: {
                return 8;
            }
            case 2: {
                return 9;
            }
            case 3: {
                return 10;
            }
            case 4: {
                return 11;
            }
            case 5: {
                return this.raceMode ? 13 : 12;
            }
        }
        return 99;
    }

    /**
     * Normal mode cycles rows 0, 2, 4, 6 and race mode 1, 3, 5, 7, one step per call; e.g. three
     * quick sequence moves in normal mode give 0, 2 and 4, and a fifth would wrap back to 0.
     */
    private int nextGearIndex() {
        int result = 99;
        if (this.raceMode) {
            switch (this.phase) {
                case 0: {
                    result = 1;
                    break;
                }
                case 1: {
                    result = 3;
                    break;
                }
                case 2: {
                    result = 5;
                    break;
                }
                case 3: {
                    result = 7;
                }
            }
        } else {
            switch (this.phase) {
                case 0: {
                    result = 0;
                    break;
                }
                case 1: {
                    result = 2;
                    break;
                }
                case 2: {
                    result = 4;
                    break;
                }
                case 3: {
                    result = 6;
                }
            }
        }
        if (++this.phase > 3) {
            this.phase = 0;
        }
        return result;
    }

    /**
     * Called on timeouts, mode switches, single moves and boosts, so the next sequence move always
     * starts at its first step.
     */
    public final void resetGearCycle() {
        this.phase = 0;
        this.queuedTurn = false;
    }

    /**
     * True only during the first three sequence moves of the current mode, so a queued move cannot
     * follow the fourth.
     */
    private boolean isCorneringReady() {
        boolean inWindow = false;
        if (this.raceMode) {
            inWindow = this.trackIndex == 1 || this.trackIndex == 3 || this.trackIndex == 5;
        } else {
            inWindow = this.trackIndex == 0 || this.trackIndex == 2 || this.trackIndex == 4;
        }
        return this.state == 1 && inWindow;
    }

    /**
     * Lets at most 1500 ms pass after the last sequence commit before the next sequence move
     * starts again at its first step.
     */
    private void checkTimeout() {
        long now = System.currentTimeMillis();
        if (now - this.lastInputTime >= 1500L) {
            this.resetGearCycle();
        }
    }

    /**
     * Refills gauge, rpm, gear and weight from baseStats and zeroes all stats slots; the floors
     * and scales derived in run() are not recomputed here.
     */
    public final void resetStats() {
        this.resetGauge();
        this.resetRpm();
        this.resetGear();
        this.resetWeight();
        for (int i = 0; i < this.stats.length; ++i) {
            for (int j = 0; j < this.stats[0].length; ++j) {
                this.stats[i][j] = 0;
            }
        }
    }

    private void loadBaseStats(int[] src) {
        System.arraycopy(src, 0, this.baseStats, 0, PngImageLoader.boxerStats[0].length);
        this.resetStats();
    }

    /**
     * States in which the defender can take a contact; states such as 4, 5, 8, 9, 10 and 17 to 21
     * make checkOvertake do nothing.
     */
    private boolean isControllable() {
        switch (this.state) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 22: {
                return true;
            }
        }
        return false;
    }

    private void startOvertake() {
        this.setState(12);
    }

    private void startBrake() {
        this.setState(13);
    }

    private boolean canFollow() {
        // Evaluated on the defender: it blocks from state 0 when the attacker's column 5 lane
        // matches its mode, left in race mode or right in normal mode.
        boolean sameLane = this.raceMode && this.rival.isLeftLane() || !this.raceMode && this.rival.isRightLane();
        return sameLane && (this.state == 0 || this.state == 0);
    }

    private boolean canSlipstream() {
        // Evaluated on the defender: it evades only while in state 11 at clip frames 1 to 4 in
        // race mode or 1 to 3 in normal mode, the attacker has a move set and the lane matches as
        // in canFollow.
        boolean sameLane = this.raceMode && this.rival.isLeftLane() || !this.raceMode && this.rival.isRightLane();
        if (this.rival.trackIndex != 99 && this.state == 11 && sameLane) {
            boolean inRange = this.raceMode ? this.sprite.frame >= 1 && this.sprite.frame <= 4 : this.sprite.frame >= 1 && this.sprite.frame <= 3;
            return inRange;
        }
        return false;
    }

    /**
     * These helpers read single columns of the current move's row (6 for automatic or manual, 5
     * for lane, 13 and 15 for the pass and bonus checks) and return false when no move is set.
     */
    public final boolean isAutomatic() {
        if (this.trackIndex != 99) {
            return PngImageLoader.imageTransformConfigs[this.trackIndex][6] == 1;
        }
        return false;
    }

    public final boolean isManual() {
        if (this.trackIndex != 99) {
            return PngImageLoader.imageTransformConfigs[this.trackIndex][6] == 0;
        }
        return false;
    }

    public final boolean isLeftLane() {
        if (this.trackIndex != 99) {
            return PngImageLoader.imageTransformConfigs[this.trackIndex][5] == 1;
        }
        return false;
    }

    public final boolean isRightLane() {
        if (this.trackIndex != 99) {
            return PngImageLoader.imageTransformConfigs[this.trackIndex][5] == 0;
        }
        return false;
    }

    public final boolean hasSpecialPass() {
        if (this.trackIndex != 99) {
            return PngImageLoader.imageTransformConfigs[this.trackIndex][13] == 1;
        }
        return false;
    }

    public final boolean hasBonus() {
        if (this.trackIndex != 99) {
            return PngImageLoader.imageTransformConfigs[this.trackIndex][15] == 1;
        }
        return false;
    }

    /**
     * Scripted driver for the tutorial car: the bits are rebuilt on every call, it accelerates
     * while more than 80 units from the rival, and once its timer runs out it raises nearFinish.
     */
    public final void updateTutorial(long dt) {
        this.flags = 0;
        if (this.distanceTo(this.rival) > 80) {
            this.flags |= 2;
        } else {
            this.flags &= 0xFFFFFFFD;
        }
        if (this.timer > 0) {
            this.timer = (int) ((long) this.timer - dt);
            if (this.timer <= 0) {
                this.nearFinish = true;
            }
            return;
        }
        // Each level keeps this car in the mode the lesson needs and waits for a condition,
        // usually this car being hit by a given rival move, then starts a 4000 ms timer; level 0
        // waits 2000 ms, and level 15 finishes at once when the rival commits (state 22).
        switch (((RaceScreen) this.gameScreen).levelIndex) {
            case 0:
                this.timer = 2000;
                return;
            case 1:
                if (this.raceMode) {
                    this.flags |= 0x10;
                }
                if (this.rival.trackIndex == 1 && this.state == 5) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 2:
                if (!this.raceMode) {
                    this.flags |= 8;
                }
                if (this.rival.trackIndex == 0 && this.state == 5) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 3:
                if (this.raceMode) {
                    this.flags |= 0x10;
                }
                if (this.rival.trackIndex == 7 && this.state == 5) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 4:
                if (!this.raceMode) {
                    this.flags |= 8;
                }
                if (this.rival.trackIndex == 6 && this.state == 5) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 5:
                if (this.raceMode) {
                    this.flags |= 0x10;
                }
                if (this.rival.trackIndex == 9 && this.state == 5) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 6:
                if (!this.raceMode) {
                    this.flags |= 8;
                }
                if (this.rival.trackIndex == 8 && this.state == 5) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 7:
                if (this.raceMode) {
                    this.flags |= 0x10;
                }
                if (this.rival.trackIndex == 11 && this.state == 5) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 8:
                if (!this.raceMode) {
                    this.flags |= 8;
                }
                if (this.rival.trackIndex == 10 && this.state == 5) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 9:
                if (!this.raceMode) {
                    this.flags |= 8;
                }
                // Levels 9 to 12 and 90 also have this car attack on its own whenever it is within
                // 80 units.
                if (this.distanceTo(this.rival) <= 80) {
                    this.requestShift(0);
                }
                if (this.rival.state == 14 && this.rival.raceMode) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 10:
                if (this.raceMode) {
                    this.flags |= 0x10;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.requestShift(0);
                }
                if (this.rival.state == 14 && this.rival.isNormalMode()) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 11:
                if (!this.raceMode) {
                    this.flags |= 8;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.requestShift(4);
                }
                if (this.state == 12 && this.rival.raceMode) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 12:
                if (this.raceMode) {
                    this.flags |= 0x10;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.requestShift(3);
                }
                if (this.state == 12 && this.rival.isNormalMode()) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 13:
                if (this.state == 20) {
                    this.timer = 4000;
                    return;
                }
                break;
            case 14:
                if (this.rival.trackIndex != 12 && this.rival.trackIndex != 13 || this.state != 5) {
                    break;
                }
                this.timer = 4000;
                return;
            case 15:
                if (this.rival.state == 22) {
                    this.timer = 0;
                    this.nearFinish = true;
                }
                break;
            case 90:
                if (!this.raceMode) {
                    this.flags |= 8;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.requestShift(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pairs of rows share a slot (0 and 2 in slot 3, 4, 6 and 8 in slot 4, and so on), so getStat
     * reports per move kind; rows 12, 13 and 99 are not counted. Column 0 counts successes and
     * column 1 attempts.
     */
    private void recordStat(int trackIndex, int totalSlot) {
        int slot = -1;
        switch (trackIndex) {
            case 0:
            case 2:
                slot = 3;
                break;
            case 1:
            case 3:
                slot = 0;
                break;
            case 4:
            case 6:
            case 8:
                slot = 4;
                break;
            case 5:
            case 7:
            case 9:
                slot = 1;
                break;
            case 10:
                slot = 5;
                break;
            case 11:
                slot = 2;
                break;
            default:
                break;
        }
        if (slot >= 0) {
            this.stats[slot][totalSlot]++;
        }
    }

    /**
     * Moves the car while the clip frame lies in the configured forward window (columns 8..9,
     * speed 7) or back window (11..12, speed 10). Forward motion stops once the move has reached
     * contact, and the rival spacing check applies only to column 13 moves.
     */
    private void applyTrackEffect(int dt) {
        int forwardStart = PngImageLoader.imageTransformConfigs[this.trackIndex][8];
        int forwardEnd = PngImageLoader.imageTransformConfigs[this.trackIndex][9];
        int forwardSpeed = PngImageLoader.imageTransformConfigs[this.trackIndex][7];
        int backStart = PngImageLoader.imageTransformConfigs[this.trackIndex][11];
        int backEnd = PngImageLoader.imageTransformConfigs[this.trackIndex][12];
        int backSpeed = PngImageLoader.imageTransformConfigs[this.trackIndex][10];
        boolean special = this.hasSpecialPass();
        if (forwardSpeed > 0 && this.sprite.frame >= forwardStart && this.sprite.frame <= forwardEnd) {
            if (!this.inZone) {
                this.moveBy(mulFixed(forwardSpeed, dt << 16), special);
                return;
            }
        } else if (backSpeed > 0 && this.sprite.frame >= backStart && this.sprite.frame <= backEnd) {
            this.moveBy(-mulFixed(backSpeed, dt << 16), special);
        }
    }

    private boolean canStartRace() {
        return this.canCommit();
    }

    private boolean isRivalClose() {
        int gap = this.absDistanceTo(this.rival);
        return gap <= 655360 << 3;
    }

    public final void drawOverlay(Graphics g, int x, int y) {
        if (this.isOverlayState()) {
            this.overlay.paint(g, x, y);
        }
    }

    /**
     * Only the startup, hold and release states play the overlay, so drawOverlay paints it only in
     * them.
     */
    public final boolean isOverlayState() {
        switch (this.state) {
            case 15: 
            case 17: 
            case 18: 
            case 21: {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the gap while it exceeds 32 units by a step of 12000 raw units per ms (about 7.3
     * units at dt 40); in state 18 it creeps by 1638 per ms instead. Otherwise it snaps the player
     * 32 units below the rival, or the opponent 32 above, and at the range limit moves the rival
     * instead so the 32-unit gap holds.
     */
    private void alignToRival(long dt) {
        int step = Math.abs(this.position - this.rival.position);
        int speed = mulFixed(12000, (int) dt << 16);
        if (step - speed > 131072 << 4) {
            this.moveBy(speed, false);
            return;
        }
        if (this.state == 18) {
            this.moveBy(mulFixed(1638, (int) dt << 16), false);
            return;
        }
        if (this.playerControlled) {
            this.position = this.rival.position - (131072 << 4);
            if (this.position < this.minPos) {
                this.position = this.minPos;
                this.rival.position = this.position + (131072 << 4);
            }
        } else {
            this.position = this.rival.position + (131072 << 4);
            if (this.position > this.maxPos) {
                this.position = this.maxPos;
                this.rival.position = this.position - (131072 << 4);
            }
        }
    }

    public final int getOverlayFrame() {
        return this.overlay.frameIndex;
    }

    public final int getOverlayIndex() {
        return this.overlay.frame;
    }

    /**
     * A held car breaks free after 500 ms in state 19 by entering 20 and sending its holder to 21;
     * otherwise the bit starts the startup state 15 from any state in which a move could be
     * committed.
     */
    private void handleStartup() {
        if (this.state == 19 && this.elapsedMs > 500L) {
            this.setState(20);
            this.rival.setState(21);
        } else if (this.canStartRace()) {
            this.setState(15);
        }
    }

    /**
     * A commit (state 22) needs the same states as a move; when its clip ends, update gives a 5000
     * ms cooldown.
     */
    private void handleCommit() {
        if (this.canCommit()) {
            this.setState(22);
        }
    }

    public final boolean isCooldown() {
        return this.cooldown > 0;
    }

    /**
     * rpm × (1 / rpmLimit) in 16.16: rpm 40 of a limit of 80 gives about 32760, roughly 0.5.
     */
    public final int getRpmRatio() {
        return mulFixed(this.rpm, this.rpmScale);
    }

    /**
     * After 8000 ms of boost the car gets about 90 units of gauge and a 5000 ms cooldown, and
     * regeneration resumes.
     */
    private void endBoost() {
        if (this.boostTimer >= 8000L) {
            this.addGauge(12000L);
            this.cooldown = 5000;
            this.boosting = false;
        }
    }

    /**
     * Clears input bits, sequence, cooldown, boost and freeze but keeps gauge, rpm, stats and
     * state.
     */
    public final void resetState() {
        this.resetGearCycle();
        this.flags = 0;
        this.cooldown = 0;
        this.boosting = false;
        this.frozen = false;
    }

    /**
     * New round: clears distance and nudges, switches a normal-mode car in state 0, 2 or 3 to race
     * mode, returns to state 0 and adds 25000 ms of gauge, about 187 units, capped at gaugeMax.
     */
    public final void restartLap() {
        this.distance = 0;
        this.nudgeCount = 0;
        this.resetState();
        if (!this.raceMode) {
            this.tryEnterPit();
        }
        this.setState(0);
        this.addGauge(25000L);
    }

    /**
     * Full reset of the counters that restartLap keeps: distanceSub, hits, warnings and finished.
     */
    public final void resetAll() {
        this.distance = 0;
        this.distanceSub = 0;
        this.hitCount = 0;
        this.warnings = 0;
        this.finished = false;
        this.resetState();
    }

    /**
     * Releases a car from any hold state and returns an idle race-mode car to normal mode before
     * clearing the input and boost state.
     */
    public final void finishRace() {
        if (this.state == 19 || this.state == 18 || this.state == 21 || this.state == 20) {
            this.setState(0);
        } else if (this.state == 0 && this.raceMode) {
            this.tryExitPit();
        }
        this.resetState();
    }

    /**
     * The target is clamped to the car's range so isAtTarget can be reached exactly.
     */
    public final void setTarget(int target) {
        this.targetPos = target;
        if (this.targetPos < this.minPos) {
            this.targetPos = this.minPos;
        } else if (this.targetPos > this.maxPos) {
            this.targetPos = this.maxPos;
        }
        this.setState(4);
    }

    public final boolean isAtTarget() {
        return this.position == this.targetPos;
    }

    /**
     * Steps toward targetPos at 1638 raw units per ms (about 1 unit per 40 ms frame) and clamps
     * instead of overshooting. Each time the clip ends, clip 99 is restarted and raceMode turned
     * off.
     */
    private void moveToTarget(long dt) {
        if (!this.sprite.playing) {
            this.raceMode = false;
            this.sprite.play(99, true, true);
        }
        if (this.position < this.targetPos) {
            this.position += mulFixed(1638, (int) dt << 16);
            if (this.position > this.targetPos) {
                this.position = this.targetPos;
                return;
            }
        } else if (this.position > this.targetPos) {
            this.position -= mulFixed(1638, (int) dt << 16);
            if (this.position < this.targetPos) {
                this.position = this.targetPos;
            }
        }
    }

    public final boolean isDown() {
        return this.state == 10;
    }

    /**
     * The larger of distanceSub / massFloor and 0.4 per nudge (massScale is massFloor / 2.5); e.g.
     * 600 units of hits against a massFloor of 2400 give 0.25, but one nudge raises it to about
     * 0.4.
     */
    public final int getTimingScore() {
        int fromDistance = divFixed(this.distanceSub, this.massFloor);
        int fromHits = divFixed(mulFixed(this.massScale, this.nudgeCount << 16), this.massFloor);
        if (fromHits > fromDistance) {
            return fromHits;
        }
        return fromDistance;
    }

    /**
     * Computer decision step, run only once elapsed reaches delayFrames. Most paths end in
     * adjustTimer, but the early returns for a rival move in progress or for an early-phase lane
     * change skip it, so those retry on the next frame.
     */
    public final void updateAi(long dt) {
        this.elapsed = (int) ((long) this.elapsed + dt);
        if (this.elapsed < this.delayFrames) {
            return;
        }
        if (this.boosting) {
            this.tryOvertake();
        }
        // Every frame in which the rival is mid-move is spent here, reacting at most to it.
        if (this.isRivalStale()) {
            return;
        }
        // During one of this car's first six move rows it may continue the sequence or switch mode
        // (needs to fail thresholdB and pass thresholdA), once per distinct row.
        if (this.isEarlyPhase() && !this.rollChance(this.thresholdB) && this.rollChance(this.thresholdA) && this.lastTurn != this.trackIndex) {
            this.tryLaneChange();
            this.lastTurn = this.trackIndex;
            return;
        }
        if (this.rival.isStartup() && this.rollChance(this.thresholdC)) {
            this.handleBlock();
        }
        this.adjustTimer();
        // A boosting or evading rival (state 12) sends the AI to handleTraffic; otherwise a held
        // AI only tries to break free and any other state makes a normal decision.
        if (!this.rival.boosting && !this.rival.isBraking()) {
            if (this.state == 19) {
                this.tryBoostIdle();
                return;
            }
            this.decideAction(dt);
            return;
        }
        this.handleTraffic();
    }

    /**
     * Clears stale movement bits, commits when the rival has braked for over a second more than 90
     * units away, and otherwise picks between single moves (row 9 reach) and sequence or mode
     * changes (row 1 reach), closing in through flagRisk when out of reach.
     */
    private void decideAction(long dt) {
        this.checkSafety(11, 100);
        if (this.distanceTo(this.rival) > 90 && this.rival.state == 3 && this.rival.elapsedMs > 1000L && this.rollChance(this.thresholdA)) {
            this.flags |= 0x40;
            return;
        }
        if (this.rollChance(this.thresholdA)) {
            if (this.rollChance(this.thresholdB)) {
                if (!this.isWithinReach(9)) {
                    this.flagRisk(9);
                    return;
                }
                this.tryFallback();
                return;
            }
            if (!this.isWithinReach(1)) {
                this.flagRisk(1);
                return;
            }
            this.tryLaneChange();
        }
    }

    /**
     * Compares the threshold with BoxingCanvas.randomInRange(1, 100), so a higher threshold passes
     * more often; every call draws anew.
     */
    private boolean rollChance(int threshold) {
        return threshold >= BoxingCanvas.randomInRange(1, 100);
    }

    /**
     * Picks the single move matching the chosen lane, preferring the longer reach rows 11 and 10
     * on a thresholdA roll and otherwise rows 9 and 8; returns whether a move was requested.
     */
    private boolean tryFallback() {
        if (!this.isPreferredLane()) {
            if (this.rollChance(this.thresholdA) && this.isWithinReach(11)) {
                this.requestShift(4);
                return true;
            }
            if (this.isWithinReach(9)) {
                this.requestShift(2);
                return true;
            }
        } else {
            if (this.rollChance(this.thresholdA) && this.isWithinReach(10)) {
                this.requestShift(3);
                return true;
            }
            if (this.isWithinReach(8)) {
                this.requestShift(1);
                return true;
            }
        }
        return false;
    }

    /**
     * With thresholdC odds it matches the rival's current mode, otherwise it picks the opposite
     * one.
     */
    private boolean isPreferredLane() {
        if (this.rollChance(this.thresholdC)) {
            return this.rival.raceMode;
        }
        return !this.rival.raceMode;
    }

    /**
     * In reach, a car not yet in the chosen mode switches to it; a car already in that mode starts
     * a sequence move instead.
     */
    private boolean tryLaneChange() {
        if (!this.isPreferredLane()) {
            if (this.isWithinReach(1)) {
                if (!this.raceMode) {
                    this.tryEnterPit();
                } else {
                    this.requestShift(0);
                }
                return true;
            }
        } else if (this.isWithinReach(0)) {
            if (this.raceMode) {
                this.tryExitPit();
            } else {
                this.requestShift(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Two independent rolls: passing the first while out of reach accelerates; failing the second
     * with more than 12 units of room behind brakes.
     */
    private void flagRisk(int trackIndex) {
        if (this.rollChance(this.thresholdA) && !this.isWithinReach(trackIndex)) {
            this.flags |= 2;
        } else if (!this.rollChance(this.thresholdA) && this.getDistanceLeft() > 12) {
            this.flags |= 4;
        }
    }

    /**
     * Against a boosting or evading rival: approach when out of row 9 reach, or try a single move
     * when in reach.
     */
    private void handleTraffic() {
        this.checkSafety(9, 80);
        if (this.rollChance(this.thresholdA) && !this.isWithinReach(9)) {
            this.flags |= 2;
        } else if (this.isWithinReach(9) && this.rollChance(this.thresholdC)) {
            this.tryFallback();
        }
    }

    /**
     * Reacts to the rival's startup either by changing lane in reach or by braking when within 80
     * units.
     */
    private void handleBlock() {
        this.checkSafety(9, 80);
        if (this.rollChance(this.thresholdA) && this.isWithinReach(1)) {
            this.tryLaneChange();
        } else if (this.isRivalClose()) {
            this.flags |= 4;
        }
    }

    /**
     * Drops both movement bits (~6) once the row is in reach.
     */
    private void clearHazard(int trackIndex) {
        if (this.isWithinReach(trackIndex)) {
            this.flags &= 0xFFFFFFF9;
        }
    }

    /**
     * Column 4 plus, when column 7 is positive, column 7 × 100 × the forward frame span: column 4
     * 20, column 7 3276 and frames 2..6 give 20 + 19 = 39.
     */
    private int getThreshold(int trackIndex) {
        int bonus;
        int threshold = PngImageLoader.imageTransformConfigs[trackIndex][4];
        int start = PngImageLoader.imageTransformConfigs[trackIndex][8];
        int end = PngImageLoader.imageTransformConfigs[trackIndex][9];
        if ((bonus = PngImageLoader.imageTransformConfigs[trackIndex][7]) > 0) {
            threshold += mulFixed(bonus, 100 * (end - start) << 16) >> 16;
        }
        return threshold;
    }

    /**
     * Stops accelerating once in reach of the given row, and stops both movement bits when at
     * least limit units away or at an end of the range.
     */
    private void checkSafety(int cornerIndex, int limit) {
        if ((this.flags & 2) != 0) {
            this.clearHazard(cornerIndex);
        }
        if (this.distanceTo(this.rival) >= limit || this.isOnTrack()) {
            this.flags &= 0xFFFFFFF9;
        }
    }

    /**
     * While boosting, a startup is requested when in row 11 reach and a chanceC roll passes.
     */
    private void tryOvertake() {
        if (this.isWithinReach(11) && this.rollChance(this.chanceC)) {
            this.flags |= 0x20;
        }
    }

    /**
     * Returns false when the rival is not in a move. The first frame of each new rival move only
     * records its shiftCount; on later frames each passing thresholdC roll calls reactToRival,
     * except that for rows 8 to 11 before frame column 0 minus 2 it returns false so the normal
     * decisions run.
     */
    private boolean isRivalStale() {
        if (this.rival.state != 1) {
            return false;
        }
        if (this.rollChance(this.thresholdC) && this.lastSeenLap == this.rival.shiftCount) {
            if (this.rival.isMidPhase()) {
                int seg;
                if ((seg = PngImageLoader.imageTransformConfigs[this.rival.trackIndex][0] - 2) < 0) {
                    seg = 0;
                }
                if (this.rival.getSpriteIndex() < seg) {
                    return false;
                }
            }
            this.reactToRival();
            this.lastSeenLap = this.rival.shiftCount;
            return true;
        }
        this.lastSeenLap = this.rival.shiftCount;
        return true;
    }

    /**
     * Either matches the rival's lane by switching mode (thresholdA, then chanceA) or brakes on a
     * chanceB roll.
     */
    private void reactToRival() {
        if (this.rollChance(this.thresholdA)) {
            if (this.rollChance(this.chanceA)) {
                if (this.rival.isLeftLane()) {
                    this.tryEnterPit();
                } else if (!this.rival.isLeftLane()) {
                    this.tryExitPit();
                }
            }
        } else if (this.rollChance(this.chanceB)) {
            this.flags |= 4;
        }
    }

    public final boolean isBraking() {
        return this.state == 12;
    }

    /**
     * Breaks free from a hold after 500 ms with thresholdA and thresholdC both passing.
     */
    public final void tryBoostIdle() {
        if (this.rollChance(this.thresholdA) && this.rollChance(this.thresholdC) && this.elapsedMs > 500L) {
            this.flags |= 0x20;
        }
    }

    public final boolean isStartup() {
        return this.state == 15;
    }

    public final boolean isEarlyPhase() {
        return this.state == 1 && this.trackIndex >= 0 && this.trackIndex <= 5;
    }

    public final boolean isMidPhase() {
        return this.state == 1 && this.trackIndex >= 8 && this.trackIndex <= 11;
    }

    /**
     * Pushes elapsed back by delayFrames plus (1 − gearFactor) × a random 0..500; with gearFactor
     * 0.6 and a draw of 300 that is 400 + 120, so the next decision comes after 400 to 600 ms.
     */
    private void adjustTimer() {
        int gearGap = 65536 - this.gearFactor;
        int randomBonus = BoxingCanvas.randomInRange(0, 500) << 16;
        this.elapsed -= this.delayFrames + (mulFixed(gearGap, randomBonus) >> 16);
    }

    /**
     * Room behind the car in whole units, measured from minPos for the player and up to maxPos for
     * the opponent.
     */
    public final int getDistanceLeft() {
        if (this.playerControlled) {
            return this.position - this.minPos >> 16;
        }
        return this.maxPos - this.position >> 16;
    }

    /**
     * Per-clip offset for the hit and knockdown clips, with -100 for any other clip; the sign is
     * flipped for the opponent.
     */
    public final int getSpriteDelta() {
        int delta = 0;
        switch (this.sprite.frameIndex) {
            case 137: {
                delta = -2;
                break;
            }
            case 67: {
                delta = 5;
                break;
            }
            case 68: {
                delta = -2;
                break;
            }
            case 138: {
                delta = 1;
                break;
            }
            case 106: {
                delta = -10;
                break;
            }
            case 107: {
                delta = 4;
                break;
            }
            default: {
                delta = -100;
            }
        }
        if (this.playerControlled) {
            return delta;
        }
        return 0 - delta;
    }

    /**
     * Per-clip value for the same clips, -100 for any other, and not mirrored for the opponent.
     */
    public final int getSpriteOffset() {
        switch (this.sprite.frameIndex) {
            case 67: {
                return -20;
            }
            case 68: {
                return -58;
            }
            case 106: {
                return -66;
            }
            case 107: {
                return -20;
            }
            case 137: {
                return -58;
            }
            case 138: {
                return -21;
            }
        }
        return -100;
    }

    /**
     * Vibrates for five times the hit strength, capped at 1000, and plays the hit sound.
     */
    private void pushRate(int delta) {
        int rate = delta * 5;
        if (rate > 1000) {
            rate = 1000;
        }
        this.controller.vibrate2(rate);
        this.controller.playSound(1, 0);
    }

    /**
     * Back to normal mode in state 0; input bits, cooldown and boost are left as they are.
     */
    public final void reset() {
        this.raceMode = false;
        this.setState(0);
    }

    public final boolean isCrashing() {
        return this.state == 9;
    }
}
