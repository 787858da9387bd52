/*
 * Base class for dialog panels that sit on the game's component stack and draw over the play
 * screen. The constructor stores position and size as shorts and gives each panel an Actor spawned
 * from sprite set 15. Subclasses draw in paintContent and react in handleKeys and onMessage, which
 * do nothing here. paint draws the content only while the panel is visible and then resets the
 * clip to 240 by 340. The button helpers draw a two-character label in white and restore the
 * previous color, and close removes the panel and passes visibility or focus on.
 */
import javax.microedition.lcdui.Graphics;

public class Panel
{
    public Panel(GameCanvas game, String title, int  x, int  y, int  width, int  height)
    {
        this.x      = (short)x;
        this.y      = (short)y;
        this.width  = (short)width;
        this.height = (short)height;
        this.game   = game;

        this.initSprite();
    }

    /**
     * sprite has no initializer, so it is null when the constructor calls this and a new Actor is
     * spawned. The sprite set is loaded before spawn uses it.
     */
    private void initSprite()
    {
        GameCanvas.loadSpriteSet(15);

        if (sprite == null)
        {
            sprite = new Actor();
            sprite.spawn(0, 15, 0, 0);
        }
    }

    public final int getSpriteWidth()
    {
        // actionData holds five bytes per animation. Byte 1 of the current animation's record is
        // the width and byte 2 is the height, both read unsigned so values up to 255 stay
        // positive.
        return sprite.spriteData.actionData[1 + sprite.getAnimation() * 5] & 0xff;
    }

    public final int getSpriteHeight()
    {
        return sprite.spriteData.actionData[2 + sprite.getAnimation() * 5] & 0xff;
    }

    public final void drawOkButton(Graphics graphics)
    {
        // The buttons sit GameCanvas.baseline plus 4 pixels above the sprite's bottom edge, and
        // their position comes from the sprite's size, not from width and height.
        this.drawOkButtonAt(graphics, this.y + this.getSpriteHeight() - GameCanvas.baseline - 4);
    }

    public final void drawCancelButton(Graphics graphics)
    {
        this.drawCancelButtonAt(graphics, this.y + this.getSpriteHeight() - GameCanvas.baseline - 4);
    }

    public final void drawCloseButton(Graphics graphics)
    {
        this.drawCloseButtonAt(graphics, this.y + this.getSpriteHeight() - GameCanvas.baseline - 4);
    }

    public final void drawDiscardButton(Graphics graphics)
    {
        this.drawDiscardButtonAt(graphics, this.y + this.getSpriteHeight() - GameCanvas.baseline - 4);
    }

    public final void drawOkButtonAt(Graphics graphics, int buttonY)
    {
        int saved = graphics.getColor();

        graphics.setColor(0xffffff);
        GameCanvas.drawText(graphics, "确定", this.x + 4, buttonY, 0);
        graphics.setColor(saved);
    }

    public final void drawCancelButtonAt(Graphics graphics, int buttonY)
    {
        int saved = graphics.getColor();

        graphics.setColor(0xffffff);
        // Right-aligned: the label is placed two characters of charSpacing each, plus 3 pixels, in
        // from the sprite's right edge.
        GameCanvas.drawText(graphics, "取消", this.x + this.getSpriteWidth() - 3 - GameCanvas.charSpacing * 2, buttonY, 0);
        graphics.setColor(saved);
    }

    public final void drawCloseButtonAt(Graphics graphics, int buttonY)
    {
        int saved = graphics.getColor();

        graphics.setColor(0xffffff);
        GameCanvas.drawText(graphics, "关闭", this.x + this.getSpriteWidth() - 3 - GameCanvas.charSpacing * 2, buttonY, 0);
        graphics.setColor(saved);
    }

    public final void drawDiscardButtonAt(Graphics graphics, int buttonY)
    {
        int saved = graphics.getColor();

        graphics.setColor(0xffffff);
        GameCanvas.drawText(graphics, "放弃", this.x + this.getSpriteWidth() - 3 - GameCanvas.charSpacing * 2, buttonY, 0);
        graphics.setColor(saved);
    }

    public final void paint(Graphics graphics)
    {
        if (this.visible)
        {
            this.paintContent(graphics);
        }

        graphics.setClip(0, 0, 240, 340);
    }

    public void paintContent(Graphics graphics)
    {

    }

    public void handleKeys()
    {

    }

    public void onMessage(String message, short value)
    {

    }

    public final void close()
    {
        // Removal comes first, so componentCount and the top entry read below already leave this
        // panel out.
        game.removeComponent(this);

        // Reveal the panel below, or hand control back to the game
        if (game.componentCount > 0)
        {
            game.components[game.componentCount - 1].visible = true;
        }
        else
        {
            game.gameHasFocus = true;
        }
        GameCanvas.updateKeys();
    }
    /**
     * When false, paint skips paintContent but still resets the clip.
     */
    public boolean visible = true;

    public GameCanvas game;

    public Actor sprite;

    public short x;

    public short y;

    public short width;

    public short height;

    public short active;

    public short index;
}
