/*
 * Drives the MIDlet through each main-menu entry on the emulator host and checks which screen,
 * form text, request or end each entry leads to. Before each test, Emulator.start gives a newly
 * started host. The tests also read and set statics such as BaseCanvas.locked, newGameCommand and
 * saveData. Screen changes are awaited through Emulator helpers rather than assumed to happen at
 * once. Only a few checks sleep, and they do so to show that nothing changed in the meantime.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's jobs, each tried on the MIDlet as the host starts it. */
public class GameMIDletTest {

    /**
     * Expected labels of the main menu in display order; the tests also choose entries by these
     * same strings.
     */
    private static final String[] MENU = {"新游戏", "排行榜", "帮助", "关于", "更多游戏", "退出"};

    @Before
    public void start() throws Exception {
        // Runs before every test; the store test calls it again itself when it needs another
        // start.
        Emulator.start();
    }

    @Test
    public void startShowsTheSplashThenTheTitleThenTheMenuByItself() throws Exception {
        // As on a fresh start of the phone's VM.
        BaseCanvas.locked = true;
        // The splash must clear locked on its own when it ends, which the await further down
        // depends on.
        Emulator.launch();
        MainScreen menu = Emulator.menu;
        // Paints the menu canvas into an off-screen 240x320 image so its pixels can be read
        // without a display.
        Image screen = Image.createImage(240, 320);
        menu.paint(screen.getGraphics());
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        // The top-left pixel must be black and the one at row 160, column 120 (index 160*240+120 =
        // 38520) grey; the mask drops the alpha byte that getRGB returns.
        assertEquals(0x000000, pixels[0] & 0xffffff);
        assertEquals(0x808080, pixels[160 * 240 + 120] & 0xffffff);

        // A key press while the splash runs must not switch screens: 300 ms later the menu canvas
        // is still current.
        menu.keyPressed(Canvas.KEY_NUM5);
        Thread.sleep(300);
        assertSame(menu, Emulator.current());
        // Nothing more is pressed; the splash must end and the menu list appear without further
        // input.
        Emulator.await("the end of the splash", () -> !BaseCanvas.locked);
        Emulator.awaitCurrent(menu.menuList);
        assertArrayEquals(MENU, Emulator.labels(menu.menuList));
    }

    @Test
    public void newGameStartsARunAndOnlyThenIsContinueListed() throws Exception {
        // newGame returns the game canvas with running and canContinue true and finished false.
        GameCanvas game = Emulator.newGame();
        assertTrue(game.running && game.canContinue && !game.finished);
        // The left soft key opens the in-game menu, whose first entry must then be the continue
        // label.
        game.keyPressed(game.leftSoftKeyCode);
        Emulator.awaitCurrent(game.menuList);
        assertEquals("继续游戏", game.menuList.getString(0));
    }

