/*
 * Checks Ball's physics on new instances, and the court, scoring, special and opponent-order rules
 * on a game started through Host. Ball keeps positions and speeds in hundredths of a pixel, while
 * its constructor, getX and getY use pixels. The canvas tests stop the game's loop and set
 * GameState fields by hand. They then call updateBall, updateBallPrediction, attackLeft,
 * attackRight or drawWin directly, or paint single frames.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules that the jobs rest on: the ball's physics, the court, scoring, specials and the opponent order.
 */
public class RulesTest {
    @Test
    public void ballFallsStopsAndBounces() {
        // From rest, one step is expected to add 5 to velocityY and move y down by 10.
        Ball ball = new Ball(0, 0);
        ball.step();
        assertEquals(5, ball.velocityY);
        assertEquals(10, ball.y);
        // A fall at 55 from 10 above the ground stops exactly on groundY with no speed. With
        // bounce on, the same fall under stepWithForce(5) is expected to leave with velocityY -50.
        ball.y = ball.groundY - 10;
        ball.velocityY = 55;
        ball.step();
        assertEquals(ball.groundY, ball.y);
        assertEquals(0, ball.velocityY);
        assertTrue(ball.isGrounded());
        Ball bouncy = new Ball(0, 0);
        bouncy.enableBounce();
        bouncy.y = bouncy.groundY - 10;
        bouncy.velocityY = 55;
        bouncy.stepWithForce(5);
        assertEquals(bouncy.groundY, bouncy.y);
        assertEquals(-50, bouncy.velocityY);
        assertTrue(bouncy.isGrounded());
    }

    @Test
    public void ballKeepsItsBoundsAndSpeedCap() {
        // After both step and nudge, x is clamped to the setXBounds range and velocityY to
        // ±maxSpeed, so -300 becomes -200 and 300 becomes 200.
        Ball ball = new Ball(0, 0);
        ball.setXBounds(0, 1000);
        ball.maxSpeed = 200;
        ball.velocityX = 1000;
        ball.velocityY = -300;
        ball.step();
        assertEquals(1000, ball.x);
        assertEquals(-200, ball.velocityY);
        ball.velocityY = 300;
        ball.nudge(-1000, 0);
        assertEquals(0, ball.x);
        assertEquals(200, ball.velocityY);
    }

    @Test(timeout = 5000)
    public void touchesCollideSeparateAndLaunch() {
        // A player at (100,100) px touches a ball 24 px to its right but not one 25 px away.
        Ball player = new Ball(100, 100), ball = new Ball(124, 100);
        assertTrue(player.collidesWith(ball));
        ball.x = 12500;
        assertFalse(player.collidesWith(ball));
        ball.x = 11000;
        // Separating from a ball 10 px away pushes it clear sideways without changing its height.
        player.separateFrom(ball);
        assertFalse(player.collidesWith(ball));
        assertEquals(100, ball.getY());
        ball.x = 11000;
        // launchTowards gives the ball the given speed along the line from player to ball, so a
        // ball straight to the right gets (185, 0). A ball on the player's centre is sent straight
        // up, and separation then lifts it to at least 25 px above.
        player.launchTowards(ball, 185);
        assertEquals(185, ball.velocityX);
        assertEquals(0, ball.velocityY);
        ball.x = player.x;
        ball.y = player.y;
        player.launchTowards(ball, 185);
        assertEquals(-185, ball.velocityY);
        player.separateFrom(ball);
        assertTrue(ball.getY() <= 75);
    }

    @Test
    public void netTopSendsTheBallAway() {
        // The offset from the ball to (170,123) is (7,7), so a negative dot product with it means
        // aimAt turns the velocity away from that point.
        Ball ball = new Ball(163, 116);
        ball.velocityX = 40;
        ball.velocityY = 40;
        ball.aimAt(170, 123);
        assertTrue(ball.velocityX * 7 + ball.velocityY * 7 < 0);
    }

    @Test
    public void wallsNetAndDragTurnAndSlowTheBall() throws Exception {
        Host host = new Host().match();
        GameState game = host.game;
        Ball ball = host.ball("ball");
        game.serveState = 0;
        game.frameCount = 1;
        // Each row holds x px, y px and velocityX: the right and left walls at x 345 and 5, then
        // both faces of the net at y 150. Each turn reverses velocityX and clears leftHitCooldown.
        int[][] turns = {{345, 100, 20}, {5, 100, -20}, {165, 150, 20}, {175, 150, -20}};
        for (int[] turn : turns) {
            ball.x = turn[0] * 100;
            ball.y = turn[1] * 100;
            ball.velocityX = turn[2];
            game.leftHitCooldown = 5;
            host.canvas.updateBall();
            assertEquals(-turn[2], ball.velocityX);
            assertEquals(0, game.leftHitCooldown);
        }
        // In open air at frame 1 the speed stays 20; at frame 10 it drops to 19.
        ball.x = 10000;
        ball.y = 5000;
        host.canvas.updateBall();
        assertEquals(20, ball.velocityX);
        game.frameCount = 10;
        host.canvas.updateBall();
        assertEquals(19, ball.velocityX);
    }

