/*
 * Runs the MIDlet's life cycle and moves the player between a menu screen and a game canvas. The
 * constructor wraps every entry of the shared text table, builds a high-score table, and links
 * both screens so that the menu screen handles commands for both. startApp starts a single worker
 * thread. That thread calls gameLoop on the active screen and turns a finished screen, or a
 * request from setNewGame, into a pending action that is dispatched to changeToMenu or
 * changeToGame. pauseApp and destroyApp only set flags that the worker polls, then wait for the
 * worker to exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
   private Display display;
   public GameCanvas gameCanvas;
   private MainScreen menuScreen;
   private boolean firstRun = true;
   /**
    * Active screen: -1 before the first start, 0 for the menu and 1 for the game, which run,
    * startApp and changeToMenu branch on.
    */
   private int state = -1;
   /**
    * Set by destroyApp and checked after each pass of the worker loop, which then stops the active
    * screen and sets exiting.
    */
   private boolean destroyRequested = false;
   private boolean exiting = false;
   /**
    * Read only by changeToGame: true restarts the canvas, false resumes it unless its game has
    * finished.
    */
   private boolean newGame;
   private Thread gameThread;
   public RecordTable hallOfFame;
   /**
    * Looked up by index through getString and getExtraString; the constructor overwrites each
    * entry in place with its wrapped form, so callers always receive text that already contains
    * line breaks.
    */
   public static String[] texts = new String[]{"继续游戏", "帮助", "排行榜", "退出", "确定", "返回", "选择级别", "高分", "输入名字：", "级别", "新游戏", "关于", "更多游戏", "确定", "音效：", "震动：", "刷新", "请稍候，正在创建排行榜…", "菜单", "选择", "任务", "前空翻", "空中螺旋", "抓板头", "抓板尾", "抓板", "连续动作", "新游戏", "指南模式", "职业模式", "竞速模式", "收集模式", "多人游戏", "返回", "得分", "动作分：", "印象分：", "任务分：", "总分：", "任务失败！", "任务完成！", "做10个动作", "做3种不同的动作", "在横杆上保持平衡", "使用加速箭头"
, "表演360°空中螺旋+抓板头的连续技", "跳到箱子的顶部", "收集一个绿色提速道具", "", "做3个动作的连续技", "收集二个绿色提速道具", "从一个横杆跳到另一个上", "你创造了一个新的记录！", "做8个动作的连续技", "收集三个绿色提速道具", "从横杆跳到箱子上", "道具数", "做10个动作的连续技", "不要摔倒了", "最短时间：", "玩家", "准备好，伙计！", "最终排名：", "", "任务要点：", "尽可能多的收集道具。", "已收集的道具", "尽可能快的滑行！", "你使用的时间：", "相比最好成绩：", "收集道具：", "你好，我是你的教练。让我教你一些有用技巧！在滑雪道中移动请按4和6键。", "当你在空中的时候按1或2或3键可以做出不同的抓板动作。试一下！记住在着地前松开按键，以免摔到。", "任务完成！", "太棒了！你做到了！", "总分在屏幕右上角显示。当你做了一个动作后，你的动作分将在总分下方显示。现在…表演一个180度前空翻（7键）或空中螺旋（9键）吧。动作里的翻滚度数取决于你按住动作键多长时间。", "太让人振奋了！", "试着跳到横杆上（5键），然后在上面保持三秒时间的平衡（4和6键）。", "伙计，干得好！", "现在我们来学一些更高级的技巧。在滑雪道中有一些长箱子。小心不要撞到它们了。你可以使用5键跳到箱子的顶部，当你从箱子上跳下的时候还可以使用5键+1键来表演动作。", "漂亮！", "现在跳到横杆上，表演一个动作，然后我会教你别的东西。", "现在认真听我说！看右上角，当你表演一个动作的时候，总分会变成一条线。这是你的连续动作条。当连续动作条激活时，你所表演的所有动作都加累计到动作分里。但是，如果你在结束连续动作时摔倒，那么这一次所有的连续动作分都会丢失。现在试着做一次两个不同动作的连续动作吧。", "天啊，你真是个天才！我还有最后一些提示要告诉你：在空中连续做不同的动作可以使连续动作条变长。从一根横杆跳到另一根上可以立即使连续动作条变满！现在去试一下职业模式吧，你也可以随时去竞速模式或者收集模式挑战我的记录。", "最佳成绩：", "尽可能的取得高分吧！", "太劲啦！", "太让人佩服了！", "10连技！", "双跳杆！", "三跳杆！", "真是疯狂的绝技！", "好疯狂的杆箱跳", "这难道是幽浮？", "800°空中螺旋", "做12个动作的连续技", "做360°空中螺旋+180°前空翻的连续动作", "从箱子跳到横杆上", "表演645°前空翻+抓板的连续动作", "从横杆跳到横杆上", "在空中表演5次抓板头、抓板尾或是抓板动作", "利用横杆做260°空中螺旋", "利用箱子做300°前空翻", "做15个动作的连续技", "恭喜！你成功了！你确实是这里最棒的滑雪者！现在你已经知道怎么在滑道中滑雪了，让我教你一些滑雪后的习惯吧……", "如果你想现在重新开始职业模式，那么按下*键吧", "任务失败！", "提示：完成这个任务，获得一个额外的奖励！", "工作分", "！", "：", "所有模式都解锁了！", "此游戏为免费限制试用版本。你还可以使用#次。", "免费试用结束，还剩#次使用机会，请下载完整版本使用！", "好的", "开始游戏", "请下载完整版本使用！"};
   /**
    * Queued transition: -1 none, 0 to menu, 1 to game; processPendingAction clears it after
    * dispatching.
    */
   private int pendingAction = -1;
   /**
    * Set by destroyApp before it joins, so the exiting worker does not call notifyDestroyed while
    * the platform is already destroying the MIDlet.
    */
   private boolean joining = false;
   private boolean paused = false;

   public static String getString(int index) {
      return texts[index];
   }

   public static String getExtraString(int index) {
      // Offset of 20, so getExtraString(1) returns texts[21].
      return texts[20 + index];
   }

   public GameMIDlet() {
      // Declared outside the loop so the catch block can report which entry was being processed,
      // or texts.length if the failure came after wrapping.
      int index = 0;
      try {
         // Break every text into lines of at most seven characters.
         for(; index < texts.length; ++index) {
            String rest = texts[index];
            String wrapped = "";

            boolean more;
            do {
               String line;
               // Example: a 10-character entry takes 7 characters plus "\n" on the first pass,
               // leaves 3, and the second pass appends those 3 and stops. An entry of 7 characters
               // or fewer, including an empty one, passes through the else branch once unchanged.
               // Lengths count UTF-16 chars, so each Chinese character counts as one.
               if (7 < rest.length()) {
                  line = rest.substring(0, 7);
                  wrapped = new StringBuffer(wrapped).append(line).append("\n").toString();
                  rest = rest.substring(7, rest.length());
                  more = true;
               } else {
                  line = rest.substring(0, rest.length());
                  wrapped = new StringBuffer(wrapped).append(line).toString();
                  more = false;
               }
            } while(more);

            texts[index] = wrapped;
         }

         String helpText = "控制：\n4，6：向两侧移动\n1，2，3：抓板（板头、板尾）动作\n7，9：复杂动作\n5：跳起\n4，6：在横杆上保持平衡\n8：从横杆上跳下\n0：在滑雪中显示任务表\n可选操作：\n控制杆左/右：向两侧移动\n控制杆上：跳起\n控制杆下：从横杆上跳下\n游戏时文字框控制：\n2，8或控制杆左/右：翻页\n0：跳过\n指南模式：在教练的帮助下进行联系。新手推荐使用此模式！\n职业模式：表演动作，尽可能的得到高分。\n职业模式的总分计算规则如下：\n多做动作得到分数。完成任务得到任务奖励。做不同动作使印象分得到加成。从你的教练那里学习如何表演连续动作。\n竞速模式：尽可能快的滑完通道。注意收集平台底部的绿色加速道具和箭头以提高速度。\n收集模式：尽可能多的收集红色道具。";
         // Kept in its own try so that a failure leaves the table null and the menu still comes
         // up; changeToMenu skips inserts when the table is null.
         try {
            this.hallOfFame = new RecordTable("HallOfFame", "aaa", 0, 1, 5, true);
         } catch (Throwable t) {
            this.hallOfFame = null;
         }

         this.display = Display.getDisplay(this);
         this.menuScreen = new MainScreen();
         this.menuScreen.midlet = this;
         this.menuScreen.infoText = helpText;
         this.menuScreen.scoreBoard = this.hallOfFame;
         SpriteAtlas atlas = new SpriteAtlas();
         this.gameCanvas = new GameCanvas();
         this.gameCanvas.midlet = this;
         this.gameCanvas.setAtlas(atlas);
         // midlet, infoText and scoreBoard are all assigned before init, and commands from both
         // screens go to the menu screen's listener.
         this.menuScreen.init(null);
         this.menuScreen.setCommandListener(this.menuScreen);
         this.gameCanvas.setCommandListener(this.menuScreen);
         this.menuScreen.pausableScreen = this.gameCanvas;
         // Seeds the shared continue flag from the canvas; the worker pushes later changes.
         BaseCanvas.setCanContinue(this.gameCanvas.canContinue);
         System.out.println("GameMIDlet()方法");
      } catch (Exception e) {
         System.out.println(new StringBuffer("error! ").append(index).toString());
         e.printStackTrace();
         this.notifyDestroyed();
      }
   }

   public void startApp() {
      try {
         this.joining = false;
         this.paused = false;
         this.exiting = false;
         // firstRun stays true until the first changeToGame, so resuming from the menu before any
         // game has started runs menuScreen.start again.
         if (this.firstRun) {
            this.menuScreen.start();
            this.display.setCurrent(this.menuScreen);
            this.pendingAction = -1;
            this.state = 0;
         } else if (this.state == 0) {
            this.menuScreen.resume();
         } else {
            this.gameCanvas.resume();
         }

         // pauseApp clears gameThread after joining, so each resume creates a fresh worker, and a
         // repeated startApp never adds a second one.
         if (this.gameThread != null) {
            return;
         }

         this.gameThread = new Thread(this);
         this.gameThread.start();
      } catch (Exception e) {
         e.printStackTrace();
         this.notifyDestroyed();
      }
   }

   public void pauseApp() {
      this.paused = true;
      // The worker sees paused, leaves its loop and pauses the active screen itself. Waiting for it
      // keeps a quick startApp from running a second worker beside it.
      try {
         this.gameThread.join();
      } catch (Exception e) {
         ;
      }

      this.gameThread = null;
   }

   public void destroyApp(boolean unconditional) {
      this.destroyRequested = true;
      // With no worker running there is nothing to stop or join.
      if (this.gameThread == null) {
         return;
      }

      try {
         this.joining = true;
         this.gameThread.join();
      } catch (Exception e) {
         ;
      }

   }

   public final void setNewGame(boolean newGame) {
      // The worker sees pendingAction set on its next pass and calls changeToGame from its own
      // thread.
      this.newGame = newGame;
      this.pendingAction = 1;
   }

   public final void changeToMenu() {
      // Called again while already on the menu, it does nothing, so the game is not paused or
      // scored twice.
      if (this.state == 0) {
         return;
      }

      this.state = 0;
      System.out.println(new StringBuffer("finish=").append(this.gameCanvas.finished).append(":continue=").append(this.gameCanvas.canContinue).toString());
      if (this.gameCanvas.finished) {
         System.out.println("游戏结束");
         this.gameCanvas.stop();
         BaseCanvas.setCanContinue(false);
      } else if (!this.gameCanvas.paused) {
         System.out.println("游戏非暂停");
         this.gameCanvas.pause();
         BaseCanvas.setCanContinue(this.gameCanvas.canContinue);
      } else {
         System.out.println("游戏暂停");
         BaseCanvas.setCanContinue(this.gameCanvas.canContinue);
      }

      System.out.println("changeToMenu()方法");
      this.menuScreen.start();
      this.menuScreen.resetTimer();

      // Drains every queued event even when the table is null, pairing each event string with the
      // canvas's current score.
      while(GameCanvas.hasNextEvent()) {
         String event = GameCanvas.nextEvent();
         if (this.hallOfFame != null) {
            this.hallOfFame.insert(0, event, this.gameCanvas.currentScore());
         }
      }

      try {
         this.hallOfFame.save();
      } catch (Exception e) {
         ;
      }

      // Either shows the hall of fame or returns straight to the menu.
      if (GameCanvas.shouldShowHallOfFame()) {
         this.menuScreen.showHallOfFame();
      } else {
         this.display.setCurrent(this.menuScreen);
      }
   }

   private void processPendingAction() {
      // Any value other than 0 or 1 only resets the action.
      switch (this.pendingAction) {
         case 0:
            this.changeToMenu();
            break;
         case 1:
            this.changeToGame();
      }

      this.pendingAction = -1;
   }

   private void changeToGame() {
      BaseCanvas.setCanContinue(true);
      System.out.println("changeToGame方法");
      this.menuScreen.stop();
      this.state = 1;
      if (this.newGame) {
         // A running game is stopped before restarting, except on the first run, when the canvas
         // has never been started.
         if (!this.gameCanvas.finished && !this.firstRun) {
            this.gameCanvas.stop();
         }

         this.gameCanvas.repaint();
         this.gameCanvas.start();
      } else if (this.gameCanvas.finished) {
         this.gameCanvas.start();
      } else {
         this.gameCanvas.resume();
      }

      this.display.setCurrent(this.gameCanvas);
      this.firstRun = false;
   }

   public void run() {
      // Local copy used to push BaseCanvas.setCanContinue only when the canvas value changes, not
      // on every pass.
      boolean canContinue = this.gameCanvas.canContinue;

      while(!this.exiting && !this.paused) {
         boolean finished = false;
         if (this.state == 0) {
            this.menuScreen.gameLoop();
            finished = this.menuScreen.finished;
            // A finishing screen queues the switch to the other screen, unless an action such as
            // one from setNewGame is already queued, which takes precedence.
            if (finished && this.pendingAction == -1) {
               this.pendingAction = 1;
            }
         } else if (this.state == 1) {
            this.gameCanvas.gameLoop();
            finished = this.gameCanvas.finished;
            if (finished && this.pendingAction == -1) {
               this.pendingAction = 0;
            }
         }

         // Transitions are dispatched only on passes where a screen finished or an action is
         // pending.
         if (!finished && this.pendingAction == -1) {
            if (canContinue != this.gameCanvas.canContinue) {
               canContinue = this.gameCanvas.canContinue;
               BaseCanvas.setCanContinue(canContinue);
               System.out.println("run方法");
            }
         } else {
            this.processPendingAction();
         }

         // Stopping the active screen here, inside the loop, means cleanup runs on the worker
         // thread.
         if (this.destroyRequested) {
            if (this.state == 0) {
               this.menuScreen.stop();
            } else {
               this.gameCanvas.stop();
            }

            this.exiting = true;
         }
      }

      // notifyDestroyed runs only when the exit was not started by destroyApp, which is still
      // waiting in join.
      if (this.exiting) {
         this.gameCanvas.onIdle();
         this.menuScreen.onIdle();
         if (!this.joining) {
            this.notifyDestroyed();
         }
      }

      // A pause leaves the screens intact and only pauses the active one, so startApp can resume
      // it.
      if (this.paused) {
         if (this.state == 0) {
            this.menuScreen.pause();
         } else {
            this.gameCanvas.pause();
         }
      }

   }
}
