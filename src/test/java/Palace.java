/** Test help for the palace: its NPCs' places, walking up to them, reading their panels. */
final class Palace {
    static final int GATEKEEPER = 40, ELDER = 220, ACOLYTE = 340, CONSTABLE = 460, MERCHANT = 580, SMITH = 660;

    private Palace() {
    }

    /** Puts the player at x, then walks toward an NPC until its script opens a panel. */
    static void visit(int from, int npc) {
        Stage.setPlayer("posX", from);
        Emulator.sleep(300);
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.topPanel() == null && System.currentTimeMillis() < end) {
            Stage.tap(Stage.player("posX") < npc ? Emulator.RIGHT : Emulator.LEFT);
        }
        waitForPanel();
    }

    static void waitForPanel() {
        Emulator.waitFor("a panel", new Emulator.Check() {
            public boolean ok() {
                return Emulator.topPanel() != null;
            }
        });
        Emulator.sleep(200);
    }

    /** True when the panel on top has a field of that name (the panels are anonymous classes). */
    static boolean topHas(String field) {
        Object panel = Emulator.topPanel();
        try {
            Emulator.field(panel, field);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The lines of the paged text on top, joined. */
    static String text() {
        StringBuilder b = new StringBuilder();
        for (Object line : (Object[]) Emulator.get("dialogTextLines")) {
            b.append(line);
        }
        return b.toString();
    }

    /** Reads paged text to its end with fire. */
    static void read() {
        for (int i = 0; i < 10 && Emulator.topPanel() != null && topHas("lineBuffer"); i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.sleep(300);
    }

    static int var(int slot) {
        return ((short[]) Emulator.get("TASK_STATES"))[slot];
    }
}
