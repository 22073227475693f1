/*
 * Runs a volleyball game on a full-screen canvas: a human player on the left plays a scripted
 * opponent on the right, with title, help, credits, character-select, pause and win screens around
 * the match. The thread started by startThread calls repaint and serviceRepaints in a loop, and
 * paint dispatches on the screen field; on screen 1 drawGame both draws and advances the game by
 * calling updateRightPlayer, drawEffects, updateLeftPlayer and updateBall each frame. Key handlers
 * only set held-key flags and switch screens, and the per-frame code reads those flags. Raw x, y
 * and groundY values are set at 100 times the pixel values that getX, getY and the groundY / 100
 * comparisons work in, with the net at pixel 170. Special moves set leftState or rightState plus a
 * frame timer that drawEffects counts down, and any change to the ball's path sets
 * game.predictionDirty so updateBallPrediction re-runs the flight for the opponent.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the platform's full-screen canvas and is its own Runnable, so the frame loop in run, the
 * key callbacks and every draw method share the fields below directly; only startThread and the
 * frame wait synchronize.
 */
public final class VolleyCanvas extends FullCanvas implements Runnable {
    /**
     * Held-key flags: keyPressed sets them, keyReleased clears them, and updateLeftPlayer and
     * drawPauseMenu read them every frame; drawCharacterSelect clears the direction flags itself
     * so one press moves its cursor once.
     */
    private boolean fireHeld, leftHeld, rightHeld, upHeld, downHeld;
    /**
     * The loop in run continues only while this field still refers to the running thread, so
     * assigning null or a new thread ends the old loop; volatile makes the new value visible to
     * that loop.
     */
    private volatile Thread thread = null;
    private Random random = new Random();
    /**
     * Active special per side: 0 none, 1 second ball, 2 free flight, 3 raised floor, 4 fireball, 5
     * sparking ball that stuns whoever touches it, 6 sideways push on the ball, 7 lightning (right
     * side only). attackLeft and attackRight set them.
     */
    public int leftState, rightState;
    /**
     * Frames left for the matching state; drawEffects takes one off per game frame and clears the
     * state to 0 once its timer is 0.
     */
    public int leftTimer, rightTimer;
    /**
     * winFrame counts win-screen frames up to 200; messageTimer drives the end banner (149 down to
     * 101 shows the win text, 49 down to 1 the loss text); aimOffset and aimBias are the
     * opponent's random aiming errors, redrawn on each of its hits.
     */
    public int winFrame = 0, messageTimer = 0, aimOffset = 0, aimBias = 0;
    /**
     * Ten falling-star positions for the win screen.
     */
    public int[] dropX, dropY;
    /**
     * countdownTimer times the left player's automatic serve; savedScreen is the screen restored
     * by showNotify; threadEnabled becomes 1 once startThread has run, which lets the visibility
     * callbacks stop and restart the loop.
     */
    public int countdownTimer = 20, savedScreen = 20, threadEnabled = 0;
    /**
     * Sixteen drifting scenery sprites; drawGame moves x every frame and wraps it, and y is picked
     * at random.
     */
    public int[] sceneryX, sceneryY;
    /**
     * screen picks what paint does: 0 title, 1 play, 2 credits, 3 blank, 4 character select, 5
     * pause, 6 help, 7 win, 20 loading text, 21 asset load, 33 hidden. animTick selects the
     * fireball frame and swingSpeed is the clamped spin that advances it.
     */
    private int screen = 20, shakeX, shakeY, animTick = 0, swingSpeed = 0;
    private final VoleyBall midlet;
    /**
     * The two players, the live ball, a scratch ball the opponent's flight simulation runs on, and
     * a falling star pickup (powerShot) that refills special charge when a player touches it.
     */
    private Ball leftPlayer, rightPlayer, ball, ballPrediction, powerShot;
    private Image demonPortrait, demonBackground, continueImage, ystar, wstar;
    private Image[] ballImages, enemyImages, playerImages, portalImages, fireballImages, sceneryImages;
    private Image netBack, netFront, groundTile, titleImage, soundImage, aboutImage, helpImage, exitImage, soundOnImage, soundOffImage;
    private GameState game;
    /**
     * menuIndex is the highlighted title entry 0..4; opponentChar is the current right-side
     * character, an index into enemyImages and into the special table in attackRight.
     */
    private int menuIndex = 0, opponentChar;
    /**
     * Ball sprite frame 0..4 and its step of +1 or -1, which drawGame sets from the ball's
     * horizontal direction.
     */
    private int ballFrame = 0, ballFrameStep = 1;
    /**
     * Second ball used by special state 1; drawEffects steps it only while that state is drawn.
     */
    private Ball shadow;
    /**
     * When true the ball neither moves nor is pinned for serves, and drawGame prints its position.
     */
    private boolean debugMode = false;
    private Font smallFont, largeFont;
    public int opponentIndex = 0;
    /**
     * Tour order of opponents. Every shuffle touches only slots 0..5, so slot 6 always holds 6,
     * and finishRightRound brings in character 6 directly after the sixth match is won.
     */
    private int[] opponentOrder;
    /**
     * leftTouchedLast records which side hit the ball last, which the opponent uses to tell an
     * incoming ball from its own return; jumpSpike is recomputed by every updateRightPlayer call.
     */
    private boolean leftTouchedLast = false, jumpSpike = false;
    /**
     * Built in loadAssets; playSound lets at most one of them sound at a time.
     */
    private Sound magicSound, thunderSound;

