/*
 * Game-screen helpers that open modal panels and draw inventory widgets on a 240×320 canvas.
 * showQuestDialog builds an anonymous Panel that switches between a task list and a task detail
 * view. showTaskList scores the player into a ResultPanel. The draw helpers paint item grids,
 * single slots and marquee text. Panels are added with addComponent and then focused with
 * setFocus. They own no game data and read shared statics instead: battleRound and battleTurn as
 * the list selection, entries as the item table, and tileGrid, collisionFlags and checkpoint for
 * map state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   public static String strPath = "/str";
   public static String binPath = "/bin";
   public static String aPath = "/a";
   public static String sPath = "/s";
   public static String mapPath = "/map";
   public static String iPath = "/i";
   public static String itbinPath = "/itbin";
   public static String fPath = "/f";
   public XConnection connection;
   public boolean running;
   public boolean paused2;
   public boolean dialogOpen2;
   public boolean inBattle;
   public boolean busy;
   public boolean ended;
   public static String errorText;
   public boolean initialized = false;
   public boolean dirty;
   public static Font smallFont;
   public static Font smallFont2;
   public static final int screenWidth;
   public static final int lineHeight;
   public static final int borderSize;
   private int currentScene2;
   /**
    * Step counter; showTaskList adds one point to the score when it reaches 35 or more.
    */
   public static int stepA;
   public static boolean battleActive;
   public static boolean encounter;
   public static int coins;
   /**
    * Per-cell tile words for the current map, indexed [row][col]; the low 12 bits minus one give
    * the tile, so -1 marks an empty cell.
    */
   public static short[][] tileGrid;
   /**
    * Flags indexed [checkpoint][row][col], so each checkpoint has its own layer matching
    * tileGrid's dimensions.
    */
   public static boolean[][][] collisionFlags;
   public static int mapCols;
   public static int mapRows;
   public static byte[] soundData;
   public static boolean musicEnabled;
   public static short checkpoint;
   /**
    * Item table indexed by the reward offsets of a task.
    */
   public static Item[] entries;
   /**
    * In the quest panel, battleRound plus battleTurn gives the selected list index; both are
    * zeroed whenever a list opens or is re-entered.
    */
   public static int battleTurn;
   public static int battleRound;
   /**
    * Pixel offset shared by every drawScrollingText call, so two marquees drawn in one frame both
    * advance it.
    */
   public static int pauseTicks;
   public int hudIndex;

   /**
    * An id of -1 opens the queued-skill list in list mode; any other id lists skills of that type
    * and enables accepting one. The frame is centred because minus binds tighter than shift: a
    * frame width of 200 gives x = (240 - 200) >> 1 = 20.
    */
   public static void showQuestDialog(final GameCanvas canvas, final int id, final Actor actor, String title, final int style, final String dialogCaption, final String[] names, final boolean isPaged) {
      final int frameWidth = getFrameX(28);
      int frameHeight = getFrameY(28);
      battleRound = 0;
      battleTurn = 0;
      Panel panel = new Panel(canvas, title, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320) {
         public PlayerData[] tasks;
         public String[] labels;
         public int tick;
         public int scrollLine;
         public String[] lines;
         public boolean listMode;
         public Actor cursor;
         private final int taskId;
         private final String[] taskNames;
         private final GameCanvas game;
         private final Actor returnActor;
         private final String caption;
         private final int pageStyle;
         private final boolean paged;
         private final int textWidth;

         {
            // The captured finals must be stored before refreshTasks runs, because it reads taskId
            // and taskNames.
            this.taskId = id;
            this.taskNames = names;
            this.game = canvas;
            this.returnActor = actor;
            this.caption = dialogCaption;
            this.pageStyle = style;
            this.paged = isPaged;
            this.textWidth = frameWidth;
            this.tasks = this.refreshTasks();
            this.listMode = this.taskId == -1;
            this.cursor = new Actor().spawn(-1, 15, 25, 0);
         }

         // Stores the task list in this.tasks and also returns it. Labels collect taskNames[i] for
         // every entry of the full list that is enabled but not yet unlocked, so taskNames must be
         // at least as long as that list.
         private PlayerData[] refreshTasks() {
            this.tasks = this.taskId == -1 ? GameCanvas.queuedSkills() : GameCanvas.skillsOfType(this.taskId, false);
            PlayerData[] allTasks = GameCanvas.skillsOfType(this.taskId, true);
            ObjectList pending = new ObjectList();

            for(int index = 0; index < allTasks.length; ++index) {
               PlayerData task;
               if ((task = allTasks[index]).enabled && !task.unlocked) {
                  pending.add(this.taskNames[index]);
               }
            }

            this.labels = new String[pending.count];

            for(int index = 0; index < this.labels.length; ++index) {
               this.labels[index] = pending.get(index).toString();
            }

            return this.tasks;
         }

         // Refreshes the tasks on every message so changes made by child dialogs show up. "dialog"
         // arrives after the paged intro and opens the detail view, which replies "taskTip" to
         // reset the selection. "showTask" re-shows a list that was hidden when its detail was
         // opened.
         public final void onMessage(String message, short value) {
            this.tasks = this.refreshTasks();
            if (message != null) {
               if (this.taskId != -1) {
                  if (message.equals("dialog")) {
                     GameCanvas.showTaskDetail(this.game, "任务提示", this.tasks[this.active], 0, -1, null, null, this.taskId, this, "taskTip");
                  } else if (message.equals("taskTip")) {
                     this.active = 0;
                  }
               } else if (message.equals("showTask")) {
                  this.visible = true;
               }
            }

         }

         // List mode handles navigation keys; key mask 48 switches to detail mode. Detail mode
         // handles 64 to close or go back, 48 to accept or view, and moveSelection to move through
         // the tasks.
         public final void onSelect() {
            if (this.listMode) {
               if (GameCanvas.isPressed(2)) {
                  this.close();
                  GameCanvas.showStatusMenu(this.game);
                  return;
               }

               if (GameCanvas.isPressed(1)) {
                  this.close();
                  GameCanvas.showSkillMenu(this.game);
                  return;
               }

               if (GameCanvas.isPressed(64)) {
                  GameCanvas.getInstance().topComponent().close();
                  GameCanvas.clearList();
                  return;
               }

               if (GameCanvas.isPressed(48)) {
                  GameCanvas.updateKeys();
                  if (this.tasks != null) {
                     if (this.tasks.length == 0) {
                        return;
                     }

                     // Entering detail mode restarts the description scroll and puts the selection
                     // back on the first task.
                     this.cursor.applyAction(26, true);
                     this.listMode = false;
                     this.scrollLine = 0;
                     this.tick = 0;
                     GameCanvas.battleTurn = 0;
                     GameCanvas.battleRound = 0;
                     this.active = 0;
                  }
               }

               return;
            }

            // A quest given by an actor closes and advances that actor's sequence. The queued list
            // instead toggles back to list mode.
            if (GameCanvas.isPressed(64)) {
               GameCanvas.updateKeys();
               if (this.taskId != -1) {
                  this.close();
                  if (this.returnActor != null && this.returnActor instanceof Actor) {
                     this.returnActor.advanceSequence();
                  }

                  GameCanvas.clearList();
               } else {
                  this.listMode = !this.listMode;
                  this.cursor.applyAction(25, true);
               }
            } else {
               // The guard is needed because active indexes tasks directly.
               if (this.tasks != null && this.tasks.length != 0) {
                  PlayerData task = this.tasks[this.active];
                  if (GameCanvas.isPressed(48)) {
                     GameCanvas.updateKeys();
                     if (this.taskId == -1) {
                        this.visible = false;
                        GameCanvas.showTaskDetail(this.game, "任务查看", task, 2, -1, null, null, this.taskId, this, "showTask");
                     } else {
                        // Accepting is refused if a skill of this type is already active, and then
                        // if task.cost exceeds the player's level. For example, cost 12 at level
                        // 10 is refused.
                        boolean hasTask = GameCanvas.hasActiveSkill(this.taskId);
                        if (hasTask) {
                           GameCanvas.showConfirmDialog(this.game, "提示", "已有指定人物任务", -1, 1, false, null, null);
                        } else if (task.cost > Actor.player.level) {
                           GameCanvas.showConfirmDialog(this.game, "提示", "等级不足", -1, 1, false, null, null);
                        } else {
                           // Only the first labels.length tasks have intro text. With 2 labels and
                           // active = 3, the detail opens directly with no reply message.
                           boolean hasDialog = this.active < this.labels.length;
                           if (hasDialog) {
                              GameCanvas.showPagedText(this.game, this.caption, this.labels[this.active], this.pageStyle, this.paged, this, "dialog");
                           } else {
                              GameCanvas.showTaskDetail(this.game, "任务提示", task, 0, -1, null, null, this.taskId, this, null);
                           }
                        }
                     }
                  } else if (GameCanvas.moveSelection()) {
                     this.scrollLine = 0;
                     this.tick = 0;
                     // The selection is rebuilt from the shared counters and narrowed to short.
                     this.active = (short)(GameCanvas.battleRound + GameCanvas.battleTurn);
                  }

               }
            }
         }

         // Redrawn every frame: the sprite, the task list, a scrolling description with rewards,
         // the reward icons, and the level and time numbers.
         public final void paintContent(Graphics g) {
            int color = g.getColor();
            g.setColor(16777215);
            if (this.taskId == -1) {
               this.sprite.applyAction(28, false);
            } else {
               this.sprite.applyAction(10, false);
            }

            this.sprite.refreshFrame();
            this.sprite.draw(g, this.x + 0, this.y + 0, false, false);
            if (this.taskId == -1) {
               this.cursor.refreshFrame();
               this.cursor.draw(g, this.x + 87, this.y, false, false);
            }

            if (this.tasks != null && this.tasks.length != 0) {
               int visibleLines;
               // Fits as many whole lines as 50 pixels allow; a lineHeight of 16 gives 3 lines and
               // a clip height of 48.
               int clipHeight = (visibleLines = 50 / GameCanvas.lineHeight) * GameCanvas.lineHeight;
               String[] taskTitles = new String[this.tasks.length];
               PlayerData task = this.tasks[this.active];

               for(int index = 0; index < taskTitles.length; ++index) {
                  taskTitles[index] = this.tasks[index].name;
               }

               // The list is rebuilt from the task names on every paint, so renames show at once.
               GameCanvas.setList(taskTitles, GameCanvas.lineHeight, this.textWidth - 12, 72);
               GameCanvas.drawList(g, this.x + 6, this.y + 20);
               String rewards = "";

               // Negative offsets are skipped. Each reward's count is taken from flags at the same
               // index, and '^' marks the line breaks that wrapText splits on.
               for(int index = 0; index < task.offsets.length; ++index) {
                  if (task.offsets[index] >= 0) {
                     Item item;
                     (item = GameCanvas.entries[task.offsets[index]].copy()).count = task.flags[index];
                     rewards = new StringBuffer().append(rewards).append("  ").append(item.name).append("^").toString();
                     if (item.hasAttributes()) {
                        rewards = new StringBuffer().append(rewards).append("攻击:").append(item.attack).append("    防御:").append(item.defense).append("^").append("体力:").append(item.stamina).append("    暴击:").append(item.critical).append("^").append("魔力:").append(item.magic).append("    幸运:").append(item.luck).append("^").toString();
                     }
                  }
               }

               // The reward header is added only when at least one reward produced text.
               if (rewards.length() > 0) {
                  rewards = new StringBuffer().append("^任务奖励:^").append(rewards).toString();
               }

               this.lines = GameCanvas.wrapText(new StringBuffer().append(task.info).append(rewards).toString(), GameCanvas.smallFont2, this.textWidth - 10, '^');
               g.setClip(this.x + 6, this.y + 100, this.width, clipHeight);
               // Scroll the description one line every 40 frames, wrapping back to the top
               if (this.tick >= 40 && this.lines.length - this.scrollLine > visibleLines) {
                  ++this.scrollLine;
                  this.tick = 0;
               } else if (this.tick >= 40 && this.scrollLine + visibleLines >= this.lines.length) {
                  this.scrollLine = 0;
                  this.tick = 0;
               }

               g.setColor(16777215);

               for(int index = 0; index < this.lines.length; ++index) {
                  int lineY;
                  // Lines are laid out from y+100 and shifted up by whole lines; the clip hides
                  // whatever falls outside the window.
                  lineY = 100 + index * GameCanvas.lineHeight - this.scrollLine * GameCanvas.lineHeight;
                  g.drawString(this.lines[index], this.x + 6, this.y + lineY, 0);
               }

               ++this.tick;
               // Restores the full-screen clip so later drawing is not confined to the text
               // window.
               g.setClip(0, 0, 240, 320);

               for(int index = 0; index < task.offsets.length; ++index) {
                  if (task.offsets[index] >= 0) {
                     Item item;
                     (item = GameCanvas.entries[task.offsets[index]].copy()).count = task.flags[index];
                     // Reward icons sit 20 pixels apart on one row, each showing its count.
                     GameCanvas.drawItemSlot(g, item, this.x + 8 + 20 * index, this.y + 170, false, true);
                  }
               }

               g.setColor(16776960);
               GameCanvas.drawText(g, "任务奖励", this.x + 6, this.y + 156, 0);
               GameCanvas.drawText(g, "需等级", this.x + 109, this.y + 156, 0);
               g.setColor(16777215);
               GameCanvas.drawInt(g, task.cost, this.x + 146, this.y + 156, 0);
               GameCanvas.drawInt(g, task.timeLimit, this.x + 130, this.y + 174, 0);
            }

            g.setColor(color);
            // Only a close button appears when there are no tasks, since OK would have nothing to
            // act on.
            if (this.tasks.length == 0) {
               super.drawCloseButton(g);
            } else {
               super.drawOkButton(g);
               super.drawCloseButton(g);
            }

         }
      };
      // The panel must be added before it can take focus.
      canvas.addComponent(panel);
      canvas.setFocus(panel, false, true);
   }

   /**
    * Builds a ResultPanel whose score is hpScore + stepScore + map bonus + 1. At 30 of 100 HP,
    * 30*2/100 = 0 is clamped to 1; at full HP it is 2. The score is therefore at least 3.
    */
   public static void showTaskList(GameCanvas canvas, Actor actor, String title) {
      int frameWidth = getFrameX(13);
      int frameHeight = getFrameY(13);
      int ratio;
      int hpScore = (ratio = Actor.player.hp * 2 / Actor.player.maxHp) < 1 ? 1 : ratio;
      int stepScore = stepA >= 35 ? 1 : 0;
      // Stays true only if every non-empty tile of the map is flagged
      boolean allFlagged = true;

      for(int row = 0; row < mapRows; ++row) {
         for(int col = 0; col < mapCols; ++col) {
            // Masks the tile word to 12 bits and subtracts one. Tile 0x1003 gives 2 and counts,
            // while a word whose low bits are 0 gives -1 and is ignored.
            if ((tileGrid[row][col] & 4095) - 1 != -1 && !collisionFlags[checkpoint][row][col]) {
               allFlagged = false;
            }
         }
      }

      ResultPanel panel = new ResultPanel(canvas, title, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320, hpScore + stepScore + (allFlagged ? 1 : 0) + 1, actor, allFlagged);
      canvas.addComponent(panel);
      canvas.setFocus(panel, false, true);
   }

   /**
    * Lays the items out row-major (index = row*columns + col) starting at firstRow. Cells past the
    * end of the items get empty tile 100. When visibleRows exceeds totalRows, rows run from
    * firstRow up to totalRows; otherwise exactly visibleRows rows are drawn.
    */
   public static int[] drawItemGrid(Graphics g, Item[] items, int left, int top, int visibleRows, int totalRows, int columns, int cellSize, int firstRow) {
      int color = g.getColor();
      int[] result = new int[2];
      int gridHeight = visibleRows * cellSize;
      int endRow = visibleRows > totalRows ? totalRows : visibleRows + firstRow;
      int row = firstRow;
      int screenRow = 0;

      while(row < endRow) {
         for(int col = 0; col < columns; ++col) {
            int index;
            if ((index = row * columns + col) < items.length) {
               drawTile(g, items[index].icon, loadImage(16), left + col * cellSize, top + screenRow * cellSize, 0, 0, 18, 18);
               // The count is drawn from the digit strip image, anchored at the cell's
               // bottom-right corner.
               drawNumber(g, loadImage(20), new StringBuffer().append("").append(items[index].count).toString(), "0123456789", left + col * cellSize + cellSize, top + screenRow * cellSize + cellSize, 6, 7, 40, 0, 0);
               if (items[index].equipped) {
                  // Tile 99 is drawn over the icon of equipped items.
                  drawTile(g, 99, loadImage(16), left + col * cellSize, top + screenRow * cellSize, 0, 0, 18, 18);
               }
            } else {
               drawTile(g, 100, loadImage(16), left + col * cellSize, top + screenRow * cellSize, 0, 0, 18, 18);
            }
         }

         ++row;
         ++screenRow;
      }

      // A 4-pixel scrollbar appears right of the last column only when there are more rows than
      // fit.
      if (totalRows > visibleRows) {
         drawScrollbar(g, left + columns * cellSize, top, 4, gridHeight, firstRow, visibleRows, totalRows);
      }

      g.setColor(color);
      return result;
   }

   /**
    * A null item draws empty tile 100 only when drawEmpty is set; otherwise nothing is drawn.
    */
   public static void drawItemSlot(Graphics g, Item item, int x, int y, boolean drawEmpty, boolean showCount) {
      if (item != null) {
         drawTile(g, item.icon, loadImage(16), x, y, 0, 0, 18, 18);
         if (showCount) {
            drawNumber(g, loadImage(20), new StringBuffer().append("").append(item.count).toString(), "0123456789", x + 7, y + 7, 6, 7, 40, 0, 0);
         }
      } else if (drawEmpty) {
         drawTile(g, 100, loadImage(16), x, y, 0, 0, 18, 18);
      }

   }

   public static void drawScrollingText(Graphics g, String text, int x, int y, int width) {
      g.setColor(16777215);
      // Text that fits is drawn in place. Wider text scrolls right to left inside a one-line clip,
      // moving 4 pixels per call.
      if (smallFont2.stringWidth(text) > width) {
         pauseTicks = pauseTicks + 4;
         // The offset resets once the text has fully left the left edge. For width 100 and text
         // 160 wide, that happens when pauseTicks reaches 260.
         if (pauseTicks - width >= smallFont2.stringWidth(text)) {
            pauseTicks = 0;
         }

         g.setClip(x, y, width, lineHeight);
         g.drawString(text, x + width - pauseTicks, y, 0);
         g.setClip(0, 0, 240, 320);
      } else {
         g.drawString(text, x, y, 0);
      }

   }

   /**
    * Sets the paused flag, then asks the platform to open a URL through the connection cast to
    * MIDlet. Any exception is printed and swallowed, so the game continues.
    */
   private void openWebsite() {
      this.paused2 = true;

      try {
         ((MIDlet)this.connection).platformRequest("http://wap.portal.example");
      } catch (Exception ex) {
         Exception caught = ex;
         ex.printStackTrace();
      }

      this.paused2 = true;
   }

   private void resetScroll() {
      // Saves the current scene into hudIndex before switching currentScene2 to 100.
      this.hudIndex = this.currentScene2;
      this.currentScene2 = 100;
      updateKeys();
   }
}
