/**
 * Steers car 1 and manages the objects that scroll past the two cars. updateTarget picks a target
 * point in trackX/trackY according to difficulty: straight at the last trackIds/colors entry, a
 * wandering point near the screen centre, or a detour from chooseDetour or chooseDetourWide. It
 * then slides that point sideways by carA steps until both the point and the straight path to it
 * are free. The detour helpers pick the farthest open position whose path from car 1 does not
 * cross an outline built from car 0's angle and placed at the target. updateSpawns keeps
 * objX/objY/objType as a compact list of score entries, drops those below the view and appends
 * spawn rows as bonusHP moves, binding some types to car slots 2 and up through slotObject.
 */
public final class BattleField
{
    public static int frameCounter = 0;
    public static int bonus2 = 0;
    public static int screenHeight = 220;
    /**
     * Computed once at class load, giving 220 - 28 = 192; later changes to screenHeight do not
     * update it.
     */
    public static int baseHeight = screenHeight - 28;
    public static int selectedIndex = -1;
    public static int cos;
    public static final short[] digitIconIds = {105, 106, 107, 109, 108};
    private static boolean drawTimer;
    private static int baseY;
    /**
     * Indices 0 and 1 are the two cars, with 1 steered by updateTarget; index k + 2 mirrors the
     * object held by slotObject[k]. Positions carry 8 fraction bits and are shifted right by 8
     * before the line tests.
     */
    private static int[] carX = new int[7];
    private static int[] carY = new int[7];
    private static boolean[] isVisible = new boolean[7];
    private static boolean[] rotateBonus = new boolean[7];
    private static int[] carSpeed = new int[7];
    private static int[] carAngle = new int[7];
    private static int[] carInsp = new int[7];
    private static int[] trackIds = new int[pathLength / 100];
    private static int[] colors = new int[pathLength / 100];
    private static int trackX;
    private static int trackY;
    /**
     * Per-car steps, summed for cars 0 and 1 in the detour helpers to judge whether they are
     * closing on the target.
     */
    private static int[] lastDx = new int[7];
    private static int[] lastDy = new int[7];
    public static int difficulty;
    public static int viewBottom;
    public static int viewTop;
    /**
     * True when the chosen target is the chased point itself rather than a detour or wander point.
     */
    private static boolean directTarget;
    /**
     * Flat x,y pairs of offsets from (centerX, baseY); pair i is detour candidate i.
     */
    private static int[] openPos;
    private static final byte[] carA;
    private static int[] spawnX;
    private static int[] spawnDist;
    private static int[] spawnType;
    /**
     * Slot k holds the obj index of the object bound to car k + 2, or -1 when free.
     */
    private static int[] slotObject;
    /**
     * Parallel arrays; only the first score entries are live, and updateSpawns keeps that count at
     * 30 or below.
     */
    private static int[] objX;
    private static int[] objY;
    private static int[] objType;
    private static int score;
    /**
     * Course position; when it drops below 0 it wraps by adding bricksCount.
     */
    private static int bonusHP;
    /**
     * Last value of bonusHP / 20 >> 8; spawning runs only when that value falls below it.
     */
    private static int score2;
    public static boolean spawnsDone;
    private static int curRow;
    private static int bricksCount;
    /**
     * Eight ints per angle sector, holding four x,y corners in order; edge q joins corner q to
     * corner q + 1.
     */
    private static int[] hitShape;
    private static int[] probeOffsets;
    private static int leftBound;
    private static int rightBound;
    private static int centerX;
    /**
     * Read by updateTarget at index cos / 8 % 255, so it needs at least 255 entries and a
     * non-negative cos.
     */
    public static byte[] scoreTable;

