import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game run: one course of fixed length. 4 and 6 steer, 5 jumps, and in the air each trick key
 * held builds that trick's points. Landing with a trick key still held is a crash that loses the
 * jump's points. At the end a score that enters the hall of fame queues the player's name for
 * GameMIDlet. Times are in the units of the frame step that BaseCanvas measures.
 */
public final class GameCanvas extends PausableScreen
{
	private static final int COURSE_TIME = 60000;
	private static final int AIR_TIME = 1000;
	private static final int CRASH_TIME = 1000;
	private static final int LAND_TIME = 300;
	private static final int MESSAGE_TIME = 2000;
	private static final int RIDER_Y = 100;
	/**
	 * Trick i is named by GameMIDlet.getExtraString(i + 1): 7 front flip, 9 spin, then the grabs
	 * on 1, 2 and 3.
	 */
	private static final int[] TRICK_KEYS = {Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3};
	private static Vector events = new Vector();
	private static boolean showHallOfFame = false;
	public boolean canContinue = false;
	public boolean finished = false;
	public boolean quitRequested = false;
	private SpriteAtlas atlas;
	private int score;
	private int lastPoints;
	private int jumpPoints;
	private int courseTime;
	// In eighths of a pixel, so that short frames still move the rider.
	private int riderX;
	private int steer;
	private int airTime;
	private int crashTime;
	private int landTime;
	private int messageTime;
	private int endTime;
	private String message;
	private boolean[] held = new boolean[TRICK_KEYS.length];
	private boolean[] performed = new boolean[TRICK_KEYS.length];

	public static boolean hasNextEvent()
	{
		return !events.isEmpty();
	}

	public static String nextEvent()
	{
		String event = (String) events.firstElement();
		events.removeElementAt(0);
		return event;
	}

	public static boolean shouldShowHallOfFame()
	{
		return showHallOfFame;
	}

