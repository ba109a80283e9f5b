import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Opening splash: /splash.png centred on a black screen. completed turns true on the first draw
 * that comes three seconds or more after the first one, well inside MainScreen's logo phase.
 */
public final class SplashScreen
{
	public boolean completed;
	private int screenWidth;
	private int screenHeight;
	private Image splashImage;
	private long firstDrawTime = 0;

	public SplashScreen(int screenWidth, int screenHeight, boolean completed)
	{
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.completed = completed;
		try
		{
			splashImage = Image.createImage("/splash.png");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void draw(Graphics graphics)
	{
		final long now = System.currentTimeMillis();
		if (firstDrawTime == 0)
		{
			firstDrawTime = now;
		}
		else if (now - firstDrawTime >= 3000)
		{
			completed = true;
		}
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (splashImage != null)
		{
			graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
}
