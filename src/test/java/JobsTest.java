/*
 * Drives the whole MIDlet through Host, one behaviour per test. Each test starts a fresh game in
 * MicroEmulator's headless host and usually stops the game's own loop at the title, so that frames
 * advance only when the test paints. It then presses keys, or sets GameState and private canvas
 * fields, to reach a situation in a few frames. Screens are checked by number and sounds by the
 * stub's states: 0 playing, 1 stopped, 3 released. Only the loading test and the hiding test let
 * the game's thread run, and they wait on it in real time.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/**
 * One test a job of the game, each through the MIDlet as MicroEmulator runs it.
 */
public class JobsTest {
    /**
     * Colours read with Host.pixel: the title background at (1,1), and the sound option's marker
     * at (112,60), green for on and red for off.
     */
    private static final int TITLE_COLOR = 0xa4b5ff, ON_COLOR = 0x00c800, OFF_COLOR = 0xc80000;

    @Test
    public void startShowsLoadingThenLoadsThenTheTitle() throws Exception {
        Host host = new Host();
        List<Integer> screens = new ArrayList<Integer>();
        // Polls the live loop once a millisecond, for at most 5000 tries. A screen is recorded
        // only when it differs from the last one recorded, so the list is the sequence of screens
        // up to the title.
        for (int i = 0; i < 5000 && !screens.contains(0); i++) {
            int screen = host.screen();
            if (screens.isEmpty() || screens.get(screens.size() - 1) != screen) {
                screens.add(screen);
            }
            Thread.sleep(1);
        }
        // The polling can end at its cap without reaching the title, and this check turns that
        // into a failure.
        assertEquals(0, (int) screens.get(screens.size() - 1));
        // Only the "Loading..." frame sets 21, and the frame after it loads the assets.
        assertTrue(screens.toString(), screens.indexOf(21) >= 0 && screens.lastIndexOf(21) == screens.indexOf(0) - 1);
        host.title();
        // At the title the magic sound is expected to be stopped (state 1), not playing.
        assertEquals(1, ((Sound) host.get("magicSound")).getState());
        host.frames(1);
        assertEquals(TITLE_COLOR, host.pixel(1, 1));
        assertEquals(ON_COLOR, host.pixel(112, 60));
    }

    @Test
    public void titleMenuMovesWithoutWrapping() throws Exception {
        Host host = new Host().title();
        // Six presses from the top go past the last entry, but the index stops at 4, so the menu
        // has five entries and does not wrap.
        for (int i = 0; i < 6; i++) {
            host.press(Canvas.DOWN);
        }
        assertEquals(4, host.get("menuIndex"));
        host.press(Canvas.UP);
        assertEquals(3, host.get("menuIndex"));
        for (int i = 0; i < 6; i++) {
            host.press(Canvas.UP);
        }
        assertEquals(0, host.get("menuIndex"));
        boolean shook = false;
        // With no key pressed, the title is expected to shake its horizontal offset within 100
        // painted frames.
        for (int i = 0; i < 100 && !shook; i++) {
            host.frames(1);
            shook = (Integer) host.get("shakeX") != 0;
        }
        assertTrue(shook);
    }

    @Test
    public void soundToggleSilencesTheCues() throws Exception {
        Host host = new Host().title();
        // Entry 1 is the sound toggle.
        host.press(Canvas.DOWN);
        host.press(Canvas.FIRE);
        assertFalse(host.game.soundOn);
        host.frames(1);
        assertEquals(OFF_COLOR, host.pixel(112, 60));
        // With sound off, a cue leaves the magic sound stopped. Once sound is back on, the same
        // cue is expected to set it playing (state 0).
        host.canvas.playSound(1);
        assertEquals(1, ((Sound) host.get("magicSound")).getState());
        host.press(Canvas.FIRE);
        host.frames(1);
        assertEquals(ON_COLOR, host.pixel(112, 60));
        host.canvas.playSound(1);
        assertEquals(0, ((Sound) host.get("magicSound")).getState());
    }

