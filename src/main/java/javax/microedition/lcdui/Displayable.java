package javax.microedition.lcdui;

/**
 * Something the {@link Display} can show. The game's screen is a {@link Canvas}.
 */
public abstract class Displayable {
}
