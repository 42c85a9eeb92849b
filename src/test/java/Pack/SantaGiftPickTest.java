/*
 * Drives a MIDlet game end to end in a windowless MicroEmulator started once at 360x640, feeding
 * keys and touches through the host's DisplayAccess and checking private canvas fields by
 * reflection and pixels painted into an offscreen image. Every read or write of game state goes
 * through host, which queues the work with callSerially on the host's event thread and waits on a
 * latch, so it lands between ticks; settle uses the same queue to wait until queued input is
 * handled. The tests share static midlet, canvas and startedAt, and depend on name order. toMenu
 * restarts the MIDlet whenever a test has ended it.
 */
package Pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test a job of ../shared/JOBS.md, then the rules they rest on. The MIDlet runs in MicroEmulator
 * with no window, as the host starts it; keys and touches go through the host's event queue, and
 * the game moves on by its own loop. Tests run in name order: job01 sees the first start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SantaGiftPickTest {

    // Centres of the controls on the 360x640 screen, from the canvas layout and the placeholder sizes.
    static final int[] PLAY = {183, 202}, OPTIONS = {183, 276}, EXIT = {183, 356};
    static final int[] PAUSE = {40, 620}, BACK = {320, 620}, RESULT_BUTTON = {180, 370};
    static final int[] SOUND = {110, 276}, TUTORIAL = {112, 370}, HELP = {230, 370};
    /**
     * Integer division gives 320 + 53 = 373; placeGift stands gifts at this height.
     */
    static final int HAND_Y = 640 / 2 + 640 / 12;

    /**
     * Reassigned by startMidlet on each restart, so helpers always reach the running instance.
     */
    static SantaGiftPick midlet;
    static SantaGameCanvas canvas;
    /**
     * Taken before the host starts, so job01 measures the time to the menu from launch.
     */
    static long startedAt;

    @BeforeClass
    public static void startMidlet() throws Exception {
        startedAt = System.currentTimeMillis();
        // job06 expects the stored best score to survive a restart under these options.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "360", "640", "--rms", "file", "Pack.SantaGiftPick"});
        // Both midlet and canvas are fetched only after the game's canvas is the current screen,
        // which can take up to 10 s.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof SantaGiftPick
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof SantaGameCanvas, 10000);
        midlet = (SantaGiftPick) MIDletBridge.getCurrentMIDlet();
        canvas = (SantaGameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    @Test
    public void job01StartShowsLogoThenSplashThenMenu() throws Exception {
        // The first screen is sampled at a corner and at the centre before splashState advances.
        assertTrue("logo on white", near(0xffffff, pixel(5, 5)) && near(0xc8102e, pixel(180, 320)));
        waitFor(() -> (Integer) get("splashState") >= 5, 7000);
        assertTrue("splash", near(0x7a1f1f, pixel(5, 5)));
        // Phase 1 together with splashState 8 is taken as the menu being up.
        waitFor(() -> GameState.phase == 1 && (Integer) get("splashState") == 8, 5000);
        long seconds = (System.currentTimeMillis() - startedAt) / 1000;
        // The window of 7 to 11 whole seconds is counted from startedAt.
        assertTrue("menu about 8 s in, was " + seconds, seconds >= 7 && seconds <= 11);
        assertEquals(1, get("menuSel"));
        // An exact match, unlike the near checks used for pictures.
        assertEquals("Play highlighted", 0xf2c14e, pixel(PLAY[0], PLAY[1]));
    }

    @Test
    public void job02MainMenuMovesWithWrapAndActs() throws Exception {
        toMenu();
        // UP from item 1 wraps to item 3, and DOWN from 3 wraps back to 1, so the menu runs 1 to
        // 3.
        action(Canvas.UP);
        assertEquals(3, get("menuSel"));
        action(Canvas.DOWN);
        assertEquals(1, get("menuSel"));
        action(Canvas.DOWN);
        assertEquals(2, get("menuSel"));
        // A press alone only moves the highlight; the phase stays 1.
        access().pointerPressed(EXIT[0], EXIT[1]);
        settle();
        assertEquals("a touch highlights", 3, get("menuSel"));
        assertEquals(1, GameState.phase);
        // The release point decides the action: released over Options, the game moves to phase 4,
        // although the press was on Exit.
        access().pointerReleased(OPTIONS[0], OPTIONS[1]);
        settle();
        assertEquals("its release acts", 4, GameState.phase);
        // Key -7 leaves Options for the menu, as the touch on Play then starts play in phase 2.
        key(-7);
        touch(PLAY);
        assertEquals(2, GameState.phase);
        key(-7);
        // UP from Play wraps to Exit, and FIRE on it ends the MIDlet; the next test restarts it
        // through toMenu.
        action(Canvas.UP);
        action(Canvas.FIRE);
        waitFor(SantaGiftPickTest::ended, 3000);
    }

    @Test
    public void job03PlayARound() throws Exception {
        play();
        assertEquals(1, get("level"));
        // Level 1 starts with 20 throws, matching the first row of the level table.
        assertEquals(20, get("ammo"));
        waitFor(() -> fallingGift() != null, 3000);
        Disc gift = fallingGift();
        double y = gift.position.y;
        // Confirms that the gift moves by more than 10 along y, so the game loop is running.
        waitFor(() -> gift.position.y > y + 10, 2000);

        int x = (Integer) get("crossX");
        access().keyPressed(canvas.getKeyCode(Canvas.LEFT));
        // LEFT is held until the crosshair has moved at least 30 pixels.
        waitFor(() -> (Integer) get("crossX") <= x - 30, 2000);
        access().keyReleased(canvas.getKeyCode(Canvas.LEFT));
        // Settling after the release keeps the crosshair from moving between reading it and
        // throwing.
        settle();
        int cx = (Integer) get("crossX"), cy = (Integer) get("crossY");
        readyToThrow();
        action(Canvas.FIRE);
        // Each throw costs one unit of ammo: 20 becomes 19.
        assertEquals(19, get("ammo"));
        assertTrue("the key throw aims at the crosshair's centre", basketAimedAt(cx, cy));

        throwAt(new int[]{100, 200});
        assertEquals(18, get("ammo"));
        // A touch both moves the crosshair to the touched point and throws there.
        assertEquals(100, get("crossX"));
        assertTrue(basketAimedAt(100, 200));
    }

    @Test
    public void job04CatchAPlainGiftThenItIsSpent() throws Exception {
        play();
        // The gift stands level with the hand, last in the pool, so the basket comes before it.
        throwAt(placeGift(19, 0, 200, HAND_Y));
        waitFor(() -> (Integer) get("caught") == 1, 2000);
        // After the catch, the gift's type is set to 3.
        assertEquals("a caught gift is spent", 3, discs()[19].giftType);
        throwAt(placeGift(19, 3, 200, HAND_Y));
        // Catching a gift of type 3 takes the count from 1 back to 0.
        waitFor(() -> (Integer) get("caught") == 0, 2000);

        // Second in the pool, the gift meets the basket (first) before it has landed: the basket
        // stays at the catch and is parked, and is not thrown off across the field.
        throwAt(placeGift(1, 0, 200, HAND_Y));
        waitFor(() -> (Integer) get("caught") == 1, 2000);
        // Index 0 is the basket; 720 and 1280 are the same parking spot that placeGift uses.
        waitFor(() -> discs()[0].position.x == 720 && discs()[0].position.y == 1280, 2000);
    }

    @Test
    public void job05RoundEndsOnTimeAndOnAThrowWithNoAmmo() throws Exception {
        play();
        // Ten catches meet level 1's target of 10, so the round is passed (phase 6) and scores 100
        // a catch.
        endRoundWith(10, 1);
        assertEquals(6, GameState.phase);
        assertEquals(10 * 100, get("score"));
        // FIRE on the passed result starts the next level.
        action(Canvas.FIRE);
        assertEquals("Next", 2, get("level"));
        assertEquals(15, get("targetScore"));

        set("ammo", 0);
        // With no ammo, the throw ends the round, and 0 catches fall short of 15, giving phase 3.
        throwAt(new int[]{100, 200});
        waitFor(() -> GameState.phase == 3, 2000);
        // Retry keeps level 2 and refills ammo to 25, level 2's row in the table.
        touch(RESULT_BUTTON);
        assertEquals(2, GameState.phase);
        assertEquals("Retry", 2, get("level"));
        assertEquals(25, get("ammo"));
    }

    @Test
    public void job06BestScoreIsStoredAndKeptAcrossARestart() throws Exception {
        play();
        int before = readBest();
        // Sets a score that surely beats the stored best: for a best of 1200, 14 catches score
        // 1400.
        int caught = before / 100 + 2;
        endRoundWith(caught, 1);
        assertEquals(caught * 100, readBest());
        action(Canvas.FIRE);
        endRoundWith(1, 1);
        assertEquals("a lower score leaves the best", caught * 100, readBest());
        // The test expects two presses of -7 from the failed result to end the MIDlet.
        key(-7);
        key(-7);
        waitFor(SantaGiftPickTest::ended, 3000);

        // A fresh run, so only persisted data can carry the best score over.
        toMenu();
        touch(OPTIONS);
        // Paints Options once before storedBest is read; the new run's bestScore is still 0 while
        // storedBest holds the earlier run's 100 a catch.
        pixel(0, 0);
        assertEquals(caught * 100, get("storedBest"));
        assertEquals(0, get("bestScore"));
    }

    @Test
    public void job07PauseResumeAndBack() throws Exception {
        play();
        // Touching Pause toggles isPaused, and a second touch clears it.
        touch(PAUSE);
        assertEquals(1, canvas.isPaused);
        Thread.sleep(100); // pausing paints once more
        int frame = (Integer) get("frameCounter");
        Thread.sleep(300);
        assertEquals("no tick while paused", frame, get("frameCounter"));
        touch(PAUSE);
        assertEquals(0, canvas.isPaused);
        waitFor(() -> (Integer) get("frameCounter") > frame, 1000);

        // Key -6 toggles pause the same way as the touch.
        key(-6);
        assertEquals(1, canvas.isPaused);
        key(-6);
        assertEquals(0, canvas.isPaused);

        waitFor(() -> canvas.bgMusic.getState() == Player.STARTED, 2000);
        // A host pause sets isPaused and takes the music from STARTED back to PREFETCHED.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(1, canvas.isPaused);
        waitFor(() -> canvas.bgMusic.getState() == Player.PREFETCHED, 1000);
        // Back while paused returns to the menu and also clears the pause.
        touch(BACK);
        assertEquals(1, GameState.phase);
        assertEquals(0, canvas.isPaused);

        play();
        key(-7);
        assertEquals(1, GameState.phase);
    }

    @Test
    public void job08OptionsToggleSoundAndOpenAboutAndHelp() throws Exception {
        toMenu();
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals(4, GameState.phase);
        // With Options just opened, FIRE toggles soundOff; touching Sound toggles it back.
        action(Canvas.FIRE);
        assertEquals(1, get("soundOff"));
        touch(SOUND);
        assertEquals(0, get("soundOff"));
        touch(TUTORIAL);
        assertEquals(5, GameState.phase);
        // -7 returns from phase 5 to Options, since the next touch there reaches Help.
        key(-7);
        touch(HELP);
        assertEquals(7, GameState.phase);
        key(-7);
        touch(BACK);
        assertEquals(1, GameState.phase);
    }

    @Test
    public void job09AboutAndHelpReturnToOptions() throws Exception {
        toMenu();
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        // One DOWN in Options, then FIRE, opens phase 5, where in job08 FIRE on the first item
        // toggled sound.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals(5, GameState.phase);
        assertTrue("the About picture", near(0xe8d9b0, pixel(180, 320)));
        // FIRE on phase 5 returns to Options (phase 4).
        action(Canvas.FIRE);
        assertEquals(4, GameState.phase);
        action(Canvas.DOWN);
        // DOWN then RIGHT moves the selection to Help (phase 7).
        action(Canvas.RIGHT);
        action(Canvas.FIRE);
        assertEquals(7, GameState.phase);
        assertTrue("the Help picture", near(0xe8d9b0, pixel(180, 320)));
        touch(BACK);
        assertEquals(4, GameState.phase);
    }

    @Test
    public void job10SoundPlaysInPlayAndEachThrowAndNotWhenOff() throws Exception {
        play();
        waitFor(() -> canvas.bgMusic.getState() == Player.STARTED, 2000);
        for (int i = 0; i < 2; i++) {
            // With sound on, each throw swaps shootSound for a new Player.
            Player before = canvas.shootSound;
            throwAt(new int[]{100, 200});
            Player shot = canvas.shootSound;
            assertNotSame(before, shot);
            waitFor(() -> !clipOf(shot).isOpen(), 3000); // the host closes the clip once it has played
        }
        endRoundWith(0, 1);
        // Ending the round stops the background music.
        waitFor(() -> canvas.bgMusic.getState() != Player.STARTED, 1000);
        key(-7);

        touch(OPTIONS);
        // Turns sound off; in the next round a throw keeps the same Player and the music is not
        // started.
        touch(SOUND);
        key(-7);
        play();
        Player before = canvas.shootSound;
        throwAt(new int[]{100, 200});
        assertSame(before, canvas.shootSound);
        assertNotEquals(Player.STARTED, canvas.bgMusic.getState());
        // Turns sound back on, since soundOff stays on the canvas and would affect later tests.
        key(-7);
        touch(OPTIONS);
        touch(SOUND);
        assertEquals(0, get("soundOff"));
    }

    @Test
    public void rulesOfEachCatchType() throws Exception {
        play();
        set("caught", 3);
        throwAt(placeGift(19, 2, 200, HAND_Y));
        waitFor(() -> (Integer) get("caught") == 4, 2000);
        assertEquals("a chest is a catch and a bonus", 1, get("bonusCatches"));

        // The time gift stands first in the pool, so the basket comes after it.
        int time = (Integer) get("timeLeft");
        throwAt(placeGift(0, 4, 200, HAND_Y));
        // A type 4 gift takes at least 5 from timeLeft and adds no catch.
        waitFor(() -> (Integer) get("timeLeft") <= time - 5, 2000);
        assertEquals(4, get("caught"));

        throwAt(placeGift(19, 1, 200, HAND_Y));
        // A type 1 gift sets speedUp and adds no catch.
        waitFor(() -> (Boolean) get("speedUp"), 2000);
        set("frameCounter", 29);
        waitFor(() -> fallingGift() != null, 2000);
        Disc next = fallingGift();
        // Speed is the length of the velocity vector, hypot(x, y).
        assertEquals("later gifts fall faster", 4.0, Math.hypot(next.velocity.x, next.velocity.y), 0.01);
        assertEquals(4, get("caught"));
    }

    @Test
    public void rulesOfScoreAndTheLevelTable() throws Exception {
        // Each row holds the target, timeLeft and ammo for levels 1 to 10 in order.
        int[][] table = {{10, 60, 20}, {15, 55, 25}, {20, 60, 30}, {25, 65, 35}, {28, 70, 35},
                {30, 75, 36}, {32, 80, 36}, {35, 85, 40}, {40, 90, 45}, {45, 95, 50}};
        play();
        // No catches at level 1 fail the round (phase 3), and FIRE there retries the same level.
        endRoundWith(0, 1);
        assertEquals(3, GameState.phase);
        action(Canvas.FIRE);
        assertEquals("a failed first level repeats", 1, get("level"));
        set("bonusCatches", 2);
        endRoundWith(10, 1);
        // Each chest adds 400 on top of 100 a catch: 1000 + 800 = 1800.
        assertEquals(10 * 100 + 2 * 400, get("score"));
        action(Canvas.FIRE);
        endRoundWith(15, 1);
        // bonusCatches does not carry into the next level's score.
        assertEquals("chests of an earlier round do not count", 15 * 100, get("score"));
        action(Canvas.FIRE);
        for (int level = 3; level <= 10; level++) {
            int[] row = table[level - 1];
            assertEquals(level, get("level"));
            assertEquals(row[0], get("targetScore"));
            assertEquals(row[1], get("timeLeft"));
            assertEquals(row[2], get("ammo"));
            endRoundWith(row[0], 1);
            assertEquals(6, GameState.phase);
            action(Canvas.FIRE);
        }
        // FIRE after passing level 10 returns to the menu instead of starting another level.
        assertEquals("passing level 10 shows Menu", 1, GameState.phase);
    }

    // ---- driving the game through the host ----

    /** Starts the MIDlet again if it has ended, and brings it to the main menu. */
    static void toMenu() throws Exception {
        if (ended()) {
            startMidlet();
        }
        // Up to 15 s, since the splash alone takes about 8 s.
        waitFor(() -> (Integer) get("splashState") == 8, 15000);
        // At most two presses of -7 back out of play, Options or a result screen.
        for (int i = 0; i < 2 && GameState.phase != 1; i++) {
            key(-7);
        }
        assertEquals(1, GameState.phase);
        set("menuSel", 1); // a touch on Back leaves nothing highlighted
    }

    static void play() throws Exception {
        toMenu();
        touch(PLAY);
        assertEquals(2, GameState.phase);
    }

    static void action(int gameAction) throws Exception {
        // Maps the game action to this canvas's key code, so the test does not depend on the
        // device's key layout.
        key(canvas.getKeyCode(gameAction));
    }

    static void key(int code) throws Exception {
        DisplayAccess access = access();
        // Press and release go out together; settle then waits until both have been handled.
        access.keyPressed(code);
        access.keyReleased(code);
        settle();
    }

    static void touch(int[] at) throws Exception {
        access().pointerPressed(at[0], at[1]);
        access().pointerReleased(at[0], at[1]);
        settle();
    }

    static boolean ended() {
        // The context is null once the MIDlet has been destroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the host has handled every event queued so far; a MIDlet that has ended has none. */
    static void settle() throws Exception {
        if (ended()) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        // After 2 s the wait returns without failing.
        done.await(2, TimeUnit.SECONDS);
    }

    static void readyToThrow() throws Exception {
        // Throws are expected to be taken only once throwCooldown is above 10.
        waitFor(() -> (Integer) get("throwCooldown") > 10, 2000);
    }

    static void throwAt(int[] at) throws Exception {
        readyToThrow();
        touch(at);
    }

    /** Ends the round at the next tick with the given catches, as a timeout does. */
    static void endRoundWith(int caught, int timeLeft) throws Exception {
        host(() -> {
            // All three writes happen in one host call, so no tick sees the catches without the
            // timer set.
            field("caught").set(canvas, caught);
            field("timeLeft").set(canvas, timeLeft);
            field("secondTick").set(canvas, 29);
            return null;
        });
        // Phase 6 if caught meets the level's target, phase 3 if it falls short.
        waitFor(() -> GameState.phase == 3 || GameState.phase == 6, 2000);
    }

    /** Parks every disc and stands one gift of the given type still at (x, y); returns the point. */
    static int[] placeGift(int index, int type, int x, int y) throws Exception {
        readyToThrow();
        host(() -> {
            Disc[] discs = (Disc[]) field("discs").get(canvas);
            for (Disc d : discs) {
                // Parks each disc off the 360x640 field with no motion and type 0, so only the
                // chosen disc can be caught.
                d.reset(720, 1280, 0, 0, 0, null, false, 0);
            }
            // Only discs[index] gets the given type and the chosen point.
            discs[index].reset(x, y, 10, 0, 0, null, false, type);
            discs[index].launch(0, false, x, y);
            field("frameCounter").set(canvas, 1);
            return null;
        });
        return new int[]{x, y};
    }

    static Disc fallingGift() throws Exception {
        for (Disc d : discs()) {
            // Gifts are the invisible discs that are still on screen with a negative vertical
            // velocity; the first in pool order is returned, or null.
            if (!d.visible && d.position.y < 640 && d.velocity.y < 0) {
                return d;
            }
        }
        return null;
    }

    static boolean basketAimedAt(int x, int y) throws Exception {
        for (Disc d : discs()) {
            // Baskets are the visible discs on screen; a match needs the exact aim point.
            if (d.visible && d.position.y < 640 && d.aimX == x && d.aimY == y) {
                return true;
            }
        }
        return false;
    }

    static Disc[] discs() throws Exception {
        return (Disc[]) get("discs");
    }

    static int readBest() throws Exception {
        return host(() -> {
            // Called on the host thread, because the method reads game state.
            Method m = SantaGameCanvas.class.getDeclaredMethod("readBest");
            m.setAccessible(true);
            return (Integer) m.invoke(canvas);
        });
    }

    static Clip clipOf(Player player) throws Exception {
        // Reads the clip field held by the host's Player, assumed here to be a javax.sound Clip.
        Field f = player.getClass().getDeclaredField("clip");
        f.setAccessible(true);
        return (Clip) f.get(player);
    }

    /** The screen as the canvas paints it; only for screens whose paint does not tick the game. */
    static int pixel(int x, int y) throws Exception {
        // A fresh image each time, painted on the event thread so the paint does not overlap a
        // tick.
        Image image = Image.createImage(360, 640);
        host(() -> {
            canvas.paint(image.getGraphics());
            return null;
        });
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte and keeps RGB.
        return rgb[0] & 0xffffff;
    }

    /** JPEG placeholders come back a few steps off their flat colour. */
    static boolean near(int expected, int actual) {
        // Checks blue, green and red in turn; for 0xffffff, a red of 0xf4 is off by 11 and passes,
        // while 0xf0 is off by 15 and fails.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > 12) {
                return false;
            }
        }
        return true;
    }

    /** Private game state, read and written on the host's event thread, between ticks. */
    static Object get(String name) throws Exception {
        return host(() -> field(name).get(canvas));
    }

    static void set(String name, Object value) throws Exception {
        host(() -> {
            field(name).set(canvas, value);
            return null;
        });
    }

    static Field field(String name) throws Exception {
        // Looked up by declared name on each call, and opened with setAccessible.
        Field f = SantaGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static <T> T host(Callable<T> work) throws Exception {
        // Single-element arrays carry the result and any exception out of the lambda.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                // Only Exception is caught; an Error skips countDown, and the wait below then
                // fails after 5 s.
                failure[0] = e;
            }
            done.countDown();
        });
        assertTrue("the host's event thread answers", done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) {
            // Rethrows the work's exception on the test thread so the test fails with it.
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    interface Condition {
        /**
         * Like a supplier of booleans, but allows the checked exceptions that get and host throw.
         */
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any sleep, so one that already holds returns at once; it
        // is polled every 20 ms and fails as "timed out" once the time has passed.
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
