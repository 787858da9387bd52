/*
 * Builds the modal panels of the menu layer: two save/load slots, a generic option list, a quest
 * dialog, a character status sheet and an item grid, plus a helper that totals equipment bonuses.
 * Each show method creates an anonymous Panel subclass, pushes it with addComponent and gives it
 * focus with setFocus. From then on, onSelect reacts to key state through isPressed, and
 * paintContent redraws from the shared static player fields. Results flow back either by writing
 * menuResults and advancing an Actor's sequence, or by calling onMessage on a parent Panel, so
 * nested dialogs chain through that callback.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game-wide player, save and battle state lives in static fields, so every anonymous panel below
 * reads and changes it directly without holding a reference.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Resource folder prefixes; they are not final, so they can be reassigned at run time.
	 */
	public static String strPath = "/str";
	public static String binPath = "/bin";
	public static String animPath = "/a";
	public static String spritePath = "/s";
	public static String mapPath = "/map";
	public static String imagePath = "/i";
	public static String itemBinPath = "/itbin";
	public static String framePath = "/f";
	public XConnection connection;
	public boolean running;
	public boolean paused;
	public boolean loadedFromSave;
	public boolean inBattle;
	public boolean busy;
	public boolean ended;
	public static String lastMessage;
	public boolean initialized = false;
	public boolean dirty;
	public static Font font;
	public static Font smallFont;
	public static final int fontHeight;
	/**
	 * Row pitch of wrapped text. The quest dialog divides its 100-pixel text area by it to find
	 * how many lines fit.
	 */
	public static final int lineHeight;
	public boolean fullscreen;
	public static boolean battleActive;
	public static boolean encounter;
	public static int tickCount;
	public static short[] battleMonsterIds;
	public String[] messages = new String[10];
	public static short currentSpawn;
	public static short currentMap;
	// Results of the selection menus, indexed by result slot
	public static final short[] menuResults;
	/**
	 * Per-slot save summaries indexed by slot 0 or 1 and filled by loadSaveInfo. The save menu
	 * treats a null time string as an empty slot.
	 */
	public static String[] lastSaveTimes;
	public static short[] saveLevels;
	/**
	 * Shown as whole minutes plus the remaining seconds, so the unit is seconds: 125 displays as 2
	 * minutes 5 seconds.
	 */
	public static long[] elapsedPlaytimes;
	public static boolean[] saveExists;
	/**
	 * Loading a save sets both entries to the current time.
	 */
	public static long[] timeMarks;
	/**
	 * Copied into currentMap and currentSpawn right after a save is loaded.
	 */
	public static short savedMap;
	public static short savedSpawn;
	public static int exp;
	public static int expToNext;
	public static int attack;
	public static int defense;
	public static short baseStrength;
	public static short baseAgility;
	public static short baseStamina;
	public static short baseMagic;
	public static short baseCrit;
	public static short baseLuck;
	/**
	 * Bonus attributes are raised in steps of 10 from the status panel; the sheet shows base plus
	 * bonus.
	 */
	public static short bonusStrength;
	public static short bonusAgility;
	public static short bonusStamina;
	public static short bonusMagic;
	public static short bonusCrit;
	public static short bonusLuck;
	public static short attributePoints;
	public static int gold;
	/**
	 * Slots may be null; sumEquipStats skips them.
	 */
	public static Event[] equippedItems;
	/**
	 * Item definition table indexed by item id. The quest dialog calls copy() on an entry before
	 * setting a count on it.
	 */
	public static Event[] entries;
	/**
	 * Both counters are reset to 0 whenever a quest is accepted or abandoned.
	 */
	public static int battleTurn;
	public static int battleRound;

	/**
	 * isSave decides whether confirm writes the selected slot or restores it. Both slot summaries
	 * are read first, so the painter shows current data.
	 */
	private static void showSaveMenu(GameCanvas game, boolean isSave) {
		loadSaveInfo(0);
		loadSaveInfo(1);

		Panel panel = new Panel(game, null, 0, 0, 240, 320) {
			public int counter;
			public int blinkTick;

			// The tip dialog opened after saving calls back with the tag tipSaveFinish. Only then
			// does the save screen close, so it stays open underneath the tip.
			public final void onMessage(String msg, short val) {

				if (msg != null && msg.equals("tipSaveFinish")) {
					close();
				}
			}

			public final void onSelect() {

				// Key code 4 selects the first slot and code 8 the second; with only two slots
				// there is no wrapping.
				if (GameCanvas.isPressed(4)) {
					index = 0;
				} else if (GameCanvas.isPressed(8)) {
					index = 1;
				}


				if (counter == 0) {


					if (isSave) {
						if (GameCanvas.isPressed(48)) {

							GameCanvas.updateKeys();
							GameCanvas.saveGame(index);
							// Passing this panel and the tag makes the tip report back to
							// onMessage above, which closes the save screen.
							GameCanvas.showConfirmDialog(canvas, "提示", "保存成功", -1, 1, false, this, "tipSaveFinish");
							return;
						} else if (GameCanvas.isPressed(64)) {
							// Backing out resets the selection to slot 0 before closing.
							index = 0;
							close();
							return;
						}
					} else if (GameCanvas.isPressed(48)) {

						GameCanvas.updateKeys();
						// Confirm on an empty slot does nothing and the screen stays open.
						if (GameCanvas.saveExists[index]) {
							// The flag is set before loadGame. The restored map and spawn then
							// become current, and both time marks restart at now before the scene
							// change.
							GameCanvas.getInstance().loadedFromSave = true;
							GameCanvas.loadGame(index);
							GameCanvas.currentMap = GameCanvas.savedMap;
							GameCanvas.currentSpawn = GameCanvas.savedSpawn;
							GameCanvas.timeMarks[0] = GameCanvas.timeMarks[1] = System.currentTimeMillis();

							GameCanvas current = GameCanvas.getInstance();
							current.enterScene(10, 7, (Object[])null);

							close();
							return;
						}
					} else if (GameCanvas.isPressed(64)) {
						index = 0;
						close();
						return;
					}
				}
			}

			public final void paintContent(Graphics g) {

				// Both slot boxes use frame 19. rowY1 ends 10 pixels above the screen middle (160)
				// and rowY2 starts 10 below it. A 60-pixel frame gives rows at 90 and 170.
				final int frameWidth = GameCanvas.getFrameX(19);
				final int frameHeight = GameCanvas.getFrameY(19);
				// Minus binds tighter than the shift, so this centres the box: width 240 with
				// frame 200 gives 20.
				final int offsetX = this.width - frameWidth >> 1;
				final int rowY1 = 160 - frameHeight - 10;
				final int rowY2 = 170;
				g.setColor(0);
				g.fillRect(this.x, this.y + 0, 240, 320);
				background.applyAction(19, false);
				// The colour is captured here and restored at the end, so callers painting
				// afterwards keep their colour.
				final int restoreColor = g.getColor();
				background.refreshFrame();
				background.drawAt(g, this.x + (this.width - frameWidth >> 1), this.y + rowY1, false, false);
				background.drawAt(g, this.x + (this.width - frameWidth >> 1), this.y + rowY2, false, false);
				g.setColor(16777215);
				GameCanvas.drawText(g, "游戏时间", this.x + offsetX + 0 + 48, this.y + rowY1 + 56, 0);
				GameCanvas.drawText(g, "游戏时间", this.x + offsetX + 48, this.y + rowY2 + 56, 0);
				GameCanvas.drawText(g, "选择存档 modder01 BT", this.x + 120, this.y + 2, 17);

				// Blink the frame around the selected slot
				if ((this.blinkTick++ % 2) == 0) {
					g.setColor(0);
				} else {
					g.setColor(16777215);
				}

				// Only the selected slot gets the blinking outline. blinkTick grows on every
				// paint, so the outline alternates between black and white on successive frames.
				if (index == 0) {
					g.drawRect(this.x + offsetX, this.y + rowY1, frameWidth, frameHeight);
				} else {
					g.drawRect(this.x + offsetX, this.y + rowY2, frameWidth, frameHeight);
				}

				g.setColor(16777215);


				// A null save time marks an empty slot, so only the frame and the label are drawn
				// there.
				if (GameCanvas.lastSaveTimes[0] != null) {
					GameCanvas.drawText(g, GameCanvas.lastSaveTimes[0], this.x + offsetX + 10, this.y + rowY1 + 4, 0);
					GameCanvas.drawText(g, "等级", this.x + offsetX + 60, this.y + rowY1 + 28, 0);
					GameCanvas.drawInt(g, GameCanvas.saveLevels[0], this.x + offsetX + 60 + 70, this.y + rowY1 + 28 + 2, 17);


					GameCanvas.drawText(g, String.valueOf(String.valueOf(GameCanvas.elapsedPlaytimes[0] / 60L)) + "分钟" + GameCanvas.elapsedPlaytimes[0] % 60L + "秒", this.x + offsetX + 130, this.y + rowY1 + 56, 17);
				}

				if (GameCanvas.lastSaveTimes[1] != null) {
					GameCanvas.drawText(g, GameCanvas.lastSaveTimes[1], this.x + offsetX + 10, this.y + rowY2 + 4, 0);
					GameCanvas.drawText(g, "等级", this.x + offsetX + 60, this.y + rowY2 + 28, 0);
					GameCanvas.drawInt(g, GameCanvas.saveLevels[1], this.x + offsetX + 60 + 70, this.y + rowY2 + 28 + 2, 17);


					// Same placement as slot 0: 60+70 is 130 and 28+28 is 56.
					GameCanvas.drawText(g, String.valueOf(String.valueOf(GameCanvas.elapsedPlaytimes[1] / 60L)) + "分钟" + GameCanvas.elapsedPlaytimes[1] % 60L + "秒", this.x + offsetX + 60 + 70, this.y + rowY2 + 28 + 28, 17);
				}

				GameCanvas.drawConfirmKey(g);
				GameCanvas.drawBackKey(g);
				g.setColor(restoreColor);
			}
		};
		game.addComponent(panel);
		game.setFocus(panel, false, true);
	}


	/**
	 * resultSlot picks the menuResults entry that receives the chosen index. target is either an
	 * Actor, whose sequence is advanced, or a Panel, whose onMessage receives the index.
	 */
	public static void showSelectMenu(GameCanvas game, String[] options, int resultSlot, Object target) {
		final int frameWidth = GameCanvas.getFrameX(0);
		final int frameHeight = GameCanvas.getFrameY(0);
		// Rows are 4 pixels taller than the frame, and the block is centred vertically. Three
		// options with a 24-pixel frame give 28-pixel rows, 84 pixels in total, and a top of
		// (320-84)>>1 = 118.
		final int rowHeight = frameHeight + 4;
		final int totalHeight = rowHeight * options.length;
		Panel panel = new Panel(game, null, 240 - frameWidth >> 1, 320 - totalHeight >> 1, 240, 320) {

			public final void onSelect() {

				// Code 4 steps back and code 8 steps forward, wrapping between the first and last
				// option.
				if (GameCanvas.isPressed(4)) {
					--this.index;
					if (this.index == -1) {
						this.index = (short)(byte)(options.length - 1);
						return;
					}
				} else if (GameCanvas.isPressed(8)) {
					++this.index;
					if (this.index == options.length) {
						this.index = 0;
						return;
					}
				} else if (GameCanvas.isPressed(48)) {
					// Confirm closes the top component, which is this list while it has focus,
					// before reporting.
					GameCanvas.getInstance().topComponent().close();

					if (target != null) {
						// The index is stored before the callback runs, so the Actor's sequence
						// can read it from menuResults.
						GameCanvas.menuResults[resultSlot] = this.index;
						if (target != null) {
							if (target instanceof Actor) {
								((Actor)target).advanceSequence();
								return;
							}
							((Panel)target).onMessage(null, this.index);
							return;
						}
					}
				} else if (GameCanvas.isPressed(64)) {
					this.close();
					if (target != null) {
						if (target instanceof Actor) {
							// When backing out, an Actor target receives the last option's index,
							// so the last entry acts as the cancel choice. A Panel target receives
							// the current index instead.
							GameCanvas.menuResults[resultSlot] = (short)(options.length - 1);
							((Actor)target).advanceSequence();
							return;
						}
						((Panel)target).onMessage(null, this.index);
					}
				}
			}

			public final void paintContent(Graphics g) {
				background.applyAction(0, false);
				background.refreshFrame();
				final int prevColor = g.getColor();
				g.setColor(16777215);
				for (int i = 0; i < options.length; ++i) {

					// The selected row is drawn with frame action 1 and the others with action 0.
					// Text uses anchor 17 (horizontal centre, top) at the frame's middle.
					if (this.index == i) {
						background.applyAction(1, true);
					} else {
						background.applyAction(0, true);
					}
					background.drawAt(g, this.x + 0, this.y + i * rowHeight, false, false);
					GameCanvas.drawText(g, options[i], this.x + frameWidth / 2, this.y + 4 + i * rowHeight, 17);
				}
				g.setColor(prevColor);
			}
		};
		game.addComponent(panel);
		game.setFocus(panel, false, false);
	}

	/**
	 * mode 0 offers to accept the quest, mode 1 completes it, and mode 2 shows an accepted quest
	 * that can be abandoned unless its stepIndex is 2. The outcome goes to callback: an Actor gets
	 * advanceSequence, and a Panel gets onMessage with tag and this panel's index.
	 */
	public static void showQuestDialog(GameCanvas game, String defaultTitle, PlayerData data, int mode, int imageIndex, String title, String[] texts, int slotIndex, Object callback, String tag) {

		final int frameWidth = GameCanvas.getFrameX(11);
		final int frameHeight = GameCanvas.getFrameY(11);
		Panel panel = new Panel(game, null, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320) {

			public int counter;
			public int scrollOffset;

			// Called back by the dialogs this panel opens. In mode 2, a value of 1 from the
			// abandon confirmation drops the quest and resets the battle counters and the caller's
			// index, then notifies the callback and closes. Other modes only forward the outcome.
			public final void onMessage(String msg, short val) {

				if (mode == 2) {
					if (val == 1 && data.stepIndex != 2) {
						GameCanvas.abandonQuest(data);
						GameCanvas.battleTurn = 0;
						GameCanvas.battleRound = 0;
						((Panel)callback).index = 0;
					}
					if (callback != null) {
						if (callback instanceof Actor) {
							((Actor)callback).advanceSequence();
						} else {
							((Panel)callback).onMessage(tag, this.index);
						}
					}
					close();
					return;
				}
				if (callback != null) {
					if (callback instanceof Actor) {
						((Actor)callback).advanceSequence();
					} else {
						((Panel)callback).onMessage(tag, this.index);
					}
				}
			}

			public final void onSelect() {

				if (GameCanvas.isPressed(48)) {

					GameCanvas.updateKeys();


					if (mode == 0) {
						close();
						// The index is set to 1 after closing; it is what onMessage forwards to
						// the callback once the accept tip reports back.
						this.index = 1;
						GameCanvas.showConfirmDialog(game, "提示", "接受成功", -1, 1, false, this, null);


						GameCanvas.acceptQuest(data);
						GameCanvas.battleTurn = 0;
						GameCanvas.battleRound = 0;
						((Panel)callback).index = 0;

					} else if (mode == 1) {

						// The slot's event fires before completeQuest hands out the reward.
						GameCanvas.triggerEvent(slotIndex);

						close();

						// completeQuest returns a skill index or -1. When texts holds an entry for
						// it, the paged text shows first and reports back later; otherwise the
						// callback is notified at once.
						int skillIndex = GameCanvas.completeQuest(data);
						if (skillIndex != -1) {

							if (texts != null && texts[skillIndex] != null) {

								GameCanvas.showPagedText(GameCanvas.getInstance(), title, texts[skillIndex], imageIndex, false, this, null);
								return;
							}
							this.onMessage(tag, this.index);
							return;
						}
						this.onMessage(tag, this.index);
						return;
					} else {

						close();
						this.onMessage(tag, this.index);
					}
				} else if (GameCanvas.isPressed(64)) {

					GameCanvas.updateKeys();
					// Backing out in mode 0 closes without notifying the callback. In mode 2 it
					// asks for confirmation, whose answer arrives in onMessage. In mode 1 it is
					// ignored.
					if (mode == 0) {
						close();
						return;
					}
					if (mode == 2 && data.stepIndex != 2) {
						GameCanvas.showConfirmDialog(game, "提示", "确定放弃?", -1, 0, false, this, null);
					}
				}
			}

			public final void paintContent(Graphics g) {
				background.applyAction(11, false);

				background.refreshFrame();
				background.refreshFrame();
				background.drawAt(g, this.x + 0, this.y + 0, false, false);
				int prevColor45 = g.getColor();
				g.setColor(16776960);
				GameCanvas.drawText(g, "任务说明", this.x + 0 + 10, this.y + 0 + 28, 0);
				GameCanvas.drawText(g, "任务奖励", this.x + 0 + 10, this.y + 0 + 143, 0);
				g.setColor(16777215);
				g.drawString(defaultTitle, this.x + 0 + frameWidth / 2, this.y + 0 + 3, 17);

				// The reward list is rebuilt on every paint. '^' is the line break that wrapText
				// splits on.
				String rewardText = "";
				for (int i = 0; i < data.items.length; ++i) {

					if (data.items[i] >= 0) {
						final Event equipDef = GameCanvas.entries[data.items[i]].copy();
						equipDef.count = data.counts[i];
						rewardText = String.valueOf(rewardText) + "  " + equipDef.name + "^";
						if (equipDef.isEquipment()) {
							rewardText = String.valueOf(rewardText) + "攻击:" + equipDef.attack + "    防御:" + equipDef.defense + "^";
							rewardText = String.valueOf(rewardText) + "体力:" + equipDef.stamina + "    暴击:" + equipDef.crit + "^";
							rewardText = String.valueOf(rewardText) + "魔力:" + equipDef.magic + "    幸运:" + equipDef.luck + "^";
						}
					}
				}
				// The reward header is added only when at least one item id is 0 or more.
				if (rewardText.length() > 0) {
					rewardText = "^任务奖励:^" + rewardText;
				}
				final String[] lines = GameCanvas.wrapText(String.valueOf(data.info) + rewardText, GameCanvas.smallFont, frameWidth - 10, '^');
				// With a line height of 16 this gives 6 visible lines and a 96-pixel clip.
				final int visibleLines = 100 / GameCanvas.lineHeight;
				final int clipHeight = visibleLines * GameCanvas.lineHeight;
				g.setClip(this.x + 6, this.y + 44, this.width, clipHeight);

				// Scroll the description by one line every 40 frames, wrapping back to the top
				if (counter >= 40 && lines.length - scrollOffset > visibleLines) {
					++scrollOffset;
					counter = 0;
				} else if (counter >= 40 && scrollOffset + visibleLines >= lines.length) {
					scrollOffset = 0;
					counter = 0;
				}
				g.setColor(16777215);
				for (int i = 0; i < lines.length; ++i) {

					// Each line moves up by one line height per scroll step; the clip hides rows
					// outside the text window.
					final int lineY = 44 + i * GameCanvas.lineHeight - scrollOffset * GameCanvas.lineHeight;
					g.drawString(lines[i], this.x + 10, this.y + lineY, 0);
				}
				++counter;
				// The clip is reset to the full screen so the time limit, icons and buttons are
				// not cut off.
				g.setClip(0, 0, 240, 320);

				GameCanvas.drawInt(g, data.timeLimit, this.x + 0 + 136, this.y + 0 + 164, 0);
				for (int i = 0; i < data.items.length; ++i) {

					if (data.items[i] >= 0) {
						Event equipDefx = GameCanvas.entries[data.items[i]].copy();
						equipDefx.count = data.counts[i];
						// Reward icons are placed 20 pixels apart, starting at x+12.
						GameCanvas.drawItemSlot(g, equipDefx, this.x + 12 + 20 * i, this.y + 160, false, true);
					}
				}
				g.setColor(prevColor45);


				// Accept mode shows OK and Cancel. An accepted quest shows OK plus Discard while
				// stepIndex is not 2. Completion shows only OK.
				if (mode == 0) {

					drawOkButton(g);
					drawCancelButton(g);
				} else if (mode == 2) {
					drawOkButton(g);
					if (data.stepIndex != 2) {
						drawDiscardButton(g);
					}
				} else {
					drawOkButton(g);
				}
			}
		};
		game.addComponent(panel);
		game.setFocus(panel, false, true);
	}

	/**
	 * Starts in a tab mode where key codes 2 and 1 switch to the equipment and task screens and
	 * back closes the panel. Confirm enters an edit mode, where a cursor picks one of five
	 * attributes to raise.
	 */
	public static void showStatusPanel(GameCanvas game) {

		final int frameWidth = GameCanvas.getFrameX(3);
		final int frameHeight = GameCanvas.getFrameY(3);
		// Drawn beside the chosen attribute row, and only while edit mode is active.
		final Actor cursorActor = new Actor().spawn(0, 15, 4, 0);

		Panel panel = new Panel(game, null, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320) {


			public boolean menuActive;


			public Actor selector;

			{
				menuActive = true;
				// The selector plays action 25 in tab mode and action 26 in edit mode.
				selector = new Actor().spawn(-1, 15, 25, 0);
			}

			public final void onSelect() {


				// Every tab-mode path returns, so edit-mode keys are never handled on the same
				// call.
				if (menuActive) {


					if (GameCanvas.isPressed(2)) {


						close();
						GameCanvas.showEquipPicker(game);
						return;

					}
					if (GameCanvas.isPressed(1)) {

						close();
						GameCanvas.showTaskDialog(game, -1, null, null, -1, null, null, false);
						return;

					}
					if (GameCanvas.isPressed(64)) {


						GameCanvas.getInstance().topComponent().close();
						return;

					}
					if (GameCanvas.isPressed(48)) {


						selector.applyAction(26, true);
						menuActive = false;
						GameCanvas.updateKeys();

					}
					return;

				}
				if (GameCanvas.isPressed(64)) {


					if (!menuActive) {

						menuActive = true;
						selector.applyAction(25, true);
						GameCanvas.updateKeys();

						return;

					}
				} else if (GameCanvas.isPressed(4)) {


					// The cursor wraps over five rows: strength, agility, stamina, magic and crit.
					--index;

					if (index < 0) {
						index = 4;

						return;

					}
				} else if (GameCanvas.isPressed(8)) {


					++index;

					if (index > 4) {
						index = 0;

						return;

					}
				} else if (GameCanvas.isPressed(48)) {

					// Spending needs at least one attribute point. The chosen row's bonus grows by
					// 10, then recalcStats refreshes the derived values.
					if (GameCanvas.attributePoints > 0) {


						GameCanvas.updateKeys();
						GameCanvas.attributePoints -= 0;


						switch (index) {
							case 0 -> GameCanvas.bonusStrength += 10;
							case 1 -> GameCanvas.bonusAgility += 10;
							case 2 -> GameCanvas.bonusStamina += 10;
							case 3 -> GameCanvas.bonusMagic += 10;
							case 4 -> GameCanvas.bonusCrit += 10;
							case 5 -> GameCanvas.bonusLuck += 10;
						}


						GameCanvas.recalcStats();

					}
				}
			}

			public final void paintContent(Graphics g) {


				selector.refreshFrame();
				background.applyAction(3, false);
				background.refreshFrame();
				cursorActor.refreshFrame();
				background.drawAt(g, this.x + 0, this.y + 0, false, false);
				selector.drawAt(g, this.x + 0, this.y + 0, false, false);
				final int prevColor = g.getColor();


				drawStat(g, "等级:", 16776960, 16777215, Actor.player.level, 70, 34, 23);
				drawStat(g, "生命:", 65280, 16777215, new StringBuffer().append(Actor.player.hp).append("/").append(Actor.player.maxHp).toString(), 70, 30, 43);
				drawStat(g, "魔法:", 16776960, 16777215, new StringBuffer().append(Actor.player.mp).append("/").append(Actor.player.maxMp).toString(), 70, 30, 63);
				drawStat(g, "经验:", 65280, 16777215, new StringBuffer().append(GameCanvas.exp).append("/").append(GameCanvas.expToNext).toString(), 70, 30, 83);
				drawStat(g, "属性点:", 16776960, 16777215, GameCanvas.attributePoints, 94, 44, 103);
				drawStat(g, "攻击", 16776960, 16777215, GameCanvas.attack, 94, 30, 121);
				drawStat(g, "防御", 16776960, 16777215, GameCanvas.defense, 94, 30, 138);

				// The crit total is stored in tenths of a percent and integer division truncates,
				// so 155 displays as 15%.
				int critValue = 100 * (GameCanvas.baseCrit + GameCanvas.bonusCrit + GameCanvas.sumEquipStats()[4]) / 1000;
				drawStat(g, "暴率", (int)16776960, (int)16777215, new StringBuffer().append(critValue).append("%").toString(), (int)94, 30, 155);
				int luckValue = 100 * (GameCanvas.baseLuck + GameCanvas.bonusLuck + GameCanvas.sumEquipStats()[5]) / 1000;
				drawStat(g, "幸运", (int)16776960, (int)16777215, new StringBuffer().append(luckValue).append("%").toString(), (int)94, 30, 172);

				// The left column shows base plus bonus only; equipment bonuses are not included
				// here.
				drawStat(g, "力量", (int)16776960, (int)16777215, GameCanvas.baseStrength + GameCanvas.bonusStrength, (int)12, 30, 100);
				drawStat(g, "敏捷", (int)16776960, (int)16777215, GameCanvas.baseAgility + GameCanvas.bonusAgility, (int)12, 30, 118);
				drawStat(g, "体力", (int)16776960, (int)16777215, GameCanvas.baseStamina + GameCanvas.bonusStamina, (int)12, 30, 136);
				drawStat(g, "魔力", (int)16776960, (int)16777215, GameCanvas.baseMagic + GameCanvas.bonusMagic, (int)12, 30, 154);
				drawStat(g, "暴击", (int)16776960, (int)16777215, GameCanvas.baseCrit + GameCanvas.bonusCrit, (int)12, 30, 172);



				if (!menuActive) {
					// The cursor y is 98 + 18×index, matching the rows at 100, 118, 136, 154 and
					// 172.
					cursorActor.drawAt(g, this.x + 69, this.y + 98 + index * 18, false, false);
				}
				g.setColor(prevColor);
				drawOkButton(g);
				drawCloseButton(g);
			}


			private void drawStat(Graphics g, String label, int labelColor, int valueColor, int value, int colX, int valueDx, int rowY) {
				drawStat(g, label, labelColor, valueColor, String.valueOf(value), colX, valueDx, rowY);
			}


			// The label is drawn at colX and the value valueDx pixels to its right, each in its
			// own colour.
			private void drawStat(Graphics g, String label, int labelColor, int valueColor, String valueText, int colX, int valueDx, int rowY) {
				g.setColor(labelColor);
				GameCanvas.drawText(g, label, this.x + colX, this.y + rowY, 0);
				g.setColor(valueColor);
				GameCanvas.drawText(g, valueText, this.x + colX + valueDx, this.y + rowY, 0);
			}


		};

		game.addComponent(panel);
		game.setFocus(panel, false, true);
	}

	/**
	 * Returns totals in a fixed order: attack, defense, stamina, magic, crit, luck. The status
	 * panel reads index 4 for crit and index 5 for luck. An array that is empty or all null yields
	 * six zeros.
	 */
	public static int[] sumEquipStats() {

		int attackBonus = 0;
		int defenseBonus = 0;
		int strengthBonus = 0;
		int magicBonus = 0;
		int critBonus = 0;
		int luckBonus = 0;
		for (int i = 0; i < GameCanvas.equippedItems.length; ++i) {
			if (GameCanvas.equippedItems[i] != null) {
				attackBonus += GameCanvas.equippedItems[i].attack;
				defenseBonus += GameCanvas.equippedItems[i].defense;
				strengthBonus += GameCanvas.equippedItems[i].stamina;
				magicBonus += GameCanvas.equippedItems[i].magic;
				critBonus += GameCanvas.equippedItems[i].crit;
				luckBonus += GameCanvas.equippedItems[i].luck;
			}
		}
		return new int[] {
			attackBonus, defenseBonus, strengthBonus, magicBonus, critBonus, luckBonus
		};
	}



	/**
	 * The item grid shows gold, plus the selected item's sell value and text. Like the status
	 * panel, it has a tab mode and a grid mode, switched by confirm and back.
	 */
	public static final void showInventoryPanel(GameCanvas game) {

		final int frameWidth = GameCanvas.getFrameX(2);
		final int frameHeight = GameCanvas.getFrameY(2);
		final Actor cursorActor = new Actor().spawn(0, 15, 6, 0);

		Panel panel = new Panel(game, null, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320) {
			// The grid has 20 rows of 5 columns with 20-pixel cells, 5 rows visible at a time.
			// index is (topRow+cursorRow)×colCount+cursorCol, so topRow 2, cursorRow 1 and
			// cursorCol 3 give 18.
			public int rowTotal;
			public int colCount;
			public int rowSpacing;
			public int visibleRows;
			public int cursorRow;
			public int cursorCol;
			public boolean inList;
			public Actor selector;

			{
				rowTotal = 20;
				colCount = 5;
				rowSpacing = 20;
				visibleRows = 5;
				inList = true;
				selector = new Actor().spawn(-1, 15, 25, 0);
			}

			public final void onSelect() {

				if (inList) {

					// Here code 2 opens the task screen and code 1 the equipment screen, the
					// reverse of the status panel.
					if (GameCanvas.isPressed(2)) {
						close();
						GameCanvas.showTaskDialog(game, -1, null, null, -1, null, null, false);
						return;
					}
					if (GameCanvas.isPressed(1)) {
						close();
						GameCanvas.showEquipPicker(game);
						return;
					}
					if (GameCanvas.isPressed(64)) {
						GameCanvas.getInstance().topComponent().close();
						return;
					}
					if (GameCanvas.isPressed(48)) {

						selector.applyAction(26, true);
						inList = false;
						GameCanvas.updateKeys();

					}
					return;

				}
				if (GameCanvas.isPressed(64)) {


					// Back is only handled here in grid mode, where inList is false, so the flip
					// returns to tab mode.
					inList = !inList;
					selector.applyAction(25, true);
					GameCanvas.updateKeys();

					return;

				}
				if (GameCanvas.isPressed(4)) {

					--cursorRow;
					this.clampScroll();

					return;

				}
				if (GameCanvas.isPressed(8)) {


					++cursorRow;
					this.clampScroll();

					return;

				}
				// The column wraps inside the row, and index is recomputed so paint and confirm
				// see the new cell.
				if (GameCanvas.isPressed(1)) {


					--cursorCol;
					if (cursorCol < 0) {
						cursorCol = (short)(colCount - 1);
					}


					index = (short)((topRow + cursorRow) * colCount + cursorCol);

					return;

				}
				if (GameCanvas.isPressed(2)) {


					++cursorCol;
					if (cursorCol > colCount - 1) {
						cursorCol = 0;
					}


					index = (short)((topRow + cursorRow) * colCount + cursorCol);

					return;

				}
				if (GameCanvas.isPressed(48)) {


					GameCanvas.updateKeys();
					// Empty cells past the end of the item list are ignored.
					if (index < GameCanvas.itemsEquipped(false).length) {
						GameCanvas.showItemActions(game, GameCanvas.itemsEquipped(false)[index]);
					}
				}
			}

			// Keeps the cursor row inside the visible rows, scrolling the grid and wrapping at either end
			private void clampScroll() {


				// The smaller of the visible and total row counts.
				final int effectiveRows = visibleRows < rowTotal ? visibleRows : rowTotal;
				// Moving below the last visible row scrolls the grid down by one.
				if (cursorRow > effectiveRows - 1) {
					++topRow;
					cursorRow = (byte)(effectiveRows - 1);
				}
				if (cursorRow < 0) {

					// Moving above the top scrolls up; at the very top it wraps to the bottom,
					// with topRow 15 and cursorRow 4 for a 20-row grid.
					if (topRow > 0) {
						cursorRow = 0;
						--topRow;
					} else {
						topRow = (short)(rowTotal - effectiveRows);
						cursorRow = (short)(effectiveRows - 1);
					}
				}
				// Scrolling past the last row wraps to the top. From topRow 15, cursorRow 4, one
				// step down gives 16+4 = 20, which exceeds 19 and resets both to 0.
				if (topRow + cursorRow > rowTotal - 1) {
					topRow = 0;
					cursorRow = 0;
				}
				index = (short)((topRow + cursorRow) * colCount + cursorCol);
			}

			public final void paintContent(Graphics g) {

				Event[] items = GameCanvas.itemsEquipped(false);
				background.applyAction(2, false);
				final int prevColor = g.getColor();
				background.refreshFrame();
				background.drawAt(g, this.x + 0, this.y + 0, false, false);
				cursorActor.refreshFrame();
				g.setColor(16777215);
				selector.refreshFrame();
				selector.drawAt(g, this.x + 58, this.y + 0, false, false);


				GameCanvas.drawInt(g, GameCanvas.gold, this.x + 0 + 128, this.y + 0 + 102, 0);
				GameCanvas.drawItemGrid(g, items, this.x + 0 + 8, this.y + 0 + 25, visibleRows, rowTotal, colCount, rowSpacing, topRow);
				if (!inList) {

					// The cursor sits on the selected cell, one pixel lower than the grid origin.
					cursorActor.drawAt(g, this.x + 0 + 8 + cursorCol * rowSpacing, this.y + 0 + 26 + cursorRow * rowSpacing, false, false);
				}


				// The bounds check guards the item reads below when the cursor is on an empty
				// cell.
				if (index < items.length) {

					// Sell value is half of price times count: price 30 with count 3 shows 45.
					GameCanvas.drawInt(g, items[index].price * items[index].count / 2, this.x + 0 + 116, this.y + 0 + 178, 0);


					// The name stands in when the description is null or empty. The text is
					// centred using its small-font width.
					String displayText = items[index].description != null && !items[index].description.equals("") ? items[index].description : items[index].name;
					GameCanvas.drawScrollingText(g, displayText, this.x + 0 + (frameWidth - GameCanvas.smallFont.stringWidth(displayText) >> 1), this.y + 0 + 130, frameWidth);
				}


				drawOkButton(g);
				drawCloseButton(g);
				g.setColor(prevColor);
			}
		};


		game.addComponent(panel);
		game.setFocus(panel, false, true);
	}

}
