/*
 * Shows an exit screen with a logo in the middle and two labels in the bottom corners. The left
 * softkey, or a tap on its corner, makes a platform request and then ends the MIDlet; the right
 * one ends it directly.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ExitCanvas extends Canvas {

    public Image logoImage;
    public MIDlet midlet;
    public int screenWidth = 240;
    public int screenHeight = 320;
    public int leftSoftKeyCode = -6;
    public int rightSoftKeyCode = -7;

    public ExitCanvas(MIDlet midlet, int width, int height) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.screenWidth = width;
        this.screenHeight = height;
        try {
            logoImage = Image.createImage("/logo/exit.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("确定", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("取消", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == leftSoftKeyCode) {
            // Open the portal page, then quit whatever happens
            try {
                midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                midlet.notifyDestroyed();
            } catch (ConnectionNotFoundException ioe) {
                midlet.notifyDestroyed();
            } finally {
                midlet.notifyDestroyed();
            }
            return;
        }
        if (keyCode == rightSoftKeyCode) {
            midlet.notifyDestroyed();
        }
    }

    public final void pointerPressed(int x, int y) {
        // Corner tap zones are 35 by 24 pixels; on a 320-pixel-high screen y must be 296 to 319
        // and, for the left zone, x 1 to 35.
        if (x > 0 && x < 36 && y > (screenHeight - 25) && y < screenHeight) {
            keyPressed(leftSoftKeyCode);
        }
        if (x > (screenWidth - 36) && x < screenWidth && y > (screenHeight - 25) && y < screenHeight) {
            keyPressed(rightSoftKeyCode);
        }
    }
}
