/*
 * Builds the inventory popups of the game canvas: an item action menu, a quantity picker, an
 * equipment grid, a shop and a weapon upgrade dialog. Each static show method gets a frame size
 * from getFrameX/getFrameY and centres an anonymous Panel on a 240 by 320 area. It then adds the
 * panel to the canvas and gives it focus; the panel reads keys through isPressed in onSelect and
 * draws itself in paintContent. Popups chain: the grid and the shop open the action menu or the
 * picker, and the picker reports back through its parent panel's onMessage. The static
 * dialogFrame, entries and equippedItems are read and changed by all of these dialogs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Resource directory prefixes, kept as non-final statics.
     */
    public static String strPath = "/str";
    public static String binPath = "/bin";
    public static String aPath = "/a";
    public static String sPath = "/s";
    public static String mapPath = "/map";
    public static String iPath = "/i";
    public static String tabinPath = "/tabin";
    public static String itbinPath = "/itbin";
    public static String fPath = "/f";
    public XConnection connection;
    public boolean running;
    public boolean paused2;
    public boolean dialogOpen2;
    public boolean inBattle;
    public boolean busy;
    public boolean ended;
    public static String lastMessage;

    public boolean initialized = false;
    public boolean dirty;
    public static Font smallFont;
    public static Font smallFont2;
    public static final int fontHeight;
    public static final int lineHeight;

    public boolean active;
    public static boolean battleActive;
    /**
     * The shop and the amount picker use this as the money balance: purchases are checked against
     * it and deducted from it, and the shop header prints it.
     */
    public static int dialogFrame;
    /**
     * The upgrade dialog reads slot 0 as the weapon slot: it must be non-null and below upgrade
     * level 7 before an upgrade is allowed.
     */
    public static Event[] equippedItems;
    /**
     * Indexed directly by item id, as the upgrade dialog does with ids 65 and 67 to read owned
     * counts and names.
     */
    public static Event[] entries;

    /**
     * Opens a vertical menu of actions for one item, or returns without showing anything when the
     * item is null. The action list depends on price and kind. onSelect dispatches by comparing
     * the label strings, so a new action needs both a label in these arrays and a matching equals
     * branch below.
     */
    public static void showItemActions(GameCanvas canvas, Event selectedItem) {
        int BoxX = getFrameX(0);
        int BoxY = getFrameY(0);
        final Event item;
        if ((item = selectedItem) == null) {
            return;
        }
        String[] actionNames = null;
        // items without a price cannot be dropped
        if (item.price == 0) {
            // Equipment offers equip or unequip depending on its equipped flag, and type 7 items
            // offer both use and equip; a non-zero price adds the discard action before the back
            // action.
            if (item.isEquipment()) {
                if (item.equipped) {
                    actionNames = new String[]{"卸下", "返回"};
                } else {
                    actionNames = new String[]{"装备", "返回"};
                }
            } else if (item.type == 7) {
                actionNames = new String[]{"使用", "装备", "返回"};
            }
        } else if (item.isEquipment()) {
            if (item.equipped) {
                actionNames = new String[]{"卸下", "丢弃", "返回"};
            } else {
                actionNames = new String[]{"装备", "丢弃", "返回"};
            }
        } else if (item.type == 7) {
            actionNames = new String[]{"使用", "装备", "丢弃", "返回"};
        } else {
            actionNames = new String[]{"丢弃", "返回"};
        }
        final String[] shownActions = actionNames;
        // Each row is the getFrameY(0) value plus 4 pixels, and the menu is centred on the total
        // height: a value of 20 with three actions gives rows of 24, a 72-pixel box and a top of
        // (320 - 72) >> 1 = 124.
        final int rowHeight = BoxY + 4;
        int boxHeight = rowHeight * shownActions.length;
        // Shift binds looser than subtraction, so 240 - BoxX >> 1 is (240 - BoxX) / 2, which
        // centres the box horizontally; every popup in this class uses the same formula.
        final Panel menu = new Panel(canvas, null, 240 - BoxX >> 1, 320 - boxHeight >> 1, 240, 320) {
            private final String[] actions;
            private final Event selected;
            private final GameCanvas owner;
            private final int rowSpacing;
            private final int menuX;

            {
                this.actions = shownActions;
                this.selected = item;
                this.owner = canvas;
                this.rowSpacing = rowHeight;
                this.menuX = BoxX;
            }

            // Key 4 and key 8 move the highlight up and down with wraparound, key 16 runs the
            // highlighted action, and key 64 closes the menu.
            public final void onSelect() {
                if (isPressed(4)) {
                    this.active--;
                    if (this.active < 0) {
                        // Moving up from the first row lands on the last, e.g. row 0 of three
                        // actions goes to row 2.
                        this.active = (short) (this.actions.length - 1);
                        return;
                    }
                } else if (isPressed(8)) {
                    this.active++;
                    if (this.active > this.actions.length - 1) {
                        this.active = 0;
                        return;
                    }
                } else if (isPressed(16)) {
                    // Dispatch compares the label text, so these literals must match the arrays
                    // built above exactly.
                    if (this.actions[this.active].equals("使用")) {
                        useRestorative(this.selected);
                        this.close();
                        return;
                    }
                    if (this.actions[this.active].equals("装备")) {
                        // Equipping is refused with a prompt when the player's level is below the
                        // item's required level; the menu stays open so another action can be
                        // chosen.
                        if (Actor.player.level < this.selected.requiredLevel) {
                            showConfirmDialog(this.game, "提示", "等级不足", -1, 2, false, null, null);
                            return;
                        }
                        equipItem(this.selected);
                        this.close();
                        return;
                    }
                    if (this.actions[this.active].equals("卸下")) {
                        unequipItem(this.selected);
                        this.close();
                        return;
                    }
                    if (this.actions[this.active].equals("丢弃")) {
                        // Discarding opens the amount picker in mode 0 with this menu as parent;
                        // once the picker removes the chosen quantity it also closes this menu.
                        showAmountPicker(this.owner, this, this.selected, 0, null);
                        // Sets the selection of the component now on top of the canvas back to 1.
                        getInstance().topComponent().active = 1;
                        return;
                    }
                    if (this.actions[this.active].equals("返回")) {
                        this.close();
                        return;
                    }
                } else if (isPressed(64)) {
                    this.close();
                }
            }

            public final void paintContent(Graphics graphics) {
                // The frame is reset to action 0 once, then switched per row: action 1 marks the
                // highlighted row and action 0 the others.
                this.frame.applyAction(0, false);
                this.frame.update();
                int color = graphics.getColor();
                // 16777215 is 0xFFFFFF, so labels are drawn in white; the caller's colour is saved
                // before and restored after the loop.
                graphics.setColor(16777215);

                for (int row = 0; row < this.actions.length; ++row) {
                    if (this.active == row) {
                        this.frame.applyAction(1, true);
                    } else {
                        this.frame.applyAction(0, true);
                    }

                    this.frame.paint(graphics, this.x + 0, this.y + row * this.rowSpacing, false, false);
                    // Each label sits half the frame width in from the box's left edge and 4
                    // pixels below the top of its row.
                    drawText(graphics, this.actions[row], this.x + this.menuX / 2, this.y + 4 + row * this.rowSpacing, 17);
                }

                graphics.setColor(color);
            }
        };
        canvas.addComponent(menu);
        canvas.setFocus(menu, false, true);
    }

    /**
     * Opens a quantity chooser whose mode picks the outcome: 0 discards, 1 buys using dialogFrame,
     * 2 sells for half price. The chosen amount is held in the panel's active field and starts at
     * 1.
     */
    public static void showAmountPicker(GameCanvas canvas, Panel parentPanel, Event item, int mode, String caption) {
        int BoxX = getFrameX(7);
        int BoxY = getFrameY(7);
        final Panel picker = new Panel(canvas, caption, 240 - BoxX >> 1, 320 - BoxY >> 1, 240, 320) {
            private final int pickMode;
            private final Event pickItem;
            private final GameCanvas pickCanvas;
            private final Panel pickParent;
            private final String pickTitle;

            {
                this.pickMode = mode;
                this.pickItem = item;
                this.pickCanvas = canvas;
                this.pickParent = parentPanel;
                this.pickTitle = caption;
            }

            public final void onSelect() {
                int maxAmount;
                if (isPressed(4)) {
                    // The upper bound depends on the mode: discarding and selling stop at the
                    // owned count, buying stops where the stock would reach 99, e.g. owning 30
                    // allows buying up to 69.
                    maxAmount = this.pickMode == 2 || this.pickMode == 0 ? (int) this.pickItem.count : 99 - this.pickItem.count;
                    if (this.active < maxAmount) {
                        this.active++;
                        return;
                    }
                } else if (isPressed(8)) {
                    // The amount never goes below 1.
                    if (this.active > 1) {
                        this.active--;
                        return;
                    }
                } else if (isPressed(48)) {
                    // Key mask 48 confirms; updateKeys is called first, before any follow-up
                    // dialog opens.
                    updateKeys();
                    if (this.pickMode == 1) {
                        // Buying costs price times amount: price 50 and amount 3 need at least 150
                        // in dialogFrame. Otherwise a prompt is shown and no stock changes, though
                        // the picker still closes below.
                        if (dialogFrame < this.pickItem.price * this.active) {
                            showConfirmDialog(this.pickCanvas, "提示", "金钱不足", -1, 1, false, null, null);
                        } else {
                            dialogFrame -= this.pickItem.price * this.active;
                            addItemStock(this.pickItem.id, this.active, false);
                            // The parent is told with result 0; the shop's onMessage is empty, so
                            // the shop stays open for further trades.
                            this.pickParent.onMessage(this.pickTitle, (short) 0);
                        }
                    } else if (this.pickMode == 2) {
                        // Selling pays half the total with integer division: price 15 and amount 3
                        // pay 45 / 2 = 22.
                        addGold(this.pickItem.price * this.active / 2);
                        removeItemStock(this.pickItem.id, this.active);
                        this.pickParent.onMessage(this.pickTitle, (short) 0);
                    } else if (this.pickMode == 0) {
                        removeItemStock(this.pickItem.id, this.active);
                        // The null check allows a discard to be started without a parent panel.
                        if (this.pickParent != null) {
                            this.pickParent.close();
                        }
                    }

                    // Every confirm path closes the picker, whether or not a purchase went
                    // through.
                    this.close();
                    return;
                } else if (isPressed(64)) {
                    this.close();
                }
            }

            public final void paintContent(Graphics graphics) {
                this.frame.applyAction(7, false);
                this.frame.update();
                int color = graphics.getColor();
                this.frame.paint(graphics, this.x + 0, this.y + 0, false, false);
                graphics.setColor(16777215);
                // The amount is always shown; mode 1 also shows the total cost and mode 2 the
                // half-price payout, using the same arithmetic as the confirm branch.
                GameCanvas.drawText(graphics, "" + this.active, this.x + 64, this.y + 40, 0);
                if (this.pickMode == 1) {
                    GameCanvas.drawText(graphics, "" + this.pickItem.price * this.active, this.x + 50, this.y + 66, 0);
                } else if (this.pickMode == 2) {
                    GameCanvas.drawText(graphics, "" + this.pickItem.price * this.active / 2, this.x + 50, this.y + 66, 0);
                }

                super.drawCancelButton(graphics);
                super.drawOkButton(graphics);
                graphics.setColor(color);
            }
        };
        // Starts at 1 so the first confirm acts on one unit.
        picker.active = 1;
        canvas.addComponent(picker);
        canvas.setFocus(picker, false, true);
    }

    /**
     * Shows the player's equipment in a scrollable grid of 20 rows by 5 columns, with 5 rows
     * visible and 20-pixel cells. Focus starts on the header buttons; confirming moves it into the
     * grid, and confirming a cell opens the item action menu for that item.
     */
    public static final void showEquipPicker(GameCanvas canvas) {
        int BoxX = getFrameX(5);
        int BoxY = getFrameY(5);
        final Actor cursor = new Actor().spawn(0, 15, 6, 0);
        final Panel panel = new Panel(canvas, null, 240 - BoxX >> 1, 320 - BoxY >> 1, 240, 320) {
            public int totalRows;
            public int columns;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorCol;
            public boolean buttonFocus;
            public Actor arrowIcon;
            private final GameCanvas owner;
            private final Actor cursorSprite;

            {
                this.owner = canvas;
                this.cursorSprite = cursor;
                this.totalRows = 20;
                this.columns = 5;
                this.cellSize = 20;
                this.visibleRows = 5;
                // While buttonFocus is true, keys drive the header buttons and the grid cursor is
                // hidden.
                this.buttonFocus = true;
                this.arrowIcon = new Actor().spawn(-1, 15, 25, 0);
            }

            public final void onSelect() {
                if (this.buttonFocus) {
                    // In header mode, keys 2 and 1 replace this panel with the skill or status
                    // menu, key 64 closes the top component, and key 48 moves focus into the grid
                    // and switches the arrow icon to action 26.
                    if (isPressed(2)) {
                        this.close();
                        showSkillMenu(this.owner);
                        return;
                    } else if (isPressed(1)) {
                        this.close();
                        showStatusMenu(this.owner);
                        return;
                    } else if (isPressed(64)) {
                        getInstance().topComponent().close();
                        updateKeys();
                        return;
                    } else if (isPressed(48)) {
                        this.arrowIcon.applyAction(26, true);
                        this.buttonFocus = false;
                        updateKeys();
                    }
                } else {
                    if (isPressed(64)) {
                        // Key 64 in grid mode does not close the panel; it hands focus back to the
                        // header and restores arrow action 25.
                        this.buttonFocus = !this.buttonFocus;
                        this.arrowIcon.applyAction(25, true);
                        updateKeys();
                        return;
                    }

                    if (isPressed(4)) {
                        this.cursorRow--;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(8)) {
                        this.cursorRow++;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(1)) {
                        // Column moves wrap within a row without scrolling: moving left from
                        // column 0 goes to column 4.
                        this.cursorCol--;
                        if (this.cursorCol < 0) {
                            this.cursorCol = (short) (this.columns - 1);
                        }

                        // active is the flat item index: first visible row index 2, cursor row 1
                        // and column 3 give (2 + 1) * 5 + 3 = 18.
                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else if (isPressed(2)) {
                        this.cursorCol++;
                        if (this.cursorCol > this.columns - 1) {
                            this.cursorCol = 0;
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else {
                        if (isPressed(48)) {
                            updateKeys();
                            // The list is fetched again on each confirm so the index matches the
                            // current equipment; a cursor past its end does nothing.
                            Event[] equipped = itemsEquipped(true);

                            if (this.active < equipped.length) {
                                showItemActions(this.owner, equipped[this.active]);
                                this.visible = true;
                            }
                            return;
                        }
                    }
                }
            }

            // Keeps cursorRow inside the visible window by moving index, the first visible row,
            // and wraps at both ends. With 20 rows and 5 visible, moving down from row 4 scrolls
            // index by one. Moving up from index 0, row 0 jumps to index 15, row 4, the last row,
            // and moving past row 19 returns to index 0, row 0. active is then recomputed from the
            // new position.
            private void scrollCursor() {
                // When fewer rows exist than fit, the window shrinks to the row count.
                int visibleCount = this.visibleRows < this.totalRows ? this.visibleRows : this.totalRows;
                if (this.cursorRow > visibleCount - 1) {
                    this.index++;
                    this.cursorRow = (byte) (visibleCount - 1);
                }

                if (this.cursorRow < 0) {
                    if (this.index > 0) {
                        this.cursorRow = 0;
                        this.index--;
                    } else {
                        this.index = (short) (this.totalRows - visibleCount);
                        this.cursorRow = (short) (visibleCount - 1);
                    }
                }

                if (this.index + this.cursorRow > this.totalRows - 1) {
                    this.index = 0;
                    this.cursorRow = 0;
                }

                this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
            }

            public final void paintContent(Graphics graphics) {
                // The list is rebuilt every frame, so changes made in the action menu show at
                // once; the detail area is drawn only when the cursor is on an occupied cell.
                Event[] equipped = itemsEquipped(true);
                Event item = this.active < equipped.length ? equipped[this.active] : null;
                this.frame.applyAction(5, false);
                int color = graphics.getColor();
                this.frame.update();
                this.frame.paint(graphics, this.x + 0, this.y + 0, false, false);
                this.cursorSprite.update();
                this.arrowIcon.update();
                this.arrowIcon.paint(graphics, this.x + 29, this.y + 0, false, false);
                graphics.setColor(16777215);
                drawItemGrid(graphics, equipped, this.x + 8, this.y + 25, this.visibleRows, this.totalRows, this.columns, this.cellSize, this.index);
                if (!this.buttonFocus) {
                    this.cursorSprite.paint(graphics, this.x + 8 + this.cursorCol * this.cellSize, this.y + 26 + this.cursorRow * this.cellSize, false, false);
                }

                if (item != null) {
                    // The name is centred with smallFont2 metrics: (getSpriteWidth() - text width)
                    // >> 1 from the panel's left edge.
                    graphics.drawString(item.name + "", this.x + (this.getSpriteWidth() - smallFont2.stringWidth(item.name) >> 1), this.y + 129, 0);
                    drawItemStats(graphics, item, this.x, this.y + 146);
                    // 16776960 is 0xFFFF00, so the level label is yellow and its value is drawn
                    // white below it.
                    graphics.setColor(16776960);
                    drawText(graphics, "需等级", this.x + 129, this.y + 81, 0);
                    graphics.setColor(16777215);
                    drawText(graphics, item.requiredLevel + "", this.x + 140, this.y + 101, 0);
                }

                super.drawOkButton(graphics);
                super.drawCloseButton(graphics);
                graphics.setColor(color);
            }
        };
        canvas.addComponent(panel);
        canvas.setFocus(panel, false, true);
    }

    /**
     * Draws six stats in a two-column table from left and top: yellow labels at x offsets 24 and
     * 95, white values at 62 and 134, rows 15 pixels apart. The colour is left white afterwards,
     * not restored.
     */
    public static void drawItemStats(Graphics graphics, Event item, int left, int top) {
        graphics.setColor(16776960);
        drawText(graphics, "攻击", left + 24, top, 0);
        drawText(graphics, "防御", left + 95, top, 0);
        graphics.setColor(16777215);
        drawText(graphics, item.attack + "", left + 62, top, 0);
        drawText(graphics, item.defense + "", left + 134, top, 0);
        graphics.setColor(16776960);
        drawText(graphics, "体力", left + 24, top + 15, 0);
        drawText(graphics, "暴击", left + 95, top + 15, 0);
        graphics.setColor(16777215);
        drawText(graphics, item.vitality + "", left + 62, top + 15, 0);
        drawText(graphics, item.critical + "", left + 134, top + 15, 0);
        graphics.setColor(16776960);
        drawText(graphics, "魔力", left + 24, top + 30, 0);
        drawText(graphics, "幸运", left + 95, top + 30, 0);
        graphics.setColor(16777215);
        drawText(graphics, item.magic + "", left + 62, top + 30, 0);
        drawText(graphics, item.luck + "", left + 134, top + 30, 0);
    }

    /**
     * Opens a shop grid of 11 rows by 7 columns with 3 rows visible. When buying is true, the list
     * comes from itemsFromSlots(kind, slotIds) and a selected item opens the picker in buy mode.
     * Otherwise the owned items are listed and a selected item opens the picker in sell mode.
     * target is notified when the shop closes.
     */
    public static final void showShopDialog(GameCanvas canvas, boolean buying, int kind, short[] slotIds, Object target, String caption) {
        int BoxX = getFrameX(12);
        int BoxY = getFrameY(12);
        final Actor cursor = new Actor().spawn(0, 15, 6, 0);
        final Panel shop = new Panel(canvas, caption, 240 - BoxX >> 1, 320 - BoxY >> 1, 240, 320) {
            public int totalRows;
            public int columns;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorCol;
            private final Object targetObj;
            private final String titleText;
            private final boolean slotsOnly;
            private final int slotKind;
            private final short[] slotArray;
            private final GameCanvas owner;
            private final Actor cursorSprite;
            private final int frameWidth;

            {
                this.targetObj = target;
                this.titleText = caption;
                this.slotsOnly = buying;
                this.slotKind = kind;
                this.slotArray = slotIds;
                this.owner = canvas;
                this.cursorSprite = cursor;
                this.frameWidth = BoxX;
                this.totalRows = 11;
                this.columns = 7;
                this.cellSize = 20;
                this.visibleRows = 3;
            }

            // Ignores the result-0 messages the amount picker sends after each trade.
            public final void onMessage(String message, short result) {
            }

            public final void onSelect() {
                // Key 64 closes the shop and resumes a non-null target: an Actor advances its
                // sequence, and anything else is cast to Panel and receives the caption and
                // current selection. target must therefore be null, an Actor or a Panel.
                if (isPressed(64)) {
                    this.close();
                    if (this.targetObj != null) {
                        if (this.targetObj instanceof Actor) {
                            ((Actor) this.targetObj).advanceSequence();
                        } else {
                            ((Panel) this.targetObj).onMessage(this.titleText, this.active);
                        }
                        return;
                    }
                } else {
                    if (isPressed(4)) {
                        this.cursorRow--;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(8)) {
                        this.cursorRow++;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(1)) {
                        this.cursorCol--;
                        if (this.cursorCol < 0) {
                            this.cursorCol = (short) (this.columns - 1);
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else if (isPressed(2)) {
                        this.cursorCol++;
                        if (this.cursorCol > this.columns - 1) {
                            this.cursorCol = 0;
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else {
                        if (isPressed(48)) {
                            updateKeys();
                            // Rebuilt from the same source paintContent uses, so active points at
                            // the item drawn under the cursor.
                            Event[] items = this.slotsOnly ? itemsFromSlots(this.slotKind, this.slotArray) : ownedItems();
                            if (this.active < items.length) {
                                if (this.slotsOnly) {
                                    showAmountPicker(this.owner, this, items[this.active], 1, null);
                                    return;
                                }

                                // Items priced 0 cannot be sold; a prompt is shown and no picker
                                // opens.
                                if (items[this.active].price == 0) {
                                    showConfirmDialog(this.owner, "提示", "无法出售", -1, 1, false, null, null);
                                    return;
                                }

                                showAmountPicker(this.owner, this, items[this.active], 2, null);
                            }
                            return;
                        }
                    }
                }
            }

            // Same windowed scrolling as the equipment grid; with 11 rows and 3 visible, moving up
            // from the top jumps to index 8, row 2, and moving past row 10 returns to the top.
            private void scrollCursor() {
                int visibleCount = this.visibleRows < this.totalRows ? this.visibleRows : this.totalRows;
                if (this.cursorRow > visibleCount - 1) {
                    this.index++;
                    this.cursorRow = (byte) (visibleCount - 1);
                }

                if (this.cursorRow < 0) {
                    if (this.index > 0) {
                        this.cursorRow = 0;
                        this.index--;
                    } else {
                        this.index = (short) (this.totalRows - visibleCount);
                        this.cursorRow = (short) (visibleCount - 1);
                    }
                }

                if (this.index + this.cursorRow > this.totalRows - 1) {
                    this.index = 0;
                    this.cursorRow = 0;
                }

                this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
            }

            public final void paintContent(Graphics graphics) {
                Event[] items = this.slotsOnly ? itemsFromSlots(this.slotKind, this.slotArray) : ownedItems();
                Event item = this.active < items.length ? items[this.active] : null;
                this.frame.applyAction(12, false);
                int color = graphics.getColor();
                this.frame.update();
                this.frame.paint(graphics, this.x + 0, this.y + 0, false, false);
                this.cursorSprite.update();
                graphics.setColor(16777215);
                drawItemGrid(graphics, items, this.x + 8, this.y + 26, this.visibleRows, this.totalRows, this.columns, this.cellSize, this.index);
                this.cursorSprite.paint(graphics, this.x + 8 + this.cursorCol * this.cellSize, this.y + 26 + this.cursorRow * this.cellSize, false, false);
                // The header shows the dialogFrame balance.
                drawInt(graphics, dialogFrame, this.x + 111, this.y + 6, 0);

                if (item != null) {
                    if (item.isEquipment()) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the name is centred on
                        // half the frame width.
                        graphics.drawString(item.name, this.x + this.frameWidth / 2, this.y + 97, 17);
                        // 16711680 is 0xFF0000, so the level label is red here, unlike the yellow
                        // one in the equipment panel.
                        graphics.setColor(16711680);
                        drawText(graphics, "需等级", this.x + 8, this.y + 162, 0);
                        graphics.setColor(16777215);
                        drawInt(graphics, item.requiredLevel, this.x + 45, this.y + 162, 0);
                        drawItemStats(graphics, item, this.x, this.y + 116);
                    } else {
                        graphics.drawString(item.name, this.x + this.frameWidth / 2, this.y + 97, 17);
                    }

                    // Buying shows the unit price; selling shows what the whole stack would fetch,
                    // price * count / 2, e.g. 7 units at 15 show 52.
                    if (this.slotsOnly) {
                        drawInt(graphics, item.price, this.x + 118, this.y + 162, 0);
                    } else {
                        drawInt(graphics, item.price * item.count / 2, this.x + 118, this.y + 162, 0);
                    }
                }

                super.drawOkButton(graphics);
                super.drawCancelButton(graphics);
                graphics.setColor(color);
            }
        };
        canvas.addComponent(shop);
        canvas.setFocus(shop, false, true);
    }

    /**
     * Opens a weapon upgrade dialog that lists itemsOfType(0, false) in an 8 by 7 grid with 4 rows
     * visible. An upgrade needs an item in equippedItems[0], an upgrade level below 7 and the
     * materials in itemIds and itemCounts. Confirming asks a yes/no question with this panel as
     * listener, and onMessage then applies the upgrade.
     */
    public static final void showUpgradeDialog(GameCanvas canvas, Object target, String caption) {
        int BoxX = getFrameX(18);
        int BoxY = getFrameY(18);
        final Actor cursor = new Actor().spawn(0, 15, 6, 0);
        // materials consumed by one upgrade: item ids and the count needed of each
        final int[] itemIds = new int[]{65, 67};
        final int[] itemCounts = new int[]{1, 4};
        final Panel upgradeDialog = new Panel(canvas, caption, 240 - BoxX >> 1, 320 - BoxY >> 1, 240, 320) {
            public int totalRows;
            public int columns;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorCol;
            public String[] description;
            private final int[] requiredIds;
            private final int[] requiredCounts;
            private final GameCanvas owner;
            private final Object targetObj;
            private final String titleText;
            private final Actor cursorSprite;
            private final int frameWidth;

            {
                this.requiredIds = itemIds;
                this.requiredCounts = itemCounts;
                this.owner = canvas;
                this.targetObj = target;
                this.titleText = caption;
                this.cursorSprite = cursor;
                this.frameWidth = BoxX;
                this.totalRows = 8;
                this.columns = 7;
                this.cellSize = 20;
                this.visibleRows = 4;
            }

            // Checks each material in order and stops at the first one that is missing or short.
            // Owned counts are read from entries by id: with required counts 1 and 4, owning only
            // three of the second material fails.
            private boolean hasEnoughMaterials() {
                boolean enough = true;
                for (int material = 0; material < this.requiredIds.length; ++material) {
                    if (!hasItemOfType(this.requiredIds[material])) {
                        enough = false;
                        break;
                    } else if (hasItemOfType(this.requiredIds[material]) && entries[this.requiredIds[material]].count < this.requiredCounts[material]) {
                        enough = false;
                        break;
                    }
                }

                return enough;
            }

            // Called back by the confirm dialog; only result 1 applies the upgrade. Every material
            // is consumed, then the entry at the selected grid index gains one upgradeLevel and
            // 100 attack.
            public final void onMessage(String message, short result) {
                if (result == 1) {
                    for (int material = 0; material < this.requiredIds.length; ++material) {
                        removeItemStock(this.requiredIds[material], this.requiredCounts[material]);
                    }

                    Event[] weapons;
                    (weapons = itemsOfType(0, false))[this.active].upgradeLevel++;
                    weapons[this.active].attack += 100;
                    showConfirmDialog(this.owner, "恭喜", "升级成功!", -1, 2, false, null, null);
                }
            }

            public final void onSelect() {
                if (isPressed(64)) {
                    this.close();
                    if (this.targetObj != null) {
                        if (this.targetObj instanceof Actor) {
                            ((Actor) this.targetObj).advanceSequence();
                        } else {
                            ((Panel) this.targetObj).onMessage(this.titleText, this.active);
                        }
                        return;
                    }
                } else {
                    if (isPressed(4)) {
                        this.cursorRow--;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(8)) {
                        this.cursorRow++;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(1)) {
                        this.cursorCol--;
                        if (this.cursorCol < 0) {
                            this.cursorCol = (short) (this.columns - 1);
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else if (isPressed(2)) {
                        this.cursorCol++;
                        if (this.cursorCol > this.columns - 1) {
                            this.cursorCol = 0;
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else {
                        if (isPressed(48)) {
                            updateKeys();
                            Event[] weapons = itemsOfType(0, false);
                            // A cursor past the end of the list does nothing; otherwise the checks
                            // run in order and the first failing one shows its prompt.
                            if (this.active < weapons.length) {
                                if (equippedItems[0] == null) {
                                    showConfirmDialog(this.owner, "提示", "没有武器!", -1, 2, false, null, null);
                                    return;
                                }

                                // Upgrade level 7 is the cap: at 7 or more a prompt is shown and
                                // materials are not checked.
                                if (equippedItems[0].upgradeLevel >= 7) {
                                    showConfirmDialog(this.owner, "提示", "已经是终级!", -1, 2, false, null, null);
                                    return;
                                }

                                if (this.hasEnoughMaterials()) {
                                    // Dialog type 0 with this panel passed as listener sends the
                                    // answer back through onMessage.
                                    showConfirmDialog(this.owner, "提示", "确定升级?", -1, 0, false, this, null);
                                } else {
                                    showConfirmDialog(this.owner, "提示", "请检查材料!", -1, 2, false, null, null);
                                }
                            }
                        }
                    }
                }
            }

            // Same windowed scrolling as the other grids; with 8 rows and 4 visible, moving up
            // from the top jumps to index 4, row 3.
            private void scrollCursor() {
                int visibleCount = this.visibleRows < this.totalRows ? this.visibleRows : this.totalRows;
                if (this.cursorRow > visibleCount - 1) {
                    this.index++;
                    this.cursorRow = (byte) (visibleCount - 1);
                }

                if (this.cursorRow < 0) {
                    if (this.index > 0) {
                        this.cursorRow = 0;
                        this.index--;
                    } else {
                        this.index = (short) (this.totalRows - visibleCount);
                        this.cursorRow = (short) (visibleCount - 1);
                    }
                }

                if (this.index + this.cursorRow > this.totalRows - 1) {
                    this.index = 0;
                    this.cursorRow = 0;
                }

                this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
            }

            public final void paintContent(Graphics graphics) {
                // Rebuilt every frame, so an upgraded attack shows without reopening the dialog.
                Event[] weapons = itemsOfType(0, false);
                Event item = this.active < weapons.length ? weapons[this.active] : null;
                this.frame.applyAction(18, false);
                int color = graphics.getColor();
                this.frame.update();
                this.frame.paint(graphics, this.x + 0, this.y + 0, false, false);
                this.cursorSprite.update();
                graphics.setColor(16777215);
                drawItemGrid(graphics, weapons, this.x + 8, this.y + 26, this.visibleRows, this.totalRows, this.columns, this.cellSize, this.index);
                this.cursorSprite.paint(graphics, this.x + 8 + this.cursorCol * this.cellSize, this.y + 26 + this.cursorRow * this.cellSize, false, false);
                if (item != null) {
                    graphics.drawString(item.name, this.x + this.frameWidth / 2, this.y + 110, 17);
                    // The description is built on the first draw with an item under the cursor and
                    // cached, so later frames reuse it. With material names A and B it is the
                    // fixed prefix followed by "AX1,BX4": every material but the last is followed
                    // by a comma.
                    if (this.description == null) {
                        StringBuffer text = new StringBuffer("将剑提高一个等级.需要");

                        for (int material = 0; material < this.requiredIds.length - 1; ++material) {
                            text.append(entries[this.requiredIds[material]].name + "X" + this.requiredCounts[material] + ",");
                        }

                        text.append(entries[this.requiredIds[this.requiredIds.length - 1]].name + "X" + this.requiredCounts[this.requiredIds.length - 1]);
                        // wrapText breaks the text to fit frameWidth - 10 pixels in smallFont2,
                        // and the lines are drawn lineHeight apart starting at y + 128.
                        this.description = wrapText(text.toString(), smallFont2, this.frameWidth - 10, '^');
                    }

                    for (int line = 0; line < this.description.length; ++line) {
                        graphics.drawString(this.description[line], this.x + 6, this.y + 128 + line * lineHeight, 0);
                    }
                }

                super.drawOkButton(graphics);
                super.drawCancelButton(graphics);
                graphics.setColor(color);
            }
        };
        canvas.addComponent(upgradeDialog);
        canvas.setFocus(upgradeDialog, false, true);
    }

}
