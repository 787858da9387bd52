import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the XConnection MIDlet inside MicroEmulator, as a user's run does, so that the game's
 * classes come from MicroEmulator's own class loader and find their resource files. The game's
 * classes seen from here are other copies, so its state is read by reflection on the MIDlet's.
 * Each test class gets a JVM of its own (see pom.xml), since a MIDlet starts once per JVM.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet and waits until its canvas runs the given scene. */
    static void start(int scene) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"XConnection"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor("the canvas", new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != null && display() != null && display().getCurrent() != null;
            }
        });
        waitForScene(scene);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The game's class of the given name, as MicroEmulator loaded it. */
    static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object canvas() {
        return get("XConnection", "canvas");
    }

    /** A field of GameCanvas: static, or of the running canvas. */
    static Object get(String field) {
        return get("GameCanvas", field);
    }

    static Object get(String className, String field) {
        try {
            Field f = findField(gameClass(className), field);
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : instance(className));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String field, Object value) {
        try {
            Field f = findField(gameClass("GameCanvas"), field);
            f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    static boolean getBoolean(String field) {
        return ((Boolean) get(field)).booleanValue();
    }

    /** Calls a static method of the game's class with int, boolean or object arguments. */
    static Object call(String className, String method, Object... args) {
        for (Method m : gameClass(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** Calls a public method with no arguments on one of the game's objects. */
    static Object invoke(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the MIDlet, answers the sound prompt with the given key and waits for the menu. */
    static void startAtMainMenu(int soundKey) {
        start(102);
        waitFor("the sound prompt", new Check() {
            public boolean ok() {
                return ((Integer) invoke(get("introActor"), "getAnimation")).intValue() == 1;
            }
        });
        press(soundKey);
        waitForScene(4);
    }

    /** Moves the main-menu cursor to an item and confirms it. */
    static void choose(int item) {
        for (int i = 0; i < 8 && getInt("mainMenuCursor") != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A field of one of the game's objects, found up its class chain. */
    static Object field(Object target, String name) {
        try {
            return findField(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object target, String name) {
        return ((Number) field(target, name)).intValue();
    }

    static Object player() {
        return get("Actor", "player");
    }

    /** The panel on top of the canvas's panel stack, or null. */
    static Object topPanel() {
        int n = getInt("componentCount");
        return n == 0 ? null : ((Object[]) get("components"))[n - 1];
    }

    /** The name of the game's method that built the panel on top, such as "showStatusPanel". */
    static String topPanelBuilder() {
        return topPanel().getClass().getEnclosingMethod().getName();
    }

    /** The body text of the confirm dialog on top. */
    static String dialogText() {
        return (String) field(topPanel(), "val$body");
    }

    /** Types a name into the name form and presses its OK command. */
    static void enterName(String name) {
        Object form = get("XConnection", "nameForm");
        Object ok = get("XConnection", "okCommand");
        try {
            Object text = get("XConnection", "nameField");
            text.getClass().getMethod("setString", String.class).invoke(text, name);
            for (Method m : midlet().getClass().getMethods()) {
                if (m.getName().equals("commandAction")) {
                    m.invoke(midlet(), ok, form);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        sleep(200);
    }

    /**
     * Waits for the name form that the opening map's script shows, and for the canvas's
     * hideNotify, which pauses the game; a name confirmed before it would be resumed too early
     * and leave the game paused.
     */
    static void waitForNameForm() {
        waitFor("the name form", new Check() {
            public boolean ok() {
                return display().getCurrent() == get("XConnection", "nameForm") && getBoolean("gamePaused");
            }
        });
    }

    /** From the main menu: a new game, a name, and the walk into the palace. */
    static void newGameToPalace(String name) {
        choose(0);
        waitForNameForm();
        enterName(name);
        waitForMap(1);
    }

    /** Waits until the game runs the given map, its level has loaded and its fade-in is over. */
    static void waitForMap(final int map) {
        waitFor("map " + map, 60000, new Check() {
            public boolean ok() {
                return scene() == 10 && !getBoolean("inTransition") && getInt("mapId") == map && !getBoolean("fadeRunning");
            }
        });
        sleep(300);
    }

    /** Holds a key down for a while. */
    static void hold(int keyCode, long ms) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        sleep(ms);
        display.keyReleased(keyCode);
        sleep(200);
    }

    /** Opens the system menu (left soft key in the game) unless it is open, and picks an item. */
    static void systemMenu(int item) {
        if (scene() != 20) {
            press(LEFT_SOFT);
            waitForScene(20);
        }
        for (int i = 0; i < 8 && getInt("systemMenuCursor") != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** In the palace: system menu, save, the given slot; the "saved" tip stays on top. */
    static void saveInPalace(int slot) {
        systemMenu(1);
        press(slot == 0 ? UP : DOWN);
        press(FIRE);
    }

    /** In the game or its system menu: back to the main menu, yes. */
    static void backToMainMenu() {
        systemMenu(3);
        waitForScene(36);
        press(LEFT_SOFT);
        waitForScene(4);
    }

    private static Object instance(String className) {
        return className.equals("XConnection") ? midlet() : canvas();
    }

    private static Field findField(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void press(int keyCode) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        sleep(120);
        display.keyReleased(keyCode);
        sleep(200);
    }

    static int scene() {
        return getInt("sceneId");
    }

    static void waitForScene(final int scene) {
        waitFor("scene " + scene, new Check() {
            public boolean ok() {
                return scene() == scene && !getBoolean("inTransition");
            }
        });
        sleep(300);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) {
        waitFor(what, 20000, check);
    }

    static void waitFor(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
