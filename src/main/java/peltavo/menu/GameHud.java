package peltavo.menu;

import com.badlogic.gdx.math.Vector2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The information around the board: hearts, counters, the equipped item, the pause
 * button, cutscene captions and popups. On a tall screen the HUD lives in a strip under
 * the board; on a wide screen it is drawn into the corners around the scene.
 */
public final class GameHud {

    private static final int BACK_PAD = 4;
    private static final int W = 240, H = 320;
    private static final float BACK_DIM = 0.55f;

    /** Margin from the screen corners on a wide screen. */
    private static final int CORNER = 14;
    private static final int HEART = 76;    // sprite id
    private static final int ITEM_BOX = 19; // size of the item box
    private static final int KEY = 77;      // sprite id
    private static final int MAX_HEARTS = 8;
    private static final int HEART_STEP = 11;
    private static final int PATIENT = 93;  // sprite id
    /**
     * Set on every render from Graphics.wide(). renderBox and onPause then follow the layout that
     * was last drawn.
     */
    private static boolean corners;
    /**
     * Where the pause box was last drawn, in virtual or wide coordinates. onPause tests against
     * this, so a hit is only right after a render.
     */
    private static int pauseX, pauseY;
    private static final int PAUSE_KEY = -6;
    /**
     * The hit area reaches 10 units left of and above the 19-unit box.
     */
    private static final int PAUSE_REACH = 10;
    private GameHud() {}

    /** The level the controls hint was last shown for. */
    private static Object hintedLevel;
    private static int hintFrames;
    private static final int HINT_DELAY = 30;

    public static void renderLevel(Graphics g) {
        if (GameBridge.inLevel()) {
            render(g, true);
            startHint();
        } else {
            hintFrames = 0;
            if (GameBridge.inCutscene()) renderCaption(g);
        }
    }

    private static void startHint() {
        Object level = LightBridge.currentLevel();
        // The hint is only for level index 0 and is shown once per level object, compared by
        // identity. Any other level resets the frame count.
        if (LightBridge.levelIndex() != 0 || level == hintedLevel) { hintFrames = 0; return; }
        // It appears only after HINT_DELAY consecutive level frames.
        if (++hintFrames < HINT_DELAY) return;
        // The level is recorded before the message shows, so the hint never repeats for it.
        hintedLevel = level;
        hintFrames = 0;
        String text = GameBridge.text(ABILITIES_TEXT).trim();
        // Only the last line of the abilities text is shown.
        text = text.substring(text.lastIndexOf('\n') + 1).trim();
        String controls = null;
        // Gamepad wins over desktop keys, and desktop keys over a wide touchscreen. A tall
        // touchscreen gets no controls line.
        if (GameInput.gamepad)
            controls = "Move: stick or D-pad. Interact: A. Pause: Start.";
        else if (MenuOverlay.isDesktop())
            controls = "Move: " + GameInput.keyName(GameInput.UP)
                    + " " + GameInput.keyName(GameInput.LEFT)
                    + " " + GameInput.keyName(GameInput.DOWN)
                    + " " + GameInput.keyName(GameInput.RIGHT)
                    + ". Interact: " + GameInput.keyName(GameInput.PRIMARY) + ". Pause: Esc.";
        else if (Graphics.wide())
            controls = "Drag on the left to move. Tap on the right to pick up or put down a light.";
        if (controls != null) text = controls + "\n\n" + text;
        LightBridge.showMessage(text);
    }

    private static final int ABILITIES_TEXT = 22;
    private static final int LINE_STEP = 14;

