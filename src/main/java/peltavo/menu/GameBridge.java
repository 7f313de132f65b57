package peltavo.menu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Reflective bridge to the engine's UI state, read and driven from outside
 * the game classes.
 */
public final class GameBridge {

    private static final String[] EMPTY = new String[0];

    // sound played after the sound is switched on
    private static final int MENU_MUSIC = 28;

    private static boolean ready;
    private static boolean failed;
    private static Class<?> menuCls;      // f  menu screen
    private static Class<?> levelCls;     // i  level screen
    private static Class<?> cutsceneCls;  // p  cutscene
    private static Class<?> popupCls;     // o  pop-up screen
    private static Class<?> overlayCls;   // a  overlay screen

    private static Field fMenuId;      // f.f
    private static Field fCanContinue; // q.d
    private static Field fSoundEnabled; // k.a

    private static Field fMenuItems;    // f.a  Vector<h>
    private static Field fMenuTitle;    // f.a  String
    private static Field fMenuSelected; // f.g
    private static Field fMenuSoftLabels; // f.b  String[]
    private static Field fItemOptions;  // h.a  d[]
    private static Field fItemIndex;    // h.a  index of the option shown
    private static Field fItemEnabled;  // h.a  enabled flag
    private static Field fItemType;     // h.a  byte
    private static Field fTextLines;    // d.a  String[]
    private static Field fTextFont;     // d.a  Font
    private static Field fTextHeight;   // d.e  text height
    private static Field fMenuScroll;   // f.p
    private static Field fMenuViewTop;  // f.t
    private static Field fMenuViewHeight; // f.v
    private static Field fMenuTitleTop; // f.r
    private static Field fOverlayDialog; // a.a  -1 when no dialog is open
    private static Field fOverlayRedraw; // a.b
    private static Field fPopupUnder;    // o.a  screen under the pop-up
    private static Field fPopupBlocks;   // o.a  text blocks d[]
    private static Field fTextIcons;     // d.a  int[]
    private static Field fCaptionTexts;  // p.n  text ids of the caption lines
    private static Field fCaptionIndex;  // p.w  index of the current caption line
    private static Field fCaptionTop;    // p.e  caption top y
    private static Field fCaptionShown;  // p.d  a caption line is on screen
    private static Field fPendingScreen; // l.b

    private static Method mGetCurrentScreen; // l.a()
    private static Method mEnqueue;          // l.a(int, Object)
    private static Method mShow;             // l.a(r)
    private static Method mExit;             // l.a()
    private static Method mLoad;             // f.a(int) -> f
    private static Method mGetText;          // b.a(int) -> String
    private static Method mSetSound;         // k.a(boolean)
    private static Method mPlaySound;        // k.a(int, int)
    private static Method mLoadSounds;       // q.c()
    private static Field fController;        // f.a  q
    private static Method mSetSelected;      // f.b(int)

    private GameBridge() {
    }