    @Test
    public void rankingListsTheFiveHallOfFameScoresAndBackReturns() throws Exception {
        // Puts 1234 at the head of the hall of fame so the first line is known; the other four
        // lines are compared with whatever keys the table holds.
        Emulator.midlet.hallOfFame.insert(0, "x", 1234);
        Emulator.openMenu();
        Emulator.choose(Emulator.menu, "排行榜");
        Form ranking = Emulator.awaitForm("排行榜");
        // The form text must split into exactly five lines, each a rank from 1, then ". ", then a
        // key.
        String[] lines = Emulator.text(ranking).split("\n");
        assertEquals(5, lines.length);
        assertEquals("1. 1234", lines[0]);
        // Line i shows rank i+1 and key i, e.g. lines[1] is "2. " followed by getKey(0, 1).
        for (int i = 1; i < 5; i++) {
            assertEquals((i + 1) + ". " + Emulator.midlet.hallOfFame.getKey(0, i), lines[i]);
        }
        // Back is sent straight to the menu's commandAction with the form as source, and it must
        // lead back to the menu list.
        Emulator.menu.commandAction(BaseCanvas.backCommand, ranking);
        Emulator.awaitCurrent(Emulator.menu.menuList);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturns() throws Exception {
        Emulator.openMenu();
        Emulator.choose(Emulator.menu, "帮助");
        Form help = Emulator.awaitForm("帮助");
        // Only the start of the help text and a fragment of the about text are checked, so the
        // rest of each may change.
        assertTrue(Emulator.text(help).startsWith("控制：\n4，6：向两侧移动"));
        Emulator.menu.commandAction(BaseCanvas.backCommand, help);
        Emulator.choose(Emulator.menu, "关于");
        Form about = Emulator.awaitForm("关于");
        assertTrue(Emulator.text(about).contains("客服电话"));
        Emulator.menu.commandAction(BaseCanvas.backCommand, about);
        Emulator.awaitCurrent(Emulator.menu.menuList);
    }

    @Test
    public void moreGamesRequestsThePublisherPageAndEnds() throws Exception {
        Emulator.openMenu();
        Emulator.choose(Emulator.menu, "更多游戏");
        // The MIDlet must end, and Emulator.messages must then come to hold a request for the
        // publisher page.
        Emulator.awaitEnded();
        Emulator.await("the request", () -> Emulator.messages.toString().contains("http://publisher.example/more"));
    }

    /**
     * Opens the exit confirmation, backs out once, reopens it and confirms with select, then
     * returns the exit canvas once it is current and has its logo; both exit tests start from
     * here.
     */
    private ExitCanvas confirmExit() throws Exception {
        Emulator.openMenu();
        Emulator.choose(Emulator.menu, "退出");
        Form confirm = Emulator.awaitForm("退出");
        assertEquals("是否退出游戏？", Emulator.text(confirm));
        // Backing out first checks that back leaves the confirmation without ending the MIDlet.
        Emulator.menu.commandAction(BaseCanvas.backCommand, confirm);
        Emulator.choose(Emulator.menu, "退出");
        Emulator.menu.commandAction(BaseCanvas.selectCommand, Emulator.awaitForm("退出"));
        Emulator.await("exit screen", () -> Emulator.current() instanceof ExitCanvas);
        ExitCanvas exit = (ExitCanvas) Emulator.current();
        assertNotNull(exit.logoImage);
        return exit;
    }

    @Test
    public void exitScreenTapBottomLeftRequestsThePortalAndEnds() throws Exception {
        // A tap at (10, 310), near the bottom-left of a 240x320 screen, must end the MIDlet and
        // request the portal page.
        confirmExit().pointerPressed(10, 310);
        Emulator.awaitEnded();
        Emulator.await("the request", () -> Emulator.messages.toString().contains("http://portal.example/gamecms/go/jpgd"));
    }

    @Test
    public void exitScreenRightSoftKeyEndsAtOnce() throws Exception {
        ExitCanvas exit = confirmExit();
        // The request count taken before the key must be unchanged 300 ms after the end, so the
        // right soft key makes no request.
        int requests = Emulator.messages.size();
        exit.keyPressed(exit.rightSoftKeyCode);
        Emulator.awaitEnded();
        Thread.sleep(300);
        assertEquals(requests, Emulator.messages.size());
    }

    /**
     * Counts GameMIDlet.run frames across every live thread's stack, which gives the number of
     * threads inside that method.
     */
    private static int workers() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameMIDlet") && frame.getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void aQuickPauseAndResumeKeepsOneWorker() throws Exception {
        // Pauses through the bridge's MIDletAccess and resumes at once; 300 ms later exactly one
        // thread may be in run, so the resume must not add a second one.
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        Emulator.resume();
        Thread.sleep(300);
        assertEquals(1, workers());
    }

    @Test
    public void appDataIsWrittenWithDefaultsThenReadBack() throws Exception {
        // With AppData deleted, the next start must write its defaults, read back as record 1
        // holding {1, 1, 1}.
        RecordStore.deleteRecordStore("AppData");
        // A fresh VM has no static commands, so init reads the store again.
        BaseCanvas.newGameCommand = null;
        Emulator.start();
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        assertArrayEquals(new byte[] {1, 1, 1}, store.getRecord(1));
        // Writing {1, 0, 1} and starting again shows that init reads the store: saveData[1]
        // becomes 0.
        store.setRecord(1, new byte[] {1, 0, 1}, 0, 3);
        store.closeRecordStore();
        BaseCanvas.newGameCommand = null;
        Emulator.start();
        assertEquals(0, BaseCanvas.saveData[1]);
        // Restores the default so that later tests in the same VM see {1, 1, 1}.
        BaseCanvas.saveData = new byte[] {1, 1, 1};
    }
}
