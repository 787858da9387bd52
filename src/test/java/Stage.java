import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test help for the stages: enters one the way stage select does, and fights its enemies by
 * placing the player beside them and pressing keys.
 */
final class Stage {
    static final int STAR = 42, POUND = 35;

    private Stage() {
    }

    /** From the palace: what stage select's confirm does for the given stage. */
    static void enter(int stage) {
        short map = ((short[]) Emulator.get("stageMapIds"))[stage];
        Emulator.set("enteringStage", Boolean.TRUE);
        Emulator.set("nextMapId", Short.valueOf(map));
        Emulator.set("nextStageIndex", Short.valueOf((short) stage));
        Emulator.set("entryFacing", Boolean.FALSE);
        Emulator.call("GameCanvas", "resetTransition");
        try {
            Object canvas = Emulator.canvas();
            Method enter = canvas.getClass().getMethod("enterScene", int.class, int.class, Object[].class);
            enter.invoke(canvas, 10, 7, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Emulator.waitForMap(map);
    }

    static int player(String field) {
        return Emulator.intField(Emulator.player(), field);
    }

    static void setPlayer(String field, int value) {
        try {
            Object p = Emulator.player();
            p.getClass().getField(field).setInt(p, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean alive(Object actor) {
        return actor != null && Emulator.intField(actor, "spawnId") > -1
                && (Emulator.intField(actor, "flags") & (64 | 4)) == 0;
    }

    /**
     * The nearest live enemy (sprite flag 4), or null. Spawned effects (types 2 and 3, such as
     * damage numbers) can carry an enemy's flag too; they stand 10 px lower, where a player put
     * beside one would be below the walkable band and could never move up or down again.
     */
    static Object nearestEnemy() {
        Object best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Object a : (Object[]) Emulator.get("actors")) {
            if (!alive(a) || a == Emulator.player() || Emulator.intField(a, "type") == 2
                    || Emulator.intField(a, "type") == 3
                    || (Emulator.intField(Emulator.field(a, "spriteData"), "flags") & 4) == 0) {
                continue;
            }
            int d = Math.abs(Emulator.intField(a, "posX") - player("posX"))
                    + Math.abs(Emulator.intField(a, "posY") - player("posY"));
            if (d < bestDistance) {
                bestDistance = d;
                best = a;
            }
        }
        return best;
    }

    static void tap(int key) {
        Emulator.display().keyPressed(key);
        Emulator.sleep(70);
        Emulator.display().keyReleased(key);
        Emulator.sleep(60);
    }

    /**
     * Out of striking range, puts the player beside the actor, on the side of the 480-wide stage
     * with more room (walking there loses to enemies that walk away or stand at an edge); true
     * once the player stands in range, facing it.
     */
    static boolean approach(Object actor) {
        int x = Emulator.intField(actor, "posX");
        int y = Emulator.intField(actor, "posY");
        int dx = x - player("posX");
        if (Math.abs(y - player("posY")) > 4 || Math.abs(dx) > 40 || Math.abs(dx) < 15) {
            setPlayer("posX", x > 240 ? x - 25 : x + 25);
            setPlayer("posY", y);
            setPlayer("baseY", y);
            Emulator.sleep(60);
            return false;
        }
        boolean facingLeft = (player("flags") & 1) != 0;
        if (facingLeft != (dx < 0)) {
            tap(dx < 0 ? Emulator.LEFT : Emulator.RIGHT);
        }
        return true;
    }

    /** One step onto the actor's ground point; true once the player stands on it. */
    static boolean walkOnto(Object actor) {
        int dx = Emulator.intField(actor, "posX") - player("posX");
        int dy = Emulator.intField(actor, "posY") - player("posY");
        if (Math.abs(dy) > 4) {
            tap(dy < 0 ? Emulator.UP : Emulator.DOWN);
        } else if (Math.abs(dx) > 6) {
            tap(dx > 0 ? Emulator.RIGHT : Emulator.LEFT);
        } else {
            return true;
        }
        return false;
    }

    /** Attacks the actor with fire until its hp falls; returns false if time runs out. */
    static boolean hit(Object enemy, long ms) {
        int hp = Emulator.intField(enemy, "hp");
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && alive(enemy)) {
            if (approach(enemy)) {
                tap(Emulator.FIRE);
                Emulator.sleep(150);
                if (Emulator.intField(enemy, "hp") < hp) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fights the actor until it dies; returns false if time runs out. */
    static boolean kill(Object enemy, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && alive(enemy)) {
            setPlayer("hp", player("maxHp"));
            hit(enemy, end - System.currentTimeMillis());
        }
        return !alive(enemy);
    }

    /** True when the actor's own render draws anything into a blank picture of the 480x320 map. */
    static boolean drawn(Object actor) {
        Image image = Image.createImage(480, 320);
        try {
            actor.getClass().getMethod("render", Graphics.class).invoke(actor, image.getGraphics());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        int[] rgb = new int[480 * 320];
        image.getRGB(rgb, 0, 480, 0, 0, 480, 320);
        for (int p : rgb) {
            if ((p & 0xffffff) != 0xffffff) {
                return true;
            }
        }
        return false;
    }
}