    /**
     * Returns null when createImage throws IOException; callers store the result without checking
     * it.
     */
    static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException ex) {
        }
        return image;
    }

    /**
     * Plays a one-shot effect: kind 1 the magic sample, kind 2 the thunder sample. A thunder still
     * sounding blocks every request, so it is never cut short; a magic still sounding blocks only
     * kind 0 and is otherwise stopped and restarted. Both are stopped before either plays, so at
     * most one sounds. Muted games skip everything, including the stop calls.
     */
    public final void playSound(int kind) {
        if (!game.soundOn) {
            return;
        }
        // state 1 means the sound is stopped
        if (thunderSound.getState() != 1) {
            return;
        }
        // Kind 0 gets past this guard only when both samples are already stopped, and then starts
        // neither.
        if (magicSound.getState() != 1 && kind == 0) {
            return;
        }
        magicSound.stop();
        thunderSound.stop();
        if (kind == 1) {
            magicSound.play(1);
        }
        if (kind == 2) {
            thunderSound.play(1);
        }
    }

    /**
     * Called by keyPressed just before notifyDestroyed; each Sound is stopped before it is
     * released, and neither is used afterwards.
     */
    public final void releaseSounds() {
        magicSound.stop();
        thunderSound.stop();
        magicSound.release();
        thunderSound.release();
    }

    /**
     * Spends a full charge of 2 on the left character's special, recording it as leftState plus a
     * frame count in leftTimer. Returns false with nothing changed while the charge is below 2. A
     * character outside the table below still loses its charge, plays the magic sound and returns
     * false.
     */
    public final boolean attackLeft() {
        if (game.leftCharge < 2) {
            return false;
        }
        game.leftCharge = 0;
        playSound(1);
        if (game.leftChar == 2) {
            leftState = 1;
            // 10000 frames outlasts any rally, so this special really ends when a player touches
            // either ball or a point is scored, both of which zero the state and timer.
            leftTimer = 10000;
            // Splitting happens at once, from the ball's current position.
            splitBallFromLeft();
            return true;
        }
        if (game.leftChar == 0) {
            leftState = 2;
            // 600 frames of flight; zeroing vertical speed makes it start level, and
            // updateLeftPlayer then steps with stepWithForce(0) and lets up and down move the
            // player.
            leftTimer = 600;
            leftPlayer.velocityY = 0;
            return true;
        }
        if (game.leftChar == 1) {
            leftState = 3;
            // 2000 frames: drawEffects lifts the left floor 40 px during the first 40 frames and
            // lowers it back during the last 100.
            leftTimer = 2000;
            return true;
        }
        if (game.leftChar == 3) {
            leftState = 4;
            // Fireball: the ball is drawn from fireballImages, and every hit launches it at 125
            // instead of 185, or at 175 when the hitter is character 3.
            leftTimer = 1000;
            return true;
        }
        if (game.leftChar == 5) {
            leftState = 5;
            // Sparks: whoever touches the ball while this lasts gets 75 added to its stun counter,
            // and the state ends.
            leftTimer = 1000;
            return true;
        }
        if (game.leftChar == 4) {
            leftState = 6;
            // Push: updateBall adds 2 to the ball's horizontal speed every frame, toward the right
            // side; the prediction is marked stale because the landing point moves.
            leftTimer = 600;
            game.predictionDirty = true;
            return true;
        }
        leftState = 0;
        return false;
    }

    /**
     * Same table as attackLeft, keyed by opponentChar. The AI may call this every frame, so it
     * refuses while a special is active or while the right player is stunned for more than 2
     * counts.
     */
    public final boolean attackRight() {
        // Same charge rule as attackLeft; the guards that follow are listed in the method's own
        // comment.
        if (game.rightCharge < 2) {
            return false;
        }
        if (rightState != 0) {
            return false;
        }
        if (rightPlayer.counter > 2) {
            return false;
        }
        game.rightCharge = 0;
        // Character 6 plays the thunder sample because its special is the lightning bolt.
        if (opponentChar != 6) {
            playSound(1);
        } else {
            playSound(2);
        }
        // Same character-to-state table as attackLeft, with the sides swapped.
        if (opponentChar == 2) {
            rightState = 1;
            rightTimer = 10000;
            splitBallFromRight();
            return true;
        }
        if (opponentChar == 0) {
            rightState = 2;
            rightTimer = 600;
            rightPlayer.velocityY = 0;
            return true;
        }
        if (opponentChar == 1) {
            rightState = 3;
            rightTimer = 2000;
            return true;
        }
        if (opponentChar == 3) {
            rightState = 4;
            rightTimer = 1000;
            return true;
        }
        if (opponentChar == 5) {
            rightState = 5;
            rightTimer = 1000;
            return true;
        }
        if (opponentChar == 4) {
            rightState = 6;
            rightTimer = 600;
            game.predictionDirty = true;
            return true;
        }
        if (opponentChar == 6) {
            // Lightning lasts only 15 frames; drawEffects draws the bolt each frame and stuns the
            // left player on the last one.
            rightState = 7;
            rightTimer = 15;
            return true;
        }
        rightState = 0;
        return false;
    }

    public final void loadAssets() {
        // One buffer serves both samples; each stream gets a single read of up to the given byte
        // count, and read and close failures are ignored.
        byte[] buffer = new byte[15200];
        InputStream magicStream = this.getClass().getResourceAsStream("/magic.wav");
        try {
            magicStream.read(buffer, 0, 15200);
        } catch (IOException ex) {
        }
        try {
            magicStream.close();
        } catch (IOException ex) {
        }
        magicSound = new Sound(buffer, 5);
        magicSound.init(buffer, 5);
        magicSound.setGain(100);
        // The thunder sample is read into the same buffer, up to 12100 bytes.
        InputStream thunderStream = this.getClass().getResourceAsStream("/grom.wav");
        try {
            thunderStream.read(buffer, 0, 12100);
        } catch (IOException ex) {
        }
        try {
            thunderStream.close();
        } catch (IOException ex) {
        }
        thunderSound = new Sound(buffer, 5);
        thunderSound.init(buffer, 5);
        thunderSound.setGain(80);
        // Runs once, from paint on screen 21, after the loading text has been shown; the draw
        // methods use these images without null checks.
        demonPortrait = loadImage("/demon2.png");
        demonBackground = loadImage("/demon.png");
        // Slot 3 reuses o1, so the four-slot cycle drawGame uses (sprite % 4) has one image per
        // slot.
        sceneryImages[0] = loadImage("/o1.png");
        sceneryImages[1] = loadImage("/o2.png");
        sceneryImages[2] = loadImage("/o3.png");
        sceneryImages[3] = loadImage("/o1.png");
        // Character indices map to sprite files out of name order (index 2 uses d7, index 5 uses
        // d3); the enemy set keeps the same mapping, and index 6 exists only on the enemy side.
        playerImages[0] = loadImage("/d1.png");
        playerImages[1] = loadImage("/d2.png");
        playerImages[5] = loadImage("/d3.png");
        playerImages[3] = loadImage("/d4.png");
        playerImages[2] = loadImage("/d7.png");
        playerImages[4] = loadImage("/d6.png");
        enemyImages[0] = loadImage("/d1e.png");
        enemyImages[1] = loadImage("/d2e.png");
        enemyImages[5] = loadImage("/d3e.png");
        enemyImages[3] = loadImage("/d4e.png");
        enemyImages[2] = loadImage("/d7e.png");
        enemyImages[4] = loadImage("/d6e.png");
        enemyImages[6] = loadImage("/d5e.png");
        // Six fireball frames, chosen by animTick / 200 mod 6.
        fireballImages[0] = loadImage("/ch1.png");
        fireballImages[1] = loadImage("/ch2.png");
        fireballImages[2] = loadImage("/ch3.png");
        fireballImages[3] = loadImage("/ch4.png");
        fireballImages[4] = loadImage("/ch5.png");
        fireballImages[5] = loadImage("/ch6.png");
        // Five ball frames, cycled by ballFrame.
        ballImages[0] = loadImage("/ball1.png");
        ballImages[1] = loadImage("/ball2.png");
        ballImages[2] = loadImage("/ball3.png");
        ballImages[3] = loadImage("/ball4.png");
        ballImages[4] = loadImage("/ball5.png");
        netBack = loadImage("/gilb.png");
        netFront = loadImage("/gilf.png");
        loadImage("/map.png");
        groundTile = loadImage("/map2.png");
        wstar = loadImage("/wstar.png");
        ystar = loadImage("/ystar.png");
        titleImage = loadImage("/start22.png");
        soundImage = loadImage("/sound.png");
        helpImage = loadImage("/help.png");
        aboutImage = loadImage("/about2.png");
        continueImage = loadImage("/contin.png");
        exitImage = loadImage("/exit.png");
        soundOnImage = loadImage("/on.png");
        soundOffImage = loadImage("/off.png");
        // Portal frames: drawGame uses 0..3 for a player's entry and 4..7 for its exit.
        portalImages[0] = loadImage("/r1.png");
        portalImages[1] = loadImage("/r2.png");
        portalImages[2] = loadImage("/r3.png");
        portalImages[3] = loadImage("/r4.png");
        portalImages[4] = loadImage("/r5.png");
        portalImages[5] = loadImage("/r6.png");
        portalImages[6] = loadImage("/r7.png");
        portalImages[7] = loadImage("/r8.png");
    }

    /**
     * Draws the loading text and moves to screen 21, so the next paint runs the blocking
     * loadAssets only after this text has been shown once.
     */
    public final void drawLoading(Graphics graphics) {
        graphics.setColor(164, 200, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Each string is drawn twice, a pixel or two apart, dark red then light red, for a
        // drop-shadow look.
        graphics.setFont(largeFont);
        graphics.setColor(100, 0, 0);
        graphics.drawString("Loading...", 55, 100, 0);
        graphics.setColor(180, 60, 60);
        graphics.drawString("Loading...", 53, 99, 0);
        graphics.setFont(smallFont);
        screen = 21;
    }

    /**
     * Ends the frame loop by dropping the thread reference, remembers the screen and switches to
     * 33, which paint ignores.
     */
    protected final void hideNotify() {
        if (threadEnabled == 1) {
            thread = null;
        }
        savedScreen = screen;
        screen = 33;
        // The first test always holds right after the assignment above, so a game in play (screen
        // 1) is remembered as the pause menu (5) and resumes paused.
        if (screen == 33 && savedScreen == 1) {
            savedScreen = 5;
        }
    }

    /**
     * Restarts the loop only if startThread has already run, then returns to the remembered
     * screen.
     */
    protected final void showNotify() {
        if (threadEnabled == 1) {
            thread = new Thread(this);
            thread.start();
        }
        screen = savedScreen;
    }

    /**
     * Builds all state objects; images are loaded later by paint, so fields such as ystar stay
     * null until screen 21 has run.
     */
    public VolleyCanvas(VoleyBall midlet) {
        this.midlet = midlet;
        opponentOrder = new int[7];
        dropX = new int[10];
        dropY = new int[10];
        // Win-screen stars start 20 px apart vertically.
        for (int i = 0; i < 10; i++) {
            dropY[i] = 20 * i;
        }
        for (int i = 0; i < 10; i++) {
            // abs of a remainder keeps each x in 0..219.
            dropX[i] = abs(random.nextInt() % 220);
        }
        for (int i = 0; i < 7; i++) {
            opponentOrder[i] = i;
        }
        // 200 random swaps over slots 0..5: nextInt() % 6 lies in -5..5 and the sign is dropped,
        // so slot 6 never moves; equal picks are skipped.
        for (int i = 0; i < 200; i++) {
            int first;
            if ((first = random.nextInt() % 6) < 0) {
                first = -first;
            }
            int second;
            if ((second = random.nextInt() % 6) < 0) {
                second = -second;
            }
            if (first != second) {
                int mix = opponentOrder[first];
                opponentOrder[first] = opponentOrder[second];
                opponentOrder[second] = mix;
            }
        }
        opponentIndex = 0;
        opponentChar = opponentOrder[0];
        // Scenery starts at x -40, -20, 0 and so on up to 260, with heights 0..99.
        sceneryX = new int[16];
        sceneryY = new int[16];
        for (int i = 0; i < 16; i++) {
            sceneryX[i] = i * 20 - 40;
            sceneryY[i] = abs(random.nextInt() % 100);
        }
        // Bounds are given on the hundredths scale of x: 0..15000 for the left player and
        // 18500..36000 for the right, on either side of the net at 17000.
        leftPlayer = new Ball(20, 20);
        leftPlayer.setRadius(15, 15);
        leftPlayer.setXBounds(0, 15000);
        leftPlayer.maxSpeed = 200;
        rightPlayer = new Ball(200, 20);
        rightPlayer.setRadius(15, 15);
        rightPlayer.setXBounds(18500, 36000);
        rightPlayer.maxSpeed = 200;
        // The ball, the prediction ball and the second ball get the same radius and bounce setup,
        // so simulated and split flights move like the real ball.
        ball = new Ball(50, 10);
        ball.setRadius(10, 10);
        ball.enableBounce();
        ballPrediction = new Ball(50, 10);
        ballPrediction.setRadius(10, 10);
        ballPrediction.enableBounce();
        shadow = new Ball(50, 10);
        shadow.setRadius(10, 10);
        shadow.enableBounce();
        // The star's ground at 25000 lies below the 245 px limit at which drawGame stops stepping
        // it; y above 18000 marks it as idle and ready to launch again.
        powerShot = new Ball(170, 20);
        powerShot.setRadius(8, 8);
        powerShot.groundY = 25000;
        powerShot.velocityX = 80;
        playerImages = new Image[6];
        enemyImages = new Image[7];
        ballImages = new Image[5];
        fireballImages = new Image[6];
        portalImages = new Image[8];
        sceneryImages = new Image[4];
        // Both floors start at 18000, pixel 180; the raised-floor special moves them between 14000
        // and 18000.
        game = new GameState();
        game.leftGround = 18000;
        game.rightGround = 18000;
        screen = 20;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Absolute value; Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public final int abs(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    public final int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Draws a side branch of the lightning: segments of 10 px downward, each with a random
     * sideways step that leans one way chosen once per branch. Coordinates are shifted by cameraX
     * only. The do-while draws at least one segment even for a length of 0, and a length of 40
     * gives four.
     */
    public final void drawZigzag(Graphics graphics, int length, int x, int y) {
        int direction;
        if (abs(random.nextInt() % 9) % 2 == 0) {
            direction = -1;
        } else {
            direction = 1;
        }
        int fx = x;
        int fy = y;
        int len = length;
        do {
            // Sideways step: -9..9 plus 0..19 in the chosen direction.
            int dx = random.nextInt() % 10 + direction * abs(random.nextInt() % 20);
            graphics.drawLine(fx - game.cameraX, fy, fx + dx - game.cameraX, fy + 10);
            fx += dx;
            fy += 10;
            len -= 10;
        } while (len > 0);
    }

    /**
     * Runs once per game frame from drawGame: draws each side's active special, applies its
     * per-frame side effects, then counts both timers down. The right block mirrors the left and
     * adds the lightning case. Because this method also moves floors, steps the second ball and
     * ends states, specials freeze whenever drawGame is not running, such as on the pause menu.
     */
    public final void drawEffects(Graphics graphics) {
        int i;
        // Java's remainder keeps the sign of animTick, which goes negative when swingSpeed is
        // negative, so results -1..-5 are moved into 0..5.
        if ((i = animTick / 200 % 6) < 0) {
            i += 6;
        }
        // Only states 1, 3, 5 and 6 have drawing or floor work here; states 2 and 4 are handled in
        // the player and ball code.
        if (leftTimer > 0) {
            switch (leftState) {
                case 1:
                    // The second ball is stepped only here, so its motion advances exactly when
                    // this effect is drawn, and it is drawn as a fireball when either side has
                    // one.
                    updateShadow();
                    if (leftState != 4 && rightState != 4) {
                        graphics.drawImage(ballImages[ballFrame], shadow.getX() - game.cameraX - shadow.radius, shadow.getY() - game.cameraY - shadow.radiusY, 0);
                    }
                    if (leftState == 4 || rightState == 4) {
                        graphics.drawImage(fireballImages[i], shadow.getX() - game.cameraX - 10, shadow.getY() - game.cameraY - 10, 0);
                    }
                    break;
                case 3:
                    // Lowers the floor value by 100 per frame while the timer is above 1900 and
                    // the floor above 14000, so 40 frames lift the left floor 40 px; in the last
                    // 100 frames it climbs back by 100 per frame until 18000.
                    if (leftTimer > 1900 && game.leftGround > 14000) {
                        game.leftGround -= 100;
                    }
                    if (leftTimer < 100 && game.leftGround < 18000) {
                        game.leftGround += 100;
                    }
                    // Copied every frame so the player lands on the current floor height.
                    leftPlayer.groundY = game.leftGround;
                    break;
                case 5:
                    // Twenty short orange strokes of random length around the ball, redrawn each
                    // frame, and again around the second ball when one is in play.
                    for (int n = 0; n < 20; n++) {
                        random.nextInt();
                        random.nextInt();
                        graphics.setColor(220 + random.nextInt() % 20, 140 + random.nextInt() % 20, 20 + random.nextInt() % 18);
                        int dx = random.nextInt() % 15;
                        int dy = random.nextInt() % 15;
                        graphics.drawLine(ball.getX() - game.cameraX + dx / 2, ball.getY() - game.cameraY + dy / 2, ball.getX() + dx - game.cameraX, ball.getY() + dy - game.cameraY);
                    }
                    if (rightState == 1 || leftState == 1) {
                        for (int n = 0; n < 20; n++) {
                            random.nextInt();
                            random.nextInt();
                            graphics.setColor(220 + random.nextInt() % 20, 140 + random.nextInt() % 20, 20 + random.nextInt() % 18);
                            int dx = random.nextInt() % 15;
                            int dy = random.nextInt() % 15;
                            graphics.drawLine(shadow.getX() - game.cameraX + dx / 2, shadow.getY() - game.cameraY + dy / 2, shadow.getX() + dx - game.cameraX, shadow.getY() + dy - game.cameraY);
                        }
                    }
                    break;
                // A star and ten streaks trail on the ball's left side for the push toward the
                // right; the right side's version trails on the right.
                case 6:
                    graphics.setColor(160, 160, 240);
                    graphics.drawImage(ystar, ball.getX() - game.cameraX - ball.radius - 8 + random.nextInt() % 2, ball.getY() - game.cameraY + 4 - ball.radiusY, 0);
                    for (int n = 0; n < 10; n++) {
                        graphics.drawLine(ball.getX() - game.cameraX - ball.radius - 8 + random.nextInt() % 2, ball.getY() - game.cameraY + 10 - ball.radiusY, ball.getX() - game.cameraX - ball.radius - 8 + random.nextInt() % 2 - abs(random.nextInt() % 10), ball.getY() - game.cameraY + 10 - ball.radiusY - random.nextInt() % 4);
                    }
                    if (rightState == 1 || leftState == 1) {
                        graphics.drawImage(ystar, shadow.getX() - game.cameraX - shadow.radius - 8 + random.nextInt() % 2, shadow.getY() - game.cameraY + 4 - shadow.radiusY, 0);
                        for (int n = 0; n < 10; n++) {
                            graphics.drawLine(shadow.getX() - game.cameraX - shadow.radius - 8 + random.nextInt() % 2, shadow.getY() - game.cameraY + 10 - shadow.radiusY, shadow.getX() - game.cameraX - shadow.radius - 8 + random.nextInt() % 2 - abs(random.nextInt() % 10), shadow.getY() - game.cameraY + 10 - shadow.radiusY - random.nextInt() % 4);
                        }
                    }
                    break;
            }
        }
        // Right-side specials: same cases as above, with the floor, push and streak direction
        // mirrored and the lightning added.
        if (rightTimer > 0) {
            switch (rightState) {
                case 1:
                    updateShadow();
                    if (leftState != 4 && rightState != 4) {
                        graphics.drawImage(ballImages[ballFrame], shadow.getX() - game.cameraX - shadow.radius, shadow.getY() - game.cameraY - shadow.radiusY, 0);
                    }
                    if (leftState == 4 || rightState == 4) {
                        graphics.drawImage(fireballImages[i], shadow.getX() - game.cameraX - 10, shadow.getY() - game.cameraY - 10, 0);
                    }
                    break;
                case 3:
                    // Lifts the right floor 40 px in the first 40 frames, as on the left.
                    if (rightTimer > 1900 && game.rightGround > 14000) {
                        game.rightGround -= 100;
                    }
                    if (rightTimer < 100 && game.rightGround < 18000) {
                        // Moving a standing player down with the floor keeps it on the floor
                        // rather than leaving it in the air; the prediction is refreshed when the
                        // ball is over the right side because the landing height there changes.
                        if (rightPlayer.isAtGroundLevel()) {
                            game.rightGround += 100;
                            rightPlayer.y += 100;
                        } else {
                            game.rightGround += 100;
                        }
                        if (rightPlayer.isAtGroundLevel() && ball.getX() > 180) {
                            game.predictionDirty = true;
                        }
                    }
                    rightPlayer.groundY = game.rightGround;
                    break;
                case 5:
                    for (int n = 0; n < 20; n++) {
                        random.nextInt();
                        random.nextInt();
                        graphics.setColor(220 + random.nextInt() % 20, 140 + random.nextInt() % 20, 20 + random.nextInt() % 18);
                        int dx = random.nextInt() % 15;
                        int dy = random.nextInt() % 15;
                        graphics.drawLine(ball.getX() - game.cameraX + dx / 2, ball.getY() - game.cameraY + dy / 2, ball.getX() + dx - game.cameraX, ball.getY() + dy - game.cameraY);
                    }
                    if (leftState == 1 || rightState == 1) {
                        for (int n = 0; n < 20; n++) {
                            random.nextInt();
                            random.nextInt();
                            graphics.setColor(220 + random.nextInt() % 20, 140 + random.nextInt() % 20, 20 + random.nextInt() % 18);
                            int dx = random.nextInt() % 15;
                            int dy = random.nextInt() % 15;
                            graphics.drawLine(shadow.getX() - game.cameraX + dx / 2, shadow.getY() - game.cameraY + dy / 2, shadow.getX() + dx - game.cameraX, shadow.getY() + dy - game.cameraY);
                        }
                    }
                    break;
                case 6:
                    graphics.setColor(160, 160, 240);
                    graphics.drawImage(ystar, ball.getX() - game.cameraX + ball.radius + random.nextInt() % 2, ball.getY() - game.cameraY + 4 - ball.radiusY, 0);
                    for (int n = 0; n < 10; n++) {
                        graphics.drawLine(ball.getX() - game.cameraX + ball.radius + 8 - random.nextInt() % 2, ball.getY() - game.cameraY + 10 - ball.radiusY, ball.getX() - game.cameraX + ball.radius + 8 - random.nextInt() % 2 + abs(random.nextInt() % 10), ball.getY() - game.cameraY + 10 - ball.radiusY - random.nextInt() % 4);
                    }
                    if (rightState == 1 || leftState == 1) {
                        graphics.drawImage(ystar, shadow.getX() - game.cameraX + shadow.radius + random.nextInt() % 2, shadow.getY() - game.cameraY + 4 - shadow.radiusY, 0);
                        for (int n = 0; n < 10; n++) {
                            graphics.drawLine(shadow.getX() - game.cameraX + shadow.radius + 8 - random.nextInt() % 2, shadow.getY() - game.cameraY + 10 - shadow.radiusY, shadow.getX() - game.cameraX + shadow.radius + 8 - random.nextInt() % 2 + abs(random.nextInt() % 10), shadow.getY() - game.cameraY + 10 - shadow.radiusY - random.nextInt() % 4);
                        }
                    }
                    break;
                // Lightning: a thick yellow bolt from the top of the screen toward the left
                // player, redrawn with new random bends each frame.
                case 7:
                    graphics.setColor(250, 250, 140);
                    int lineX = 170;
                    int lineY = 0;
                    // Moves the start left from pixel 170 in 10 px steps until the horizontal gap
                    // to the left player, less 20, is no more than the player's y. Example: a
                    // player at x 100, y 160 gives a gap of 70, and 50 ≤ 160, so the bolt starts
                    // at 170.
                    while (abs(leftPlayer.getX() - lineX) - 20 > leftPlayer.getY()) {
                        lineX -= 10;
                    }
                    // Each segment drops 10 px and leans toward the player; four offset copies
                    // thicken it, and every 40 px of depth a side branch is drawn.
                    do {
                        int dxLine = random.nextInt() % 10 + sign(leftPlayer.getX() - lineX) * abs(random.nextInt() % 25);
                        graphics.drawLine(lineX - game.cameraX, lineY, lineX + dxLine - game.cameraX, lineY + 10);
                        graphics.drawLine(lineX - game.cameraX + 1, lineY - 1, lineX + dxLine - game.cameraX + 1, lineY + 10 - 1);
                        graphics.drawLine(lineX - game.cameraX + 2, lineY - 2, lineX + dxLine - game.cameraX + 2, lineY + 10 - 2);
                        graphics.drawLine(lineX - game.cameraX + 3, lineY - 2, lineX + dxLine - game.cameraX + 3, lineY + 10 - 2);
                        lineX += dxLine;
                        lineY += 10;
                        if (lineY % 40 == 0) {
                            drawZigzag(graphics, 40, lineX, lineY);
                        }
                    } while (lineY < 190 - (rightTimer % 5 - 1) * 40);
                    // On the last active frame the left player is stunned for 75 counts whatever
                    // its position; the counter falls every other frame, so the stun lasts about
                    // 150 frames.
                    if (rightTimer == 1) {
                        leftPlayer.counter = 75;
                    }
                    break;
            }
        }
        // Counting down after drawing means a timer of N shows the effect for N frames; at 0 the
        // state ends, and a state that had been active marks the prediction stale because the
        // ball's rules changed.
        if (leftTimer > 0) {
            leftTimer--;
        } else {
            if (leftState != 0) {
                game.predictionDirty = true;
            }
            leftState = 0;
        }
        if (rightTimer > 0) {
            rightTimer--;
        } else {
            if (rightState != 0) {
                game.predictionDirty = true;
            }
            rightState = 0;
        }
    }

    /**
     * Called when the opponent's exit animation ends after the left player won the match. Beating
     * character 6 opens the win screen; otherwise the match is reset, rightAnim 0 restarts the
     * entry animation, and the next opponent from opponentOrder comes in.
     */
    public final void finishRightRound() {
        if (opponentChar == 6) {
            screen = 7;
            winFrame = 0;
        } else {
            game.rightAnim = 0;
            resetRally();
            // opponentIndex runs 0..5 over the six shuffled slots; after the sixth win the fixed
            // final opponent 6 arrives with a full charge of 2, able to use its special at once.
            if (opponentIndex < 5) {
                opponentIndex++;
                opponentChar = opponentOrder[opponentIndex];
            } else {
                opponentChar = 6;
                game.rightCharge = 2;
            }
        }
    }

    /**
     * Called when the left player's exit animation ends after a lost match: the match is reset
     * with the same opponent, the right player is placed on its floor, and the game goes to
     * character select with phase 3 queued so the left player enters when play resumes.
     */
    public final void finishLeftRound() {
        game.leftAnim = 0;
        resetRally();
        game.roundPhase = 3;
        rightPlayer.y = game.rightGround;
        screen = 4;
    }

    /**
     * Awards a point to the right side: any second-ball special ends, scoring and hitting pause
     * for 60 frames, and the serve goes to the right side (serveState 1) unless this is its tenth
     * point, when drawGame's end-of-match check takes over. Both touch counters restart.
     */
    public final void scoreRightPoint() {
        if (leftState == 1) {
            leftState = 0;
            leftTimer = 0;
        }
        if (rightState == 1) {
            rightState = 0;
            rightTimer = 0;
        }
        // During the pause updateBall still moves the ball, but no landing scores and no contact
        // counts.
        game.pauseTimer = 60;
        game.rightScore++;
        if (game.rightScore < 10) {
            game.serveState = 1;
        }
        game.rightHits = 0;
        game.leftHits = 0;
    }

    /**
     * Left-side mirror of scoreRightPoint; serveState -1 hands the serve to the left player,
     * pinned and counted down in updateBall.
     */
    public final void scoreLeftPoint() {
        if (leftState == 1) {
            leftState = 0;
            leftTimer = 0;
        }
        if (rightState == 1) {
            rightState = 0;
            rightTimer = 0;
        }
        game.pauseTimer = 60;
        game.leftScore++;
        if (game.leftScore < 10) {
            game.serveState = -1;
        }
        game.rightHits = 0;
        game.leftHits = 0;
    }

    // Simulates the ball's flight ahead of time so the opponent knows where to go
    public final void updateBallPrediction() {
        // tick starts from game.frameCount so the every-tenth-frame slow-down lands on the same
        // frames as in updateBall.
        int tick = game.frameCount;
        // pending stays 1 until a raised-floor or flight target has been taken, so later steps
        // cannot replace it.
        int pending = 1;
        if (rightPlayer.isAtGroundLevel()) {
            game.aiMode = 0;
        }
        // Starts from the real ball's position and speed.
        ballPrediction.x = ball.x;
        ballPrediction.y = ball.y;
        ballPrediction.velocityX = ball.velocityX;
        ballPrediction.velocityY = ball.velocityY;
        int roll;
        if ((roll = random.nextInt() % 10) < 0) {
            roll = -roll;
        }
        // With a second ball in play, an even roll (half the time) simulates that ball instead, so
        // the opponent sometimes chases the decoy.
        if (roll % 2 == 0 && (leftState == 1 || rightState == 1)) {
            ballPrediction.x = shadow.x;
            ballPrediction.y = shadow.y;
            ballPrediction.velocityX = shadow.velocityX;
            ballPrediction.velocityY = shadow.velocityY;
        }
        if (game.predictLock && shadow.velocityX > ball.x) {
            ballPrediction.x = shadow.x;
            ballPrediction.y = shadow.y;
            ballPrediction.velocityX = shadow.velocityX;
            ballPrediction.velocityY = shadow.velocityY;
        }
        if (game.predictLock && ball.velocityX > shadow.velocityX) {
            ballPrediction.x = ball.x;
            ballPrediction.y = ball.y;
            ballPrediction.velocityX = ball.velocityX;
            ballPrediction.velocityY = ball.velocityY;
        }
        // targetY 0 means no target was found, and updateRightPlayer checks targetY != 0 before
        // jumping; frameTicks restarts so drawGame counts frames since this prediction, to be
        // compared with predictSteps.
        game.targetX = 0;
        game.targetY = 0;
        game.frameTicks = 0;
        game.predictSteps = 0;
        // Stop condition: the ball is within 22 px of its ground and falling, or lies on it, where a
        // settling ball bounces a unit or two each step. A ball still rising above the ground keeps
        // the loop going whatever its height.
        while (ballPrediction.getY() < ballPrediction.groundY / 100 - 22 || ballPrediction.velocityY < 0 && !ballPrediction.isAtGroundLevel()) {
            ballPrediction.stepWithForce(4);
            // Normally the target is the last simulated point more than 75 px above the floor, and
            // predictSteps counts the steps spent above that line.
            if (rightState != 2 && ballPrediction.getY() < ballPrediction.groundY / 100 - 75 && (rightState != 3 || !leftTouchedLast)) {
                game.targetX = ballPrediction.getX();
                game.targetY = ballPrediction.getY();
                game.predictSteps++;
            }
            // During the right side's raised ground after a left touch, the target becomes the
            // first point on the right side within 65 px of ground. pending stops later
            // overwrites.
            if (rightState != 2 && pending != 0 && ballPrediction.getY() > ballPrediction.groundY / 100 - 65 && ballPrediction.getX() > 185 && rightState == 3 && leftTouchedLast) {
                game.targetX = ballPrediction.getX();
                game.targetY = ballPrediction.getY();
                pending = 0;
            }
            if (rightState != 2 && pending != 0 && rightState == 3 && leftTouchedLast) {
                game.predictSteps++;
            }
            // In flight mode (state 2) the target is the first point past x 164, near the net, and
            // predictSteps counts the steps until it.
            if (rightState == 2 && pending != 0 && ballPrediction.getX() > 164) {
                game.targetX = ballPrediction.getX();
                game.targetY = ballPrediction.getY();
                pending = 0;
            }
            if (rightState == 2 && pending != 0) {
                game.predictSteps++;
            }
            // The slow-down, push, wall, net and floor rules below repeat those in updateBall, so
            // the simulated path follows the real one.
            if (ballPrediction.velocityX > 0 && tick % 10 == 0) {
                ballPrediction.velocityX--;
            }
            if (ballPrediction.velocityX < 0 && tick % 10 == 0) {
                ballPrediction.velocityX++;
            }
            if (leftState == 6) {
                ballPrediction.velocityX = ballPrediction.velocityX + 2;
            }
            if (rightState == 6) {
                ballPrediction.velocityX = ballPrediction.velocityX - 2;
            }
            // Side walls at pixels 10 and 342 reverse horizontal speed.
            if (ballPrediction.getX() <= 10 && ballPrediction.velocityX < 0) {
                ballPrediction.velocityX = -ballPrediction.velocityX;
            }
            if (ballPrediction.getX() >= 342 && ballPrediction.velocityX > 0) {
                ballPrediction.velocityX = -ballPrediction.velocityX;
            }
            if (ballPrediction.getX() >= 158 && ballPrediction.getX() <= 170 && ballPrediction.velocityX > 0 && ballPrediction.getY() > 123) {
                ballPrediction.velocityX = -ballPrediction.velocityX;
            }
            if (ballPrediction.getX() >= 170 && ballPrediction.getX() <= 181 && ballPrediction.velocityX < 0 && ballPrediction.getY() > 123) {
                ballPrediction.velocityX = -ballPrediction.velocityX;
            }
            if (ballPrediction.getX() >= 170) {
                ballPrediction.groundY = game.rightGround;
            }
            if (ballPrediction.getX() < 170) {
                ballPrediction.groundY = game.leftGround;
            }
            tick++;
        }
        // A landing on the left side runs one more pass with predictLock set, which can switch the
        // simulation between the real and the second ball; the flag is cleared after so the next
        // call starts unlocked.
        if (ballPrediction.getX() < 170 && !game.predictLock) {
            game.predictLock = true;
            updateBallPrediction();
        }
        game.predictLock = false;
        // With a 1 in 9 chance per prediction, drops the star pickup from above the net (pixel
        // 170, -10) toward the side the ball will land on, only when the star is idle below 180
        // px. The last assignment sets its speed to 50 × (landing x - 170) / 70: a landing at 100
        // gives -50, one at 240 gives 50.
        if (ballPrediction.getX() < 170 && !leftTouchedLast && powerShot.y > 18000 && abs(random.nextInt()) % 9 == 0) {
            powerShot.velocityX = -20 - abs(random.nextInt() % 80);
            powerShot.x = 17000;
            powerShot.y = -1000;
            powerShot.velocityY = 40;
            powerShot.velocityX = 50 * (ballPrediction.getX() - 170) / 70;
        }
        if (ballPrediction.getX() > 170 && leftTouchedLast && powerShot.y > 18000 && abs(random.nextInt()) % 9 == 0) {
            powerShot.velocityX = 20 + abs(random.nextInt() % 80);
            powerShot.x = 17000;
            powerShot.y = -1000;
            powerShot.velocityY = 40;
            powerShot.velocityX = 50 * (ballPrediction.getX() - 170) / 70;
        }
    }

    /**
     * Moves the right player while it flies (rightState 2). Vertical speed is zeroed first so only
     * the nudges below move it, and nothing moves during the pause after a point.
     */
    public final void steerRightPlayer() {
        rightPlayer.velocityY = 0;
        if (game.pauseTimer != 0) {
            return;
        }
        // The star-chasing branch at the end runs only when the star is airborne above 180 px,
        // moving right, and the ball is not already at 140 or beyond moving right.
        if ((ball.getX() >= 140 && ball.velocityX >= 0) || powerShot.getY() >= 180 || powerShot.velocityX <= 0) {
            // While the ball is over the left side, a flyer still right of 185 moves left toward
            // the net.
            if (rightPlayer.getX() > 185 && ball.getX() < 170) {
                rightPlayer.nudge(-200, 0);
            } else {
                // During its own serve the flyer backs off sideways if within 30 px of the ball
                // while high, drops to 170 px, returns to x 252..255 (getX / 4 == 63), then climbs
                // and waits 20..29 frames before chasing.
                if (game.serveState == 1 && 30 > abs(rightPlayer.getX() - ball.getX()) && rightPlayer.getY() < 130) {
                    rightPlayer.nudge(200 * sign(rightPlayer.getX() - ball.getX()), 0);
                } else {
                    if (game.serveState == 1 && 30 <= abs(rightPlayer.getX() - ball.getX()) && rightPlayer.getY() < 170) {
                        rightPlayer.nudge(0, 200);
                    } else {
                        if (game.serveState == 1 && rightPlayer.getX() / 4 != 63 && rightPlayer.getY() >= 160) {
                            rightPlayer.nudge(200 * sign(252 - rightPlayer.getX()), 0);
                        } else {
                            if (game.serveState == 1 && rightPlayer.getX() / 4 == 63 && rightPlayer.getY() >= 150) {
                                rightPlayer.nudge(0, -200);
                                game.aiWait = 20 + abs(random.nextInt() % 10);
                            } else {
                                if (game.aiWait > 0) {
                                    game.aiWait--;
                                } else {
                                    // In a rally two nudges of 100 per frame steer toward a point
                                    // 22 px right of the ball: toward the predicted target height
                                    // while the ball is left of the net, toward the ball's height
                                    // plus 10 once it crosses.
                                    if (game.serveState == 0 && game.targetX > 140 && ball.getX() < 170) {
                                        rightPlayer.nudge(100 * sign(ball.getX() + 22 - rightPlayer.getX()), 100 * sign(game.targetY - rightPlayer.getY()));
                                        rightPlayer.nudge(100 * sign(ball.getX() + 22 - rightPlayer.getX()), 100 * sign(game.targetY - rightPlayer.getY()));
                                    }
                                    if (game.serveState == 0 && ball.getX() >= 170) {
                                        rightPlayer.nudge(100 * sign(ball.getX() + 22 - rightPlayer.getX()), 100 * sign(ball.getY() + 10 - rightPlayer.getY()));
                                        rightPlayer.nudge(100 * sign(ball.getX() + 22 - rightPlayer.getX()), 100 * sign(ball.getY() + 10 - rightPlayer.getY()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Chases the star in both axes.
            rightPlayer.nudge(100 * sign(powerShot.getX() - rightPlayer.getX()), 100 * sign(powerShot.getY() - rightPlayer.getY()));
        }
    }

    // Opponent AI: picks a behaviour mode and moves the right player accordingly
    public final void updateRightPlayer() {
        // Each character triggers its special under its own condition: 0, 1 and 4 as soon as
        // charged; 2 when the ball and its landing are deep left after the right side's hit; 3 and
        // 5 when the landing is left of 120 or 160; 6 only in a rally, with the left player on
        // screen, the ball headed left and the landing more than 20 px from the player.
        if (game.rightCharge > 1 && opponentChar == 0) {
            attackRight();
        }
        if (game.rightCharge > 1 && opponentChar == 1) {
            attackRight();
        }
        if (game.rightCharge > 1 && opponentChar == 2 && !leftTouchedLast && ballPrediction.getX() < 140 && ball.getX() < 140 && leftState != 6) {
            attackRight();
        }
        if (game.rightCharge > 1 && opponentChar == 3 && !leftTouchedLast && ballPrediction.getX() < 120) {
            attackRight();
        }
        if (game.rightCharge > 1 && opponentChar == 4) {
            attackRight();
        }
        if (game.rightCharge > 1 && opponentChar == 5 && !leftTouchedLast && ballPrediction.getX() < 160) {
            attackRight();
        }
        if (game.rightCharge > 1 && opponentChar == 6 && rightPlayer.counter < 2 && game.serveState == 0 && (game.cameraX < 20 || leftPlayer.getX() - game.cameraX > 20) && !leftTouchedLast && ballPrediction.getX() < 170 && 20 < abs(ballPrediction.getX() - leftPlayer.getX())) {
            attackRight();
        }
        // jumpSpike marks a raised right floor with the ball coming from the left, which switches
        // the prediction to its near-floor target.
        jumpSpike = false;
        if (rightState == 3 && leftTouchedLast) {
            jumpSpike = true;
        }
        // No movement while the ball is parked (serveState 2), during the 60-frame lock after the
        // entry animation, or while stunned; the specials above still fire.
        if (game.serveState == 2) {
            return;
        }
        if (game.inputLock > 0) {
            return;
        }
        if (rightPlayer.counter > 0) {
            return;
        }
        // Mode selection: later assignments override earlier ones in the same frame, so their
        // order sets priority.
        if (rightPlayer.isAtGroundLevel()) {
            game.aiMode = 0;
        }
        if (game.serveState == 1) {
            game.aiMode = 1;
        }
        // Against the left side's push, with the ball coming over and not on its own serve, it
        // uses mode 7.
        if (ballPrediction.getX() > 170 && leftTouchedLast && leftState == 6 && game.serveState != 1) {
            game.aiMode = 7;
        }
        // Opponents from the fifth on (opponentIndex 4 and up) fall back toward x 220 while the
        // ball is headed to the left side.
        if (ballPrediction.getX() < 160 && opponentIndex >= 4 && game.serveState == 0) {
            game.aiMode = 4;
        }
        // Raised-floor spike: jumps exactly 20 frames before the predicted target is reached and
        // keeps mode 6 to position under it.
        if (jumpSpike && rightPlayer.isAtGroundLevel() && leftState != 6 && game.targetY != 0 && game.targetX > 170 && game.frameTicks + 20 == game.predictSteps) {
            rightPlayer.kick(-200);
            game.aiMode = 6;
        }
        // In flight it steers and is kept at least 15 px below the top.
        if (rightState == 2) {
            steerRightPlayer();
            if (rightPlayer.y < 1500) {
                rightPlayer.y = 1500;
            }
        } else {
            if (!jumpSpike && leftState != 4) {
                // Each plan jumps when 29 frames remain before the predicted target (frameTicks +
                // 29 == predictSteps). The tests run in order and each needs mode 0, so the first
                // that fits wins: mode 5 for a slow ball landing before 220 with the left player
                // grounded, mode 3 for a moderate ball landing before 270, otherwise mode 2.
                if (game.aiMode == 0 && rightPlayer.isAtGroundLevel() && game.targetY != 0 && game.targetX > 170 && game.frameTicks + 29 == game.predictSteps && ball.velocityX > -40 && ball.velocityX < 60 && game.targetX < 220 && leftPlayer.isAtGroundLevel() && leftState != 6) {
                    rightPlayer.kick(-200);
                    game.aiMode = 5;
                }
                if (game.aiMode == 0 && rightPlayer.isAtGroundLevel() && game.targetY != 0 && game.targetX > 170 && game.frameTicks + 29 == game.predictSteps && ball.velocityX > -70 && ball.velocityX < 100 && game.targetX < 270 && leftState != 6) {
                    rightPlayer.kick(-200);
                    game.aiMode = 3;
                }
                if (game.aiMode == 0 && rightPlayer.isAtGroundLevel() && game.targetY != 0 && game.targetX > 170 && game.frameTicks + 29 == game.predictSteps && leftState != 6) {
                    rightPlayer.kick(-200);
                    game.aiMode = 2;
                }
            }
            // A ball heading back left after its own hit resets the plan to mode 0, which walks
            // the player out to 198 or beyond.
            if (ballPrediction.getX() < 170 && !leftTouchedLast && rightPlayer.getX() < 198) {
                game.aiMode = 0;
            }
            // With the left side's push active and the ball just sent left by the right side, mode
            // 8 follows the ball directly and jumps on the rules below.
            if (leftState == 6 && !leftTouchedLast && game.serveState != 1) {
                game.aiMode = 8;
            }
            // Mode 8 jumps when the ball is more than 70 px above the right floor, or, on a raised
            // floor, when the ball falls on the right side.
            if (rightState != 3 && rightPlayer.isAtGroundLevel() && game.aiMode == 8 && ball.getY() < game.rightGround / 100 - 70) {
                rightPlayer.kick(-200);
            }
            if (rightState == 3 && rightPlayer.isAtGroundLevel() && game.aiMode == 8 && ball.velocityY > 0 && ball.getX() > 170) {
                rightPlayer.kick(-200);
            }
            if (game.aiMode == 0 && leftState == 6) {
                game.aiMode = 7;
            }
            // A fireball on either side selects mode 9 in a rally and mode 10 while serving.
            if ((leftState == 4 || rightState == 4) && game.serveState != 1) {
                game.aiMode = 9;
            }
            if ((leftState == 4 || rightState == 4) && game.serveState == 1) {
                game.aiMode = 10;
            }
            // A star moving right and airborne, while the ball heads left, takes priority as mode
            // 11.
            if (ballPrediction.getX() < 170 && ball.velocityX < 0 && powerShot.velocityX > 0 && powerShot.getY() < 180) {
                game.aiMode = 11;
            }
            // On a raised floor, after its own hit in a rally, mode 12 retreats to x 240.
            if (ballPrediction.getX() < 170 && ball.velocityX < 0 && !leftTouchedLast && rightState == 3 && game.serveState == 0) {
                game.aiMode = 12;
            }
            switch (game.aiMode) {
                case 0: {
                    // Mode 0 stands slightly right of the predicted landing: for a landing at 290,
                    // offset is (290 - 170) / 20 = 6, so it aims for 296 plus aimBias, and never
                    // walks left past 198.
                    int offset = (ballPrediction.getX() - 170) / 20;
                    if (ballPrediction.getX() + offset + aimBias > rightPlayer.getX()) {
                        rightPlayer.nudge(100, 0);
                    }
                    if (ballPrediction.getX() + offset + aimBias < rightPlayer.getX() && rightPlayer.getX() > 198) {
                        rightPlayer.nudge(-100, 0);
                    }
                    if (ballPrediction.getX() < 170 && !leftTouchedLast && rightPlayer.getX() < 198) {
                        rightPlayer.nudge(100, 0);
                    }
                    break;
                }
                // Serve: two half-size nudges per frame line the player up 12 px right of the
                // ball, and the jump fires only on exact alignment; against the left side's push
                // it lines up 20 px right instead.
                case 1:
                    if (ball.getX() + 12 > rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.nudge(50, 0);
                    }
                    if (ball.getX() + 12 < rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.nudge(-50, 0);
                    }
                    if (ball.getX() + 12 > rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.nudge(50, 0);
                    }
                    if (ball.getX() + 12 < rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.nudge(-50, 0);
                    }
                    if (ball.getX() + 12 == rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.kick(-200);
                    }
                    if (ball.getX() + 20 > rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.nudge(50, 0);
                    }
                    if (ball.getX() + 20 < rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.nudge(-50, 0);
                    }
                    if (ball.getX() + 20 > rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.nudge(50, 0);
                    }
                    if (ball.getX() + 20 < rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.nudge(-50, 0);
                    }
                    if (ball.getX() + 20 == rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.kick(-200);
                    }
                    break;
                case 2:
                    // rightHits 2 means two touches already, so the third is aimed without error;
                    // otherwise subtracting |2 × aimOffset| moves the contact point left by up to
                    // 10 px.
                    if (game.rightHits == 2) {
                        aimOffset = 0;
                    }
                    // Each jump plan keeps the player at a fixed distance right of the target: 12
                    // px here, 22 in mode 3, 24 less the error in mode 5.
                    if (game.targetX + 12 - abs(2 * aimOffset) > rightPlayer.getX()) {
                        rightPlayer.nudge(100, 0);
                    }
                    if (game.targetX + 12 - abs(2 * aimOffset) < rightPlayer.getX()) {
                        rightPlayer.nudge(-100, 0);
                    }
                    break;
                case 3:
                    if (game.targetX + 22 - abs(2 * aimOffset) > rightPlayer.getX()) {
                        rightPlayer.nudge(100, 0);
                    }
                    if (game.targetX + 22 - abs(2 * aimOffset) < rightPlayer.getX()) {
                        rightPlayer.nudge(-100, 0);
                    }
                    break;
                case 4:
                    if (220 > rightPlayer.getX()) {
                        rightPlayer.nudge(100, 0);
                    }
                    break;
                case 5:
                    // If the left player leaves the ground, mode 5 switches to mode 3's closer
                    // position.
                    if (game.targetX + 24 - abs(aimOffset) > rightPlayer.getX()) {
                        rightPlayer.nudge(100, 0);
                    }
                    if (game.targetX + 24 - abs(aimOffset) < rightPlayer.getX()) {
                        rightPlayer.nudge(-100, 0);
                    }
                    if (!leftPlayer.isAtGroundLevel()) {
                        game.aiMode = 3;
                    }
                    break;
                case 6:
                    // Mode 6 stands right under a target within 60 px of the floor, and 20 px
                    // right of a higher one.
                    if (game.rightGround / 100 - game.targetY < 60) {
                        if (game.targetX > rightPlayer.getX()) {
                            rightPlayer.nudge(100, 0);
                        }
                        if (game.targetX < rightPlayer.getX()) {
                            rightPlayer.nudge(-100, 0);
                        }
                    } else {
                        if (game.targetX + 20 > rightPlayer.getX()) {
                            rightPlayer.nudge(100, 0);
                        }
                        if (game.targetX + 20 < rightPlayer.getX()) {
                            rightPlayer.nudge(-100, 0);
                        }
                    }
                    break;
                case 7: {
                    // Mode 7 against the push: a 12 px margin, 8 past x 280 near the wall, 5 px
                    // less while the ball still travels left.
                    int reach = 12;
                    if (ballPrediction.getX() > 280) {
                        reach = 8;
                    }
                    final int margin;
                    if (ball.velocityX < 0) {
                        margin = reach - 5;
                    } else {
                        margin = reach;
                    }
                    if (ballPrediction.getX() + margin > rightPlayer.getX()) {
                        rightPlayer.nudge(100, 0);
                    }
                    if (ballPrediction.getX() + margin < rightPlayer.getX() && rightPlayer.getX() > 198) {
                        rightPlayer.nudge(-100, 0);
                    }
                    if (ballPrediction.getX() < 170 && !leftTouchedLast && rightPlayer.getX() < 198) {
                        rightPlayer.nudge(100, 0);
                    }
                    break;
                }
                case 8: {
                    // Mode 8 follows the ball's current x plus 18 (plus 2 on a raised floor), only
                    // while the player is above 160 px.
                    int margin = 0;
                    if (rightState == 3) {
                        margin = 2;
                    }
                    if (ball.getX() + 18 + margin > rightPlayer.getX() && rightPlayer.getY() < 160) {
                        rightPlayer.nudge(100, 0);
                    }
                    if (ball.getX() + 18 + margin < rightPlayer.getX() && rightPlayer.getY() < 160) {
                        rightPlayer.nudge(-100, 0);
                    }
                    break;
                }
                case 9: {
                    int margin = 0;
                    // Mode 9 follows whichever ball is closer, always the real one when no
                    // fireball is in play; on the ground it tracks the predicted landing plus 10
                    // and jumps within 20 px of the chosen ball, in the air it tracks that ball's
                    // x plus 10, 4 px more under a push.
                    if (abs(rightPlayer.getX() - ball.getX()) < abs(rightPlayer.getX() - shadow.getX()) || !(leftState == 4 || rightState == 4)) {
                        if (leftState == 6 || rightState == 6) {
                            margin = 4;
                        }
                        if (ballPrediction.getX() + 10 > rightPlayer.getX() && rightPlayer.isAtGroundLevel()) {
                            rightPlayer.nudge(100, 0);
                        }
                        if (ballPrediction.getX() + 10 < rightPlayer.getX() && rightPlayer.isAtGroundLevel()) {
                            rightPlayer.nudge(-100, 0);
                        }
                        if (ball.getX() + 10 + margin > rightPlayer.getX() && !rightPlayer.isAtGroundLevel()) {
                            rightPlayer.nudge(100, 0);
                        }
                        if (ball.getX() + 10 + margin < rightPlayer.getX() && !rightPlayer.isAtGroundLevel()) {
                            rightPlayer.nudge(-100, 0);
                        }
                        if (20 > abs(ball.getX() - rightPlayer.getX()) && rightPlayer.isAtGroundLevel()) {
                            rightPlayer.kick(-200);
                        }
                    } else {
                        if (leftState == 6 || rightState == 6) {
                            margin = 4;
                        }
                        if (ballPrediction.getX() + 10 > rightPlayer.getX() && rightPlayer.isAtGroundLevel()) {
                            rightPlayer.nudge(100, 0);
                        }
                        if (ballPrediction.getX() + 10 < rightPlayer.getX() && rightPlayer.isAtGroundLevel()) {
                            rightPlayer.nudge(-100, 0);
                        }
                        if (shadow.getX() + 10 + margin > rightPlayer.getX() && !rightPlayer.isAtGroundLevel()) {
                            rightPlayer.nudge(100, 0);
                        }
                        if (shadow.getX() + 10 + margin < rightPlayer.getX() && !rightPlayer.isAtGroundLevel()) {
                            rightPlayer.nudge(-100, 0);
                        }
                        if (20 > abs(shadow.getX() - rightPlayer.getX()) && rightPlayer.isAtGroundLevel()) {
                            rightPlayer.kick(-200);
                        }
                    }
                    break;
                }
                case 10:
                    // Mode 10 is mode 1's serve with a 16 px offset for the fireball, whether or
                    // not the push is active.
                    if (ball.getX() + 16 > rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.nudge(50, 0);
                    }
                    if (ball.getX() + 16 < rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.nudge(-50, 0);
                    }
                    if (ball.getX() + 16 > rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.nudge(50, 0);
                    }
                    if (ball.getX() + 16 < rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.nudge(-50, 0);
                    }
                    if (ball.getX() + 16 == rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState != 6) {
                        rightPlayer.kick(-200);
                    }
                    if (ball.getX() + 16 > rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.nudge(50, 0);
                    }
                    if (ball.getX() + 16 < rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.nudge(-50, 0);
                    }
                    if (ball.getX() + 16 > rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.nudge(50, 0);
                    }
                    if (ball.getX() + 16 < rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.nudge(-50, 0);
                    }
                    if (ball.getX() + 16 == rightPlayer.getX() && rightPlayer.isAtGroundLevel() && leftState == 6) {
                        rightPlayer.kick(-200);
                    }
                    break;
                case 11:
                    // Mode 11 runs sideways toward the star only.
                    rightPlayer.nudge(100 * sign(powerShot.getX() - rightPlayer.getX()), 0);
                    break;
                case 12:
                    // Mode 12 walks right until x 240.
                    if (rightPlayer.getX() < 240) {
                        rightPlayer.nudge(100, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Starts a fresh match rather than a single rally: scores, charges, touches and pauses go to
     * 0, the ball is parked (serveState 2), the left player stands at pixel 120 on its floor, and
     * the right player is put above the screen for its entry animation (roundPhase 1).
     */
    public final void resetRally() {
        game.aiMode = 0;
        game.serveState = 2;
        game.leftScore = 0;
        game.rightScore = 0;
        game.leftCharge = 0;
        game.rightCharge = 0;
        game.pauseTimer = 0;
        // rightPlayer.y of -10000 is 100 px above the top; drawGame's phase 1 then places it frame
        // by frame.
        leftPlayer.x = 12000;
        leftPlayer.y = game.leftGround;
        rightPlayer.x = 22000;
        rightPlayer.y = -10000;
        game.roundPhase = 1;
        game.leftAnim = 0;
        game.rightAnim = 0;
        // A raised floor is not dropped at once: its timer becomes 100, so drawEffects lowers it
        // over the next 100 frames and players ride it down.
        if (leftState != 3) {
            leftState = 0;
        } else {
            leftTimer = 100;
        }
        if (rightState != 3) {
            rightState = 0;
        } else {
            rightTimer = 100;
        }
    }

    /**
     * Launches both balls up at -120 from the same point, one drifting left at 15 and the other
     * right at 36, so the faster copy heads to the opponent's side; the random roll decides which
     * copy is the real ball. The right-side version uses 35 and 16 the other way.
     */
    public final void splitBallFromLeft() {
        int roll;
        if ((roll = (random.nextInt() + game.frameCount) % 10) < 0) {
            roll = -roll;
        }
        shadow.x = ball.x;
        shadow.y = ball.y;
        if (roll % 2 == 0) {
            ball.velocityX = -15;
            shadow.velocityX = 36;
            ball.velocityY = -120;
            shadow.velocityY = -120;
        } else {
            shadow.velocityX = -15;
            ball.velocityX = 36;
            ball.velocityY = -120;
            shadow.velocityY = -120;
        }
        // Both paths changed, so the next 10-frame check re-runs the prediction.
        game.predictionDirty = true;
    }

    /**
     * Mirror of splitBallFromLeft, with the faster copy sent toward the left side.
     */
    public final void splitBallFromRight() {
        int roll;
        if ((roll = (random.nextInt() + game.frameCount) % 10) < 0) {
            roll = -roll;
        }
        shadow.x = ball.x;
        shadow.y = ball.y;
        if (roll % 2 == 0) {
            ball.velocityX = -35;
            shadow.velocityX = 16;
            ball.velocityY = -120;
            shadow.velocityY = -120;
        } else {
            shadow.velocityX = -35;
            ball.velocityX = 16;
            ball.velocityY = -120;
            shadow.velocityY = -120;
        }
        game.predictionDirty = true;
    }

    /**
     * Advances the left player one frame: motion, then contacts with the star, the second ball and
     * the ball, then held-key input unless stunned. drawGame calls it after drawing and before the
     * right player's contacts.
     */
    public final void updateLeftPlayer() {
        // Flight uses stepWithForce(0) instead of step; a stunned flyer falls back to step.
        if (leftState != 2 || leftPlayer.counter > 0) {
            leftPlayer.step();
        }
        if (leftState == 2 && leftPlayer.counter <= 0) {
            leftPlayer.stepWithForce(0);
        }
        if (game.leftHitCooldown > 0) {
            game.leftHitCooldown--;
        }
        // Catching the star adds one charge, capped at 2, and moves the star to 220 px so it
        // counts as idle for the next launch.
        if (leftPlayer.collidesWith(powerShot)) {
            powerShot.y = 22000;
            if (game.leftCharge < 2) {
                game.leftCharge++;
            }
        }
        // Touching the second ball ends the split; only the real ball carries on.
        if (leftPlayer.collidesWith(shadow)) {
            if (leftState == 1) {
                leftState = 0;
                leftTimer = 0;
            }
            if (rightState == 1) {
                rightState = 0;
                rightTimer = 0;
            }
        }
        // A hit: the second ball ends, the left side becomes last toucher, a left serve turns into
        // a rally, and the ball is separated from the player and launched at 185, or at 125 or 175
        // while a fireball is active.
        if (leftPlayer.collidesWith(ball) && game.pauseTimer == 0) {
            ballFrameStep = -1;
            if (leftState == 1) {
                leftState = 0;
                leftTimer = 0;
            }
            if (rightState == 1) {
                rightState = 0;
                rightTimer = 0;
            }
            leftTouchedLast = true;
            // A touch during the left serve starts the rally.
            if (game.serveState == -1) {
                game.serveState = 0;
            }
            leftPlayer.separateFrom(ball);
            if (leftState != 4 && rightState != 4) {
                leftPlayer.launchTowards(ball, 185);
            } else if (game.leftChar != 3) {
                leftPlayer.launchTowards(ball, 125);
            } else {
                leftPlayer.launchTowards(ball, 175);
            }
            game.predictionDirty = true;
            // Contacts within 12 frames of the last count as one touch; a counted touch clears the
            // other side's count, and a fourth in a row loses the point in drawGame.
            if (game.leftHitCooldown == 0) {
                game.leftHits++;
                game.rightHits = 0;
                playSound(0);
            }
            game.leftHitCooldown = 12;
            // The ball's new horizontal speed is added to swingSpeed, which spins the fireball
            // animation; the right side subtracts it, so each side spins it its own way.
            swingSpeed += ball.velocityX;
            if (leftState == 5) {
                leftPlayer.counter += 75;
                leftState = 0;
            }
            if (rightState == 5) {
                leftPlayer.counter += 75;
                rightState = 0;
            }
        }
        // A stunned player keeps its motion and contacts but ignores every key.
        if (leftPlayer.counter > 0) {
            return;
        }
        if (fireHeld) {
            attackLeft();
        }
        if (leftHeld && game.leftAnim == 0) {
            leftPlayer.nudge(-200, 0);
        }
        if (rightHeld && game.leftAnim == 0) {
            leftPlayer.nudge(200, 0);
        }
        // Jumps only from the floor and while not already rising, so holding up jumps again on
        // landing but never in mid-air.
        if (leftPlayer.isAtGroundLevel() && upHeld && game.leftAnim == 0 && leftState != 2 && leftPlayer.velocityY >= 0) {
            leftPlayer.kick(-200);
        }
        // In flight, up and down move 200 per press-frame with vertical speed cleared, and the
        // player is held at least 15 px below the top.
        if (upHeld && game.leftAnim == 0 && leftState == 2) {
            leftPlayer.nudge(0, -200);
            leftPlayer.velocityY = 0;
            if (leftPlayer.y < 1500) {
                leftPlayer.y = 1500;
            }
        }
        if (downHeld && game.leftAnim == 0 && leftState == 2) {
            leftPlayer.nudge(0, 200);
            leftPlayer.velocityY = 0;
        }
    }

    /**
     * Called on every wall, net and net-top bounce so a touch right after a bounce counts as a new
     * touch.
     */
    public final void clearHitCooldown() {
        game.leftHitCooldown = 0;
        game.rightHitCooldown = 0;
    }

    /**
     * Advances the ball one frame: spin, camera, motion, scoring on landing, serve placement,
     * push, bounces, slow-down, floor choice and the throttled re-prediction. drawGame calls it
     * last in each frame, after both players have moved.
     */
    public final void updateBall() {
        // Spin is clamped to -80..80, so animTick moves at most 40 per frame and the fireball
        // frame changes at most every 5 frames.
        if (swingSpeed > 80) {
            swingSpeed = 80;
        }
        if (swingSpeed < -80) {
            swingSpeed = -80;
        }
        animTick += swingSpeed / 2;
        // Three follow steps per frame move the camera up to 3 px toward keeping the ball at
        // screen x 86, then the result is clamped to 0..176.
        if (ball.getX() - game.cameraX > 86) {
            game.cameraX++;
        }
        if (ball.getX() - game.cameraX < 86) {
            game.cameraX--;
        }
        if (ball.getX() - game.cameraX > 86) {
            game.cameraX++;
        }
        if (ball.getX() - game.cameraX < 86) {
            game.cameraX--;
        }
        if (ball.getX() - game.cameraX > 86) {
            game.cameraX++;
        }
        if (ball.getX() - game.cameraX < 86) {
            game.cameraX--;
        }
        if (game.cameraX < 0) {
            game.cameraX = 0;
        }
        if (game.cameraX > 176) {
            game.cameraX = 176;
        }
        // The ball moves during rallies and during the 60-frame pause after a point, so the last
        // ball keeps rolling; it stays still while parked or held for a serve.
        if (!debugMode && (game.serveState == 0 || game.pauseTimer != 0)) {
            ball.stepWithForce(4);
        }
        // A landing right of 170 scores for the left, at or left of 170 for the right; requiring
        // pauseTimer 0 keeps a bouncing ball from scoring again.
        if (ball.isGrounded() && ball.getX() > 170 && game.serveState == 0 && game.pauseTimer == 0) {
            scoreLeftPoint();
        }
        if (ball.isGrounded() && ball.getX() <= 170 && game.serveState == 0 && game.pauseTimer == 0) {
            scoreRightPoint();
        }
        // During the right serve the ball is pinned each frame at x 240, 50 px above the right
        // floor, until the right player hits it.
        if (!debugMode && game.serveState == 1 && game.pauseTimer == 0) {
            ball.x = 24000;
            ball.y = game.rightGround - 5000;
        }
        // During the left serve the ball is pinned at x 100, 50 px above the left floor.
        // countdownTimer drops every 20 frames from 10; after 11 drops it is below 0 and the serve
        // starts by itself with the ball at rest. Any other state keeps it at 10.
        if (!debugMode && game.serveState == -1 && game.pauseTimer == 0) {
            if (game.frameCount % 20 == 0) {
                countdownTimer--;
            }
            if (countdownTimer < 0) {
                countdownTimer = 9;
                game.serveState = 0;
                ball.velocityX = 0;
                ball.velocityY = 0;
            }
            ball.x = 10000;
            ball.y = game.leftGround - 5000;
        } else {
            countdownTimer = 10;
        }
        // A parked ball sits far above the screen over the net.
        if (!debugMode && game.serveState == 2) {
            ball.x = 17000;
            ball.y = -50000;
        }
        // The push changes speed by 2 per frame, so over 60 frames it adds 120.
        if (leftState == 6) {
            ball.velocityX = ball.velocityX + 2;
        }
        if (rightState == 6) {
            ball.velocityX = ball.velocityX - 2;
        }
        // Side walls at 10 and 342 reverse the ball and let the next touch count.
        if (ball.getX() <= 10 && ball.velocityX < 0) {
            ball.velocityX = -ball.velocityX;
            clearHitCooldown();
        }
        if (ball.getX() >= 342 && ball.velocityX > 0) {
            ball.velocityX = -ball.velocityX;
            clearHitCooldown();
        }
        // The net occupies x 158..181 below y 123: a ball entering from either side is turned
        // back.
        if (ball.getX() >= 158 && ball.getX() <= 170 && ball.velocityX > 0 && ball.getY() > 123) {
            ball.velocityX = -ball.velocityX;
            clearHitCooldown();
        }
        if (ball.getX() >= 170 && ball.getX() <= 181 && ball.velocityX < 0 && ball.getY() > 123) {
            ball.velocityX = -ball.velocityX;
            clearHitCooldown();
        }
        // The ball lands on the floor of the side it is over, which matters while one floor is
        // raised.
        if (ball.getX() >= 170) {
            ball.groundY = game.rightGround;
        }
        if (ball.getX() < 170) {
            ball.groundY = game.leftGround;
        }
        // Every tenth frame horizontal speed moves one unit toward 0; a speed of 50 becomes 45
        // after 50 frames.
        if (ball.velocityX > 0 && game.frameCount % 10 == 0) {
            ball.velocityX--;
        }
        if (ball.velocityX < 0 && game.frameCount % 10 == 0) {
            ball.velocityX++;
        }
        // Touching the net top deflects the ball away from the point (170, 123) and forces a new
        // prediction.
        if (ball.isInRadius(170, 123)) {
            ball.aimAt(170, 123);
            game.predictionDirty = true;
            clearHitCooldown();
        }
        // Re-simulates at most once per 10 frames however many events marked it stale.
        if (game.predictionDirty && game.frameCount % 10 == 0) {
            updateBallPrediction();
            game.predictionDirty = false;
        }
        // A ball below 123 px with its right edge past the net (x 161..169) is moved to x 160,
        // outside the net's left face.
        if (ball.getX() + 10 > 170 && ball.getX() < 170 && ball.getY() > 123) {
            ball.x = 16000;
        }
    }

    /**
     * Moves the second ball one frame with the same push, wall, net, floor and slow-down rules as
     * updateBall, without camera, scoring, net-top deflection or serve placement.
     */
    public final void updateShadow() {
        shadow.stepWithForce(4);
        if (leftState == 6) {
            shadow.velocityX = shadow.velocityX + 2;
        }
        if (rightState == 6) {
            shadow.velocityX = shadow.velocityX - 2;
        }
        if (shadow.getX() <= 10 && shadow.velocityX < 0) {
            shadow.velocityX = -shadow.velocityX;
        }
        if (shadow.getX() >= 342 && shadow.velocityX > 0) {
            shadow.velocityX = -shadow.velocityX;
        }
        if (shadow.getX() >= 158 && shadow.getX() <= 170 && shadow.velocityX > 0 && shadow.getY() > 123) {
            shadow.velocityX = -shadow.velocityX;
        }
        if (shadow.getX() >= 170 && shadow.getX() <= 181 && shadow.velocityX < 0 && shadow.getY() > 123) {
            shadow.velocityX = -shadow.velocityX;
        }
        if (shadow.getX() >= 170) {
            shadow.groundY = game.rightGround;
        }
        if (shadow.getX() < 170) {
            shadow.groundY = game.leftGround;
        }
        if (shadow.velocityX > 0 && game.frameCount % 10 == 0) {
            shadow.velocityX--;
        }
        if (shadow.velocityX < 0 && game.frameCount % 10 == 0) {
            shadow.velocityX++;
        }
    }

    /**
     * Draws the title menu: the highlighted entry is drawn with a small jitter (x -3..3, renewed
     * every 5 frames; y -1..1) and the others in place, and the sound entry also shows an on or
     * off marker.
     */
    public final void drawTitle(Graphics graphics) {
        graphics.setColor(164, 181, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setFont(largeFont);
        if (game.frameCount % 5 == 0) {
            shakeX = random.nextInt() % 4;
        }
        if (game.frameCount % 5 == 3) {
            shakeY = random.nextInt() % 2;
        }
        // Entries 0..4 are start, sound, help, credits and exit, in the order keyPressed acts on
        // them.
        if (menuIndex == 0) {
            graphics.drawImage(titleImage, 52 + shakeX, 25 + shakeY, 0);
        }
        if (menuIndex == 0) {
            graphics.drawImage(titleImage, 52 + shakeX, 25 + shakeY, 0);
        }
        if (menuIndex == 1) {
            graphics.drawImage(soundImage, shakeX + 42, 50 + shakeY, 0);
        }
        if (menuIndex == 2) {
            graphics.drawImage(helpImage, 55 + shakeX, 88 + shakeY, 0);
        }
        if (menuIndex == 3) {
            graphics.drawImage(aboutImage, 50 + shakeX, 120 + shakeY, 0);
        }
        if (menuIndex == 4) {
            graphics.drawImage(exitImage, 55 + shakeX, 150 + shakeY, 0);
        }
        if (menuIndex == 1 && game.soundOn) {
            graphics.drawImage(soundOnImage, 102 + shakeX, 50 + shakeY, 0);
        }
        if (menuIndex == 1 && !game.soundOn) {
            graphics.drawImage(soundOffImage, 102 + shakeX, 54 + shakeY, 0);
        }
        // Unselected entries are drawn without jitter.
        if (menuIndex != 0) {
            graphics.drawImage(titleImage, 52, 25, 0);
        }
        if (menuIndex != 1) {
            graphics.drawImage(soundImage, 42, 50, 0);
        }
        if (menuIndex != 2) {
            graphics.drawImage(helpImage, 55, 88, 0);
        }
        if (menuIndex != 3) {
            graphics.drawImage(aboutImage, 50, 120, 0);
        }
        if (menuIndex != 4) {
            graphics.drawImage(exitImage, 55, 150, 0);
        }
        if (menuIndex != 1 && game.soundOn) {
            graphics.drawImage(soundOnImage, 102, 50, 0);
        }
        if (menuIndex != 1 && !game.soundOn) {
            graphics.drawImage(soundOffImage, 102, 54, 0);
        }
        // frameCount also advances here, which times the jitter.
        game.frameCount++;
    }

    /**
     * One game frame, in order: timers, opponent AI, touch-limit scoring, scenery, back halves of
     * the star orbits, net back, players, specials, ball, net front, match end and portal
     * animations, floor tiles, left player update, right player contacts and motion, ball update,
     * front halves of the orbits, star pickup, scores, banner and ball animation.
     */
    public final void drawGame(Graphics graphics) {
        if (game.frameCount % 10 == 0) {
            random.nextInt();
        }
        // pauseTimer counts the post-point pause and inputLock the opponent's freeze after its
        // entry.
        if (game.pauseTimer > 0) {
            game.pauseTimer--;
        }
        if (game.inputLock > 0) {
            game.inputLock--;
        }
        // The opponent decides using positions from the end of the previous frame.
        updateRightPlayer();
        // More than 3 counted touches in a row gives the point to the other side.
        if (game.leftHits > 3 && game.serveState == 0 && game.pauseTimer == 0) {
            scoreRightPoint();
        }
        if (game.rightHits > 3 && game.serveState == 0 && game.pauseTimer == 0) {
            scoreLeftPoint();
        }
        // The same left-landing check as in updateBall, made here before the ball moves.
        if (ball.isGrounded() && ball.getX() <= 170 && game.serveState == 0 && game.pauseTimer == 0) {
            scoreRightPoint();
        }
        graphics.setColor(204, 221, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Scenery drifts right at 1 + y / 40 px per frame, so lower sprites move faster (y 99
        // gives 3 px); a sprite past 340 restarts at -80 with a new height 0..69.
        for (int sprite = 0; sprite < 16; sprite++) {
            graphics.drawImage(sceneryImages[sprite % 4], sceneryX[sprite] - game.cameraX, sceneryY[sprite] - 20, 0);
            sceneryX[sprite] = sceneryX[sprite] + 1 + sceneryY[sprite] / 40;
            if (sceneryX[sprite] > 340) {
                sceneryX[sprite] = -80;
                sceneryY[sprite] = abs(random.nextInt() % 70);
            }
        }
        // Stun stars orbit the player: the back half of each orbit (counter % 20 below 10) is
        // drawn here, behind the players, and the front half after the ball update, on top.
        if (leftPlayer.counter > 0) {
            if (leftPlayer.counter % 20 < 10) {
                graphics.drawImage(wstar, leftPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - leftPlayer.counter % 20) - 12, sign(leftPlayer.counter % 20 - 10) * abs(5 - (leftPlayer.counter + 5) % 10) + leftPlayer.getY() - game.cameraY - 16, 0);
            }
            if ((leftPlayer.counter + 7) % 20 < 10) {
                graphics.drawImage(wstar, leftPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - (leftPlayer.counter + 7) % 20) - 12, sign((leftPlayer.counter + 7) % 20 - 10) * abs(5 - (leftPlayer.counter + 5 + 7) % 10) + leftPlayer.getY() - game.cameraY - 16, 0);
            }
            if ((leftPlayer.counter - 7) % 20 < 10) {
                graphics.drawImage(wstar, leftPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - (leftPlayer.counter - 7) % 20) - 12, sign((leftPlayer.counter - 7) % 20 - 10) * abs(5 - (leftPlayer.counter + 5 - 7) % 10) + leftPlayer.getY() - game.cameraY - 16, 0);
            }
        }
        // One yellow star orbits for one charge, two for a full charge of 2, with a 40-frame
        // period.
        if (game.leftCharge > 0) {
            if (game.frameCount % 40 < 20) {
                graphics.drawImage(ystar, leftPlayer.getX() - game.cameraX - 24 + 3 * abs(20 - game.frameCount % 40) - 12, sign(game.frameCount % 40 - 20) * abs(10 - (game.frameCount + 10) % 20) + leftPlayer.getY() - game.cameraY - 5, 0);
            }
            if ((game.frameCount + 20) % 40 < 20 && game.leftCharge > 1) {
                graphics.drawImage(ystar, leftPlayer.getX() - game.cameraX - 20 + 3 * abs(20 - (game.frameCount + 20) % 40) - 12, sign((game.frameCount + 20) % 40 - 20) * abs(10 - (game.frameCount + 30) % 20) + leftPlayer.getY() - game.cameraY - 5, 0);
            }
        }
        if (game.rightCharge > 0) {
            if (game.frameCount % 40 < 20) {
                graphics.drawImage(ystar, rightPlayer.getX() - game.cameraX - 24 + 3 * abs(20 - game.frameCount % 40) - 12, sign(game.frameCount % 40 - 20) * abs(10 - (game.frameCount + 10) % 20) + rightPlayer.getY() - game.cameraY - 5, 0);
            }
            if ((game.frameCount + 20) % 40 < 20 && game.rightCharge > 1) {
                graphics.drawImage(ystar, rightPlayer.getX() - game.cameraX - 20 + 3 * abs(20 - (game.frameCount + 20) % 40) - 12, sign((game.frameCount + 20) % 40 - 20) * abs(10 - (game.frameCount + 30) % 20) + rightPlayer.getY() - game.cameraY - 5, 0);
            }
        }
        if (rightPlayer.counter > 0) {
            if (rightPlayer.counter % 20 < 10) {
                graphics.drawImage(wstar, rightPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - rightPlayer.counter % 20) - 12, sign(rightPlayer.counter % 20 - 10) * abs(5 - (rightPlayer.counter + 5) % 10) + rightPlayer.getY() - game.cameraY - 16, 0);
            }
            if ((rightPlayer.counter + 7) % 20 < 10) {
                graphics.drawImage(wstar, rightPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - (rightPlayer.counter + 7) % 20) - 12, sign((rightPlayer.counter + 7) % 20 - 10) * abs(5 - (rightPlayer.counter + 5 + 7) % 10) + rightPlayer.getY() - game.cameraY - 16, 0);
            }
            if ((rightPlayer.counter - 7) % 20 < 10) {
                graphics.drawImage(wstar, rightPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - (rightPlayer.counter - 7) % 20) - 12, sign((rightPlayer.counter - 7) % 20 - 10) * abs(5 - (rightPlayer.counter + 5 - 7) % 10) + rightPlayer.getY() - game.cameraY - 16, 0);
            }
        }
        // The falling star trails flickering orange strokes opposite its travel.
        if (powerShot.velocityX < 0 && powerShot.getY() < 218) {
            for (int i = 0; i < 20; i += 2) {
                int jitter = random.nextInt() % 10;
                graphics.setColor(220 + random.nextInt() % 20, 140 + random.nextInt() % 20, 0);
                graphics.drawLine(powerShot.getX() + i * 2 - game.cameraX + jitter, powerShot.getY() - game.cameraY - i * 2 + jitter, powerShot.getX() + i * 2 + 2 - game.cameraX + jitter, powerShot.getY() - game.cameraY - 2 - i * 2 + jitter);
            }
        }
        if (powerShot.velocityX > 0 && powerShot.getY() < 218) {
            for (int i = 0; i < 20; i += 2) {
                int jitter = random.nextInt() % 10;
                graphics.setColor(220 + random.nextInt() % 20, 140 + random.nextInt() % 20, 0);
                graphics.drawLine(powerShot.getX() - i * 2 - game.cameraX - jitter, powerShot.getY() - game.cameraY - i * 2 + jitter, powerShot.getX() - i * 2 - 2 - game.cameraX - jitter, powerShot.getY() - game.cameraY - 2 - i * 2 + jitter);
            }
        }
        // The net's back half is drawn before players and ball, its front half after them, so the
        // ball can pass between.
        graphics.drawImage(netBack, 170 - game.cameraX, 115 - game.cameraY, 0);
        // Characters 0 and 4 sit one pixel lower, and character 1 is shifted 2 px left and drawn
        // higher.
        int leftOffset = 1;
        if (game.leftChar == 0) {
            leftOffset = 2;
        }
        if (game.leftChar == 4) {
            leftOffset = 2;
        }
        // A player leaving through the portal stops being drawn once its exit animation passes
        // frame 80.
        if (game.roundPhase != 4 || game.leftAnim < 80) {
            if (game.leftChar != 1) {
                graphics.drawImage(playerImages[game.leftChar], leftPlayer.getX() - game.cameraX - leftPlayer.radius, leftPlayer.getY() - game.cameraY - rightPlayer.radius + leftOffset, 0);
            } else {
                graphics.drawImage(playerImages[game.leftChar], leftPlayer.getX() - game.cameraX - leftPlayer.radius - 2, leftPlayer.getY() - game.cameraY - rightPlayer.radius - 1, 0);
            }
        }
        int rightOffset = 1;
        if (opponentChar == 0) {
            rightOffset = 2;
        }
        if (opponentChar == 4) {
            rightOffset = 2;
        }
        if (game.roundPhase != 2 || game.rightAnim < 80) {
            if (opponentChar != 1) {
                graphics.drawImage(enemyImages[opponentChar], rightPlayer.getX() - game.cameraX - rightPlayer.radius, rightPlayer.getY() - game.cameraY - rightPlayer.radiusY + rightOffset, 0);
            } else {
                graphics.drawImage(enemyImages[opponentChar], rightPlayer.getX() - game.cameraX - rightPlayer.radius - 2, rightPlayer.getY() - game.cameraY - rightPlayer.radiusY - 1, 0);
            }
        }
        int i;
        if ((i = animTick / 200 % 6) < 0) {
            i += 6;
        }
        // Specials are drawn after the players and before the ball, so the ball stays on top.
        drawEffects(graphics);
        if (leftState != 4 && rightState != 4) {
            graphics.drawImage(ballImages[ballFrame], ball.getX() - game.cameraX - ball.radius, ball.getY() - game.cameraY - ball.radiusY, 0);
        }
        if (leftState == 4 || rightState == 4) {
            graphics.drawImage(fireballImages[i], ball.getX() - game.cameraX - 10, ball.getY() - game.cameraY - 10, 0);
        }
        graphics.drawImage(netFront, 160 - game.cameraX, 115 - game.cameraY, 0);
        // leftDrop is how far the left floor is raised above 180 px; the exit portal art is
        // shifted up by it.
        int leftDrop = 180 - game.leftGround / 100;
        // pauseTimer passes 4 once, near the end of the 60-frame pause after the tenth point, so
        // the match end starts exactly once. A left win starts the opponent's exit (phase 2) and
        // the win banner; a loss starts the left player's exit (phase 4) and the loss banner.
        // Flight ends on both sides.
        if (game.pauseTimer == 4 && game.leftScore >= 10) {
            messageTimer = 149;
            game.roundPhase = 2;
            game.rightAnim = 0;
            if (rightState == 2) {
                rightState = 0;
            }
            if (leftState == 2) {
                leftState = 0;
            }
        }
        if (game.pauseTimer == 4 && game.rightScore >= 10) {
            messageTimer = 49;
            game.roundPhase = 4;
            game.leftAnim = 0;
            if (rightState == 2) {
                rightState = 0;
            }
            if (leftState == 2) {
                leftState = 0;
            }
        }
        // Exit: the ball is parked and rides with the player, and the counter passes 58 only once
        // the player stands on its floor. The portal rises for 60 frames (y 210 - leftAnim), shows
        // two fixed frames for 10 each, then sinks; at 119 the match is closed.
        if (game.roundPhase == 4) {
            game.serveState = 2;
            ball.x = leftPlayer.x;
            if (leftState != 3) {
                leftState = 0;
            }
            // Advancing only on the floor lets a player still in the air land before the portal
            // closes.
            if (leftPlayer.isAtGroundLevel() || game.leftAnim < 58) {
                game.leftAnim++;
            }
            if (game.leftAnim >= 0 && game.leftAnim < 60) {
                graphics.drawImage(portalImages[4], leftPlayer.getX() - 34 - game.cameraX, 210 - game.leftAnim - game.cameraY - leftDrop, 0);
            }
            if (game.leftAnim >= 60 && game.leftAnim < 70) {
                graphics.drawImage(portalImages[5], leftPlayer.getX() - 32 - game.cameraX, 150 - game.cameraY - leftDrop, 0);
            }
            if (game.leftAnim >= 70 && game.leftAnim < 80) {
                graphics.drawImage(portalImages[6], leftPlayer.getX() - 27 - game.cameraX, 150 - game.cameraY - leftDrop, 0);
            }
            if (game.leftAnim >= 80 && game.leftAnim < 120) {
                graphics.drawImage(portalImages[7], leftPlayer.getX() - 24 - game.cameraX, 150 + game.leftAnim - 80 - game.cameraY - leftDrop, 0);
            }
            if (game.leftAnim == 119) {
                finishLeftRound();
            }
        }
        int rightDrop = 180 - game.rightGround / 100;
        // Mirror of the exit above for the opponent after the left player wins.
        if (game.roundPhase == 2) {
            game.serveState = 2;
            ball.x = rightPlayer.x;
            if (rightState != 3) {
                rightState = 0;
            }
            if (rightPlayer.isAtGroundLevel() || game.rightAnim < 58) {
                game.rightAnim++;
            }
            if (game.rightAnim >= 0 && game.rightAnim < 60) {
                graphics.drawImage(portalImages[4], rightPlayer.getX() - 34 - game.cameraX, 210 - game.rightAnim - game.cameraY - rightDrop, 0);
            }
            if (game.rightAnim >= 60 && game.rightAnim < 70) {
                graphics.drawImage(portalImages[5], rightPlayer.getX() - 32 - game.cameraX, 150 - game.cameraY - rightDrop, 0);
            }
            if (game.rightAnim >= 70 && game.rightAnim < 80) {
                graphics.drawImage(portalImages[6], rightPlayer.getX() - 27 - game.cameraX, 150 - game.cameraY - rightDrop, 0);
            }
            if (game.rightAnim >= 80 && game.rightAnim < 120) {
                graphics.drawImage(portalImages[7], rightPlayer.getX() - 24 - game.cameraX, 150 + game.rightAnim - 80 - game.cameraY - rightDrop, 0);
            }
            if (game.rightAnim == 119) {
                finishRightRound();
            }
        }
        // Phase 1 brings the opponent in: for 140 frames its y is forced to rightAnim - 35 px
        // while the ball waits over x 230 and the portal descends; at 142 it is let go with a
        // small downward speed; rightAnim then stops at 230 and the phase stays 1.
        if (game.roundPhase == 1 && game.rightAnim < 140) {
            game.rightAnim++;
            ball.x = 23000;
            rightPlayer.y = (game.rightAnim - 35) * 100;
            rightPlayer.velocityY = 0;
            graphics.drawImage(portalImages[3], rightPlayer.getX() - 34 - game.cameraX, game.rightAnim - 180 - game.cameraY, 0);
        }
        if (game.roundPhase == 1 && game.rightAnim >= 140 && game.rightAnim < 150) {
            game.rightAnim++;
            if (game.rightAnim == 142) {
                rightPlayer.velocityY = 10;
            }
            graphics.drawImage(portalImages[2], rightPlayer.getX() - 34 - game.cameraX, -40 - game.cameraY, 0);
        }
        if (game.roundPhase == 1 && game.rightAnim >= 150 && game.rightAnim < 160) {
            game.rightAnim++;
            graphics.drawImage(portalImages[1], rightPlayer.getX() - 34 - game.cameraX, -40 - game.cameraY, 0);
        }
        if (game.roundPhase == 1 && game.rightAnim >= 160 && game.rightAnim < 170) {
            game.rightAnim++;
            graphics.drawImage(portalImages[0], rightPlayer.getX() - 34 - game.cameraX, -40 - game.cameraY, 0);
        }
        if (game.roundPhase == 1 && game.rightAnim >= 170 && game.rightAnim < 230) {
            game.rightAnim++;
            // At 174 the opponent gets the serve, and its AI is frozen for 60 frames so it does
            // not move at once.
            if (game.rightAnim == 174) {
                game.serveState = 1;
                game.inputLock = 60;
            }
            graphics.drawImage(portalImages[0], rightPlayer.getX() - 34 - game.cameraX, -40 + 2 * (170 - game.rightAnim) - game.cameraY, 0);
        }
        // Phase 3 brings the left player in the same way; at 174 it gets the serve and at 228 the
        // phase goes back to 0.
        if (game.roundPhase == 3 && game.leftAnim < 140) {
            game.leftAnim++;
            ball.x = leftPlayer.x;
            leftPlayer.y = (game.leftAnim - 35) * 100;
            leftPlayer.velocityY = 0;
            graphics.drawImage(portalImages[3], leftPlayer.getX() - 34 - game.cameraX, game.leftAnim - 180 - game.cameraY, 0);
        }
        if (game.roundPhase == 3 && game.leftAnim >= 140 && game.leftAnim < 150) {
            game.leftAnim++;
            if (game.leftAnim == 142) {
                leftPlayer.velocityY = 10;
            }
            graphics.drawImage(portalImages[2], leftPlayer.getX() - 34 - game.cameraX, -40 - game.cameraY, 0);
        }
        if (game.roundPhase == 3 && game.leftAnim >= 150 && game.leftAnim < 160) {
            game.leftAnim++;
            graphics.drawImage(portalImages[1], leftPlayer.getX() - 34 - game.cameraX, -40 - game.cameraY, 0);
        }
        if (game.roundPhase == 3 && game.leftAnim >= 160 && game.leftAnim < 170) {
            game.leftAnim++;
            graphics.drawImage(portalImages[0], leftPlayer.getX() - 34 - game.cameraX, -40 - game.cameraY, 0);
        }
        if (game.roundPhase == 3 && game.leftAnim >= 170 && game.leftAnim < 230) {
            game.leftAnim++;
            if (game.leftAnim == 174) {
                game.serveState = -1;
            }
            if (game.leftAnim >= 228) {
                game.leftAnim = 0;
                game.roundPhase = 0;
            }
            graphics.drawImage(portalImages[0], leftPlayer.getX() - 34 - game.cameraX, -40 + 2 * (170 - game.leftAnim) - game.cameraY, 0);
        }
        graphics.setColor(10, 13, 55);
        // Floor tiles every 20 px across the screen, aligned to the camera by -(cameraX % 20);
        // each tile sits at the height of the floor on its side of pixel 170, so a raised floor
        // shows at once.
        for (int courtX = -(game.cameraX % 20); courtX < 197; courtX += 20) {
            if (game.cameraX + courtX - 20 + 10 < 170) {
                graphics.drawImage(groundTile, courtX - 20 + 10, 10 + game.leftGround / 100, 0);
            }
            if (game.cameraX + courtX - 20 + 10 >= 170) {
                graphics.drawImage(groundTile, courtX - 20 + 10, 10 + game.rightGround / 100, 0);
            }
        }
        // The left player moves and hits after everything above is drawn; the right player's
        // contacts follow.
        updateLeftPlayer();
        if (game.rightHitCooldown > 0) {
            game.rightHitCooldown--;
        }
        if (rightPlayer.collidesWith(powerShot)) {
            powerShot.y = 22000;
            if (game.rightCharge < 2) {
                game.rightCharge++;
            }
        }
        // Mirror of the left player's contact handling, adding the opponent's fresh aiming error
        // and an immediate re-prediction when a second ball ends.
        if (rightPlayer.collidesWith(ball) && game.pauseTimer == 0) {
            int maxDelay;
            // Opponents get more precise as the tour goes on. With opponentIndex 0, maxDelay is 6,
            // giving aimOffset -5..5 and aimBias (-3..3)*6, so -18..18. From opponentIndex 5 on,
            // both are 0.
            if ((maxDelay = 6 - opponentIndex) < 1) {
                maxDelay = 1;
            }
            aimOffset = random.nextInt() % maxDelay;
            aimBias = random.nextInt() % 4 * maxDelay;
            ballFrameStep = 1;
            leftTouchedLast = false;
            if (game.serveState == 1) {
                game.serveState = 0;
            }
            rightPlayer.separateFrom(ball);
            if (leftState != 4 && rightState != 4) {
                rightPlayer.launchTowards(ball, 185);
            } else if (opponentChar != 3) {
                rightPlayer.launchTowards(ball, 125);
            } else {
                rightPlayer.launchTowards(ball, 175);
            }
            game.predictionDirty = true;
            if (game.rightHitCooldown == 0) {
                game.rightHits++;
                game.leftHits = 0;
                playSound(0);
            }
            game.rightHitCooldown = 12;
            swingSpeed -= ball.velocityX;
            if (leftState == 1) {
                leftState = 0;
                leftTimer = 0;
                // Re-predicts at once instead of at the next 10-frame check, because the target
                // may have been the second ball that just vanished.
                updateBallPrediction();
            }
            if (rightState == 1) {
                rightState = 0;
                rightTimer = 0;
                updateBallPrediction();
            }
            if (leftState == 5) {
                rightPlayer.counter += 75;
                leftState = 0;
            }
            if (rightState == 5) {
                rightPlayer.counter += 75;
                rightState = 0;
            }
        }
        // Touching the second ball ends the split, as for the left player.
        if (rightPlayer.collidesWith(shadow)) {
            if (leftState == 1) {
                leftState = 0;
                leftTimer = 0;
                updateBallPrediction();
            }
            if (rightState == 1) {
                rightState = 0;
                rightTimer = 0;
                updateBallPrediction();
            }
        }
        graphics.setColor(14, 11, 15);
        if (debugMode) {
            graphics.drawString(Integer.toString(ball.getX()), 20, 20, 0);
        }
        if (debugMode) {
            graphics.drawString(Integer.toString(ball.getY()), 20, 0, 0);
        }
        // The right player is stepped after its contacts and before the ball moves.
        rightPlayer.step();
        game.frameTicks++;
        updateBall();
        // Stun counters fall every second frame; the front halves of the orbits (remainder above
        // 9) are drawn here, over the players.
        if (leftPlayer.counter > 0) {
            if (game.frameCount % 2 == 0 && leftPlayer.counter > 0) {
                leftPlayer.counter--;
            }
            if (leftPlayer.counter % 20 > 9) {
                graphics.drawImage(wstar, leftPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - leftPlayer.counter % 20) - 12, sign(leftPlayer.counter % 20 - 10) * abs(5 - (leftPlayer.counter + 5) % 10) + leftPlayer.getY() - game.cameraY - 16, 0);
            }
            if ((leftPlayer.counter + 7) % 20 > 9) {
                graphics.drawImage(wstar, leftPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - (leftPlayer.counter + 7) % 20) - 12, sign((leftPlayer.counter + 7) % 20 - 10) * abs(5 - (leftPlayer.counter + 5 + 7) % 10) + leftPlayer.getY() - game.cameraY - 16, 0);
            }
            if ((leftPlayer.counter - 7) % 20 > 9) {
                graphics.drawImage(wstar, leftPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - (leftPlayer.counter - 7) % 20) - 12, sign((leftPlayer.counter - 7) % 20 - 10) * abs(5 - (leftPlayer.counter + 5 - 7) % 10) + leftPlayer.getY() - game.cameraY - 16, 0);
            }
        }
        if (game.leftCharge > 0) {
            if (game.frameCount % 40 > 19) {
                graphics.drawImage(ystar, leftPlayer.getX() - game.cameraX - 24 + 3 * abs(20 - game.frameCount % 40) - 12, sign(game.frameCount % 40 - 20) * abs(10 - (game.frameCount + 10) % 20) + leftPlayer.getY() - game.cameraY - 5, 0);
            }
            if ((game.frameCount + 20) % 40 > 19 && game.leftCharge > 1) {
                graphics.drawImage(ystar, leftPlayer.getX() - game.cameraX - 20 + 3 * abs(20 - (game.frameCount + 20) % 40) - 12, sign((game.frameCount + 20) % 40 - 20) * abs(10 - (game.frameCount + 30) % 20) + leftPlayer.getY() - game.cameraY - 5, 0);
            }
        }
        if (game.rightCharge > 0) {
            if (game.frameCount % 40 > 19) {
                graphics.drawImage(ystar, rightPlayer.getX() - game.cameraX - 24 + 3 * abs(20 - game.frameCount % 40) - 12, sign(game.frameCount % 40 - 20) * abs(10 - (game.frameCount + 10) % 20) + rightPlayer.getY() - game.cameraY - 5, 0);
            }
            if ((game.frameCount + 20) % 40 > 19 && game.rightCharge > 1) {
                graphics.drawImage(ystar, rightPlayer.getX() - game.cameraX - 20 + 3 * abs(20 - (game.frameCount + 20) % 40) - 12, sign((game.frameCount + 20) % 40 - 20) * abs(10 - (game.frameCount + 30) % 20) + rightPlayer.getY() - game.cameraY - 5, 0);
            }
        }
        if (rightPlayer.counter > 0) {
            if (game.frameCount % 2 == 0 && rightPlayer.counter > 0) {
                rightPlayer.counter--;
            }
            if (rightPlayer.counter % 20 > 9) {
                graphics.drawImage(wstar, rightPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - rightPlayer.counter % 20) - 12, sign(rightPlayer.counter % 20 - 10) * abs(5 - (rightPlayer.counter + 5) % 10) + rightPlayer.getY() - game.cameraY - 16, 0);
            }
            if ((rightPlayer.counter + 7) % 20 > 9) {
                graphics.drawImage(wstar, rightPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - (rightPlayer.counter + 7) % 20) - 12, sign((rightPlayer.counter + 7) % 20 - 10) * abs(5 - (rightPlayer.counter + 5 + 7) % 10) + rightPlayer.getY() - game.cameraY - 16, 0);
            }
            if ((rightPlayer.counter - 7) % 20 > 9) {
                graphics.drawImage(wstar, rightPlayer.getX() - game.cameraX - 10 + 4 * abs(10 - (rightPlayer.counter - 7) % 20) - 12, sign((rightPlayer.counter - 7) % 20 - 10) * abs(5 - (rightPlayer.counter + 5 - 7) % 10) + rightPlayer.getY() - game.cameraY - 16, 0);
            }
        }
        // The star falls with force 2 and is drawn until it passes 245 px.
        if (powerShot.getY() < 245) {
            powerShot.stepWithForce(2);
            graphics.drawImage(ystar, powerShot.getX() - game.cameraX, powerShot.getY() - game.cameraY, 0);
        }
        graphics.setColor(70, 35, 30);
        graphics.setFont(largeFont);
        // Scores are drawn twice, dark then gold, offset for a shadow.
        graphics.drawString(Integer.toString(game.leftScore), 26, 16, 0);
        graphics.drawString(Integer.toString(game.rightScore), 140, 16, 0);
        graphics.setColor(200, 150, 50);
        graphics.drawString(Integer.toString(game.leftScore), 24, 15, 0);
        graphics.drawString(Integer.toString(game.rightScore), 142, 15, 0);
        // messageTimer counts down only inside its own band, so each banner shows for 49 frames
        // and then stops.
        if (messageTimer > 0 && messageTimer < 50) {
            messageTimer--;
            graphics.drawString("YOU LOSE", 50, 85, 0);
        }
        if (messageTimer > 100 && messageTimer < 150) {
            messageTimer--;
            graphics.drawString("YOU WIN", 54, 85, 0);
        }
        graphics.setFont(smallFont);
        game.frameCount++;
        // Ball animation speeds up with horizontal speed: 14 - |vx| / 18 frames per step, never
        // under 2; vx 90 gives 9, and 216 or more gives 2. It only spins during a rally.
        int animSpeed;
        if ((animSpeed = 14 - abs(ball.velocityX) / 18) < 2) {
            animSpeed = 2;
        }
        if (game.frameCount % animSpeed == 0 && game.serveState == 0) {
            ballFrame += ballFrameStep;
        }
        // The step for the next frame runs against the ball's travel, -1 moving right and +1
        // otherwise, and the frame wraps within 0..4.
        if (ball.velocityX > 0) {
            ballFrameStep = -1;
        } else {
            ballFrameStep = 1;
        }
        if (ballFrame > 4) {
            ballFrame = 0;
        }
        if (ballFrame < 0) {
            ballFrame = 4;
        }
    }

    /**
     * Static credits text on a light blue background; FIRE in keyPressed returns to the title.
     */
    public final void drawAbout(Graphics graphics) {
        graphics.setColor(164, 200, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0, 0, 0);
        graphics.drawString("Devil VolleyBall", 20, 20, 0);
        graphics.drawString("Red Maple Games 2005 ", 35, 50, 0);
        graphics.drawString("Produced by", 2, 80, 0);
        graphics.drawString("Jordan Sample", 5, 100, 0);
        graphics.drawString("Game Artist", 2, 130, 0);
        graphics.drawString("Casey Example", 5, 150, 0);
        graphics.drawString("artist@mail.example", 3, 180, 0);
    }

    /**
     * Dispatches on screen; each draw method paints the whole screen, and screen 1 also advances
     * the game, so the game runs exactly as often as paint is called. Screen 21 loads every asset
     * inside a paint and then shows the title.
     */
    public final void paint(Graphics graphics) {
        switch (screen) {
            case 0:
                drawTitle(graphics);
                break;
            case 1:
                drawGame(graphics);
                break;
            case 2:
                drawAbout(graphics);
                break;
            case 3:
                break;
            case 4:
                drawCharacterSelect(graphics);
                return;
            case 5:
                drawPauseMenu(graphics);
                return;
            case 6:
                drawHelp(graphics);
                return;
            case 7:
                drawWin(graphics);
                return;
            case 20:
                drawLoading(graphics);
                return;
            case 21:
                loadAssets();
                screen = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Each frame swaps two of slots 0..5 and resets opponentIndex and opponentChar, so when the
     * player leaves, the next tour starts with a reshuffled order.
     */
    public final void drawWin(Graphics graphics) {
        int first;
        if ((first = random.nextInt() % 6) < 0) {
            first = -first;
        }
        int second;
        if ((second = random.nextInt() % 6) < 0) {
            second = -second;
        }
        if (first != second) {
            int mix = opponentOrder[first];
            opponentOrder[first] = opponentOrder[second];
            opponentOrder[second] = mix;
        }
        graphics.setColor(0, 10, 125);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // winFrame stops at 200; keyPressed lets FIRE leave only after 80.
        if (winFrame < 200) {
            winFrame++;
        }
        graphics.setColor(180, 250, 50);
        graphics.drawString("Congratulation", 20, 70, 0);
        graphics.drawString("You are a great", 30, 85, 0);
        graphics.drawString("champion", 100, 100, 0);
        graphics.drawImage(playerImages[game.leftChar], 45, 105, 0);
        // Ten stars fall behind the text.
        for (int i = 0; i < 10; i++) {
            // The y passed is the value after += 2, so stars fall 2 px per frame; x drifts left by
            // one whenever y is a multiple of 4..7 (chosen per star), and a star past 210 restarts
            // at the top at a random x.
            graphics.drawImage(ystar, dropX[i], dropY[i] += 2, 0);
            if (dropY[i] % (4 + i % 4) == 0) {
                dropX[i]--;
            }
            if (dropY[i] > 210) {
                dropY[i] = 0;
                dropX[i] = abs(random.nextInt() % 220);
            }
        }
        opponentIndex = 0;
        opponentChar = opponentOrder[0];
    }

    /**
     * Static help text listing the keys; FIRE returns to the title.
     */
    public final void drawHelp(Graphics graphics) {
        graphics.setColor(164, 200, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0, 0, 0);
        graphics.drawString("Game buttons", 40, 20, 0);
        graphics.drawString("left  or 4 ", 20, 50, 0);
        graphics.drawString("Left", 100, 50, 0);
        graphics.drawString("right or 6", 20, 70, 0);
        graphics.drawString("Right", 100, 70, 0);
        graphics.drawString("up or 2", 20, 90, 0);
        graphics.drawString("Jump", 100, 90, 0);
        graphics.drawString("fire or 1", 20, 110, 0);
        graphics.drawString("Magic", 100, 110, 0);
        graphics.drawString("*", 20, 130, 0);
        graphics.drawString("Leave", 100, 130, 0);
        graphics.drawString("game", 120, 145, 0);
    }

    /**
     * Up selects continue (0), down selects exit (1), read from the held flags each frame; FIRE in
     * keyPressed acts on the choice, and the chosen image jitters like the title menu.
     */
    public final void drawPauseMenu(Graphics graphics) {
        if (game.frameCount % 5 == 0) {
            shakeX = random.nextInt() % 4;
        }
        if (game.frameCount % 5 == 3) {
            shakeY = random.nextInt() % 2;
        }
        graphics.setColor(204, 200, 250);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (upHeld && game.pauseIndex == 1) {
            game.pauseIndex = 0;
        }
        if (downHeld && game.pauseIndex == 0) {
            game.pauseIndex = 1;
        }
        if (game.pauseIndex == 0) {
            graphics.drawImage(continueImage, 55 + shakeX, 70 + shakeY, 0);
        } else {
            graphics.drawImage(continueImage, 55, 70, 0);
        }
        if (game.pauseIndex == 1) {
            graphics.drawImage(exitImage, 65 + shakeX, 100 + shakeY, 0);
        } else {
            graphics.drawImage(exitImage, 65, 100, 0);
        }
        game.frameCount++;
    }

    /**
     * Six characters in two rows of three: up and down step by 3, left and right by 1, wrapping
     * mod 6, so leftChar stays in 0..5. FIRE in keyPressed starts the match.
     */
    public final void drawCharacterSelect(Graphics graphics) {
        graphics.setColor(204, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0, 0, 0);
        graphics.drawImage(demonBackground, 0, 0, 0);
        if (game.leftChar != 1) {
            graphics.drawImage(playerImages[game.leftChar], 76, 95, 0);
        } else {
            graphics.drawImage(playerImages[game.leftChar], 72, 93, 0);
        }
        graphics.drawImage(demonPortrait, 72, 116, 0);
        // Each flag is cleared after use, so a held key moves the choice once per press.
        if (upHeld) {
            upHeld = false;
            game.leftChar += 3;
            if (game.leftChar > 5) {
                game.leftChar -= 6;
            }
        }
        if (downHeld) {
            game.leftChar -= 3;
            if (game.leftChar < 0) {
                game.leftChar += 6;
            }
            downHeld = false;
        }
        if (rightHeld) {
            game.leftChar++;
            if (game.leftChar > 5) {
                game.leftChar -= 6;
            }
            rightHeld = false;
        }
        if (leftHeld) {
            game.leftChar--;
            if (game.leftChar < 0) {
                game.leftChar += 6;
            }
            leftHeld = false;
        }
    }

    /**
     * Starts the frame loop and sets threadEnabled so hideNotify and showNotify may stop and
     * restart it; calling it again replaces the thread reference, which ends the earlier loop.
     */
    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
        threadEnabled = 1;
    }

    /**
     * Each pass is one frame and one game step; the loop ends when thread no longer refers to this
     * thread, and an interrupted wait ends it too.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        try {
            while (current == thread) {
                long startTime = System.currentTimeMillis();
                // serviceRepaints makes paint run before the pass continues, so a frame never
                // overlaps the next.
                repaint(0, 0, getWidth(), getHeight());
                serviceRepaints();
                long elapsed;
                // A pass shorter than 10 ms waits out the rest, giving at most about 100 frames
                // per second; a slower pass only yields.
                if ((elapsed = System.currentTimeMillis() - startTime) < 10) {
                    synchronized (this) {
                        wait(10 - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Key 1 counts as fire everywhere, and star pauses a running game. Screen changes happen on
     * press; in play, the held flags are read each frame by updateLeftPlayer.
     */
    public final void keyPressed(int key) {
        // Raw key codes are checked before game actions, so key 1 sets fire even where the device
        // does not map it to FIRE.
        switch (key) {
            case Canvas.KEY_STAR:
                if (screen == 1) {
                    screen = 5;
                    game.pauseIndex = 0;
                }
                break;
            case Canvas.KEY_NUM1:
                fireHeld = true;
                break;
        }
        switch (getGameAction(key)) {
            // Up and down also move the title highlight within 0..4; the held flags are set on
            // every screen.
            case Canvas.UP:
                if (screen == 0 && menuIndex > 0) {
                    menuIndex--;
                }
                upHeld = true;
                return;
            case Canvas.LEFT:
                leftHeld = true;
                return;
            case Canvas.RIGHT:
                rightHeld = true;
                return;
            case Canvas.DOWN:
                downHeld = true;
                if (screen == 0 && menuIndex < 4) {
                    menuIndex++;
                    return;
                }
                return;
            // The tests run in sequence on the updated screen, so their order matters: character
            // select turns into play before the title test, so one press from the title reaches
            // only character select. fireHeld is set only during play.
            case Canvas.FIRE:
                if (screen == 1) {
                    fireHeld = true;
                }
                // Starting from character select enters play with the phase queued by resetRally
                // or finishLeftRound.
                if (screen == 4) {
                    screen = 1;
                }
                if (screen == 0 && menuIndex == 0) {
                    resetRally();
                    screen = 4;
                }
                if (screen == 0 && menuIndex == 1) {
                    game.soundOn = !game.soundOn;
                }
                if (screen == 0 && menuIndex == 3) {
                    screen = 2;
                    return;
                }
                if (screen == 0 && menuIndex == 2) {
                    screen = 6;
                    return;
                }
                // The win screen ignores FIRE for its first 80 frames.
                if (screen == 7 && winFrame > 80) {
                    screen = 0;
                    return;
                }
                if (screen == 6) {
                    screen = 0;
                    return;
                }
                if (screen == 2) {
                    screen = 0;
                }
                // Exit releases both sounds and then ends the MIDlet.
                if (screen == 0 && menuIndex == 4) {
                    releaseSounds();
                    midlet.notifyDestroyed();
                }
                // Continue resumes play; exit goes to the title, and the next start from there
                // resets the match.
                if (screen == 5) {
                    if (game.pauseIndex == 0) {
                        screen = 1;
                    }
                    if (game.pauseIndex == 1) {
                        screen = 0;
                        return;
                    }
                    return;
                }
                return;
            case Canvas.GAME_A:
                return;
            case Canvas.GAME_B:
                return;
            case Canvas.KEY_NUM1:
                fireHeld = true;
                return;
            default:
                return;
        }
    }

    /**
     * Clears the held flags; releasing key 1 or FIRE both clear fireHeld.
     */
    public final void keyReleased(int key) {
        switch (key) {
            case Canvas.KEY_NUM1:
                fireHeld = false;
                break;
        }
        switch (getGameAction(key)) {
            case Canvas.UP:
                upHeld = false;
                return;
            case Canvas.LEFT:
                leftHeld = false;
                return;
            case Canvas.RIGHT:
                rightHeld = false;
                return;
            case Canvas.DOWN:
                downHeld = false;
                return;
            case Canvas.FIRE:
                fireHeld = false;
                return;
            case Canvas.GAME_A:
                return;
            case Canvas.GAME_B:
                return;
            default:
                return;
        }
    }
}