    // Picks the steering target (trackX, trackY) for the computer-controlled car,
    // then shifts it sideways by the carA steps until a free path is found.
    private static void updateTarget(int speed)
    {
        // Keeps trackY from before this call; it is handed to the detour helpers as the y paired
        // with leadCar.
        int nt = trackY;
        directTarget = false;
        int nx = trackIds[trackIds.length - 1];
        int ny = colors[colors.length - 1];
        // Passed on as _L; when it isn't -1, the detour helpers use it as an x coordinate.
        int leadCar = findSlot(carX[1], carY[1], 23, -1, 0, true);
        if (difficulty == 0)
        {
            // The else-if below reduces to _a_ alone, because (a || b) && (a || !b) is true
            // exactly when a is.
            boolean _a_ = withinArena(nx, ny);
            boolean _b_ = withinArena(carX[1], carY[1]);
            // Works out to (2 * baseY - 1333) >> 1, about 667 above baseY; with baseY 50000 it
            // gives 98667 >> 1 = 49333.
            int target_y = (baseY << 1) - 11333 + 10000 >> 1;
            if (carSpeed[1] > carSpeed[0] && carInsp[0] == 0)
            {
                trackX = nx;
                trackY = ny;
                directTarget = true;
            }
            else if (carInsp[0] == 0 && (_a_ || _b_) && (_a_ || !_b_))
            {
                trackX = nx;
                trackY = ny;
                directTarget = true;
            }
            else
            {
                trackX = centerX;
                trackY = target_y;
                // Distance is scaled by 1.5, counted in 4096 blocks with a minimum of 1, and 20 is
                // divided by it, so near targets get a large factor. Example: dx 5000 gives 7500
                // >> 12 = 1, so arrowDist1 is 20.
                int dx = Math.abs(nx - trackX) * 30 / 20;
                int dy = Math.abs(ny - trackY) * 30 / 20;
                int arrowSize1;
                if ((arrowSize1 = dx >> 12) <= 0)
                    arrowSize1 = 1;
                int arrowDist1 = 20 / arrowSize1;
                int arrowSize2;
                if ((arrowSize2 = dy >> 12) <= 0)
                    arrowSize2 = 1;
                int arrowDist2 = 20 / arrowSize2;
                // wave table: the second lookup is a quarter period ahead of the first
                byte arrowSpeed1 = scoreTable[cos / 8 % 255];
                byte arrowSpeed2 = scoreTable[(cos / 8 + 63) % 255];
                // A near axis (factor 10 or more, so block count 1 or 2) saturates its wave value
                // to ±63 and cancels the other axis; x is tested first, so x wins when both are
                // near.
                if (arrowDist1 >= 10)
                {
                    if (arrowSpeed1 < 0)
                        arrowSpeed1 = -63;
                    else
                        arrowSpeed1 = 63;
                    arrowDist2 = 0;
                }
                if (arrowDist2 >= 10)
                {
                    if (arrowSpeed2 < 0)
                        arrowSpeed2 = -63;
                    else
                        arrowSpeed2 = 63;
                    arrowDist1 = 0;
                }
                // The wave value is scaled by 8 * 20 / 30; with factor 20 and wave 63, (504 * 20 /
                // 30) = 336, so offsetX = 6720.
                int offsetX = arrowDist1 * ((arrowSpeed1 << 3) * 20 / 30);
                int offsetY = arrowDist2 * ((arrowSpeed2 << 3) * 20 / 30);
                trackX += offsetX;
                trackY += offsetY;
            }
        }
        else if (difficulty == 1)
        {
            chooseDetour(nx, ny, speed, leadCar, nt);
        }
        else if (difficulty == 3)
        {
            chooseDetour(nx, ny, speed, leadCar, nt);
            // Overrides the detour with the first type 8 or 42 object, in list order, lying below
            // the top of the view.
            for (int i = 0; i < score; i++)
            {
                if ((objType[i] == 8 || objType[i] == 42) && objY[i] > baseY - viewTop)
                {
                    trackX = objX[i];
                    trackY = objY[i];
                    break;
                }
            }
        }
        else if (difficulty == 2)
        {
            trackX = nx;
            trackY = ny;
            directTarget = true;
        }
        else if (difficulty == 4)
        {
            // Uses car 0's own position as the point to chase.
            chooseDetourWide(carX[0], carY[0], speed, leadCar, nt);
        }
        // pp is the base target. dir is -1 when car 0 is left of car 1, otherwise +1. Iteration no
        // tests the offset carA[no - 1]; for example, a carA value of 3 with dir -1 moves the
        // target 3 * 20 << 8 = 15360 left.
        int no = 0;
        int pp = trackX;
        int xDir = carX[0] < carX[1] ? 1 : 0;
        int dir = 1;
        if (xDir != 0)
            dir = -1;
        // -2 means no free target has been seen, -1 means pp itself was free, and any other value
        // is the carA index of the first free target whose path was blocked.
        int bestIndex = -2;
        // The slot found at car 1's own position is passed to every probe check below.
        int fSlot = findSlot(carX[1], carY[1], 23, -1, 0, false);
        do
        {
            int diffX = trackX - carX[1];
            int lessX = 1;
            if (diffX < 0)
                lessX = -1;
            boolean targetBlocked = false;
            boolean pathBlocked = false;
            int nextX = carX[1];
            boolean stop = false;
            // A target is usable when it lies 2304 inside both side bounds, within the vertical
            // view range, and findSlot reports nothing there (a result of -1 or less).
            if (trackX >= leftBound + 2304 && trackX <= rightBound - 2304 && trackY >= baseY - viewTop
                    && trackY <= baseY + viewBottom && findSlot(trackX, trackY, 23, -1, 0, false) <= -1)
            {
                if (bestIndex == -2)
                    bestIndex = no - 1;
            }
            else
            {
                targetBlocked = true;
            }
            if (!targetBlocked)
            {
                // walk from the car towards the target and check each probe point
                while (true)
                {
                    // Probes every 5120 from car 1 and stops on reaching or passing trackX. With
                    // car 1 at 0 and trackX 12000, it checks 5120 and 10240, then stops at 15360;
                    // a target closer than 5120 is accepted without any probe.
                    nextX += lessX * 5120;
                    if (lessX < 0)
                    {
                        if (nextX <= trackX)
                            stop = true;
                    }
                    else if (nextX >= trackX)
                        stop = true;
                    if (stop)
                        break;
                    if (trackX >= leftBound + 2304 && trackX <= rightBound - 2304 && trackY >= baseY - viewTop
                            && trackY <= baseY + viewBottom && findSlot(nextX, trackY, 23, fSlot, 0, false) <= -1)
                    {
                        continue;
                    }
                    pathBlocked = true;
                    stop = true;
                }
            }
            // The first candidate whose target and path are both free is kept.
            if (!targetBlocked && !pathBlocked)
                return;
            trackX = pp + (carA[no] * 20 << 8) * dir;
            no++;
        }
        while (no < carA.length);
        // If no candidate was fully clear, it falls back to the first free target even though its
        // path was blocked, or else to pp.
        if (bestIndex > -2)
        {
            if (bestIndex > -1)
            {
                trackX = pp + (carA[bestIndex] * 20 << 8) * dir;
                return;
            }
            trackX = pp;
            return;
        }
        trackX = pp;
    }

