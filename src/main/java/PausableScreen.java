/**
 * Formats scores as text, and on hide opens the menu only if it was running and not paused, read
 * before the superclass hook runs.
 */
public class PausableScreen extends BaseCanvas
{
	public static String formatScore(final int score)
	{
		return new StringBuffer().append(score).toString();
	}

	public void hideNotify()
	{
		boolean wasRunning = (running) && (!paused);
		super.hideNotify();
		if (wasRunning) showMenu();
	}
}
