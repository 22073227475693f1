import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts VoleyBall in MicroEmulator's headless host and drives its canvas as a player does.
 */
final class Host {
    final VoleyBall midlet;
    final VolleyCanvas canvas;
    final GameState game;
    final Image image;
    final Graphics graphics;

    /** The last game started; its loop would go on painting whatever the host shows. */
    private static Host previous;

    /**
     * Clearing a game's thread field is how title() stops a loop too; the previous game's loop
     * would otherwise keep painting.
     */
    Host() throws Exception {
        if (previous != null) {
            previous.set("thread", null);
        }
        // Cleared so the wait below cannot mistake the previous VoleyBall for the new one.
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--usesystemclassloader", "VoleyBall"});
        // Up to 1000 polls of about 1 ms each, for the new VoleyBall and a displayable on its
        // display.
        for (int i = 0; i < 1000 && !(MIDletBridge.getCurrentMIDlet() instanceof VoleyBall
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null); i++) {
            Thread.sleep(1);
        }
        midlet = (VoleyBall) MIDletBridge.getCurrentMIDlet();
        canvas = (VolleyCanvas) Display.getDisplay(midlet).getCurrent();
        for (int i = 0; i < 1000 && !canvas.isShown(); i++) {
            Thread.sleep(1);
        }
        game = (GameState) get("game");
        previous = this;
        // Off-screen 176×208 surface that the test paints frames into; pixel() and digits() read
        // it.
        image = Image.createImage(176, 208);
        graphics = image.getGraphics();
    }

    /** Waits, at most five seconds, for the game's own loop to reach the screen. */
    boolean await(int screen) throws Exception {
        // 500 polls of 10 ms each.
        for (int i = 0; i < 500 && screen() != screen; i++) {
            Thread.sleep(10);
        }
        return screen() == screen;
    }

    /** Lets the game's own loop reach the title, then stops the loop so that the test draws the frames. */
    Host title() throws Exception {
        // The host's showNotify may come late and start the loop again.
        for (Thread loop; await(0) && (loop = (Thread) get("thread")) != null; Thread.sleep(50)) {
            set("thread", null);
            loop.join(1000);
        }
        return this;
    }

    /** From the title: Start, then fire on the character shown. */
    Host match() throws Exception {
        title();
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        return this;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(graphics);
        }
    }

    /** Runs frames until the condition holds, at most the given count; returns whether it held. */
    boolean until(int count, java.util.function.BooleanSupplier condition) {
        // The condition is checked before each frame, so one that already holds runs no frame.
        for (int i = 0; i < count && !condition.getAsBoolean(); i++) {
            canvas.paint(graphics);
        }
        return condition.getAsBoolean();
    }

    void press(int gameAction) {
        tap(canvas.getKeyCode(gameAction));
    }

    /** One key press held for one frame. */
    void tap(int key) {
        canvas.keyPressed(key);
        canvas.paint(graphics);
        canvas.keyReleased(key);
    }

    /** Puts the ball in play just above the ground at x pixels, falling, so it lands next frame. */
    void land(int x) {
        Ball ball = ball("ball");
        game.serveState = 0;
        game.pauseTimer = 0;
        // Ball coordinates are hundredths of a pixel; only x above 170 picks the right ground, so
        // 170 itself lands on the left.
        ball.x = x * 100;
        ball.y = (x > 170 ? game.rightGround : game.leftGround) - 100;
        ball.velocityX = 0;
        ball.velocityY = 50;
    }

    /** The score's pixels at x on the last frame, "#" where drawn in its colour. */
    String digits(int x) {
        int[] rgb = new int[20 * 25];
        // A 20×25 block from (x, 12), scanned 20 pixels to a row: 500 characters, row after row.
        image.getRGB(rgb, 0, 20, x, 12, 20, 25);
        StringBuilder digits = new StringBuilder();
        for (int pixel : rgb) {
            // Alpha is masked off before the colour is compared.
            digits.append((pixel & 0xffffff) == 0xc89632 ? '#' : '.');
        }
        return digits.toString();
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    int screen() {
        return (Integer) get("screen");
    }

    Ball ball(String name) {
        return (Ball) get(name);
    }

    /** Reads a private field of the canvas. */
    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Finds only fields declared by VolleyCanvas itself, not by its superclasses.
        Field field = VolleyCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