    /**
     * Chases (_tX, _tY) directly when car 1 is faster or the cars are closing. Otherwise it picks
     * the farthest open position that car 1 can reach without crossing the target outline. _scale
     * divides the closing sum, so it must not be zero.
     */
    private static void chooseDetour(int _tX, int _tY, int _scale, int _L, int _targetY)
    {
        if (carSpeed[1] > carSpeed[0] && carInsp[0] == 0)
        {
            trackX = _tX;
            trackY = _tY;
            directTarget = true;
            return;
        }
        // While carInsp[0] is nonzero there is no chase: the target is (_L, _targetY) when _L
        // isn't -1, else the screen centre at baseY, and directTarget stays false.
        if (carInsp[0] != 0)
        {
            trackX = centerX;
            trackY = baseY;
            if (_L != -1)
            {
                trackX = _L;
                trackY = _targetY;
                return;
            }
        }
        else
        {
            // Manhattan distance, used only for the final push at the end.
            int _dist = Math.abs(carX[1] - _tX) + Math.abs(carY[1] - _tY);
            boolean _closing = false;
            int _vecX;
            // On each axis, both cars' last steps are summed and signed toward the target.
            if (_tX > carX[1])
                _vecX = lastDx[1] + lastDx[0];
            else
                _vecX = -lastDx[1] - lastDx[0];
            int _vecY;
            if (_tY > carY[1])
                _vecY = lastDy[1] + lastDy[0];
            else
                _vecY = -lastDy[1] - lastDy[0];
            // Integer division, so the sum must reach _scale to count. A sum of 150 with _scale
            // 100 gives 1 and counts as closing; with _scale 200 it gives 0 and does not.
            if ((_vecX + _vecY) / _scale > 0)
                _closing = true;
            if (_closing)
            {
                trackX = _tX;
                trackY = _tY;
                directTarget = true;
                return;
            }
            int _maxPDist = 0;
            int _px = 0;
            int _py = 0;
            // _pointN, from car 0's angle, selects the outline's frame parameters; _lN, from car
            // 1's angle, goes to fillProjection before the scan.
            int _pointN = valueForAngle(GameMenu.carTurn, carAngle[0] >> 8);
            int _lN = valueForAngle(GameMenu.carTurn, carAngle[1] >> 8);
            fillProjection(carX[1], carY[1], carAngle[1], _lN, true);
            boolean _found = false;
            int _vN = -1;
            // take the farthest open position whose path does not cross the target car's outline
            for (int i = 0; i < openPos.length >> 1; i++)
            {
                int _pX = centerX + openPos[i << 1];
                int _pY = baseY + openPos[(i << 1) + 1];
                int _pDX = _tX - _pX >> 8;
                int _pDY = _tY - _pY >> 8;
                int _pDist;
                // Only candidates farther than the best so far are tested, using squared distance
                // after dropping the 8 fraction bits. The result is therefore the farthest clear
                // candidate, and a candidate at distance 0 is never chosen.
                if ((_pDist = _pDX * _pDX + _pDY * _pDY) > _maxPDist)
                {
                    // The outline uses the sector for car 0's angle. Its corners are scaled by
                    // _t1/_t2 as percentages, shifted by _t3/_t4 and placed at the target; for
                    // example, a corner of 40 with _t1 50 gives 20 - _t3.
                    int z = angleToSector(carAngle[0] >> 8);
                    int _t1 = SpriteInfo.frameParam(_pointN, 0);
                    int _t2 = SpriteInfo.frameParam(_pointN, 1);
                    int _t3 = SpriteInfo.frameParam(_pointN, 2);
                    int _t4 = SpriteInfo.frameParam(_pointN, 3);
                    int zx = z * 8;
                    boolean _col_L = false;
                    for (int j = 0; j < 4; j++)
                    {
                        for (int q = 0; q < 4; q++)
                        {
                            int xB = q * 2 + zx;
                            int xAdd = 0;
                            // For q == 3 the end corner index is xB + 2 - 8 = zx, which wraps back
                            // to corner 0 and closes the outline.
                            if (q == 3)
                                xAdd -= 8;
                            // Tests the segment running from car 1 plus probe j to the candidate
                            // plus probe j; any crossing rejects the candidate.
                            if (_col_L = linesIntersect(hitShape[xB] * _t1 / 100 - _t3 + (_tX >> 8),
                                    hitShape[xB + 1] * _t2 / 100 - _t4 + (_tY >> 8),
                                    hitShape[xB + 2 + xAdd] * _t1 / 100 - _t3 + (_tX >> 8),
                                    hitShape[xB + 3 + xAdd] * _t2 / 100 - _t4 + (_tY >> 8),
                                    (probeOffsets[j << 1] >> 8) + (carX[1] >> 8),
                                    (probeOffsets[(j << 1) + 1] >> 8) + (carY[1] >> 8),
                                    (probeOffsets[j << 1] >> 8) + (_pX >> 8),
                                    (probeOffsets[(j << 1) + 1] >> 8) + (_pY >> 8), false))
                            {
                                break;
                            }
                        }
                        if (_col_L)
                            break;
                    }
                    if (!_col_L)
                    {
                        _maxPDist = _pDist;
                        _px = _pX;
                        _py = _pY;
                        _found = true;
                        _vN = i;
                    }
                }
            }
            if (_found)
            {
                trackX = _px;
                trackY = _py;
            }
            else
            {
                trackX = _tX;
                trackY = _tY;
                directTarget = true;
            }
            // Candidates 5 to 7 chosen within 20480 (80 units) move the target down by 32768 (128
            // units).
            if ((_vN == 5 || _vN == 6 || _vN == 7) && _dist < 20480)
                trackY += 32768;
        }
    }