    @Test
    public void helpShowsAndFireGoesBack() throws Exception {
        Host host = new Host().title();
        // Entry 2 opens help, screen 6.
        host.press(Canvas.DOWN);
        host.press(Canvas.DOWN);
        host.press(Canvas.FIRE);
        assertEquals(6, host.screen());
        host.press(Canvas.FIRE);
        assertEquals(0, host.screen());
    }

    @Test
    public void aboutShowsAndFireGoesBack() throws Exception {
        Host host = new Host().title();
        // Entry 3 opens about, screen 2.
        for (int i = 0; i < 3; i++) {
            host.press(Canvas.DOWN);
        }
        host.press(Canvas.FIRE);
        assertEquals(2, host.screen());
        host.press(Canvas.FIRE);
        assertEquals(0, host.screen());
    }

    @Test
    public void exitReleasesTheSoundsAndEndsTheMidlet() throws Exception {
        Host host = new Host().title();
        // Entry 4 exits. Both sounds are expected to be released (state 3), and the emulator's
        // current MIDlet must no longer be this one.
        for (int i = 0; i < 4; i++) {
            host.press(Canvas.DOWN);
        }
        host.press(Canvas.FIRE);
        assertEquals(3, ((Sound) host.get("magicSound")).getState());
        assertEquals(3, ((Sound) host.get("thunderSound")).getState());
        assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void characterSelectStepsAndWraps() throws Exception {
        Host host = new Host().title();
        // Fire on Start opens character select, screen 4, at character 0.
        host.press(Canvas.FIRE);
        assertEquals(4, host.screen());
        // Left and right step by one and wrap, so 0 - 1 gives 5. Up and down step by three: 5 - 3
        // = 2, 2 + 3 = 5, and 5 + 3 wraps to 2.
        host.press(Canvas.RIGHT);
        assertEquals(1, host.game.leftChar);
        host.press(Canvas.LEFT);
        host.press(Canvas.LEFT);
        assertEquals(5, host.game.leftChar);
        host.press(Canvas.UP);
        assertEquals(2, host.game.leftChar);
        host.press(Canvas.DOWN);
        assertEquals(5, host.game.leftChar);
        host.press(Canvas.DOWN);
        // Fire starts the match, screen 1, and keeps the chosen character.
        host.press(Canvas.FIRE);
        assertEquals(1, host.screen());
        assertEquals(2, host.game.leftChar);
    }

    @Test
    public void rallyEntryServeTouchesAndPoints() throws Exception {
        // match() leaves the opponent entering (roundPhase 1), and its serve (serveState 1)
        // follows within 300 frames.
        Host host = new Host().match();
        GameState game = host.game;
        Ball player = host.ball("leftPlayer"), ball = host.ball("ball");
        assertEquals(1, game.roundPhase);
        assertTrue(host.until(300, () -> game.serveState == 1));
        assertTrue(host.ball("rightPlayer").getY() > 100);
        int x = player.getX();
        // Holding left for ten frames moves the player 40 px, 4 px a frame. Holding up for five
        // frames then lifts it above y 170.
        host.canvas.keyPressed(host.canvas.getKeyCode(Canvas.LEFT));
        host.frames(10);
        host.canvas.keyReleased(host.canvas.getKeyCode(Canvas.LEFT));
        assertEquals(x - 40, player.getX());
        host.canvas.keyPressed(host.canvas.getKeyCode(Canvas.UP));
        host.frames(5);
        host.canvas.keyReleased(host.canvas.getKeyCode(Canvas.UP));
        assertTrue(player.getY() < 170);
        // A snapshot of the score area's pixels; it is compared after the first point to show that
        // the new score is drawn.
        String score = host.digits(140);
        assertTrue(score.contains("#"));
        // The opponent serves, its touch sends the ball off, and a ball grounded on the left scores for it.
        assertTrue(host.until(400, () -> game.serveState == 0));
        assertEquals(1, game.rightHits);
        assertTrue(ball.velocityX != 0 || ball.velocityY != 0);
        assertTrue(host.until(600, () -> game.rightScore == 1));
        // Landing on the left means x is at most 170, and the opponent, who scored, serves next.
        assertTrue(ball.getX() <= 170);
        assertEquals(1, game.serveState);
        assertNotEquals(score, host.digits(140));
        // A ball grounded on the right scores for the player, whose serve starts by itself.
        assertTrue(host.until(100, () -> game.pauseTimer == 0 && game.serveState == 1));
        // land(300) drops the ball on the right, so the next frame scores it for the player, who
        // then serves (serveState -1).
        host.land(300);
        host.frames(1);
        assertEquals(1, game.leftScore);
        assertEquals(-1, game.serveState);
        assertTrue(host.until(100, () -> game.pauseTimer == 0));
        // The player's serve starts by itself more than 150 frames after the freeze ends but
        // within 250, and it puts the ball in play at x 100.
        assertFalse(host.until(150, () -> game.serveState == 0));
        assertTrue(host.until(100, () -> game.serveState == 0));
        assertEquals(100, ball.getX());
        // The opponent predicts where a ball falling on its side lands, and goes there.
        ball.x = 26000;
        ball.y = 5000;
        ball.velocityX = 10;
        ball.velocityY = 0;
        // Positions are in hundredths of a pixel, so the ball is at (260, 50) px drifting right.
        // Marking the prediction dirty has the canvas recompute it within ten frames.
        game.predictionDirty = true;
        host.until(10, () -> !game.predictionDirty);
        int predicted = host.ball("ballPrediction").getX();
        assertTrue(predicted > 260);
        assertEquals(0, game.rightHits);
        // The opponent is expected to touch the ball exactly once within 200 frames, before it
        // grounds.
        assertTrue(host.until(200, () -> game.rightHits > 0 || ball.isGrounded()));
        assertEquals(1, game.rightHits);
    }

    @Test
    public void starsChargeSpecialsAndLightning() throws Exception {
        Host host = new Host().match();
        GameState game = host.game;
        Ball player = host.ball("leftPlayer"), star = host.ball("powerShot");
        assertTrue(host.until(300, () -> game.serveState == 1));
        for (int caught = 1; caught <= 3; caught++) {
            // Each frame the star is moved onto the player. Each catch adds one charge, up to 2,
            // so the third catch leaves the charge at 2.
            star.x = player.x;
            star.y = player.y;
            host.frames(1);
            assertEquals(Math.min(caught, 2), game.leftCharge);
        }
        // Key 1 spends both charges and sets character 0's special, state 2.
        host.tap(Canvas.KEY_NUM1);
        assertEquals(0, game.leftCharge);
        assertEquals(2, host.canvas.leftState);
        // The opponent casts its own, and the last one's lightning stuns the player.
        host.set("opponentChar", 6);
        game.rightCharge = 2;
        // Moves the player to x 20 px. Within 400 frames opponent 6 is expected to cast state 7
        // and spend its charge, and within 15 more frames to stun the player, which shows as a
        // positive counter.
        player.x = 2000;
        assertTrue(host.until(400, () -> host.canvas.rightState == 7));
        assertEquals(0, game.rightCharge);
        assertTrue(host.until(15, () -> player.counter > 0));
    }

    @Test
    public void matchEndAndTour() throws Exception {
        Host host = new Host().match();
        GameState game = host.game;
        int[] order = (int[]) host.get("opponentOrder");
        // The first opponent is order[0]. A tenth point for the player sends it out (roundPhase 2)
        // and brings in order[1], with the scores reset.
        assertEquals(order[0], host.get("opponentChar"));
        // A win: the opponent leaves through its portal and the next one in the order comes in.
        assertTrue(host.until(300, () -> game.serveState == 1));
        game.leftScore = 9;
        host.land(300);
        host.frames(1);
        assertEquals(10, game.leftScore);
        assertTrue(host.until(100, () -> game.roundPhase == 2));
        assertTrue(host.until(200, () -> host.canvas.opponentIndex == 1));
        assertEquals(order[1], host.get("opponentChar"));
        assertEquals(0, game.leftScore);
        assertEquals(1, game.roundPhase);
        // A loss: character select, then the player re-enters against the same opponent.
        assertTrue(host.until(300, () -> game.serveState == 1));
        game.rightScore = 9;
        // land(50) grounds the ball on the left and gives the opponent its tenth point. The loss
        // returns to character select, and fire there brings the player back in (roundPhase 3)
        // against the same opponent, with the player serving.
        host.land(50);
        assertTrue(host.until(300, () -> host.screen() == 4));
        host.press(Canvas.FIRE);
        assertEquals(3, game.roundPhase);
        assertEquals(order[1], host.get("opponentChar"));
        assertTrue(host.until(300, () -> game.serveState == -1));
        // After the sixth opponent comes the last one; beating it shows the win screen.
        host.canvas.opponentIndex = 5;
        game.leftScore = 9;
        host.land(300);
        // A win with opponentIndex at 5 keeps the index at 5 but brings in opponent 6, the last.
        assertTrue(host.until(300, () -> host.canvas.opponentIndex == 5 && game.roundPhase == 1));
        assertEquals(6, host.get("opponentChar"));
        assertTrue(host.until(300, () -> game.serveState == 1));
        game.leftScore = 9;
        host.land(300);
        // Beating opponent 6 shows screen 7. Fire is ignored at first and accepted after 80 more
        // frames, which returns to the title.
        assertTrue(host.until(300, () -> host.screen() == 7));
        host.press(Canvas.FIRE);
        assertEquals(7, host.screen());
        host.frames(80);
        host.press(Canvas.FIRE);
        assertEquals(0, host.screen());
    }

    @Test
    public void pauseContinuesOrLeaves() throws Exception {
        Host host = new Host().match();
        // Star pauses (screen 5). Down then up lands back on Continue, so fire resumes the match.
        // A second pause with Exit chosen returns to the title.
        host.tap(Canvas.KEY_STAR);
        assertEquals(5, host.screen());
        host.press(Canvas.DOWN);
        host.press(Canvas.UP);
        host.press(Canvas.FIRE);
        assertEquals(1, host.screen());
        host.tap(Canvas.KEY_STAR);
        host.press(Canvas.DOWN);
        host.press(Canvas.FIRE);
        assertEquals(0, host.screen());
    }

    @Test
    public void hidingStopsTheLoopAndShowingComesBackPaused() throws Exception {
        // The game's own thread runs for the whole test. Key presses are sent without painting,
        // and Host.await waits for the loop to change screens.
        Host host = new Host();
        assertTrue(host.await(0));
        host.canvas.keyPressed(host.canvas.getKeyCode(Canvas.FIRE));
        assertTrue(host.await(4));
        host.canvas.keyPressed(host.canvas.getKeyCode(Canvas.FIRE));
        assertTrue(host.await(1));
        Display display = Display.getDisplay(host.midlet);
        // Showing another displayable is expected to move to screen 33 and clear the loop thread,
        // and frameCount must not change over 100 ms.
        display.setCurrent(new Form("away"));
        assertTrue(host.await(33));
        assertNull(host.get("thread"));
        int frame = host.game.frameCount;
        Thread.sleep(100);
        assertEquals(frame, host.game.frameCount);
        // Back on the canvas, the game comes up paused (screen 5), and its loop draws more than
        // five frames in 200 ms.
        display.setCurrent(host.canvas);
        assertTrue(host.await(5));
        Thread.sleep(200);
        assertTrue(host.game.frameCount > frame + 5);
    }

    @Test
    public void soundCues() throws Exception {
        Host host = new Host().match();
        Sound magic = (Sound) host.get("magicSound"), thunder = (Sound) host.get("thunderSound");
        host.game.leftCharge = 2;
        // Fire with a full charge is expected to start the magic sound, and cue 0 to leave it
        // playing.
        host.press(Canvas.FIRE);
        assertEquals(0, magic.getState());
        host.canvas.playSound(0);
        assertEquals(0, magic.getState());
        // Opponent 6's special is expected to stop magic and start thunder. While thunder plays,
        // cues 1 and 0 are expected to leave magic stopped and thunder playing.
        host.set("opponentChar", 6);
        host.game.rightCharge = 2;
        assertTrue(host.canvas.attackRight());
        assertEquals(1, magic.getState());
        assertEquals(0, thunder.getState());
        host.canvas.playSound(1);
        host.canvas.playSound(0);
        assertEquals(1, magic.getState());
        assertEquals(0, thunder.getState());
    }
}
