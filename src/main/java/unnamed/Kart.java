package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A racing kart. Both the player and all AI opponents are represented by
 * Kart instances, which handle their own physics, steering, AI navigation,
 * item use and orientation.
 *
 * <p>Karts can also replay short <b>short[] scripts</b> whose opcodes are
 * interpreted by {@link #runScript(GameField)}.
 *
 * <p>The 16 headings (0–15) use the precomputed {@code cosTable}/{@code sinTable}.
 */
public final class Kart {

    /** Cosine of each of the 16 headings (22.5° steps), scaled by 256. */
    public static final int[] cosTable = {256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237};

    /** Sine of each of the 16 headings, scaled by 256. */
    public static final int[] sinTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};

    /** Friction of each tile type. */
    public static byte[] tileWeight;

    /** Handling class of each character; shifts the AI's racing line. */
    public static final int[] handlingClass = {2, 2, 5, 4, 5, 3};
    public static final int[] weightTable = {2, 3, 5, 4, 4, 3};

    /** Item weights for each race place, used when an AI kart rolls an item. */
    private static final int[][] itemWeights = {{10, 3, 0, 3}, {7, 7, 0, 2}, {6, 8, 0, 2}, {4, 9, 0, 3}, {2, 9, 2, 3},
            {2, 8, 3, 3}};

    /**
     * Per-heading pixel offset, within the kart frame, of the 12×12 shield overlay; also the item
     * launch point.
     */
    public static byte[] spriteOffsetX;

    public static byte[] spriteOffsetY;

    /**
     * Per-character engine constants indexed by characterId: base thrust and drag, and how much
     * each finalBoost step adds to them in update.
     */
    private static final int[] accelTable = {0xbe, 0xc3, 0xe6, 0xd7, 0xdc, 0xd2};
    private static final int[] dragTable = {-50, -80, -200, -150, -180, -140};
    private static final int[] accelBoostTable = {10, 11, 8, 9, 9, 10};
    private static final int[] dragBoostTable = {3, 3, 6, 4, 5, 4};
    private static final int[] baseBoostTable = {1, 1, 1, 1, 1, 1};

    /**
     * Pixel offsets of the four points around the kart whose tiles add
     * friction, read as (y, x) pairs from the end of the array.
     */
    public static final byte[] neighbourOffsets = {-9, -9, -9, 9, 9, 9, 9, -9};
    /**
     * Direction vectors per heading, filled by the static block.
     */
    public static final int[] shortDirX = new int[16];
    public static final int[] shortDirY = new int[16];
    public static final int[] longDirX = new int[16];
    public static final int[] longDirY = new int[16];

    /**
     * X offsets (scaled by 256) of the ten projectiles spread in a circle by
     * the scatter item.
     */
    private static final int[] ringX = {44, 184, 254, 226, 112, -44, -184, -254, -226, -112};

    /**
     * Y offsets matching ringX.
     */
    private static final int[] ringY = {-252, -178, -36, 120, 230, 252, 178, 36, -120, -230};

    /** Number of track segments in the current track. */
    public static int segmentCount;

    /**
     * Gate ends A and B and the edge normals of each segment, shared with GameField.
     */
    private static int[] edgeAx;
    private static int[] edgeAy;
    private static int[] edgeBx;
    private static int[] edgeBy;
    private static int[] edgeNxA;
    private static int[] edgeNyA;
    private static int[] edgeNxB;
    private static int[] edgeNyB;
    private static byte[] gateAim;

    private static int[] segmentLength;
    public int controlType;
    public int characterId;
    private int accel;
    private int dragRate;
    public int prevX;
    public int prevY;
    public int posX;
    public int posY;
    public int heading;
    public int prevVelX;
    public int prevVelY;
    public int velX;
    public int velY;
    /**
     * Thrust for the next update: accel, 0, or -90 for reverse.
     */
    private int thrust;
    private int brakeForce;
    private int steerDir;
    private int steerCount;
    public int speed;
    public int peakSpeed;
    public int spinRate;
    public int slideAccum;
    public int cameraLeadX;
    public int cameraLeadY;
    public int targetX;
    public int targetY;
    public int toTargetX;
    public int toTargetY;
    public int lapProgress;
    public int segment;
    public int segmentOffset;
    public int lapCount;
    public boolean skipCheckpoint;
    public int cupPoints;
    public int rank;
    public int racePoints;
    public boolean finished;
    public int raceTime;
    public int totalTime;
    public int place;
    public int placeFrames;
    /**
     * Place waiting to be accepted by setPlace, and the calls it still needs.
     */
    private int placeCandidate;
    private int placeHold;
    public int standing;
    public int wallSide;
    public int boostTimer;
    public int spinTimer;
    public int sortKey;
    public int slipstream;
    public int itemState;
    public int itemTimer;
    public int shieldTimer;
    private Kart partner;
    public Unit heldItem;
    public boolean itemReady;
    public boolean useItemFlag;
    /**
     * Running sum of itemTimer - 7 over every firing.
     */
    private int itemCharge;

    private Unit searchTarget;
    private boolean shouldSearch;
    private boolean cornerDrift;
    private int tick;

    // --- Event script machinery --------------------------------------------
    // Scripts are short[] arrays of opcodes and their operands.
    // runScript() dispatches on the current value; scriptPos advances through the
    // script; scriptDone tells that the script has finished.
    public static Image[] kartImages;
    public static Image shieldImage;

    private int scriptPos;
    private short[] script;

    private boolean scriptDone;

    static {
        int idx = 16;
        while (--idx >= 0) {
            // shortDir is a 192-long vector along each heading and longDir a 256-long one. Heading
            // 0 points up, so y is negated; heading 4 gives shortDir (192, 0).
            shortDirX[idx] = (192 * sinTable[idx]) >> 8;
            shortDirY[idx] = -(192 * cosTable[idx]) >> 8;
            longDirX[idx] = (256 * sinTable[idx]) >> 8;
            longDirY[idx] = -(256 * cosTable[idx]) >> 8;
        }
        // These keep the GameField arrays present at class initialisation. Later changes to their
        // contents are seen here, but later reassignment of the GameField fields is not.
        edgeAx = GameField.checkpointX;
        edgeAy = GameField.checkpointY;
        edgeBx = GameField.checkpointX2;
        edgeBy = GameField.checkpointY2;
        edgeNxA = GameField.dirX;
        edgeNyA = GameField.dirY;
        edgeNxB = GameField.dirX2;
        edgeNyB = GameField.dirY2;
        gateAim = GameField.gateAim;
        segmentLength = GameField.segmentLength;
    }

    public Kart(int characterId) {
        this.characterId = characterId;
    }

    /**
     * Resets the kart to the pre-race state and recomputes derived physics
     * constants such as {@link #peakSpeed}.
     *
     * @param startX    world X position.
     * @param startY    world Y position.
     * @param startHeading initial heading (0–15).
     */
    public final void reset(int startX, int startY, int startHeading) {
        prevX = posX = startX;
        prevY = posY = startY;
        heading = startHeading;
        velY = velX = prevVelY = prevVelX = 0;
        slideAccum = spinRate = speed = 0;
        cameraLeadX = cameraLeadY = 0;
        thrust = brakeForce = 0;
        steerDir = 1;
        steerCount = 3;
        lapProgress = 0;
        // Starting in the last segment with lapCount -1 makes the first crossing of the start gate
        // enter segment 0 and raise lapCount to 0.
        segment = segmentCount - 1;
        segmentOffset = 0;
        lapCount = -1;
        skipCheckpoint = false;
        racePoints = 0;
        finished = false;
        placeFrames = 0;
        placeHold = 4;
        place = placeCandidate = this.rank;
        wallSide = -1;
        spinTimer = boostTimer = 0;
        sortKey = -1;
        slipstream = -1;
        partner = null;
        itemState = 0;
        shieldTimer = itemTimer = 0;
        heldItem = null;
        useItemFlag = false;
        itemReady = false;
        itemCharge = 0;
        searchTarget = null;
        shouldSearch = false;
        cornerDrift = false;
        // Derive characteristics from the kart type:
        // - accel rate and drag rate
        accel = accelTable[this.characterId];

        dragRate = dragTable[this.characterId];
        // Simulate the physics curve to find the natural terminal speed.
        peakSpeed = 0;
        int v = 0;
        // Steps the same thrust and drag model as update, with forces scaled by 4096, from rest
        // until one more frame no longer raises the speed. For characterId 0 the first step gives
        // 11 (190 >> 4); the second adds 11 and (-50 * 11) >> 12 = -1, giving 21. Drag grows with
        // the square of the speed, so the loop ends. Only the base table values are used, so
        // rubber-banding in update never changes peakSpeed.
        for (; ; ) {
            int drag = (-36 * (v >> 4) + dragRate) * v;
            if ((v += (accel >> 4) + (drag >> 12)) <= peakSpeed)
                break;
            peakSpeed = v;
        }
    }

    /**
     * Reports this kart's current race place. A new place must be reported
     * repeatedly before it is accepted.
     *
     * @param place position in the race (0 = first).
     */
    public final void setPlace(int place) {

        // A new place is accepted only after five consecutive calls with it. The first call makes
        // it the candidate with placeHold 4, and four more count placeHold down to 0. Reporting the
        // current place again discards any candidate.
        if (place == this.place) {
            placeCandidate = this.place;
            placeHold = 4;
            return;
        }
        if (place == this.placeCandidate) {
            if (--placeHold <= 0) {
                placeFrames = 0;
                this.place = place;
            }
            return;
        }
        if (place != this.placeCandidate) {
            placeCandidate = place;
            placeHold = 4;
        }
    }

    /**
     * Applies a steering input. The kart turns one heading step once the same
     * input has been held for three calls. While reversing the input is
     * mirrored; while boosting it is ignored.
     *
     * @param dir 0 = turn to a lower heading, 1 = straight, 2 = turn to a higher heading.
     */
    public final void steer(int dir) {
        if (boostTimer > 0) {
            dir = 1;
        } else if (thrust == -90) {
            dir = 2 - dir;
        }
        // Changing the input restarts the count, so the first turn comes on the third call in a
        // row and then on every third call while the input is held.
        if (dir != steerDir) {
            steerCount = 3;
            steerDir = dir;
        }
        if (steerDir == 1)
            return;
        if (--steerCount > 0) {
            return;
        }
        steerCount = 3;
        turn(dir);
    }

    /**
     * Rotates the kart one heading step (22.5°) and, unless it is boosting,
     * rotates its velocity vector to match.
     *
     * @param dir 0 = decrease the heading, otherwise increase it.
     */
    private void turn(int dir) {
        int nx;
        int ny;
        if (dir == 0) {
            --heading;
            // 237 and 98 are about cos and sin of 22.5°, scaled by 256 like cosTable[1] and
            // sinTable[1].
            nx = ((velX * 237) + (velY * 98)) >> 8;
            ny = ((velY * 237) - (velX * 97)) >> 8;
        } else {
            ++heading;
            nx = ((velX * 237) - (velY * 97)) >> 8;
            ny = ((velY * 237) + (velX * 98)) >> 8;
        }
        // While boosting only the heading turns; the velocity keeps its direction.
        if (boostTimer == 0) {
            velX = nx;
            velY = ny;
        }
        if (heading < 0)
            heading = 15;
        if (heading >= 16)
            heading = 0;
    }

    /**
     * Signals that the accelerate button is held. The {@link #update} call
     * will apply forward thrust on the next frame.
     */
    public final void accelerate() {
        thrust = accel;
        brakeForce = 0;
    }

    /**
     * Applies brake thrust. A player-controlled kart that is accelerating just
     * stops accelerating first.
     */
    public final void brake() {
        // AI karts, and a player who is not accelerating (thrust 0 or reversing), brake at once.
        if (controlType != 0 || thrust <= 0) {
            brakeForce = -450;
            checkStuck();
            return;
        }
        thrust = 0;
    }


    /**
     * Detects when braking has stopped the kart's forward motion; the brake is
     * then released and a player-controlled kart switches to reverse thrust.
     */
    private void checkStuck() {
        // Both hold when neither velocity component points along the forward vector (sin, -cos),
        // i.e. braking has cancelled forward motion. A zero component counts as stopped.
        boolean xOk = (velX >= 0 && sinTable[heading] <= 0) || (velX <= 0 && sinTable[heading] >= 0);
        boolean yOk = (velY >= 0 && cosTable[heading] >= 0) || (velY <= 0 && cosTable[heading] <= 0);
        if (xOk && yOk) {
            if (controlType == 0)
                thrust = -90;
            brakeForce = 0;
        }
    }


    /**
     * Per-frame update. Handles:
     * <ul>
     *   <li>Segment and lap tracking.</li>
     *   <li>AI navigation towards a target point on the track.</li>
     *   <li>AI item usage and rubber-banding.</li>
     *   <li>Tile friction and physics integration (velocity, position).</li>
     * </ul>
     *
     * @param race the current game state (used for event dispatch, item
     *             queries, and lap timing).
     */
    public final void update(GameField race) {
        boolean segmentCrossed = false;

        // Segment tracking: detect entering the next segment or falling back
        // into the previous one; a lap is counted on entering segment 0.
        if (checkSegment(false)) {
            // Entered the next segment
            if (segment == 0) {
                ++lapCount;
                // Backing over the start gate set skipCheckpoint and took a lap off; crossing
                // forward again restores the lap without reporting it to lapCrossed a second time.
                if (skipCheckpoint) {
                    skipCheckpoint = false;
                } else if (!finished) {
                    race.lapCrossed(this, lapCount);
                }
            } else if (segment == 1) {
                // Apart from cycleItem this is the only place itemReady is set, so fireItem does
                // nothing until the kart has entered segment 1.
                itemReady = true;
            }
            // itemTimer, placeFrames and lapProgress count forward gates crossed; a backward
            // crossing lowers only lapProgress.
            ++itemTimer;
            ++placeFrames;
            ++lapProgress;
            segmentCrossed = true;
        } else if (checkSegment(true)) {
            // Went back one segment (wrong way)
            if (segment == segmentCount - 1 && !skipCheckpoint) {
                skipCheckpoint = true;
                --lapCount;
            }
            --lapProgress;
            segmentCrossed = true;
        }

        int gateAX = edgeAx[segment];
        int gateAY = edgeAy[segment];
        int gateBX = edgeBx[segment];
        int gateBY = edgeBy[segment];

        int nextSeg = segment + 1;
        if (nextSeg >= segmentCount) {
            nextSeg = 0;
        }
        int nextAX = edgeAx[nextSeg];
        int nextAY = edgeAy[nextSeg];
        int nextBX = edgeBx[nextSeg];
        int nextBY = edgeBy[nextSeg];

        int frac = segmentFraction(nextSeg);

        // Aim point on the next gate, frac/256 of the way from edge A to edge B.
        int ptX = (nextAX + (((nextBX - nextAX) * frac) >> 8));
        int ptY = (nextAY + (((nextBY - nextAY) * frac) >> 8));
        // + binds tighter than >>, so this is the gate midpoint.
        int midX = nextBX + nextAX >> 1;
        int midY = nextBY + nextAY >> 1;
        int dx = posX - midX;
        int dy = posY - midY;
        // How far into the current segment the kart is: with a length of 400 and 150 left to the
        // next gate's centre, this is 250.
        segmentOffset = (segmentLength[segment] - GameField.approxDistance(dx, dy));
        // Gate normals of the current segment
        int normAX = edgeNxA[segment];
        int normAY = edgeNyA[segment];
        int normBX = edgeNxB[segment];
        int normBY = edgeNyB[segment];

        int dAX = posX - gateAX;
        int dAY = posY - gateAY;
        int dBX = posX - nextBX;
        int dBY = posY - nextBY;
        // --- AI NAVIGATION ---
        if (controlType == 1) {
            int cos = cosTable[heading];
            int sin = sinTable[heading];
            int coastLimit = 0;
            boolean recovering = false;
            boolean hasTarget = false;
            if (cornerDrift) {
                int fracC = segmentFraction(segment);
                int cmpX = (gateAX + ((gateBX - gateAX) * fracC >> 8));
                int cmpY = (gateAY + ((gateBY - gateAY) * fracC >> 8));
                int lenC = segmentLength[segment];
                // aim back along the segment
                targetX = (cmpX + ((ptX - cmpX) * segmentOffset / lenC));
                targetY = (cmpY + ((ptY - cmpY) * segmentOffset / lenC));
                hasTarget = segmentCrossed = true;
                recovering = true;
            }
            if (recovering == false && slipstream >= 0) {
                targetX = ptX;
                targetY = ptY;
                hasTarget = true;
            }
            if (hasTarget == false || cornerDrift) {
                int crossA;
                int crossB;

                // A negative cross product means the kart is outside the A or B side of the
                // corridor. It then aims straight at the next gate with a 45° coasting angle.
                if ((crossA = (dAY * normAX) - (dAX * normAY)) < 0 && hasTarget == false) {
                    targetX = ptX;
                    targetY = ptY;
                    segmentCrossed = true;
                    coastLimit = cosTable[2];
                    hasTarget = true;
                    recovering = true;
                }

                if ((crossB = (dBX * normBY) - (dBY * normBX)) < 0 && hasTarget == false) {
                    targetX = ptX;
                    targetY = ptY;
                    segmentCrossed = true;
                    coastLimit = cosTable[2];

                    hasTarget = true;
                    recovering = true;
                }

                // cornerDrift ends once the kart is back inside both sides.
                if (cornerDrift && (crossA) > 0 && (crossB) > 0) {
                    cornerDrift = false;
                }
            }
            if (!hasTarget) {
                // The same test for the position three frames ahead, with a tighter 22.5° coasting
                // angle.
                int marginX = posX + 3 * velX;
                int marginY = posY + 3 * velY;

                if (((marginY - gateAY) * normAX) - ((marginX - gateAX) * normAY) < 0) {
                    targetX = ptX;
                    targetY = ptY;
                    segmentCrossed = true;
                    coastLimit = cosTable[1];
                    hasTarget = true;
                    recovering = true;
                }

                if (((marginX - nextBX) * normBY) - ((marginY - nextBY) * normBX) < 0) {
                    targetX = ptX;
                    targetY = ptY;
                    segmentCrossed = true;
                    coastLimit = cosTable[1];
                    hasTarget = true;
                    recovering = true;
                }
            }
            // Any gate crossing or recovery drops the chased unit and clears its back-reference. A
            // new search is allowed only while itemState is 0.
            if (segmentCrossed) {
                if (searchTarget != null) {
                    searchTarget.target = null;
                }
                searchTarget = null;
                shouldSearch = itemState == 0;
            }

            if (!hasTarget) {
                // Walks this distance forward from the start of the current segment, wrapping at
                // segmentCount. Speed 20, peakSpeed 40 and segmentOffset 50 give 310; with a
                // 200-long segment the target lands 110 units into the next one. Segment lengths
                // must be positive or the loop never ends.
                int remaining = 5 * speed + 4 * peakSpeed + segmentOffset;
                int walk = segment;
                while (remaining > 0) {
                    if (walk >= segmentCount) {
                        walk = 0;
                    }
                    int len = segmentLength[walk];
                    if (remaining < len) {
                        int fracP = segmentFraction(walk);
                        int curAX = edgeAx[walk];
                        int curAY = edgeAy[walk];
                        int curBX = edgeBx[walk];
                        int curBY = edgeBy[walk];
                        int curX = curAX + ((curBX - curAX) * fracP >> 8);
                        int curY = curAY + ((curBY - curAY) * fracP >> 8);
                        int nxt = walk + 1;
                        if (nxt >= segmentCount) {
                            nxt = 0;
                        }
                        int nxtAX = edgeAx[nxt];
                        int nxtAY = edgeAy[nxt];
                        int nxtBX = edgeBx[nxt];
                        int nxtBY = edgeBy[nxt];
                        int nextX = nxtAX + ((nxtBX - nxtAX) * fracP >> 8);
                        int nextY = nxtAY + ((nxtBY - nxtAY) * fracP >> 8);
                        //getting the lookahead target
                        targetX = (curX + ((nextX - curX) * remaining / len));
                        targetY = (curY + ((nextY - curY) * remaining / len));
                        remaining = 0;
                    } else {
                        remaining -= len;
                    }
                    ++walk;
                }
            }
            int tdx = toTargetX = targetX - posX;
            int tdy = toTargetY = targetY - posY;

            // Pick a unit to steer towards
            if (!recovering && searchTarget == null && shouldSearch) {
                // The found unit records the chaser in its target field; every place that drops
                // searchTarget clears that field again.
                searchTarget = Unit.findTarget(this, race, 0, 4);
                if (searchTarget != null)
                    searchTarget.target = this;
                shouldSearch = false;
            }

            // Keep steering towards it while it stays close to the course
            if (!recovering && searchTarget != null) {
                int tax = searchTarget.posX;
                int tay = searchTarget.posY;
                int objDX = tax - posX;
                int objDY = tay - posY;

                // Chasing stops once the unit strays from the course direction by more than the
                // cosTable[3] (67.5°) threshold.
                if (toTargetX * objDX + toTargetY * objDY < GameField.approxDistance(objDX, objDY)
                        * GameField.approxDistance(toTargetX, toTargetY) * cosTable[3] >> 8) {
                    searchTarget.target = null;
                    searchTarget = null;
                } else {
                    tdx = objDX;
                    tdy = objDY;
                    coastLimit = cosTable[2];
                }
            }

            int cross;
            int distToTarget = GameField.approxDistance(tdx, tdy);
            // cross is the dot product of the forward vector (sin, -cos) with the vector to the
            // target, scaled by 256. Comparing it with cosTable[n] times the distance tests
            // whether the target lies within n heading steps of straight ahead. turnNeeded means
            // more than 22.5° off, targetBehind more than 90° off (behind), and coast more than
            // the angle whose cosine is coastLimit, where 0 means 90°.
            boolean turnNeeded = (cross = (sin * tdx) - (cos * tdy)) < cosTable[1] * distToTarget;
            boolean coast = cross < coastLimit * distToTarget;
            boolean targetBehind = cross < cosTable[4] * distToTarget;

            if (turnNeeded) {
                // (cos, sin) points towards increasing headings, so a negative value puts the
                // target on the lower-heading side.
                if ((cos * tdx) + (sin * tdy) < 0) {
                    steer(0);
                } else {
                    steer(2);
                }
            }

            if (targetBehind)
                brake();
            else if (!coast)
                accelerate();
            slipstream = -1;
            Kart racer;
            // slipstream is recomputed every AI frame from a nearby kart's sortKey; values outside
            // 0–255 mean none.
            if ((racer = race.findCarAheadOf(this, 0, 2)) != null) {
                slipstream = racer.sortKey;
                if (slipstream < 0 || slipstream > 255) {
                    slipstream = -1;
                } else if (slipstream > 128) {
                    slipstream = (slipstream >> 2) + (slipstream << 3);
                } else {
                    slipstream = 255 - slipstream;
                    slipstream = (slipstream >> 2) + (slipstream << 3);
                    slipstream = 255 - slipstream;
                }
            }
            boolean itemUsage = useItemFlag;
            // itemCharge carries each firing's itemTimer - 7, so firing late lets the next item
            // come sooner. Firing at itemTimer 10 allows the next use from itemTimer 4.
            if (itemUsage && (boostTimer > 0 || finished || itemTimer + itemCharge < 7)) {
                itemUsage = false;
            }
            if (itemUsage) {
                switch (itemState) {
                    case 0:
                        if (heldItem == null) {
                            int aheadX = (posX + 7 * (velX + shortDirX[heading]));
                            int aheadY = (posY + 7 * (velY + shortDirY[heading]));
                            // 921600 is 960 squared, the outer radius also used by applyBlast.
                            Kart inSightKart = race.findCarAt(this, aheadX, aheadY, 7, 921600);
                            if (inSightKart != null) {
                                fireItem(race);
                            }

                        }
                        break;
                    case 1:
                        Kart kartBehind = race.findCarBehind(this);

                        if (kartBehind != null) {
                            fireItem(race);
                        } else if (itemTimer > 6) {
                            fireItem(race);
                        }
                        break;
                    case 2:
                        if (placeFrames >= 4) {
                            Kart attackKart = race.findCarAheadOf(this, 1, 3);
                            if (attackKart != null)
                                fireItem(race);
                        } else if (itemTimer == 20) {
                            fireItem(race);
                        }
                        break;
                    case 3:
                        if (itemTimer == 20) {
                            fireItem(race);
                        } else if (place > 0) {
                            // rankedCar must return a kart for every place; the leader compares with
                            // second place instead.
                            Kart rival = race.rankedCar(place - 1);
                            if (rival.segment == segment) {
                                fireItem(race);
                            }
                        } else if (place == 0) {
                            Kart rival = race.rankedCar(1);
                            if (rival.segment == segment) {
                                fireItem(race);
                            }
                        }
                        break;
                    case 4:
                        if (itemTimer == 20) {
                            fireItem(race);
                        } else if (place > 0) {
                            Kart rival = race.rankedCar(place - 1);
                            if (rival.segment == segment) {
                                fireItem(race);
                            }
                        } else if (place == 0) {
                            Kart rival = race.rankedCar(1);
                            if (rival.segment == segment) {
                                fireItem(race);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            //  GAIN & BOOST SYSTEM
            //  Rubber-banding: the engine constants are adjusted from the kart's rank,
            //  its place, the player's place and the gap to the kart ahead.
            accel = accelTable[characterId];
            dragRate = dragTable[characterId];
            int finalBoost = baseBoostTable[characterId];
            if (rank < 2)
                finalBoost += 2;
            else if (rank < 4)
                finalBoost++;
            else if (rank > 5)
                finalBoost--;
            int placeDelta = rank - place;
            if (placeDelta > 1)
                finalBoost--;
            else if (placeDelta < -2)
                finalBoost += 3;
            else if (placeDelta < 0)
                finalBoost += 2;
            int playerDelta = (race.player.place) - place;
            if (playerDelta > 3)
                finalBoost--;
            if (playerDelta < 0)
                finalBoost += 3;

            if (place > 0) {
                Kart kartAhead = race.sortedCars[place - 1];
                // Being one segment behind counts as level; the difference is clamped to -3..9.
                int lapChange = kartAhead.lapProgress - (lapProgress + 1);
                if (lapChange > 9) {
                    lapChange = 9;
                } else if (lapChange < -3) {
                    lapChange = -3;
                }
                finalBoost += lapChange;
            }


            accel += accelBoostTable[characterId] * finalBoost;
            dragRate += dragBoostTable[characterId] * finalBoost;
        }
        if (controlType == 0) {
            if (brakeForce < 0) {
                checkStuck();
            }
        }

        int friction = 0;
        int tileX = posX >> 4;
        int tileY = posY >> 4;
        int i = 8;
        while (i > 0) {
            // Java evaluates arguments left to right, so x takes the higher index of each pair.
            int tid = race.tileAt(
                    tileX + neighbourOffsets[--i],
                    tileY + neighbourOffsets[--i]);
            if (tid >= 0) {
                // Tiles with negative ids add no friction.
                friction -= tileWeight[tid] << 4;
            }
        }

        if (wallSide >= 0) {
            if ((wallSide & 1) > 0) {
                velX = 0;
            } else {
                velY = 0;
            }
            friction -= 2500;
        }

        prevVelX = velX;
        prevVelY = velY;

        int kcos = cosTable[heading];
        int ksin = sinTable[heading];
        int accX = ksin * thrust;
        int accY = -(kcos * thrust);
        int brakeX = ksin * brakeForce;
        int brakeY = -(kcos * brakeForce);

        // Brake force is dropped on an axis that is already still, so braking cannot start motion
        // along it.
        if (velX == 0) {
            brakeX = 0;
        }
        if (velY == 0) {
            brakeY = 0;
        }

        // forwardDot is the velocity projected onto the forward vector (sin, -cos), scaled by 256.
        // forwardX and forwardY turn it back into the forward part of the velocity, dividing by
        // 65536 for the two table factors.
        int forwardDot = velX * ksin - velY * kcos;
        int forwardX = forwardDot * ksin >> 16;
        int forwardY = forwardDot * -kcos >> 16;

        // Friction grows with speed and with the tile friction gathered above. dragRate acts only
        // on forward velocity and is halved while boosting.
        int fricX = (-36 * (speed >> 4) + friction) * velX;
        int fricY = (-36 * (speed >> 4) + friction) * velY;
        int dragX, dragY;
        if (boostTimer == 0) {
            dragX = fricX + dragRate * forwardX;
            dragY = fricY + dragRate * forwardY;
        } else {
            dragX = fricX + (dragRate * forwardX >> 1);
            dragY = fricY + (dragRate * forwardY >> 1);
        }

        if (spinTimer > 0) {
            --spinTimer;
        }

        if (boostTimer > 0) {
            --boostTimer;
        }

        // sideX and sideY are the sideways part of the velocity. With full grip it is removed at
        // once; while spinTimer runs it is only damped by a force, so the kart slides.
        int sideX = velX - forwardX;
        int sideY = velY - forwardY;

        // Spin rates within ±2 are snapped to zero because the decay below would not shrink them:
        // 2 * 120 >> 8 is 0.
        if (spinRate > 0 && spinRate < 3) {
            spinRate = 0;
        } else if (spinRate < 0 && spinRate > -3) {
            spinRate = 0;
        }

        if (spinTimer == 0) {
            velX -= sideX;
            velY -= sideY;
            // Spin decays by 120/256 per frame, so 80 becomes 43. While spinning the factor is
            // 60/256, so 80 becomes 62.
            spinRate -= spinRate * 120 >> 8;
        } else {
            dragX += -120 * sideX;
            dragY += -120 * sideY;
            spinRate -= spinRate * 60 >> 8;
        }
        int forceX = dragX;
        int forceY = dragY;

        // While boosting, thrust and brake are ignored.
        if (boostTimer == 0) {
            forceX += accX + brakeX;
            forceY += accY + brakeY;
        }

        // Negative forces are negated before the shift so that small ones round toward zero. A
        // plain arithmetic shift floors, so a force of -100 would give -1 every frame and the kart
        // would creep instead of stopping. All forces here are scaled by 4096.
        if (forceX < 0) {
            velX -= -forceX >> 12;
        } else {
            velX += forceX >> 12;
        }
        if (forceY < 0) {
            velY -= -forceY >> 12;
        } else {
            velY += forceY >> 12;
        }

        if (brakeForce != 0) {
            // Braking may stop an axis but never reverses it within one frame.
            if (velX > 0 && prevVelX < 0 || velX < 0 && prevVelX > 0) {
                velX = 0;
            }
            if (velY > 0 && prevVelY < 0 || velY < 0 && prevVelY > 0) {
                velY = 0;
            }
        }
        speed = GameField.approxDistance(velX, velY);
        integrate();

        // AI inputs last one frame and must be reissued; a player's thrust, including reverse,
        // persists until changed.
        if (controlType != 0) {
            thrust = 0;
            brakeForce = 0;
        }
        // wallSide and partner apply only to the frame after they are set.
        wallSide = -1;
        partner = null;

        if (shieldTimer > 0) {
            --shieldTimer;
        }
        ++tick;
    }

    /**
     * Computes where across a segment's gate the kart should aim. The
     * fraction (0–256) runs from edge A to edge B, shifted inward or outward
     * based on AI mode, handling class and {@link #slipstream}.
     *
     * @param segIndex the segment index to query.
     * @return a fraction scaled so that 256 equals the full gate width.
     */
    private int segmentFraction(int segIndex) {
        // gateAim stores half the fraction, so 64 aims at the gate middle (128 of 256). The
        // player, a recovering AI and handling class 3 get it unchanged; below class 3 it is cut
        // by a quarter, so 128 becomes 96.
        int frac = gateAim[segIndex] << 1;
        if (controlType == 0)
            return frac;
        if (cornerDrift) {
            return frac;
        }
        if (slipstream >= 0) {
            return slipstream;
        }
        if (handlingClass[characterId] < 3) {
            frac -= frac >> 2;
        } else if (handlingClass[characterId] > 3) {
            int f = (256 - frac) >> 2;
            frac = f + frac;
        }
        return frac;
    }

    /**
     * Moves the kart by one frame's worth of velocity and applies any per-frame
     * spin rate (which controls how quickly the heading rotates).
     */
    private void integrate() {
        prevX = posX;
        prevY = posY;
        posX += velX;
        posY += velY;
        slideAccum += spinRate;

        // Each slideAccum overflow of 16 turns the kart one heading step
        if (slideAccum > 16) {
            turn(2);
            slideAccum -= 16;
        } else if (slideAccum < -16) {
            turn(0);
            slideAccum += 16;
        }
    }

    /**
     * Tests whether the kart has just crossed a segment gate. The test checks
     * on which side of the gate line (edge A to edge B) the kart's position
     * lies.
     *
     * <p>If a segment crossing is detected, {@link #segment} is updated.
     *
     * @param backward {@code true} when testing for a backward (wrong-way) crossing.
     * @return {@code true} if the kart changed segment.
     */
    private boolean checkSegment(boolean backward) {
        int segHit = 0;

        // A forward crossing is tested against the next segment's gate,
        // a backward crossing against the current segment's gate.
        int testSeg = segment;
        if (!backward) {
            ++testSeg;
            if (testSeg >= segmentCount)
                testSeg = 0;
        }

        int ax = edgeAx[testSeg];
        int ay = edgeAy[testSeg];
        int gateX = edgeBx[testSeg] - ax;
        int gateY = edgeBy[testSeg] - ay;

        // Cross product of the gate direction (A to B) with the kart's offset from A; its sign
        // tells which side of the gate line the kart is on. All gates must run A to B in the same
        // sense relative to travel. Lying exactly on the line counts as past, and only one gate is
        // handled per call.
        int cross = gateY * (posX - ax) - gateX * (posY - ay);
        if (backward)
            segHit = cross < 0 ? 1 : 0;
        else
            segHit = cross >= 0 ? 1 : 0;

        if (segHit != 0) {
            if (backward) {
                // Wrong way: move back one segment
                --segment;
                if (segment < 0)
                    segment = segmentCount - 1;
            } else {
                segment = testSeg;
            }
        }
        return segHit != 0;
    }

    /**
     * Tests whether the kart overlaps a solid tile and, if so, determines
     * which side of the cell to push the kart out from. When a hit is detected:
     * <ul>
     *   <li>The kart's position is pushed back so it no longer overlaps the tile.
     *   <li>Spin, boost and spin rate are cleared, and {@link #wallSide} records
     *       the side so the next update stops velocity along that axis.
     *   <li>If the kart was moving towards its target, {@link #cornerDrift} is set
     *       so the AI uses its correction path.
     * </ul>
     *
     * @param race the game state providing {@link GameField#tileAt}.
     * @return {@code true} if a collision occurred.
     */
    public final boolean collideWithTrack(GameField race) {
        // Nothing to do if the kart is motionless
        if (velX == 0 && velY == 0) {
            return false;
        }
        boolean col = false;

        // Which tile is the kart sitting on?
        int tileX = posX >> 4;
        int tileY = posY >> 4;
        int tile = race.tileAt(tileX, tileY);
        if ((tile & 128) != 0) {
            // Decide which side of the 24-pixel cell was crossed from the
            // movement direction and the position inside the cell.
            int vX = posX - prevX;
            int vY = posY - prevY;
            int xEntry = tileX;
            int yEntry = tileY;
            // Java's % keeps the sign, so a negative coordinate is shifted by one cell before the
            // remainder is taken.
            if (xEntry < 0)
                xEntry += 24;
            if (yEntry < 0)
                yEntry += 24;
            xEntry %= 24;
            yEntry %= 24;

            // side is the cell edge that was crossed: 0 top (moving down), 1 right (moving left),
            // 2 bottom (moving up), 3 left (moving right). For leftward or upward movement the
            // offsets are made relative to the far edge. The cross product of offset and movement
            // then tells which of the two candidate edges the path came through.
            int side;
            if (vX > 0) {
                if (vY > 0) {
                    if (xEntry * vY < yEntry * vX)
                        side = 3;
                    else
                        side = 0;
                } else {
                    yEntry -= 24;
                    if (xEntry * vY < yEntry * vX)
                        side = 2;
                    else
                        side = 3;
                }
            } else {
                xEntry -= 24;
                if (vY > 0) {
                    if (xEntry * vY < yEntry * vX)
                        side = 0;
                    else
                        side = 1;
                } else {
                    yEntry -= 24;
                    if (xEntry * vY < yEntry * vX)
                        side = 1;
                    else
                        side = 2;
                }
            }

            // Move the kart back to the edge of the cell
            switch (side) {
                case 0: {
                    if (vY == 0)
                        vY = 1;
                    // t is the part of the frame's sideways movement, out of 256, kept when
                    // sliding back to the edge. yEntry << 12 turns pixels into position units
                    // times 256, so dividing by vY gives the fraction of the step past the edge,
                    // plus a margin of 32. With yEntry 3 and vY 96: 12288 / 96 = 128, so t = 96.
                    int t = 256 - ((yEntry << 12) / vY + 32);
                    posX = prevX + ((posX - prevX) * t >> 8);
                    // Moves back by the entry depth plus one pixel, converted to position units
                    // with << 4, so the kart ends just above the cell.
                    posY -= yEntry + 1 << 4;
                    break;
                }
                case 1: {
                    // A zero step along the crossed axis is replaced by one unit towards the
                    // crossed edge, so the division below is defined.
                    if (vX == 0)
                        vX = -1;
                    int t = 256 - ((xEntry << 12) / vX + 32);
                    posY = prevY + ((posY - prevY) * t >> 8);
                    posX -= xEntry - 1 << 4;
                    break;
                }
                case 2: {
                    if (vY == 0)
                        vY = -1;
                    int t = 256 - ((yEntry << 12) / vY + 32);
                    posX = prevX + ((posX - prevX) * t >> 8);
                    posY -= yEntry - 1 << 4;
                    break;
                }
                case 3: {
                    if (vX == 0)
                        vX = 1;
                    int t = 256 - ((xEntry << 12) / vX + 32);
                    posY = prevY + ((posY - prevY) * t >> 8);
                    posX -= xEntry + 1 << 4;
                    break;
                }
                default:
                    break;
            }

            // Reset movement state so the kart does not get stuck
            spinTimer = 0;
            boostTimer = 0;
            spinRate = 0;
            // A tileAt result of -1 also has bit 128 set and so counts as solid, but it never
            // starts cornerDrift.
            if (vX * toTargetX + vY * toTargetY > 0 && tile != -1) {
                cornerDrift = true;
            }
            col = true;
            // wallSide makes the next update zero the velocity across this edge: odd sides clear
            // velX, even sides clear velY. It also adds extra friction.
            wallSide = side;
        }
        return col;
    }

    /**
     * Tests whether this kart overlaps another kart and resolves the collision.
     * The resolution places both karts at a safe distance and applies a simple
     * impulse based on their current movement directions.
     *
     * @param other the other kart in the race.
     * @return {@code true} if a collision occurred.
     */
    public final boolean bumpKart(Kart other) {
        boolean hit = false;
        if (GameField.lockCollisions && (controlType == 0 || other.controlType == 0)) {
            return false;
        }
        int otherPosX = other.posX;
        int otherPosY = other.posY;
        int dist = GameField.approxDistance(otherPosX - posX, otherPosY - posY);
        if (dist < 320) {
            // partner marks a pair already resolved this frame; update clears it at the end of
            // every frame.
            if (other == partner) {
                return false;
            }
            int otherX = other.prevX;
            int otherY = other.prevY;
            int prevDist = GameField.approxDistance(otherX - this.prevX, otherY - this.prevY);
            if (prevDist == dist)
                ++prevDist;

            // total is the part of this frame's movement, out of 256, that both karts keep so they
            // end about 320 apart, assuming the gap changed linearly from prevDist to dist. The 32
            // backs them off a further eighth of a step. With a gap of 400 before and 300 now: (20
            // << 8) / 100 = 51, so total = 256 - 83 = 173.
            int total = 256 - ((320 - dist << 8) / (prevDist - dist) + 32);

            // Resolve overlaps
            this.posX = (this.prevX + ((this.posX - this.prevX) * total >> 8));
            this.posY = (this.prevY + ((this.posY - this.prevY) * total >> 8));
            otherX = otherX + (((otherPosX - otherX) * total) >> 8);
            otherY = otherY + (((otherPosY - otherY) * total) >> 8);

            // Exchange momentum via average centre
            int cx = (this.posX + otherX) >> 1;
            int cy = (this.posY + otherY) >> 1;
            int ovX = other.velX;
            int ovY = other.velY;
            // ovX and ovY hold the other kart's old velocity, so both updates use pre-collision
            // values. Each kart keeps a quarter of its own velocity and takes half of the other's,
            // so together they lose a quarter.
            other.velX = (ovX * 8 + this.velX * 16 >> 5);
            other.velY = (ovY * 8 + this.velY * 16 >> 5);
            this.velX = (this.velX * 8 + ovX * 16 >> 5);
            this.velY = (this.velY * 8 + ovY * 16 >> 5);
            // Each kart is also pushed away from the shared centre by a fifth of its offset; 160
            // units off centre adds 32 to its velocity.
            this.velX = this.velX + ((this.posX - cx) * 32 / 160);
            this.velY = this.velY + ((this.posY - cy) * 32 / 160);
            this.spinTimer = 10;
            other.velX = other.velX + ((otherX - cx) * 32 / 160);
            other.velY = other.velY + ((otherY - cy) * 32 / 160);
            other.spinTimer = 10;
            other.posX = otherX;
            other.posY = otherY;
            // Remember each other so the pair is not resolved twice in a frame
            this.partner = other;
            other.partner = this;
            hit = true;
        }
        return hit;
    }

    /**
     * Uses the item the kart holds, if one is ready.
     *
     * @param race the game state the item is spawned into.
     * @return {@code true} if an item was used.
     */
    public final boolean fireItem(GameField race) {
        if (!itemReady) {
            return false;
        }
        // Launch point in front of the kart sprite
        int launchX = posX + (spriteOffsetX[heading] + 6 - 12 << 4);
        int launchY = posY + (spriteOffsetY[heading] + 6 - 14 << 4);
        switch (itemState) {
            case 0:
                if (heldItem != null) {
                    return false;
                }
                heldItem = Unit.obtain(2, race);
                heldItem.initAt(launchX, launchY, this);
                heldItem.velX = velX + shortDirX[heading];
                heldItem.velY = velY + shortDirY[heading];
                // Shows the shield overlay for two frames.
                shieldTimer = 2;
                break;
            case 1: {
                Unit unit = Unit.obtain(1, race);
                unit.initAt(posX, posY, this);
                break;
            }
            case 2: {
                Unit unit = Unit.obtain(3, race);
                unit.initAt(launchX, launchY, this);
                unit.velX = velX + longDirX[heading];
                unit.velY = velY + longDirY[heading];
                unit.setFrame(heading);
                break;
            }
            case 3: {
                int n = 10;
                // ringX and ringY are unit vectors scaled by 256, so ringX[n] * radius << 4 >> 8
                // is radius pixels in position units. ringX 44 with radius 50 gives 2200 / 16 =
                // 137.
                while (--n >= 0) {
                    Unit unit = Unit.obtain(4, race);
                    int centerX = posX + velX * 10 - 2880;
                    int centerY = posY + velY * 10 - 2880;
                    int radius = 30 + MenuCanvas.randomBelow(60);
                    unit.initAt(centerX + (ringX[n] * radius << 4 >> 8), centerY + (ringY[n] * radius << 4 >> 8), this);
                    unit.velX = 288;
                    unit.velY = 288;
                }
                break;
            }
            case 4: {
                int n = 0;
                int dir = 0;
                // Eight units two heading steps (45°) apart, using frames 8 to 15.
                while (n < 8) {
                    Unit unit = Unit.obtain(7, race);
                    unit.initAt(posX, posY, this);
                    unit.velX = velX + (288 * sinTable[dir] >> 8);
                    unit.velY = velY - (288 * cosTable[dir] >> 8);
                    unit.setFrame(8 + n);
                    n++;
                    dir += 2;
                }
                race.shockwaveAt(posX, posY, this);
                break;
            }
            default:
                break;
        }
        if (!GameField.keepItems) {
            itemState = 0;
        }
        // Firing before itemTimer 7 lowers itemCharge and delays the AI's next use.
        itemCharge += itemTimer - 7;
        itemTimer = 0;
        return true;
    }

    /**
     * Explosion at a point: close karts spin out, karts further away are
     * pushed away from it.
     *
     * @param fromX position of the blast source.
     * @param fromY position of the blast source.
     * @param from  the kart that caused the blast.
     */
    public final void applyBlast(int fromX, int fromY, Kart from) {
        if (from == this)
            return;
        int dx = this.posX - fromX;
        int dy = this.posY - fromY;
        int distSq = dx * dx + dy * dy;
        // 230400 is 480 squared. Inside 480 the kart spins out, and boostTimer 20 also blocks its
        // steering and thrust. Between 480 and 960 the push is (960 - d) * 128 / 480, falling from
        // 128 to 0; d 720 gives 64. d is at least 480 there, so the division is defined.
        if (distSq < 230400) {
            this.spinRate = 80;
            this.boostTimer = 20;
            this.spinTimer = 20;
        } else if (distSq < 921600) {
            int dist = GameField.approxDistance(dx, dy);
            int depth = 960 - dist;
            int push = depth * 128 / 480;
            this.velX += dx * push / dist;
            this.velY += dy * push / dist;
            this.spinTimer = 10;
        }
    }

    /**
     * Wide-area blast: pushes this kart away from the blast source when it is
     * in range.
     *
     * @param fromX position of the blast source.
     * @param fromY position of the blast source.
     * @param from  the kart that caused the blast.
     */
    public final void applyWideBlast(int fromX, int fromY, Kart from) {
        if (from == this)
            return;
        int dx = this.posX - fromX;
        int dy = this.posY - fromY;
        // 1638400 is 1280 squared. The push falls from 256 at the centre to 0 at 1280, e.g. 128 at
        // 640.
        if (dx * dx + dy * dy < 1638400) {
            int dist = GameField.approxDistance(dx, dy);
            int depth = 1280 - dist;
            int push = depth * 256 / 1280;
            this.velX += dx * push / dist;
            this.velY += dy * push / dist;
            this.spinTimer = 10;
        }
    }

    /**
     * Picks a random item from the AI item probability table for the kart's
     * place when an item is ready. Then resets the usage timer.
     */
    public final void rollItem() {
        if (itemReady) {
            // Every itemWeights row sums to 16, the total passed here. place selects the row, so
            // it must be 0–5.
            itemState = 1 + MenuCanvas.pickWeighted(itemWeights[this.place], 16);
        }
        itemTimer = 0;
    }

    /**
     * Manually cycles the items.
     */
    public final void cycleItem() {
        itemState = itemState + 1;
        if (itemState >= 5) {
            itemState = 0;
        }
        itemReady = true;
    }

    /**
     * Draws the kart frame for its current heading from a sheet of 24×24
     * frames, four per row, plus the overlay while {@link #shieldTimer} runs.
     *
     * @param g graphics context of the current frame.
     */
    public final void draw(Graphics g) {
        // The kart position is the sprite's horizontal centre, 14 pixels below its top.
        int drawX = (this.posX >> 4) - 12;
        int drawY = (this.posY >> 4) - 14;
        // Four 24×24 frames per row, so heading 6 is column 2, row 1. The clip leaves only that
        // frame visible; anchor 20 is TOP | LEFT.
        int srcX = (this.heading % 4) * 24;
        int srcY = (this.heading / 4) * 24;
        g.setClip(drawX, drawY, 24, 24);
        // draw the kart
        Image kartImage = kartImages[this.characterId];
        g.drawImage(kartImage, drawX - srcX, drawY - srcY, 20);
        // draw the overlay
        if (shieldTimer > 0) {
            int overlayX = (drawX + spriteOffsetX[this.heading]);
            int overlayY = (drawY + spriteOffsetY[this.heading]);
            g.setClip(overlayX, overlayY, 12, 12);
            g.drawImage(shieldImage, overlayX - 8, overlayY - 32, 20);
        }
    }

    /**
     * Begins a new event script and executes its first instruction.
     *
     * @param s    short[] opcode/operand stream.
     * @param race the game state providing event dispatch.
     */
    public final void startScript(short[] s, GameField race) {
        script = s;
        scriptPos = 0;
        scriptDone = false;
        runScript(race);
    }

    /**
     * Interprets one step of the current event script, then moves the kart.
     * Must be called every frame while {@link #scriptDone} is {@code false}.
     *
     * <p>Opcodes:
     * <pre>
     *   0 – restart the script
     *   1 – x,y,h          →  reset(x<<4, y<<4, h)
     *   2 – h              →  reset(posX, posY, h)
     *   3 – v              →  move along the heading at speed v
     *   4 – v,tx,ty        →  as 3, until the point (tx<<4, ty<<4) is reached
     *   5/6 – spinRate,h,v[,tx,ty]  →  set spin and heading, then as 3/4
     * </pre>
     *
     * @param race GameField instance context.
     */
    public final void runScript(GameField race) {
        if (scriptDone)
            return;
        int p = scriptPos;
        short opcode = script[p++];
        int heading = this.heading;

        switch (opcode) {
            case 0:
                // Restart the script from the beginning
                scriptPos = 0;
                break;

            case 2: {
                // Reset position/heading in place
                heading = this.script[p];
                reset(posX, posY, heading);
                scriptPos += 2; // opcode plus one operand
                break;
            }

            case 1: {
                // Full reset: x,y in pixels
                this.reset(this.script[p++] << 4, this.script[p++] << 4, this.script[p]);
                scriptPos += 4;
                break;
            }

            // Falls through into 3/4 after reading spin and heading. boostTimer 1 makes turn()
            // leave the velocity alone, so the spin turns only the sprite. The velocity uses the
            // operand heading; the heading field is not set.
            case 5:
            case 6:
                // Set spin and heading before the velocity is applied
                this.spinRate = this.script[p++];
                heading = this.script[p++];
                this.boostTimer = 1;
                this.spinTimer = 1;
            case 3:
            case 4:
                // Apply velocity along the heading
                int speed = this.script[p++];
                this.velX = sinTable[heading] * speed >> 8;
                this.velY = -(cosTable[heading] * speed) >> 8;

                // Opcodes 4 and 6 stop at a target point
                if (opcode != 3 && opcode != 5) {
                    int tx = this.script[p++] << 4;
                    int ty = this.script[p] << 4;
                    int nx = this.posX + this.velX;
                    int ny = this.posY + this.velY;
                    // The target counts as reached when this step would reach or pass its x or its
                    // y.
                    boolean pastBox = (this.posX < tx && nx >= tx)
                            || (this.posX > tx && nx <= tx)
                            || (this.posY < ty && ny >= ty)
                            || (this.posY > ty && ny <= ty);

                    if (pastBox) {
                        // Kart is about to cross the target point; stop and clamp to exact position
                        this.posX = tx;
                        this.posY = ty;
                        this.velX = this.velY = 0;
                        // Skips opcode 4 with its three operands, or opcode 6 with its five.
                        if (opcode < 5) {
                            scriptPos += 4;
                        } else {
                            scriptPos += 6;
                        }
                        race.prepareStage(0);
                    }
                }
                break;
            default:
                break;
        }

        // Script finished when position pointer runs off the end
        if (scriptPos >= this.script.length) {
            scriptDone = true;
            race.prepareStage(2);
        }
        // Runs after every instruction; opcodes 1 and 2 clear the velocity first, so they do not
        // move the kart.
        integrate();
    }
}