    /**
     * Works like chooseDetour, with two changes. The closing test adds a wall term, and two
     * screen-centre candidates are tried first; once one of them is clear, it wins over any
     * farther open position.
     */
    private static void chooseDetourWide(int _tX, int _tY, int _scale, int _L, int _targetY)
    {
        if (carSpeed[1] > carSpeed[0] && carInsp[0] == 0)
        {
            trackX = _tX;
            trackY = _tY;
            directTarget = true;
            return;
        }
        if (carInsp[0] != 0)
        {
            trackX = centerX;
            trackY = baseY;
            if (_L != -1)
            {
                trackX = _L;
                trackY = _targetY;
                return;
            }
        }
        else
        {
            int _dist = Math.abs(carX[1] - _tX) + Math.abs(carY[1] - _tY);
            boolean _closing = false;
            int _vecX;
            if (_tX > carX[1])
                _vecX = lastDx[1] + lastDx[0];
            else
                _vecX = -lastDx[1] - lastDx[0];
            int _vecY;
            if (_tY > carY[1])
                _vecY = lastDy[1] + lastDy[0];
            else
                _vecY = -lastDy[1] - lastDy[0];
            int _approach = (_vecX + _vecY) / _scale;
            int p1 = _tX - leftBound;
            int p2 = carX[1] - leftBound;
            int p3 = rightBound - _tX;
            int p4 = rightBound - carX[1];
            // w1 is the target's distance to its nearer side wall and w2 is car 1's. With w1 2560
            // and w2 7680, the test below adds (5120 * 30 / 20) >> 8 = 30 to _approach.
            int w1;
            if (p1 < p3)
                w1 = p1;
            else
                w1 = p3;
            int w2;
            if (p2 < p4)
                w2 = p2;
            else
                w2 = p4;
            // also counts how much closer to the side walls the target is than the car
            if (_approach + ((w2 - w1) * 30 / 20 >> 8) > 0)
                _closing = true;
            if (_closing)
            {
                trackX = _tX;
                trackY = _tY;
                directTarget = true;
                return;
            }
            int _maxPDist = 0;
            int _px = 0;
            int _py = 0;
            // -666 marks that no centre candidate was accepted.
            int _gapX = -666;
            int _gapY = -666;
            int _pointN = valueForAngle(GameMenu.carTurn, carAngle[0] >> 8);
            int _lN = valueForAngle(GameMenu.carTurn, carAngle[1] >> 8);
            fillProjection(carX[1], carY[1], carAngle[1], _lN, true);
            boolean _found = false;
            int _vN = -1;
            // the first two candidates lie above and below the centre of the screen
            for (int i = 0; i < (openPos.length >> 1) + 2; i++)
            {
                int _pX;
                int _pY;
                // With screenHeight 220, the centre candidates sit 28160 - 8192 = 19968 above and
                // below baseY.
                if (i == 0)
                {
                    _pX = centerX;
                    _pY = baseY + (-(screenHeight << 7) + 8192);
                }
                else if (i == 1)
                {
                    _pX = centerX;
                    _pY = baseY + ((screenHeight << 7) - 8192);
                }
                else
                {
                    // Pair i - 2 is used here, so _vN also counts the two centre candidates.
                    _pX = centerX + openPos[i - 2 << 1];
                    _pY = baseY + openPos[(i - 2 << 1) + 1];
                }
                int _pDX = _tX - _pX >> 8;
                int _pDY = _tY - _pY >> 8;
                int _pDist;
                if ((_pDist = _pDX * _pDX + _pDY * _pDY) > _maxPDist)
                {
                    int z = angleToSector(carAngle[0] >> 8);
                    int _t1 = SpriteInfo.frameParam(_pointN, 0);
                    int _t2 = SpriteInfo.frameParam(_pointN, 1);
                    int _t3 = SpriteInfo.frameParam(_pointN, 2);
                    int _t4 = SpriteInfo.frameParam(_pointN, 3);
                    int zx = z * 8;
                    boolean _col_L = false;
                    for (int j = 0; j < 4; j++)
                    {
                        for (int q = 0; q < 4; q++)
                        {
                            int xB = q * 2 + zx;
                            int xAdd = 0;
                            if (q == 3)
                                xAdd -= 8;
                            if (_col_L = linesIntersect(hitShape[xB] * _t1 / 100 - _t3 + (_tX >> 8),
                                    hitShape[xB + 1] * _t2 / 100 - _t4 + (_tY >> 8),
                                    hitShape[xB + 2 + xAdd] * _t1 / 100 - _t3 + (_tX >> 8),
                                    hitShape[xB + 3 + xAdd] * _t2 / 100 - _t4 + (_tY >> 8),
                                    (probeOffsets[j << 1] >> 8) + (carX[1] >> 8),
                                    (probeOffsets[(j << 1) + 1] >> 8) + (carY[1] >> 8),
                                    (probeOffsets[j << 1] >> 8) + (_pX >> 8),
                                    (probeOffsets[(j << 1) + 1] >> 8) + (_pY >> 8), false))
                            {
                                break;
                            }
                        }
                        if (_col_L)
                            break;
                    }
                    if (!_col_L)
                    {
                        _maxPDist = _pDist;
                        _px = _pX;
                        _py = _pY;
                        _found = true;
                        _vN = i;
                        // A centre candidate accepted later overwrites one accepted earlier.
                        if (i < 2)
                        {
                            _gapX = _pX;
                            _gapY = _pY;
                        }
                    }
                }
            }
            if (_found)
            {
                trackX = _px;
                trackY = _py;
                // A clear centre candidate replaces whatever farther open position was chosen.
                if (_gapX != -666 && _gapY != -666)
                {
                    trackX = _gapX;
                    trackY = _gapY;
                }
            }
            else
            {
                trackX = _tX;
                trackY = _tY;
                directTarget = true;
            }
            if ((_vN == 5 || _vN == 6 || _vN == 7) && _dist < 20480)
                trackY += 32768;
        }
    }