    /**
     * Runs at most once in effect: ready or failed latches and later calls return at once.
     * Synchronized so concurrent first calls don't both resolve the handles.
     */
    static synchronized void init() {
        if (ready || failed) {
            return;
        }
        try {
            // Classes loaded with true have their static initializers run here, through the loader
            // GameJar supplies.
            Class<?> hostCls = Class.forName("l", true, GameJar.loader());
            menuCls = Class.forName("f", true, GameJar.loader());
            // screen classes are loaded without initialising them
            levelCls = Class.forName("i", false, GameJar.loader());
            cutsceneCls = Class.forName("p", false, GameJar.loader());
            popupCls = Class.forName("o", false, GameJar.loader());
            overlayCls = Class.forName("a", false, GameJar.loader());
            // findField matches on declared type as well as name, because one class can declare
            // several members that share a name.
            fOverlayDialog = findField(overlayCls, "a", int.class);
            fOverlayDialog.setAccessible(true);
            fOverlayRedraw = findField(overlayCls, "b", boolean.class);
            fOverlayRedraw.setAccessible(true);
            Class<?> screenCls = Class.forName("r", true, GameJar.loader());
            fPendingScreen = findField(hostCls, "b", screenCls);
            fPendingScreen.setAccessible(true);
            Class<?> resCls = Class.forName("b", true, GameJar.loader());
            Class<?> controllerCls = Class.forName("q", true, GameJar.loader());
            Class<?> soundCls = Class.forName("k", true, GameJar.loader());
            Class<?> itemCls = Class.forName("h", true, GameJar.loader());
            Class<?> textCls = Class.forName("d", true, GameJar.loader());

            // Both this and mExit are named a with no parameters. Only the return type, screenCls
            // versus void, tells them apart.
            mGetCurrentScreen = find(hostCls, "a", new Class<?>[0], screenCls, true);
            // getDeclaredMethod matches exact parameter types, which is enough to pick these two
            // overloads apart.
            mEnqueue = hostCls.getDeclaredMethod("a", int.class, Object.class);
            mShow = hostCls.getDeclaredMethod("a", screenCls);
            mExit = find(hostCls, "a", new Class<?>[0], void.class, true);
            mLoad = find(menuCls, "a", new Class<?>[]{int.class}, menuCls, true);
            mGetText = find(resCls, "a", new Class<?>[]{int.class}, String.class, true);
            mSetSound = find(soundCls, "a", new Class<?>[]{boolean.class}, void.class, true);
            mPlaySound = find(soundCls, "a", new Class<?>[]{int.class, int.class}, void.class,
                    true);
            // With isStatic false, find accepts static and instance methods alike. mLoadSounds is
            // invoked on the fController value.
            mLoadSounds = find(controllerCls, "c", new Class<?>[0], void.class, false);
            fController = findField(menuCls, "a", controllerCls);
            mSetSelected = find(menuCls, "b", new Class<?>[]{int.class}, void.class, false);

            fMenuId = menuCls.getDeclaredField("f");
            fCanContinue = findField(controllerCls, "d", boolean.class);
            fSoundEnabled = findField(soundCls, "a", boolean.class);
            // fMenuItems, fMenuTitle and fController are all named a in menuCls and differ only by
            // type. getDeclaredField is used only where the name is unique.
            fMenuItems = findField(menuCls, "a", Vector.class);
            fMenuTitle = findField(menuCls, "a", String.class);
            fMenuSelected = menuCls.getDeclaredField("g");
            fMenuSoftLabels = findField(menuCls, "b", String[].class);
            fItemOptions = findArrayField(itemCls, "a", textCls);
            fItemIndex = findField(itemCls, "a", int.class);
            fItemEnabled = findField(itemCls, "a", boolean.class);
            fItemType = findField(itemCls, "a", byte.class);
            fPopupUnder = findField(popupCls, "a", screenCls);
            fPopupBlocks = findArrayField(popupCls, "a", textCls);
            fTextIcons = findField(textCls, "a", int[].class);
            fPopupUnder.setAccessible(true);
            fPopupBlocks.setAccessible(true);
            fTextIcons.setAccessible(true);
            fCaptionTop = findField(cutsceneCls, "e", int.class);
            fCaptionShown = findField(cutsceneCls, "d", boolean.class);
            fCaptionTexts = findField(cutsceneCls, "n", int[].class);
            fCaptionIndex = findField(cutsceneCls, "w", int.class);
            for (Field f : new Field[]{fCaptionTop, fCaptionShown, fCaptionTexts, fCaptionIndex}) {
                f.setAccessible(true);
            }
            fTextLines = findField(textCls, "a", String[].class);
            fTextFont = findField(textCls, "a", Font.class);
            fTextHeight = textCls.getDeclaredField("e");
            fMenuScroll = menuCls.getDeclaredField("p");
            fMenuViewTop = menuCls.getDeclaredField("t");
            fMenuViewHeight = menuCls.getDeclaredField("v");
            fMenuTitleTop = menuCls.getDeclaredField("r");
            // mPlaySound, mLoadSounds and fController are not in these lists. setSoundEnabled
            // makes them accessible itself before using them.
            for (Method m : new Method[]{mGetCurrentScreen, mEnqueue, mShow, mExit, mLoad,
                    mGetText, mSetSound, mSetSelected}) {
                m.setAccessible(true);
            }
            for (Field f : new Field[]{fMenuId, fCanContinue, fSoundEnabled, fMenuItems, fMenuTitle,
                    fMenuSelected, fMenuSoftLabels, fItemOptions, fItemIndex, fItemEnabled,
                    fItemType, fTextLines, fTextFont, fTextHeight, fMenuScroll, fMenuViewTop,
                    fMenuViewHeight, fMenuTitleTop}) {
                f.setAccessible(true);
            }
            // Set only after every lookup above succeeded, so a partly resolved bridge never
            // counts as ready.
            ready = true;
        } catch (Throwable t) {
            // Any missing class, field or method lands here. Since failed is never cleared, init
            // is not retried and every accessor returns its fallback from then on.
            failed = true;
        }
    }

