/*
 * Shows a stage result screen and returns to the game when the player confirms. The constructor
 * stores the star count, a pass flag and an Actor to notify. paintContent draws the star frame of
 * the panel sprite at the panel's corner and the yellow labels, then in white the pass status,
 * best combo, player HP and a close label. handleKeys reacts only to key code 64: it stores the
 * stars for the current stage, closes the panel, and then advances the Actor's sequence if one was
 * given.
 */
import javax.microedition.lcdui.Graphics;

public final class ResultPanel extends Panel
{
    public ResultPanel(GameCanvas game, String title, int x, int y, int width, int height, int  stars, Actor listener, boolean passed)
    {
        super(game, title, x, y, width, height);
        this.stars    = stars;
        this.callback = listener;
        this.passed   = passed;
    }

    public final void handleKeys()
    {
        if (GameCanvas.isPressed(64))
        {
            GameCanvas.updateKeys();
            // The stars are recorded before closing, and the callback runs only after the panel has
            // been removed.
            GameCanvas.stageStars[GameCanvas.stageIndex] = (short)stars;
            this.close();

            if (this.callback != null && this.callback instanceof Actor)
            {
                callback.advanceSequence();
            }
        }
    }

    public final void paintContent(Graphics graphics)
    {
        // The failure text is shown unless passed is true, in which case the other status string
        // replaces it.
        String status = "未达成!";
        int   currentColor = graphics.getColor();

        graphics.setColor(0xffffff);
        // One star uses sprite state 13, and each further star uses the next state.
        sprite.applyAction(13 + stars - 1, false);
        sprite.refreshFrame();
        sprite.drawAt(graphics, this.x + 0, this.y + 0, false, false);
        graphics.setColor(0xffff00);
        GameCanvas.drawText(graphics, "评价", x + 68, y + 14, 0);
        GameCanvas.drawText(graphics, "关卡清除", x + 12, y + 35, 0);
        GameCanvas.drawText(graphics, "最高连击", x + 10, y + 52, 0);
        GameCanvas.drawText(graphics, "剩余血量", x + 10, y + 69, 0);
        GameCanvas.drawText(graphics, "操作得分", x + 10, y + 69 + 17, 0);
        GameCanvas.drawText(graphics, "星级", x + 10, y + 95 + 17, 0);
        graphics.setColor(0xffffff);

        if (passed)
        {
            status = "达成!";
        }
        GameCanvas.drawText(graphics, status, x + 95, y + 36, 0);
        GameCanvas.drawInt(graphics, GameCanvas.maxCombo, x + 95, y + 54, 0);
        // Shows the shared player's current and maximum HP as current/maximum, for example 80/120.
        GameCanvas.drawText(graphics, Actor.player.hp + "/" + Actor.player.maxHp, x + 95, y + 72, 0);
        GameCanvas.drawText(graphics, "绝佳", x + 95, y + 72 + 18, 0);
        super.drawCloseButton(graphics);
        graphics.setColor(currentColor);
    }
    private final int   stars;
    private final Actor callback;
    private final boolean passed;
}
