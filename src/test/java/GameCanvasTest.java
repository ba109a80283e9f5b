/*
 * Tests a course run end to end. Each test launches the MIDlet and starts a new game. It then
 * pauses the game through the platform so the worker stops calling onFrame, presses keys on the
 * canvas and steps frames of fixed length, which gives exact scores. Resuming hands control back
 * to the MIDlet, whose screens and hall of fame are then checked, including after a relaunch that
 * keeps the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The game run inside the MIDlet. With the MIDlet paused by the platform, the test steps the
 * frames itself; resuming lets the MIDlet's worker act on the result.
 */
public class GameCanvasTest {

    private GameCanvas game;

    @Before
    public void startRun() throws Exception {
        Emulator.start();
        game = Emulator.newGame();
    }

    /** A jump of 1000 units, holding the given trick keys for its first 200. */
    private void jump(int[] tricks, boolean releaseBeforeLanding) {
        // Pressing 5 sets airTime to 1000 and clears jumpPoints; the trick keys are then marked
        // held.
        game.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < tricks.length; i++) {
            game.keyPressed(tricks[i]);
        }
        // One 200-unit frame adds 200 to jumpPoints for each held trick, so two tricks give 400.
        Emulator.frames(1, 200);
        for (int i = 0; releaseBeforeLanding && i < tricks.length; i++) {
            game.keyReleased(tricks[i]);
        }
        // Four more frames bring airTime from 800 to 0 and land; a trick still held at that point
        // is a crash that adds nothing.
        Emulator.frames(4, 200);
        for (int i = 0; i < tricks.length; i++) {
            game.keyReleased(tricks[i]);
        }
    }

    /**
     * Counts matches among the first five keys of table 0, so a duplicated entry would show as 2.
     */
    private int inHallOfFame(int score) {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (Emulator.midlet.hallOfFame.getKey(0, i) == score) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void runWithTricksEndsWithItsScoreInTheRankingKeptAfterARestart() throws Exception {
        Emulator.pause();
        jump(new int[] {Canvas.KEY_NUM7, Canvas.KEY_NUM1}, true);
        jump(new int[] {Canvas.KEY_NUM9}, true);
        // Holding 7 and 1 for one frame gives 400, then 9 gives 200.
        assertEquals(600, game.currentScore());
        // Course time passes 60000 and endRun queues the name event, but the run finishes only
        // after endTime's 2000 more.
        Emulator.frames(1, 60000);
        assertTrue(GameCanvas.hasNextEvent() && !game.finished);
        Emulator.frames(1, 2000);
        assertTrue(game.finished && !game.canContinue);
        Emulator.resume();
        Form ranking = Emulator.awaitForm("排行榜");
        assertTrue(Emulator.text(ranking).contains(". 600\n"));
        // Relaunching reads the record store again, so 600 must be there exactly once.
        Emulator.start();
        assertEquals(1, inHallOfFame(600));
    }

    @Test
    public void crashLosesOnlyThatJumpsPoints() throws Exception {
        Emulator.pause();
        jump(new int[] {Canvas.KEY_NUM2}, true);
        jump(new int[] {Canvas.KEY_NUM3}, false);
        // Only the trick-2 jump counts; the trick-3 jump lands with 3 held and sets crashTime to
        // 1000.
        assertEquals(200, game.currentScore());
        // The rider is down for a moment: a jump then is refused.
        jump(new int[] {Canvas.KEY_NUM7}, true);
        // The five frames of that refused jump use up the 1000 of crashTime, and while it lasts
        // onFrame returns before adding trick points.
        assertEquals(200, game.currentScore());
    }

    @Test
    public void scoreOutsideTheHallOfFameEndsAtTheMenu() throws Exception {
        Emulator.pause();
        // With no jumps the score is 0, which the test expects to miss the hall of fame.
        Emulator.frames(1, 60000);
        Emulator.frames(1, 2000);
        assertFalse(GameCanvas.hasNextEvent() || GameCanvas.shouldShowHallOfFame());
        Emulator.resume();
        Emulator.awaitCurrent(Emulator.menu);
    }

    /** Scores 200, then opens the canvas menu, which pauses the run. */
    private void scoreThenOpenTheMenu() throws Exception {
        Emulator.pause();
        jump(new int[] {Canvas.KEY_NUM1}, true);
        Emulator.resume();
        // The soft key opens the menu list; the canvas, no longer shown, pauses in hideNotify.
        game.keyPressed(game.rightSoftKeyCode);
        Emulator.await("paused run", () -> game.paused);
    }

    @Test
    public void continueResumesThePausedRun() throws Exception {
        scoreThenOpenTheMenu();
        Emulator.choose(game, "继续游戏");
        Emulator.awaitCurrent(game);
        assertTrue(!game.paused && game.canContinue);
        assertEquals(200, game.currentScore());
    }

    @Test
    public void exitDuringARunBringsTheMenuBack() throws Exception {
        scoreThenOpenTheMenu();
        Emulator.choose(game, "退出");
        // The exit entry shows a confirmation form, and the menu screen's selectCommand confirms
        // it.
        Emulator.menu.commandAction(BaseCanvas.selectCommand, Emulator.awaitForm("退出"));
        Emulator.awaitCurrent(Emulator.menu);
        assertTrue(game.finished && !BaseCanvas.canContinueGame);
        assertFalse(GameCanvas.hasNextEvent());
        // The exit ends the run without endRun, so the 200 earned is never ranked.
        assertEquals(0, inHallOfFame(200));
    }

    /** The x of the rider's left edge, found in a drawn frame by the sheet's colour. */
    private int riderLeft() {
        Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
        int[] row = new int[240];
        // Reads the single row at y 120, inside the sprite drawn from RIDER_Y 100, since the rider
        // is on the ground and has no lift.
        screen.getRGB(row, 0, 240, 0, 120, 240, 1);
        for (int x = 0; x < 240; x++) {
            if ((row[x] & 0xffffff) == 0x283c78) {
                return x;
            }
        }
        return -1;
    }

    @Test
    public void steeringStopsAtTheScreensEdges() throws Exception {
        Emulator.pause();
        // riderX starts at 960 eighths, which is 120 px; the expected 89 puts half the frame at 31
        // px.
        assertEquals(120 - 31, riderLeft());
        game.keyPressed(Canvas.KEY_NUM4);
        // 100 frames of 20 move 2000 eighths, or 250 px, past the clamp at half a frame, so the
        // left edge reaches 0.
        Emulator.frames(100, 20);
        assertEquals(0, riderLeft());
        game.keyReleased(Canvas.KEY_NUM4);
        game.keyPressed(Canvas.KEY_NUM6);
        // 200 frames move 500 px right; the clamp keeps the centre 31 px from 240, so the edge
        // stops at 178.
        Emulator.frames(200, 20);
        assertEquals(240 - 62, riderLeft());
    }
}
