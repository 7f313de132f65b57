package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The volume of a player, MIDP's 0..127.
 */
public interface VolumeControl extends Control {

    /** Sets the level and returns the level that was set. */
    int setLevel(int level);
}