    // Removes objects that scrolled below the view and spawns new ones from the spawn list.
    // Objects of type 8, 42 and 27 also occupy a car slot (slot k is car k + 2).
    private static void updateSpawns(int acc)
    {
        // Sets both how far the spawn limit trails bonusHP and the extra height above the view at
        // which rows are placed.
        int fake = 84480;
        // Wrapping restarts the rows and resets score2, so the jump itself does not trigger
        // spawning.
        if (bonusHP < 0)
        {
            bonusHP += bricksCount;
            curRow = 0;
            score2 = bonusHP / 20 >> 8;
        }
        for (int i = 0; i < score; i++)
        {
            if (objY[i] > baseY + viewBottom)
            {
                if (objType[i] == 8 || objType[i] == 42 || objType[i] == 27)
                {
                    for (int k = 0; k < slotObject.length; k++)
                    {
                        if (slotObject[k] == i)
                        {
                            slotObject[k] = -1;
                            break;
                        }
                    }
                }
                // The last entry is removed by shrinking the count.
                if (i == score - 1)
                {
                    score--;
                }
                else
                {
                    // move the last object into the freed place
                    if (objType[score - 1] == 8 || objType[score - 1] == 42 || objType[score - 1] == 27)
                    {
                        for (int k = 0; k < slotObject.length; k++)
                        {
                            if (slotObject[k] == score - 1)
                            {
                                slotObject[k] = i;
                                break;
                            }
                        }
                    }
                    // The moved entry is rechecked by stepping i back.
                    objX[i] = objX[score - 1];
                    objY[i] = objY[score - 1];
                    objType[i] = objType[score - 1];
                    score--;
                    i--;
                }
            }
            else if (objType[i] == 7 && objY[i] >= baseY - viewTop - (viewTop >> 1))
            {
                // Type 7 objects near or in the view rise by 70 * acc * 2 / 3 per call; acc 3
                // moves them up 140.
                objY[i] -= 70 * acc * 20 / 30;
            }
        }
        int sco;
        // Counts 5120-unit blocks; bonusHP 10240 gives index 2. Rows are checked only when this
        // index decreases.
        if ((sco = bonusHP / 20 >> 8) < score2)
        {
            score2 = sco;
            // The limit has wrapped back, so the rows start over.
            if (bonusHP - fake <= 0 && spawnsDone)
            {
                spawnsDone = false;
                curRow = 0;
            }
            if (spawnsDone)
                return;
            // A limit of zero or less wraps by adding bricksCount.
            int limit = bonusHP - fake > 0 ? bonusHP - fake : bonusHP - fake + bricksCount;
            // Rows are taken in array order, and the loop stops at the first row at or below the
            // limit, so later rows wait even if they would qualify.
            while (spawnDist[curRow] > limit)
            {
                // Returning here leaves curRow unchanged, so the same row is retried on a later
                // call.
                if (score >= 30)
                    return;
                boolean valid = true;
                // A slot-type row is skipped when any slot entry equals curRow.
                if (spawnType[curRow] == 8 || spawnType[curRow] == 42 || spawnType[curRow] == 27)
                {
                    for (int k = 0; k < slotObject.length; k++)
                    {
                        if (slotObject[k] == curRow)
                        {
                            valid = false;
                            break;
                        }
                    }
                }
                if (valid)
                {
                    objX[score] = spawnX[curRow];
                    objType[score] = spawnType[curRow];
                    // The object is placed above the view by a screen height plus fake, then
                    // lowered by how far its distance exceeds the limit. With screenHeight 220 and
                    // an excess of 1000, that is baseY - 56320 - 84480 + 1000.
                    objY[score] = baseY - (screenHeight << 8) - fake + (spawnDist[curRow] - limit);
                    if (objType[score] == 8 || objType[score] == 42 || objType[score] == 27)
                    {
                        int k = 0;
                        while (true)
                        {
                            // When no slot is free, score is not advanced, so this entry is
                            // overwritten by the next spawn.
                            if (k >= slotObject.length)
                                break;
                            if (slotObject[k] == -1)
                            {
                                slotObject[k] = score;
                                resetSlot(k + 2);
                                carX[k + 2] = objX[score];
                                carY[k + 2] = objY[score];
                                // Type 27 is shown without rotation, type 8 is hidden, and type 42
                                // is hidden and rotating.
                                if (objType[score] != 8 && objType[score] != 42)
                                {
                                    isVisible[k + 2] = true;
                                    rotateBonus[k + 2] = false;
                                }
                                else
                                {
                                    isVisible[k + 2] = false;
                                    if (objType[score] == 8)
                                        rotateBonus[k + 2] = false;
                                    else
                                        rotateBonus[k + 2] = true;
                                }
                                score++;
                                break;
                            }
                            k++;
                        }
                    }
                    else
                    {
                        score++;
                    }
                }
                // After the last row nothing spawns until bonusHP - fake reaches zero or less.
                if (curRow + 1 >= spawnType.length)
                {
                    spawnsDone = true;
                    return;
                }
                curRow++;
            }
        }
    }
}
