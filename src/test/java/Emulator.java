import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts GameMIDlet in MicroEmulator's headless host inside the test JVM, as the phone starts it,
 * and drives its screens through their own methods. The host reports each platform request as a
 * message, kept in messages.
 */
final class Emulator {

    static final Vector messages = new Vector();
    static GameMIDlet midlet;
    static MainScreen menu;

    /** Starts the MIDlet anew, the record store kept, and waits for the splash to unlock keys. */
    static void start() throws Exception {
        launch();
        await("the end of the splash", () -> !BaseCanvas.locked);
    }

    static void launch() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    messages.addElement(text);
                }
            });
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        await("the menu screen", () -> current() instanceof MainScreen);
        menu = (MainScreen) current();
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            Thread.sleep(20);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void awaitCurrent(Displayable screen) throws Exception {
        await("screen " + screen, () -> current() == screen);
    }

    static Form awaitForm(String title) throws Exception {
        await("form " + title, () -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    static String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    static void openMenu() throws Exception {
        menu.keyPressed(Canvas.KEY_NUM5);
        awaitCurrent(menu.menuList);
    }

    static String[] labels(List list) {
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getString(i);
        }
        return labels;
    }

    /** Selects an entry of the screen's menu as a user does. */
    static void choose(BaseCanvas screen, String label) throws Exception {
        awaitCurrent(screen.menuList);
        java.util.List entries = java.util.Arrays.asList(labels(screen.menuList));
        if (!entries.contains(label)) {
            fail(label + " is not in " + entries);
        }
        screen.menuList.setSelectedIndex(entries.indexOf(label), true);
        screen.commandAction(List.SELECT_COMMAND, screen.menuList);
    }

    static GameCanvas newGame() throws Exception {
        openMenu();
        choose(menu, "新游戏");
        awaitCurrent(midlet.gameCanvas);
        return midlet.gameCanvas;
    }

    /** The platform pauses the MIDlet; once its worker has left, the test steps the frames. */
    static void pause() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        await("paused game", () -> midlet.gameCanvas.paused);
    }

    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    static void frames(int count, int step) {
        for (int i = 0; i < count; i++) {
            midlet.gameCanvas.onFrame(step, 0);
        }
    }

    /**
     * Waits until the MIDlet has ended. On a phone its VM would end too; here its worker is
     * stopped as the platform's destroyApp would.
     */
    static void awaitEnded() throws Exception {
        await("end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        midlet.destroyApp(true);
    }
}