    static boolean available() {
        // Lazily resolves the handles on first use.
        init();
        return ready;
    }

    /** Menu id of the screen currently shown (f.f), or -1. */
    static int currentMenuId() {
        if (!available()) {
            return -1;
        }
        try {
            // The method is static, so it is invoked with a null receiver.
            Object screen = mGetCurrentScreen.invoke(null);
            return screen != null && menuCls.isInstance(screen)
                    ? fMenuId.getInt(screen) : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    public static boolean inLevel() {
        return available() && currentScreenIs(levelCls);
    }

    public static boolean inCutscene() {
        return available() && currentScreenIs(cutsceneCls);
    }

    public static boolean inOverlay() {
        return available() && currentScreenIs(overlayCls);
    }

    static boolean inPopup() {
        return available() && currentScreenIs(popupCls);
    }

    /** The level under the current pop-up (o.a), or null. */
    public static Object popupLevel() {
        if (!available()) {
            return null;
        }
        try {
            Object screen = mGetCurrentScreen.invoke(null);
            if (screen != null && popupCls.isInstance(screen)) {
                Object under = fPopupUnder.get(screen);
                if (under != null && levelCls.isInstance(under)) {
                    return under;
                }
            }
        } catch (Throwable t) {
            // ignored
        }
        return null;
    }

    /** Text lines of the current pop-up's text blocks (d.a). */
    static String[] popupLines() {
        try {
            // Any failure returns EMPTY, including a current screen that is not a pop-up, which
            // makes the field read throw.
            Object[] blocks = (Object[]) fPopupBlocks.get(mGetCurrentScreen.invoke(null));
            List<String> out = new ArrayList<String>();
            for (Object block : blocks) {
                String[] lines = (String[]) fTextLines.get(block);
                // Blocks whose line array is null are skipped. The lines of the other blocks are
                // joined in block order.
                if (lines != null) {
                    out.addAll(Arrays.asList(lines));
                }
            }
            return out.toArray(new String[0]);
        } catch (Throwable t) {
            return EMPTY;
        }
    }

    /** The first icon of the current pop-up's first block, or -1. */
    static int popupPortrait() {
        try {
            Object[] blocks = (Object[]) fPopupBlocks.get(mGetCurrentScreen.invoke(null));
            // An empty block array, or a first block with no icons, gives -1.
            if (blocks.length > 0) {
                int[] icons = (int[]) fTextIcons.get(blocks[0]);
                if (icons != null && icons.length > 0) {
                    return icons[0];
                }
            }
        } catch (Throwable t) {
            // ignored
        }
        return -1;
    }

    /** Caption top y on the cutscene, or -1 when unknown. */
    static int captionTop() {
        try {
            // On a screen that is not a cutscene the field read throws and -1 is returned.
            return fCaptionTop.getInt(mGetCurrentScreen.invoke(null));
        } catch (Throwable t) {
            return -1;
        }
    }

    /** The caption line currently shown on the cutscene, or null. */
    static String caption() {
        try {
            Object screen = mGetCurrentScreen.invoke(null);
            // The shown flag is checked first, so the index is not used while no caption line is
            // on screen.
            if (!fCaptionShown.getBoolean(screen)) {
                return null;
            }
            int[] ids = (int[]) fCaptionTexts.get(screen);
            int index = fCaptionIndex.getInt(screen);
            // An index outside the id array gives null rather than throwing. text may also return
            // null.
            return ids != null && index >= 0 && index < ids.length ? text(ids[index]) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** True when the pending screen (l.b) is a cutscene. */
    static boolean pendingCutscene() {
        if (!available()) {
            return false;
        }
        try {
            // The field is static, so it is read with a null receiver.
            Object pending = fPendingScreen.get(null);
            return pending != null && cutsceneCls.isInstance(pending);
        } catch (Throwable t) {
            return false;
        }
    }

    /** True while the overlay screen is shown with a dialog open (a.a != -1). */
    static boolean inDialog() {
        if (!available()) {
            return false;
        }
        try {
            Object screen = mGetCurrentScreen.invoke(null);
            return screen != null && overlayCls.isInstance(screen)
                    && fOverlayDialog.getInt(screen) != -1;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Callers check available() first, since type is read before the call resolves it. */
    private static boolean currentScreenIs(Class<?> type) {
        try {
            Object screen = mGetCurrentScreen.invoke(null);
            return screen != null && type.isInstance(screen);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Sets the redraw flag (a.b = true) when the current screen is the overlay. */
    public static void keepOverlay() {
        if (!available()) {
            return;
        }
        try {
            Object screen = mGetCurrentScreen.invoke(null);
            if (screen != null && overlayCls.isInstance(screen)) {
                fOverlayRedraw.setBoolean(screen, true);
            }
        } catch (Throwable t) {
            // ignored
        }
    }

    /** Whether in-game sound is on (k.a). */
    static boolean soundEnabled() {
        if (!available()) {
            return false;
        }
        try {
            return fSoundEnabled.getBoolean(null);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Drive the in-game sound state in-process (k.a). */
    static void setSoundEnabled(boolean on) {
        if (!available()) {
            return;
        }
        try {
            // The reload and the music call below also run when on is false.
            mSetSound.invoke(null, on);
            // reload the sounds and start the menu music
            mLoadSounds.setAccessible(true);
            mPlaySound.setAccessible(true);
            fController.setAccessible(true);
            // fController is static. Its value is the receiver for mLoadSounds, and a failure here
            // skips the music call.
            mLoadSounds.invoke(fController.get(null));
            mPlaySound.invoke(null, MENU_MUSIC, -1);
        } catch (Throwable t) {
            // ignored
        }
    }

    /** Whether continuing is possible: q.d is set or a level is pending. */
    static boolean canContinue() {
        if (!available()) {
            return false;
        }
        try {
            // isInstance is false for null, so an empty pending slot needs no separate check.
            return fCanContinue.getBoolean(null) || levelCls.isInstance(fPendingScreen.get(null));
        } catch (Throwable t) {
            return false;
        }
    }

    /** Text by string-table id (b.a). */
    static String text(int id) {
        if (!available()) {
            return null;
        }
        try {
            return (String) mGetText.invoke(null, id);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Enqueues an event through l.a(int, Object). */
    static void enqueueEvent(int event) {
        if (!available()) {
            return;
        }
        try {
            // The event is enqueued with a null payload.
            mEnqueue.invoke(null, event, null);
        } catch (Throwable t) {
            // ignored
        }
    }

    /** Build a menu screen by id (f.a(id)) and show it (l.a(r)). */
    static void openMenu(int id) {
        if (!available()) {
            return;
        }
        try {
            Object menu = mLoad.invoke(null, id);
            // A null result from mLoad is not shown.
            if (menu != null) {
                mShow.invoke(null, menu);
            }
        } catch (Throwable t) {
            // ignored
        }
    }

    /** The current screen as an f (menu), or null. */
    static Object currentMenu() {
        if (!available()) {
            return null;
        }
        try {
            Object screen = mGetCurrentScreen.invoke(null);
            return screen != null && menuCls.isInstance(screen) ? screen : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Menu title (f.a). */
    static String menuTitle(Object menu) {
        try {
            return (String) fMenuTitle.get(menu);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Index of the highlighted item (f.g). */
    static int menuSelected(Object menu) {
        try {
            return fMenuSelected.getInt(menu);
        } catch (Throwable t) {
            return 0;
        }
    }

    static int menuItemCount(Object menu) {
        try {
            // Returns 0 on failure, so loops over the items run zero times.
            return ((Vector) fMenuItems.get(menu)).size();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Display lines of item {@code i} (its current text block). */
    static String[] menuItemLines(Object menu, int i) {
        try {
            Vector items = (Vector) fMenuItems.get(menu);
            Object item = items.elementAt(i);
            Object[] opts = (Object[]) fItemOptions.get(item);
            int idx = fItemIndex.getInt(item);
            // An out-of-range index falls back to the first block. For example, index 3 with two
            // options reads opts[0]. With no options, opts[0] throws and EMPTY is returned.
            if (idx < 0 || idx >= opts.length) {
                idx = 0;
            }
            String[] lines = (String[]) fTextLines.get(opts[idx]);
            return lines != null ? lines : EMPTY;
        } catch (Throwable t) {
            return EMPTY;
        }
    }

    /** Font of item {@code i}'s current text block. */
    static Font menuItemFont(Object menu, int i) {
        try {
            Object item = ((Vector) fMenuItems.get(menu)).elementAt(i);
            Object[] opts = (Object[]) fItemOptions.get(item);
            int idx = fItemIndex.getInt(item);
            if (idx < 0 || idx >= opts.length) {
                idx = 0;
            }
            return (Font) fTextFont.get(opts[idx]);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Enabled flag of item {@code i}. */
    static boolean menuItemEnabled(Object menu, int i) {
        try {
            Object item = ((Vector) fMenuItems.get(menu)).elementAt(i);
            return fItemEnabled.getBoolean(item);
        } catch (Throwable t) {
            // An unreadable item counts as enabled.
            return true;
        }
    }

    /** Item type byte (h.a), 1 when it cannot be read. */
    static int menuItemType(Object menu, int i) {
        try {
            Object item = ((Vector) fMenuItems.get(menu)).elementAt(i);
            return fItemType.getByte(item);
        } catch (Throwable t) {
            // 1 is returned when the item or field cannot be read.
            return 1;
        }
    }

    /** Sets the list viewport top and height (f.t, f.v). */
    static void setMenuView(Object menu, int top, int height) {
        try {
            fMenuViewTop.setInt(menu, top);
            fMenuViewHeight.setInt(menu, height);
        } catch (Throwable t) {
            // ignored
        }
    }

    /** Layout height of item {@code i}: its text height (d.e) plus 4. */
    static int menuItemHeight(Object menu, int i) {
        try {
            Object item = ((Vector) fMenuItems.get(menu)).elementAt(i);
            Object[] opts = (Object[]) fItemOptions.get(item);
            int idx = fItemIndex.getInt(item);
            if (idx < 0 || idx >= opts.length) {
                idx = 0;
            }
            // For example, a text height of 18 gives 22. Any failure gives 0, not 4.
            return fTextHeight.getInt(opts[idx]) + 4;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** The list scroll offset (f.p). */
    static int menuScroll(Object menu) {
        try {
            return fMenuScroll.getInt(menu);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** The list viewport top (f.t). */
    static int menuViewTop(Object menu) {
        try {
            return fMenuViewTop.getInt(menu);
        } catch (Throwable t) {
            // 84 is returned when the field cannot be read, including for a null or non-menu
            // argument.
            return 84;
        }
    }

    /** The title top of a menu (f.r). */
    static int menuTitleTop(Object menu) {
        try {
            return fMenuTitleTop.getInt(menu);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** The list viewport height (f.v). */
    static int menuViewHeight(Object menu) {
        try {
            return fMenuViewHeight.getInt(menu);
        } catch (Throwable t) {
            // 210 is returned when the field cannot be read.
            return 210;
        }
    }

    /** Sets the list scroll offset (f.p). */
    static void setMenuScroll(Object menu, int scroll) {
        try {
            fMenuScroll.setInt(menu, scroll);
        } catch (Throwable t) {
            // ignored
        }
    }

    /** Soft-key label {@code which} of a menu (f.b), or null. */
    static String menuSoftLabel(Object menu, int which) {
        try {
            String[] softs = (String[]) fMenuSoftLabels.get(menu);
            // A negative which throws and is caught, so it also gives null.
            return softs != null && which < softs.length ? softs[which] : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Select item {@code i} through f.b(int). */
    static void menuSetSelected(Object menu, int i) {
        try {
            mSetSelected.invoke(menu, i);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * The component type must match exactly, so an Object[] field named a is not taken for a d[]
     * one.
     */
    private static Field findArrayField(Class<?> cls, String name, Class<?> component) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType().isArray()
                    && field.getType().getComponentType() == component) {
                return field;
            }
        }
        // Thrown out of init, where it sets failed.
        throw new RuntimeException("array field not found: " + name);
    }

    private static Method find(Class<?> cls, String name, Class<?>[] params, Class<?> returnType,
             boolean isStatic) {
        for (Method method : cls.getDeclaredMethods()) {
            // The return type is compared by identity. A subtype or covariant return does not
            // match.
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }
            // isStatic true rejects instance methods. isStatic false does not reject static ones.
            if (isStatic && !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length != params.length) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < types.length; i++) {
                // Parameter types are compared by identity, so int.class and Integer.class do not
                // match.
                if (types[i] != params[i]) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return method;
            }
        }
        throw new RuntimeException("method not found: " + name);
    }

    private static Field findField(Class<?> cls, String name, Class<?> type) {
        for (Field field : cls.getDeclaredFields()) {
            // The type must be the exact declared type. A field of a subtype or supertype is
            // skipped.
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        throw new RuntimeException("field not found: " + name);
    }
}
