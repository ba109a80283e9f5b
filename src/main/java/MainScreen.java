/*
 * Runs the title screen of a MIDlet game and routes its menu commands. `init` must run before any
 * command arrives, because it builds the ranking, help, contact and exit-confirm forms and the
 * exit canvas. `start` then loads the title image and resets the selection state. After that,
 * `onFrame` counts time, keeps the logo phase for 6000 units and opens the menu once the count
 * reaches 5000. `renderGame` draws the splash while `locked` is set, then draws the title once for
 * each repaint request. Back on any of the four forms returns to `previousScreen`, and New Game or
 * Continue records `pendingCommand` and sets `finished`.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends BaseCanvas
{
	/**
	 * Emptied and refilled on each call to `showRanking`.
	 */
	private Form rankingForm = null;
	public RecordTable scoreBoard;
	private boolean needsRepaint = true;
	private Image titleImage;
	private Form infoForm = null;
	private Form contactForm = null;
	private Form exitConfirmForm = null;
	private ExitCanvas exitCanvas;
	public PausableScreen pausableScreen;
	private boolean menuShown = false;
	public String infoText;
	private boolean first = true;
	public boolean finished;
	/**
	 * Screen that Back returns to from any of the four forms; cleared once it is used.
	 */
	private Displayable previousScreen;
	/**
	 * 0 means no selection, 1 is new game and 2 is continue; while it is nonzero, `onFrame`
	 * returns without sleeping.
	 */
	private int pendingCommand;
	/**
	 * Set to 100000 by `stop` and `showHallOfFame` so the count stays past the 5000 menu window.
	 */
	private int elapsedTime = 0;
	private Image logoImage;
	private int animFrame;
	private int frameTimer;
	public SplashScreen splash;

	public MainScreen()
	{

	}

	/**
	 * Lists the row-0 key of each `scoreBoard` column, numbered from 1, one per line; three
	 * columns give three lines "1. ", "2. ", "3. " followed by the formatted scores. A null
	 * `scoreBoard` leaves the form empty.
	 */
	private void showRanking(Displayable displayable)
	{
		while (rankingForm.size() > 0)
		{
			rankingForm.delete(0);
		}
		String ranking = "";
		if (scoreBoard != null)
		{
			for (int i = 0; i < scoreBoard.columnCount;
				 i++)
			{
				ranking = ranking.concat(String.valueOf(i + 1));
				ranking = ranking.concat(". ");
				ranking = ranking.concat(PausableScreen.formatScore(scoreBoard.getKey(0, i)));
				ranking = ranking.concat("\n");
			}
		}
		rankingForm.append(ranking);
		// Remembers the caller so Back on the ranking form returns there.
		previousScreen = displayable;
		Display display = Display.getDisplay(super.midlet);
		display.setCurrent(rankingForm);
	}

	private void applySelection()
	{
		// A pendingCommand of 1 starts a new game; any other value resumes the run, or starts one if
		// the last has finished.
		super.midlet.setNewGame(pendingCommand == 1);
		finished = true;
		pendingCommand = 0;
	}
	public final void onResume()
	{

		elapsedTime = 0;
	}

	public final synchronized void commandAction(Command command,
												 Displayable displayable)
	{
		super.commandAction(command, displayable);
		if (command == exitCommand)
		{
			Display display = Display.getDisplay(super.midlet);
			previousScreen = display.getCurrent();
			display.setCurrent(exitConfirmForm);
		}
		else
		{
			if ((displayable == rankingForm || displayable == contactForm || displayable == exitConfirmForm || displayable == infoForm) && command == backCommand)
			{
				Display display = Display.getDisplay(super.midlet);
				// Coming back to this canvas restarts the count, so the 5000 menu window can be
				// reached again.
				if (previousScreen == this)
				{
					elapsedTime = 0;
				}
				display.setCurrent(previousScreen);
				previousScreen = null;
			}
			else
			{

				if (displayable == exitConfirmForm && command == selectCommand)
				{
					// If a game can continue, confirming exit hands the quit request to the game
					// canvas; otherwise the exit canvas is shown and the current screen is
					// remembered.
					if (canContinueGame)
					{
						setActive(false);
						System.out.println("commandAction\u65b9\u6cd5");
						super.midlet.gameCanvas.quitRequested = true;
						// The paused game canvas resumes when shown, and its next frame sees the request.
						Display.getDisplay(super.midlet).setCurrent(super.midlet.gameCanvas);
					}
					else
					{
						Display display = Display.getDisplay(super.midlet);
						previousScreen = display.getCurrent();
						display.setCurrent(exitCanvas);
					}
				}
				else
				{

					if (command == newGameCommand)
					{
						pendingCommand = 1;
						applySelection();
					}
					else
					{

						if (command == continueCommand)
						{
							pendingCommand = 2;
							applySelection();
						}
						else
						{

							if (command == helpCommand)
							{
								Display display = Display.getDisplay(super.midlet);
								previousScreen = display.getCurrent();
								display.setCurrent(infoForm);
							}
							else
							{

								if (command == rankingCommand)
								{
									Display display = Display.getDisplay(super.midlet);
									showRanking(display.getCurrent());
								}
								else
								{

									if (command == aboutCommand)
									{
										Display display = Display.getDisplay(super.midlet);
										previousScreen = display.getCurrent();
										display.setCurrent(contactForm);
									}
									else
									{

										if (command == moreGamesCommand)
										{

											// The MIDlet ends whether or not the platform request
											// succeeds.
											try
											{
												super.midlet.platformRequest("http://publisher.example/more");
												super.midlet.notifyDestroyed();
											}
											catch (ConnectionNotFoundException ex)
											{
												super.midlet.notifyDestroyed();
											}
											finally
											{
												super.midlet.notifyDestroyed();
											}
										}
										else
										{

											if (command == settingsCommand || command == scoreCommand)
											{
												// Toggles `saveData[1]` between 0 and 1 (1 becomes
												// 2, then 0). Both menus are then rebuilt and the
												// data saved.
												saveData[1]++;
												saveData[1] %= 2;
												resetMenu();
												pausableScreen.resetMenu();
												saveData();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public final void init(Object object) throws Exception
	{
		super.init(object);
		try
		{
			// If loading fails, `logoImage` stays null and `onFrame` skips the logo phase.
			logoImage = Image.createImage("/bmm.png");
			Image.createImage("/splash.png");
		}
		catch (Exception ex)
		{
			System.out.println("wwwwwwwwwwwwwwwwwww");
			ex.printStackTrace();
			logoImage = null;
		}

		rankingForm = new Form("");
		rankingForm.addCommand(backCommand);
		rankingForm.setCommandListener(this);
		rankingForm.setTitle(GameMIDlet.getString(2));
		infoForm = new Form("");
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);
		infoForm.setTitle(GameMIDlet.getString(1));
		// `infoText` has to be set before `init`, because it is appended here.
		infoForm.append(infoText);
		contactForm = new Form("");
		contactForm.addCommand(backCommand);
		contactForm.setCommandListener(this);
		contactForm.setTitle(GameMIDlet.getString(11));
		contactForm.append("\u516c\u53f8\u540d\u79f0\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u5ba2\u670d\u90ae\u7bb1:support@mail.example");
		exitConfirmForm = new Form("");
		exitConfirmForm.addCommand(backCommand);
		exitConfirmForm.addCommand(selectCommand);
		exitConfirmForm.setCommandListener(this);
		exitConfirmForm.setTitle(GameMIDlet.getString(3));
		exitConfirmForm.append("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f");
		exitCanvas = new ExitCanvas(super.midlet, super.screenWidth,
											super.screenHeight);
	}

	public final void start()
	{
		if (locked)
		{
			// `renderGame` reads `splash` while `locked` is set, so it is created here.
			splash = new SplashScreen(super.screenWidth, super.screenHeight,
									 false);
		}
		try
		{
			// A missing image leaves `titleImage` null, and `drawTitle` then draws nothing.
			titleImage = Image.createImage("/title.png");
		}
		catch (Exception exception)
		{
		}
		pendingCommand = 0;
		finished = false;
		needsRepaint = true;
		super.start();
	}

	public final void resetTimer()
	{
		elapsedTime = 0;
	}

	public final void onFrame(int elapsed, int unused)
	{
		try
		{

			// `animFrame` advances once `frameTimer` passes 20; with an elapsed of 8 per frame the
			// timer reads 8, 16 and 24, so it advances on the third frame.
			frameTimer += elapsed;
			if (frameTimer > 20)
			{
				frameTimer = 0;
				animFrame++;
			}
			elapsedTime += elapsed;
			// the logo stays up until 6000 time units have passed
			if (logoImage != null)
			{

				needsRepaint = true;
				if (elapsedTime < 6000)
				{
					return;
				}
				// The menu count starts from 0 when the logo phase ends.
				logoImage = null;
				elapsedTime = 0;
			}

			// Holds in frames where `elapsedTime` lies between 5000 minus `elapsed` and 5000. With
			// steps of 100 that is at 4900 and at 5000, unless `menuShown` is set.
			if (elapsedTime + elapsed >= 5000 && elapsedTime <= 5000 && !menuShown)
			{
				showMenu();
			}
			if (first)
			{
				first = false;
			}
			// With a selection pending, the method returns without sleeping; otherwise each frame
			// sleeps 10 ms.
			switch (pendingCommand)
			{
				case 1:
					return;
				case 2:
					return;
				default:
					Thread.sleep(10);
					break;
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void renderGame(Graphics graphics)
	{
		if (locked)
		{
			// Until the splash completes, it owns the screen. On the completing call
			// the title is drawn in the same pass.
			if (!splash.completed)
			{
				splash.draw(graphics);
				return;
			}
			// Once cleared, the splash is no longer consulted.
			locked = false;
		}
		if (needsRepaint)
		{
			// The title is drawn once per request; later calls draw nothing until `showNotify` or
			// `start` sets the flag again.
			needsRepaint = false;
			drawTitle(graphics);
		}
	}

	private void drawTitle(Graphics graphics) {
		if (titleImage == null) {
			return;
		}
		// Centres a 240x320 area, then the image inside it. On a 176x208 screen the area starts at
		// (-32, -56).
		final int areaX = (getWidth() - 240) / 2;
		final int areaY = (getHeight() - 320) / 2;
		final int x = areaX + (240 - titleImage.getWidth()) / 2;
		final int y = areaY + (320 - titleImage.getHeight()) / 2;
		graphics.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Any key opens the menu.
	 */
	public final void onKeyPressed(int keyCode, int gameAction)
	{
		showMenu();
	}

	public final void showNotify()
	{
		super.showNotify();
		// Showing the canvas again forces the title to be redrawn.
		needsRepaint = true;
	}

	public final void stop()
	{
		super.stop();
		// Drops both images and pushes `elapsedTime` past the menu window.
		elapsedTime = 100000;
		titleImage = null;
		logoImage = null;
	}

	public final void showHallOfFame()
	{
		// Back on the ranking form returns to this canvas, where `elapsedTime` is reset to 0.
		showRanking(this);
		elapsedTime = 100000;
	}
}