    /** While a cutscene plays, the caption is drawn in the band below its top. */
    private static void renderCaption(Graphics g) {
        int top = GameBridge.captionTop();
        // A caption top outside 0..H draws nothing.
        if (top <= 0 || top >= H) return;
        g.setClip(0, 0, W, H);
        // Black to the edges.
        g.setColor(0x000000);
        g.fillRect(0, top, W, H - top);
        String caption = GameBridge.caption();
        // The band is blacked out even when there is no caption.
        if (caption == null || caption.trim().isEmpty()) return;
        g.setColor(0x4A0000);
        g.fillRect(8, top, W - 16, 1);
        Font bold = MenuTheme.bold(), plain = MenuTheme.plain();
        int y = top + 8;
        int nl = caption.indexOf('\n');
        // nl > 0 means an empty first line is never taken as a speaker.
        if (nl > 0 && caption.substring(0, nl).trim().endsWith(":")) {
            String who = caption.substring(0, nl).trim();
            g.setFont(bold);
            g.setColor(0x963C3C);
            g.drawString(who.substring(0, who.length() - 1).trim().toUpperCase(),
                    W / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += 15;
            caption = caption.substring(nl + 1);
        }
        g.setFont(plain);
        g.setColor(0xBEBEBE);
        // Re-wrap to the panel width; collapse the line breaks into single spaces.
        String flat = caption.replace('\n', ' ').trim();
        for (String line : MenuOverlay.wrapText(plain, flat, W - 16)) {
            g.drawString(line, W / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += LINE_STEP;
        }
    }

    /** Draws the HUD without the pause button, and on a tall screen the popup over the board. */
    public static void renderBox(Graphics g) {
        render(g, false);
        if (!corners) renderPopup(g, LightBridge.playHeight() - 2 * BACK_PAD);
    }

    /** Whether a screen point falls on the pause button; on a tall screen, anywhere from its
     *  top-left corner down to the bottom of the strip. */
    static boolean onPause(float x, float y) {
        // The screen point is converted into the same space the pause box was drawn in.
        Vector2 v = corners ? Graphics.toWide((int) x, (int) y) : Graphics.toVirtual((int) x, (int) y);
        return v.x >= pauseX - PAUSE_REACH && v.y >= pauseY - PAUSE_REACH
                && v.y < (corners ? pauseY + ITEM_BOX + PAUSE_REACH : H);
    }

    public static boolean tap(int x, int y) {
        // The tap that just skipped a cutscene is not passed on.
        if (GameControls.justSkipped()) return true;
        // Popups, dialogs and cutscenes advance on the action key.
        if (GameBridge.inPopup() || GameBridge.inDialog() || GameBridge.inCutscene()) {
            // A press and release in the same call act as one tap on the action key.
            GameInput.press(GameInput.PRIMARY);
            GameInput.release(GameInput.PRIMARY);
            return true;
        }
        if (GameBridge.inLevel() && onPause(x, y)) {
            Canvas.dispatchKeyPressed(PAUSE_KEY);
            Canvas.dispatchKeyReleased(PAUSE_KEY);
            return true;
        }
        return false;
    }

    private static void render(Graphics g, boolean back) {
        int[] snap = LightBridge.hud();
        int height = LightBridge.playHeight();
        // Set before the early returns, so it always matches this frame.
        corners = Graphics.wide();
        if (corners) {
            // On a wide screen only the area under the board is blacked out here.
            g.setClip(0, 0, Graphics.VIRTUAL_WIDTH, Graphics.VIRTUAL_HEIGHT);
            g.setColor(0x000000);
            g.fillRect(0, height, Graphics.VIRTUAL_WIDTH,
                    Graphics.VIRTUAL_HEIGHT - height);
            return;
        }
        // No strip is drawn without a snapshot or when the board fills the canvas.
        if (snap == null || height <= 0 || height >= H) return;

        g.setClip(0, 0, W, H);
        // The strip under the board gets its own backdrop.
        g.setColor(0x0A0A0A);
        g.fillRect(0, height, W, H - height);
        g.setColor(0x4A0000);
        g.fillRect(0, height, W, 1);

        stats(g, snap, 12, height + 5, 228);
        g.setColor(0x282828);
        g.fillRect(8, height + 25, W - 16, 1);
        int itemY = height + 29;
        item(g, snap, 10, itemY);
        // 211 + 19 = 230, which leaves a 10-unit right margin on the 240-wide canvas.
        pauseX = 211;
        pauseY = itemY;
        // renderBox passes false, so there is no pause button.
        if (back) pause(g);
    }

    /** The HUD for a wide screen, drawn into the corners around the scene. */
    public static void renderWide(Graphics g, boolean playing) {
        int[] snap = LightBridge.hud();
        if (snap == null) return;
        int w = Graphics.wideWidth(), h = H;
        g.setClip(0, 0, w, h);
        int left = Graphics.wideInsetLeft() + CORNER;
        int right = w - CORNER - Graphics.wideInsetRight();
        pauseX = right - ITEM_BOX;
        pauseY = 12;

        // Without the popup, room is kept for the pause button.
        if (!playing) right -= PAUSE_REACH + ITEM_BOX;
        // On a touchscreen the item goes up top, clear of the controls.
        int itemY = GameControls.touchDevice() ? 38
                : h - CORNER - ITEM_BOX;
        // Each readout sits on a dimmed backdrop so it stays legible over the board.
        Font bold = MenuTheme.bold();
        // The same widths stats uses: 11 per heart, or the count text plus 13 for the single
        // heart.
        int hearts = snap[1] <= MAX_HEARTS ? snap[1] * HEART_STEP
                : bold.stringWidth(snap[0] + "/" + snap[1]) + 13;
        // This must match stats. The key sprite sits 18 left of the amount, the amount 10 left of
        // the patient sprite, and that 16 left of the count, 44 in all. Example: a count 30 wide
        // and an amount 12 wide give counters 68, a backdrop 94 wide, with 4 to spare on each side.
        int counters = bold.stringWidth(snap[3] + "/" + snap[4]) + 26
                + bold.stringWidth(String.valueOf(snap[2]));
        final int PAD = 4;
        Graphics.dim(left - PAD, CORNER - PAD, hearts + 2 * PAD, 24, BACK_DIM);
        Graphics.dim(right - (counters + 18) - PAD, CORNER - PAD,
                counters + 26, 24, BACK_DIM);
        if (snap[5] >= 0) {
            int ix = left + ITEM_BOX;
            String name = GameBridge.text(snap[5]);
            Graphics.dim(ix, itemY,
                    MenuTheme.plain().stringWidth(name) + 12, ITEM_BOX, BACK_DIM);
        }

        stats(g, snap, left, CORNER, right);
        item(g, snap, left, itemY);
        // With the popup, it is drawn over the scene; otherwise the pause button is drawn.
        if (playing) {
            // The origin moves so that the 240-wide popup is centred on the scene.
            Graphics.wideOrigin(Graphics.sceneX() + (Graphics.sceneWidth() - W) / 2,
                    Graphics.sceneY());
            renderPopup(g, Graphics.sceneHeight() - 8);
        } else pause(g);
    }

    /** Hearts on the left, counters on the right. */
    private static void stats(Graphics g, int[] snap, int left, int top, int right) {
        Font font = MenuTheme.bold();
        // Centres the font in a 16-unit row.
        int baseline = top + (16 - font.getHeight()) / 2 + 3;
        g.setFont(font);
        if (snap[1] <= MAX_HEARTS) {
            for (int i = 0; i < snap[1]; i++) {
                // Hearts from index snap[0] on are drawn with facingRight false.
                sprite(g, HEART, left + i * HEART_STEP, top + 1, i < snap[0]);
            }
        } else {
            sprite(g, HEART, left, top + 1, true);
            g.setColor(0xBEBEBE);
            g.drawString(snap[0] + "/" + snap[1], left + 13, baseline, Graphics.TOP | Graphics.LEFT);
        }

        String count = snap[3] + "/" + snap[4];
        // Counters are laid out right to left from the right edge.
        int countRight = right - font.stringWidth(count);
        g.setColor(0xBEBEBE);
        g.drawString(count, countRight, baseline, Graphics.TOP | Graphics.LEFT);
        int patientX = countRight - 16;
        sprite(g, PATIENT, patientX, top + 1, true);
        String amount = String.valueOf(snap[2]);
        int amountX = patientX - (font.stringWidth(amount) + 10);
        g.setColor(0xBEBEBE);
        g.drawString(amount, amountX, baseline, Graphics.TOP | Graphics.LEFT);
        sprite(g, KEY, amountX - 18, top + 4, true);
    }

    /** The equipped item, in its own box. */
    private static void item(Graphics g, int[] snap, int box, int top) {
        Font font = MenuTheme.plain();
        g.setColor(0x141414);
        g.fillRect(box, top, ITEM_BOX, ITEM_BOX);
        g.setColor(snap[6] >= 0 ? 0xAA1E1E : 0x282828);
        g.fillRect(box, top, ITEM_BOX, 1);
        short[] icon = snap[6] >= 0 ? LightBridge.spriteAttr(snap[6]) : null;
        // The icon is centred in the box using the sprite's width and height, at indices 2 and 3.
        if (icon != null) sprite(g, snap[6], box + (ITEM_BOX - icon[2]) / 2,
                top + 1 + (ITEM_BOX - icon[3]) / 2, true);
        if (snap[5] >= 0) {
            g.setFont(font);
            g.setColor(0x8C8C8C);
            g.drawString(GameBridge.text(snap[5]), box + ITEM_BOX + 8, top + (ITEM_BOX - font.getHeight()) / 2 + 3,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The pause button: a dark box like the item box, with two grey bars. */
    private static void pause(Graphics g) {
        g.setColor(0x141414);
        g.fillRect(pauseX, pauseY, ITEM_BOX, ITEM_BOX);

        g.setColor(0xBEBEBE);
        g.fillRect(pauseX + 6, pauseY + 5, 2, 9);
        g.fillRect(pauseX + 11, pauseY + 5, 2, 9);
    }

    /**
     * y is the popup's bottom edge. The box grows upward but never starts above 4.
     */
    private static void renderPopup(Graphics g, int y) {
        String[] lines = GameBridge.popupLines();
        int portrait = GameBridge.popupPortrait();
        short[] portraitA = portrait >= 0 ? LightBridge.spriteAttr(portrait) : null;
        Font title = MenuTheme.bold(), body = MenuTheme.plain();
        int start = 0;
        String who = null;
        // Flatten the lines into a paragraph and re-wrap it to the box width.
        if (portraitA != null && lines.length > 1 && lines[0].trim().endsWith(":")) {
            who = lines[0].trim();
            who = who.substring(0, who.length() - 1).trim().toUpperCase();
            start = 1;
        }
        StringBuilder para = new StringBuilder();
        boolean pendingBlank = false;
        for (int i = start; i < lines.length; i++) {
            String line = lines[i].trim();
            // A run of blank lines between text becomes one paragraph break. Leading and trailing
            // blanks are dropped.
            if (line.isEmpty()) { if (para.length() > 0) pendingBlank = true; continue; }
            if (para.length() > 0) para.append(pendingBlank ? "\n\n" : " ");
            pendingBlank = false;
            para.append(line);
        }
        // Example: a portrait 32 wide puts the text at 58 and wraps it to 164.
        int textLeft = portraitA != null ? portraitA[2] + 26 : 20;
        String[] wrapped = MenuOverlay.wrapText(body, para.toString(), 222 - textLeft);
        int textHeight = (who == null ? 0 : LINE_STEP) + wrapped.length * LINE_STEP;
        // Example: a name plus three lines is 56 tall. Against a 40-tall portrait the box is 56 +
        // 18 = 74.
        int height = Math.max(textHeight, portraitA != null ? portraitA[3] : 0) + 9 * 2;
        y = Math.max(4, y - height);

        g.setClip(0, 0, W, H);
        g.setColor(0x141414);
        g.fillRect(BACK_PAD + 4, y, W - 16, height);
        g.setColor(0xAA1E1E);
        g.fillRect(BACK_PAD + 4, y, W - 16, 1);
        if (portraitA != null) sprite(g, portrait, BACK_PAD + 12, y + 9, true);

        // Text shorter than the portrait is centred against it.
        int text = y + 9 + (portraitA != null ? Math.max(0, (portraitA[3] - textHeight) / 2) : 0);
        if (who != null) {
            g.setFont(title);
            g.setColor(0x963C3C);
            g.drawString(who, textLeft, text, Graphics.TOP | Graphics.LEFT);
            text += LINE_STEP;
        }
        g.setFont(body);
        g.setColor(0xBEBEBE);
        for (String line : wrapped) {
            g.drawString(line, textLeft, text, Graphics.TOP | Graphics.LEFT);
            text += LINE_STEP;
        }
        g.setColor(0xAA1E1E);
        // A small marker in the bottom right: rows 8, 6, 4 and 2 wide, each shifted one right and
        // down.
        for (int i = 0; i < 4; i++) {
            int width = 8 - i * 2;
            g.fillRect(W - 24 + i, y + height - 10 + i, width, 1);
        }
    }

    /**
     * The sprite is skipped when its attributes or image are missing.
     */
    private static void sprite(Graphics g, int id, int x, int y, boolean facingRight) {
        short[] s = LightBridge.spriteAttr(id);
        Object img = LightBridge.spriteImage(id);
        if (s != null && img instanceof Image) {
            g.drawRegion((Image) img, s[0], s[1], s[2], s[3], facingRight ? 0 : 256,
                    x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
