/*
 * Runs a full-screen game canvas whose menu commands are kept in a priority-ordered vector and
 * shown as a separate list screen instead of as native softkey commands. A record store holds a
 * small shared save array that is loaded once on the first init and written back by saveData.
 * After start, the caller is expected to invoke gameLoop repeatedly; each call measures the
 * elapsed time, smooths it, passes it to onFrame and repaints. Subclasses supply drawing, key
 * handling and per-frame logic by overriding the empty hook methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BaseCanvas extends Canvas implements CommandListener {

    public boolean paused = true;
    public int screenWidth = 240;
    public int screenHeight = 320;
    public int leftSoftKeyCode = -6;
    public int rightSoftKeyCode = -7;
    public int menuKeyCode = -5;
    /**
     * Static and initially true; while it is true, keyPressed ignores every key, including the
     * softkeys that open the menu.
     */
    public static boolean locked = true;
    public GameMIDlet midlet;
    public boolean running = false;
    /**
     * Five running sums of frame times; each slot collects the next five samples before it is read
     * and cleared.
     */
    private int[] samples;
    private int average;
    private int sampleIndex;
    private int step;
    /**
     * Cap in milliseconds for one frame time, so a long stall such as a pause counts as at most
     * 500 ms.
     */
    private int maxStep;
    private int totalTime;
    public static Command newGameCommand;
    public static Command continueCommand;
    public static Command helpCommand;
    public static Command exitCommand;
    public static Command backCommand;
    public static Command aboutCommand;
    public static Command moreGamesCommand;
    public static Command settingsCommand;
    public static Command scoreCommand;
    public static Command rankingCommand;
    public static Command selectCommand;
    /**
     * Static, so every canvas shares it; init replaces it with stored record 1 when the store
     * already has a record.
     */
    public static byte[] saveData = new byte[]{1, 1, 1};
    public byte saveFlag;
    public static boolean canContinueGame = false;
    public List menuList;
    /**
     * Menu entries in ascending priority; their order must match the rows of menuList so a
     * selected index maps back to its command.
     */
    private Vector commands;
    private Command returnCommand;
    private Command listSelectCommand;
    private CommandListener commandListener;
    private Image softKeyImage;
    private long lastTime;
    private int frameCount = 0;
    public Form form;
    public Command formBackCommand;

    public BaseCanvas() {
        setFullScreenMode(true);
        samples = new int[5];
        average = 20;
        maxStep = 500;
        step = 20;
    }

    public void init(Object attachment) throws Exception {
        returnCommand = new Command(GameMIDlet.getString(5), Command.BACK, 2);
        listSelectCommand = new Command(GameMIDlet.getString(19), Command.OK, 1);
        menuList = new List("极限雪地漂移", List.IMPLICIT);
        menuList.addCommand(returnCommand);
        menuList.addCommand(listSelectCommand);
        menuList.setCommandListener(this);
        commands = new Vector();
        // The commands are static, so the record store is read and the commands are created only
        // by the first init on any instance.
        if (newGameCommand == null) {
            try {
                RecordStore recordStore = RecordStore.openRecordStore("AppData", true);
                // A new store gets the default array as its first record, which saveData later
                // overwrites with id 1.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(saveData, 0, saveData.length);
                } else {
                    saveData = recordStore.getRecord(1);
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            saveFlag = saveData[1];
            selectCommand = new Command(GameMIDlet.getString(4), Command.OK, 1);
            backCommand = new Command(GameMIDlet.getString(5), Command.BACK, 2);
            continueCommand = new Command(GameMIDlet.getString(0), Command.SCREEN, 1);
            newGameCommand = new Command(GameMIDlet.getString(10), Command.SCREEN, 2);
            rankingCommand = new Command(GameMIDlet.getString(2), Command.SCREEN, 5);
            helpCommand = new Command(GameMIDlet.getString(1), Command.SCREEN, 6);
            aboutCommand = new Command(GameMIDlet.getString(11), Command.SCREEN, 7);
            moreGamesCommand = new Command(GameMIDlet.getString(12), Command.SCREEN, 8);
            exitCommand = new Command(GameMIDlet.getString(3), Command.EXIT, 9);
        }
        // These go through the overridden addCommand, so they land in the sorted vector rather
        // than on the canvas itself.
        addCommand(newGameCommand);
        addCommand(helpCommand);
        addCommand(rankingCommand);
        if (aboutCommand != null) {
            addCommand(aboutCommand);
        }
        addCommand(moreGamesCommand);
        addCommand(exitCommand);
        // createImage can throw, which makes init fail because it is not caught here.
        if (softKeyImage == null) {
            softKeyImage = Image.createImage("/softkey.png");
        }
    }

    public void renderGame(Graphics g) {
    }

    public void onKeyPressed(int keyCode, int action) {
    }

    public void onKeyReleased(int keyCode, int action) {
    }

    /**
     * Seeds the frame-time smoothing and the clock so the first gameLoop frame does not see the
     * whole time since construction.
     */
    public void start() {
        resetMenu();
        running = true;
        paused = false;
        resetSamples();
        lastTime = System.currentTimeMillis();
    }

    private void resetSamples() {
        totalTime = 0;
        sampleIndex = 0;
        // Slot j gets step added once for each i from 4 down to j, so with step 20 the slots get
        // 100, 80, 60, 40 and 20, as if earlier frames of 20 ms had been recorded.
        for (int i = samples.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                samples[j] += step;
            }
        }
        average = step;
    }

    // Smooths the frame time over the last few frames, clamped to maxStep
    private void addSample(int time) {
        if (time > maxStep) {
            time = maxStep;
        }
        totalTime += time;
        for (int i = 0; i < samples.length; i++) {
            samples[i] += time;
        }
        // The slot read here has received the last five samples, so dividing by five gives their
        // mean; for frames of 20, 20, 30, 30 and 50 ms it holds 150 and yields 30.
        int sample = samples[sampleIndex] / samples.length;
        samples[sampleIndex] = 0;
        // Advances cyclically through 0 to 4 so each slot is read once every five samples.
        sampleIndex = ++sampleIndex % samples.length;
        average = sample;
    }

    public void pause() {
        if (!paused) {
            paused = true;
        }
    }

    public void resume() {
        paused = false;
        running = true;
        resetMenu();
        lastTime = System.currentTimeMillis();
    }

    public void stop() {
        running = false;
        paused = false;
    }

    public void onIdle() {
    }

    public final void setActive(boolean active) {
        running = active;
    }

    /**
     * Opens without creating, so it needs the store that init created; any failure is only
     * printed.
     */
    public static void saveData() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("AppData", false);
            recordStore.setRecord(1, saveData, 0, saveData.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFrame(int time, int totalTime) {
    }

    public void paint(Graphics g) {
        if (running) {
            renderGame(g);
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // The clip is reset because renderGame may have narrowed it, and the softkey image is
        // drawn over every frame, even when not running.
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(softKeyImage, 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Either softkey opens the menu list; all other keys go to onKeyPressed with their game
     * action.
     */
    public void keyPressed(int keyCode) {
        if (!locked) {
            if (keyCode == leftSoftKeyCode || keyCode == rightSoftKeyCode) {
                showMenu();
                return;
            }
            if (keyCode == menuKeyCode) {
                // The menu key is reported as the 5 key with FIRE.
                onKeyPressed(Canvas.KEY_NUM5, Canvas.FIRE);
                return;
            }
            // keyReleased does not check locked, so subclasses can get releases without matching
            // presses.
            onKeyPressed(keyCode, getGameAction(keyCode));
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode == leftSoftKeyCode || keyCode == rightSoftKeyCode) {
            return;
        }
        if (keyCode == menuKeyCode) {
            onKeyReleased(Canvas.KEY_NUM5, Canvas.FIRE);
            return;
        }
        onKeyReleased(keyCode, getGameAction(keyCode));
    }

    public void keyRepeated(int keyCode) {
        if (keyCode == leftSoftKeyCode || keyCode == rightSoftKeyCode) {
            return;
        }
        if (keyCode == menuKeyCode) {
            return;
        }
    }

    public void hideNotify() {
        if (running && !paused) {
            pause();
        }
    }

    public void showNotify() {
        if (running && paused) {
            resume();
        }
    }

    /**
     * Performs one frame per call; the caller must loop. Frames are only rendered while this
     * canvas is the current screen, otherwise it sleeps 100 ms.
     */
    public final void gameLoop() {
        try {
            if (!paused) {
                long time = System.currentTimeMillis();
                // Time between calls, clamped and smoothed by addSample; average and the running
                // total are what onFrame receives.
                addSample((int) (time - lastTime));
                lastTime = time;
                onFrame(average, totalTime);
                Display display = Display.getDisplay(midlet);
                if (display.getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                } else {
                    Thread.sleep(100L);
                }
            } else {
                Thread.sleep(100L);
            }
            frameCount++;
            // After 251 frames it yields for 50 ms and restarts the count; other frames sleep 1
            // ms.
            if (frameCount > 250) {
                Thread.sleep(50L);
                frameCount = 0;
            } else {
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetMenu() {
        System.out.println("重置菜单");
        if (saveFlag != saveData[1]) {
            saveFlag = saveData[1];
        }
        // Removing before adding keeps the continue command in the vector at most once, whatever
        // canContinueGame was on earlier calls.
        removeCommand(continueCommand);
        if (canContinueGame) {
            System.out.println("增加继续游戏");
            addCommand(continueCommand);
        }
    }

    public static void setCanContinue(boolean canContinue) {
        System.out.println("设置sm_canContinueGame为" + canContinue);
        canContinueGame = canContinue;
    }

    // Keeps the menu commands sorted by priority
    public void addCommand(Command command) {
        // Inserts before the first command with a strictly higher priority, so equal priorities
        // keep insertion order; with priorities 1, 2, 5 a new 2 goes to index 2. A command already
        // present is ignored.
        int insertIndex = -1;
        if (!commands.contains(command)) {
            for (int i = 0; i < commands.size(); i++) {
                Command elementAt = (Command) commands.elementAt(i);
                if (elementAt.getPriority() > command.getPriority()) {
                    insertIndex = i;
                    break;
                }
            }
            if (insertIndex == -1) {
                commands.addElement(command);
            } else {
                commands.insertElementAt(command, insertIndex);
            }
        }
    }

    public void removeCommand(Command command) {
        commands.removeElement(command);
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    /**
     * Rebuilds the list from the vector each time so it reflects the latest resetMenu; it does
     * nothing if the list is already showing.
     */
    public final void showMenu() {
        Display display = Display.getDisplay(midlet);
        if (display.getCurrent() == menuList) {
            return;
        }
        resetMenu();
        if (menuList.size() > 0) {
            while (menuList.size() > 0) {
                menuList.delete(0);
            }
        }
        for (int i = 0; i < commands.size(); i++) {
            Command elementAt = (Command) commands.elementAt(i);
            menuList.append(elementAt.getLabel(), null);
        }
        display.setCurrent(menuList);
    }

    public void onResume() {
    }

    public void commandAction(Command command, Displayable displayable) {
        // The form's back command reopens the menu.
        if (displayable == form && command == formBackCommand) {
            showMenu();
        }
        // && binds first, so returnCommand and listSelectCommand act from any displayable.
        if (displayable == menuList && command == List.SELECT_COMMAND || command == returnCommand || command == listSelectCommand) {
            // Back returns to the canvas and clears the list, which showMenu refills on the next
            // open.
            if (command == returnCommand) {
                onResume();
                Display display = Display.getDisplay(midlet);
                display.setCurrent(this);
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
                return;
            }
            // listSelectCommand also lands here and forwards the command at the selected index.
            // setCommandListener must have been called before this runs.
            commandListener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()), this);
        }
    }
}