	/**
	 * Builds this canvas's menu and hands the atlas its frame table and sheet.
	 */
	public final void setAtlas(SpriteAtlas atlas) throws Exception
	{
		this.atlas = atlas;
		init(null);
		InputStream in = getClass().getResourceAsStream(SpriteAtlas.getDataPath());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read())
		{
			bytes.write(b);
		}
		in.close();
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		short[] frames = new short[bytes.size() / 2];
		for (int i = 0; i < frames.length; i++)
		{
			frames[i] = data.readShort();
		}
		atlas.setSheet(frames, Image.createImage(SpriteAtlas.getSheetPath()));
	}

	public final int currentScore()
	{
		return score;
	}

	public final void start()
	{
		super.start();
		score = 0;
		lastPoints = 0;
		courseTime = 0;
		riderX = super.screenWidth * 4;
		steer = 0;
		airTime = 0;
		crashTime = 0;
		landTime = 0;
		messageTime = 0;
		endTime = 0;
		held = new boolean[TRICK_KEYS.length];
		showHallOfFame = false;
		finished = false;
		canContinue = true;
		atlas.loadBackgrounds(0);
	}

	public final void onFrame(int time, int totalTime)
	{
		if (finished)
		{
			return;
		}
		if (quitRequested)
		{
			// Exit from the menu: the run ends at once, and nothing enters the hall of fame.
			quitRequested = false;
			finished = true;
			canContinue = false;
			return;
		}
		if (endTime > 0)
		{
			endTime -= time;
			if (endTime <= 0)
			{
				finished = true;
				canContinue = false;
			}
			return;
		}
		courseTime += time;
		if (courseTime >= COURSE_TIME)
		{
			endRun();
			return;
		}
		messageTime -= time;
		landTime -= time;
		if (crashTime > 0)
		{
			crashTime -= time;
			return;
		}
		final int half = SpriteAtlas.getFrameWidth() * 4;
		riderX = Math.max(half, Math.min(super.screenWidth * 8 - half, riderX + steer * time));
		if (airTime > 0)
		{
			for (int i = 0; i < held.length; i++)
			{
				if (held[i])
				{
					performed[i] = true;
					jumpPoints += time;
				}
			}
			airTime -= time;
			if (airTime <= 0)
			{
				land();
			}
		}
	}

	private void land()
	{
		for (int i = 0; i < held.length; i++)
		{
			if (held[i])
			{
				crashTime = CRASH_TIME;
				lastPoints = 0;
				return;
			}
		}
		score += jumpPoints;
		lastPoints = jumpPoints;
		landTime = LAND_TIME;
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < performed.length; i++)
		{
			if (performed[i])
			{
				names.append(GameMIDlet.getExtraString(i + 1)).append("\n");
			}
		}
		message = names.toString();
		messageTime = MESSAGE_TIME;
	}

	private void endRun()
	{
		StringBuffer text = new StringBuffer(GameMIDlet.getString(38)).append(score);
		RecordTable hallOfFame = super.midlet.hallOfFame;
		if (hallOfFame != null && hallOfFame.isPastLast(0, score))
		{
			events.addElement(GameMIDlet.getString(60));
			showHallOfFame = true;
			if (hallOfFame.isPastFirst(0, score))
			{
				text.append("\n").append(GameMIDlet.getString(52));
			}
		}
		message = text.toString();
		messageTime = MESSAGE_TIME;
		endTime = MESSAGE_TIME;
	}

	private int trickIndex(int keyCode)
	{
		for (int i = 0; i < TRICK_KEYS.length; i++)
		{
			if (keyCode == TRICK_KEYS[i])
			{
				return i;
			}
		}
		return -1;
	}

	public final void onKeyPressed(int keyCode, int gameAction)
	{
		final int trick = trickIndex(keyCode);
		if (trick >= 0)
		{
			held[trick] = true;
		}
		else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
		{
			steer = -1;
		}
		else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)
		{
			steer = 1;
		}
		else if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.UP || gameAction == Canvas.FIRE) && airTime <= 0 && crashTime <= 0)
		{
			airTime = AIR_TIME;
			jumpPoints = 0;
			performed = new boolean[TRICK_KEYS.length];
		}
	}

	public final void onKeyReleased(int keyCode, int gameAction)
	{
		final int trick = trickIndex(keyCode);
		if (trick >= 0)
		{
			held[trick] = false;
		}
		else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)
		{
			steer = 0;
		}
	}

	public final void renderGame(Graphics graphics)
	{
		// Two backgrounds, the second mirrored, scroll up past the rider.
		final int scroll = (courseTime / 5) % super.screenHeight;
		final int centerX = super.screenWidth >> 1;
		atlas.drawBackground(graphics, centerX, (super.screenHeight >> 1) - scroll, 0);
		atlas.drawMirroredBackground(graphics, centerX, (super.screenHeight >> 1) - scroll + super.screenHeight, 1);
		int frame = SpriteAtlas.getIdleFrame();
		int lift = 0;
		if (crashTime > 0)
		{
			frame = SpriteAtlas.getCrashFrame();
		}
		else if (airTime > 0)
		{
			frame = SpriteAtlas.getJumpFrame();
			lift = airTime * (AIR_TIME - airTime) / 5000;
		}
		else if (landTime > 0)
		{
			frame = SpriteAtlas.getLandFrame();
		}
		atlas.drawRegionAt(graphics, frame, (riderX >> 3) - (SpriteAtlas.getFrameWidth() >> 1), RIDER_Y - lift);
		graphics.setColor(0x000000);
		final int lineHeight = graphics.getFont().getHeight();
		drawLines(graphics, String.valueOf(score), super.screenWidth - 2, 2, Graphics.RIGHT);
		drawLines(graphics, GameMIDlet.getString(35) + lastPoints, super.screenWidth - 2, 2 + lineHeight, Graphics.RIGHT);
		if (messageTime > 0)
		{
			drawLines(graphics, message, centerX, super.screenHeight / 2, Graphics.HCENTER);
		}
	}

	/**
	 * GameMIDlet wraps every text after seven characters, so each line is drawn under the last.
	 */
	private void drawLines(Graphics graphics, String text, int x, int y, int anchor)
	{
		int start = 0;
		int end;
		while ((end = text.indexOf('\n', start)) != -1)
		{
			graphics.drawString(text.substring(start, end), x, y, Graphics.TOP | anchor);
			y += graphics.getFont().getHeight();
			start = end + 1;
		}
		graphics.drawString(text.substring(start), x, y, Graphics.TOP | anchor);
	}
}
