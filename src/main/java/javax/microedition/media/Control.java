package javax.microedition.media;

/**
 * A control a {@link Player} hands out through getControl.
 */
public interface Control {
}