    @Test(timeout = 20000)
    public void predictionEndsForABallJigglingOnTheGround() throws Exception {
        // The timeout makes the test fail rather than wait on the prediction. A ball on the ground
        // at 293 px, moving left and barely up, is expected to be predicted at its current x.
        Host host = new Host().match();
        Ball ball = host.ball("ball");
        ball.x = 29300;
        ball.y = ball.groundY;
        ball.velocityX = -163;
        ball.velocityY = -2;
        host.canvas.updateBallPrediction();
        assertEquals(293, host.ball("ballPrediction").getX());
    }

    @Test
    public void pointsFollowTheNetLineTouchesAndTheTenth() throws Exception {
        Host host = new Host().match();
        GameState game = host.game;
        assertTrue(host.until(300, () -> game.serveState == 1));
        // x 171 px counts as the right side, so landing there scores for the player; x 170 counts
        // as the left, so landing there scores for the opponent.
        host.land(171);
        host.frames(1);
        assertEquals(1, game.leftScore);
        assertEquals(-1, game.serveState);
        assertTrue(host.until(100, () -> game.pauseTimer == 0));
        host.land(170);
        host.frames(1);
        assertEquals(1, game.rightScore);
        assertEquals(1, game.serveState);
        assertTrue(host.until(100, () -> game.pauseTimer == 0));
        host.land(100);
        // Raising the ball to y -50 px keeps it from landing. Three touches by one side are
        // allowed, and a fourth gives the point to the other side.
        host.ball("ball").y = -5000;
        game.leftHits = 3;
        host.frames(1);
        assertEquals(1, game.rightScore);
        game.leftHits = 4;
        host.frames(1);
        assertEquals(2, game.rightScore);
        assertTrue(host.until(100, () -> game.pauseTimer == 0));
        host.land(100);
        host.ball("ball").y = -5000;
        game.rightHits = 4;
        host.frames(1);
        assertEquals(2, game.leftScore);
        assertTrue(host.until(100, () -> game.pauseTimer == 0));
        // The tenth point leaves serveState 0, so no serve starts another rally.
        game.leftScore = 9;
        host.land(300);
        host.frames(1);
        assertEquals(10, game.leftScore);
        assertEquals(0, game.serveState);
    }

    @Test
    public void specialsNeedTwoChargesAndFollowTheCharacter() throws Exception {
        Host host = new Host().match();
        VolleyCanvas canvas = host.canvas;
        GameState game = host.game;
        // special[c] is the state that character c's special sets. Index 6 is tried only for the
        // opponent.
        int[] special = {2, 3, 1, 4, 6, 5, 7};
        for (int character = 0; character < 6; character++) {
            game.leftChar = character;
            canvas.leftState = 0;
            game.leftCharge = 1;
            assertFalse(canvas.attackLeft());
            assertEquals(1, game.leftCharge);
            assertEquals(0, canvas.leftState);
            game.leftCharge = 2;
            assertTrue(canvas.attackLeft());
            assertEquals(0, game.leftCharge);
            assertEquals(special[character], canvas.leftState);
        }
        Ball opponent = host.ball("rightPlayer");
        for (int opponentChar = 0; opponentChar < 7; opponentChar++) {
            host.set("opponentChar", opponentChar);
            game.rightCharge = 2;
            // The opponent is refused while in state 5 or with counter 3 and keeps its charge.
            // With state 0 and counter 2 the cast goes through.
            canvas.rightState = 5;
            assertFalse(canvas.attackRight());
            canvas.rightState = 0;
            opponent.counter = 3;
            assertFalse(canvas.attackRight());
            assertEquals(2, game.rightCharge);
            opponent.counter = 2;
            assertTrue(canvas.attackRight());
            assertEquals(0, game.rightCharge);
            assertEquals(special[opponentChar], canvas.rightState);
        }
    }

    @Test
    public void opponentOrderKeepsTheLastOpponentLast() throws Exception {
        Host host = new Host().title();
        int[] order = (int[]) host.get("opponentOrder");
        // The order must be a permutation of 0..6 that ends in 6. It is checked as loaded and
        // again after 100 win-screen frames, and opponentChar must still equal order[0].
        for (int shuffle = 0; shuffle < 2; shuffle++) {
            int[] sorted = order.clone();
            Arrays.sort(sorted);
            assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6}, sorted);
            assertEquals(6, order[6]);
            for (int frame = 0; frame < 100; frame++) {
                host.canvas.drawWin(host.graphics);
            }
        }
        assertEquals(order[0], host.get("opponentChar"));
    }
}
