// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Resources: the text table, the sprite table and the images the sprites are cut from. */
final class b {
    /** Sprite table: x, y, w, h on the image, anchor x, y (where the cell centre lies), image index. */
    static short[][] a__spr = new short[107][];
    static Object[] b__img;
    static Font plain, bold;

    private static final String[] TEXT = {
        null,
        "Lantern Ward",                                                      // 1
        "New Game", "Continue", "Settings", "Sound", "About", "Exit",        // 2..7
        "Select", "Back", "Yes", "No",                                       // 8..11
        "Choose a ward",                                                     // 12
        "Reset all progress? Every ward but the first is locked again.",    // 13
        "Enable sound?", "On", "Off",                                        // 14..16
        "Lantern Ward is a small stand-in game made for trying out the runner. It is not a published game.",
        "Reset Game",                                                        // 18
        "Find your way through the dark wards, bring light to everyone left behind and take the stairs out.",
        "Lantern", "Flashlight",                                             // 20, 21
        "Light keeps you safe. Darkness wears you down.\n"
            + "Arrows move. Fire picks up or puts down a light, talks and opens doors.",  // 22
        "Find everyone", "Reach the stairs",                                 // 23, 24
        "PATIENT:\nIs someone there? I can't see a thing. Please bring the light closer.",
        "PATIENT:\nThere you are! I'll follow your light to the stairs.",
        "CHILD:\nI'm scared of the dark...",
        "CHILD:\nWhat a nice light. I'm coming with you!",
        "NURSE:\nThe side room is locked. Take my key, and keep your light on.",  // 29
        "NURSE:\nGo on, they are waiting for you.",
        "The door is locked.",                                               // 31
        "Someone is still in the dark. Find everyone first.",
        "It's cold down here. Keep the light close.",                        // 33
        "A plate clicks under your foot. Somewhere a door slides open.",
        "You fainted in the dark.",                                          // 35
        "The night shift begins. The power is out in the east wing.",
        "NURSE:\nSome patients are still in their rooms. Take a light and bring them to the stairs.",
        "The children's ward. Small voices in the dark.",                    // 38
        "Ward cleared. Everyone is safe.",
        "Ward 1: East Wing", "Ward 2: Children's Ward", "Ward 3: Old Chapel",  // 40..42
        "The lights come back on. The night is over.",
        "You found a key.",                                                  // 44
        "NURSE:\nI have the key to the side room. Come and see me first.",
        "The old chapel. Candles still burn in the far room.",               // 46
        "Something moves behind the red door.",
        "The floor creaks. Mind the dark corners.",                          // 48
    };

    static {
        put(96, 0, 0, 16, 16, 8, 8);                    // floor, light level 0
        for (int n = 1; n < 8; n++) {
            put(99 + n, n * 16, 0, 16, 16, 8, 8);       // floor, light levels 1..7
        }
        put(0, 0, 16, 16, 24, 8, 16);                    // wall (-1)
        put(3, 16, 16, 16, 24, 8, 16);                   // locked door (-14)
        put(4, 32, 16, 16, 24, 8, 16);                   // door opened by a plate (-16)
        put(5, 48, 16, 16, 16, 8, 8);                   // exit stairs (-102)
        put(30, 64, 16, 16, 16, 8, 8);                  // pressure plate
        put(12, 80, 16, 8, 12, 4, 6);                 // lantern
        for (int n = 0; n < 4; n++) {
            put(20 + n, 88 + n * 10, 16, 10, 10, 5, 5);   // flashlight right, down, left, up
        }
        put(24, 80, 28, 8, 12, 4, 8);                 // candle lit
        put(92, 88, 28, 8, 12, 4, 8);                 // candle out (an ember cue marks it)
        for (int n = 0; n < 6; n++) {
            put(32 + n, n * 12, 40, 12, 18, 6, 11);     // player down, up, side; then step frames
        }
        put(60, 72, 40, 12, 18, 6, 11);                 // patient
        put(79, 84, 40, 10, 14, 5, 7);                // child
        put(61, 96, 40, 10, 18, 5, 11);                 // nurse
        put(76, 106, 40, 9, 8, 4, 4);                 // heart
        put(77, 106, 49, 11, 6, 5, 3);                // key
        put(93, 117, 41, 10, 10, 5, 5);               // patient icon
        for (int n = 0; n < 4; n++) {
            put(70 + n, n * 32, 56, 32, 32, 0, 0);      // portraits: patient, child, nurse, player
        }
    }

    private static void put(int id, int x, int y, int w, int h, int ax, int ay) {
        a__spr[id] = new short[] {(short) x, (short) y, (short) w, (short) h, (short) ax, (short) ay, 0};
    }

    static String a(int id) {
        return id > 0 && id < TEXT.length ? TEXT[id] : null;
    }

    /** Loads the sprite sheet from the game's jar and picks the fonts. */
    static void load() throws IOException {
        b__img = new Object[] {Image.createImage("/sheet.png")};
        plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /** Draws a sprite with its anchor (the cell centre) at (x, y). */
    static void draw(Graphics g, int id, int x, int y, int transform) {
        short[] s = a__spr[id];
        g.drawRegion((Image) b__img[s[6]], s[0], s[1], s[2], s[3], transform, x - s[4], y - s[5],
                Graphics.TOP | Graphics.LEFT);
    }
}
