/*
 * Passes a MIDP volume level, clamped to 0..127, to an AndroidPlayer.
 */
package peltavo.android;

import javax.microedition.media.control.VolumeControl;

/** Basic volume control for an AndroidPlayer */
public class AndroidVolumeControl implements VolumeControl {

    private final AndroidPlayer _Player;

    public AndroidVolumeControl(AndroidPlayer player) {
        _Player = player;
    }

    @Override
    public int setLevel(int level) {
    	if (_Player == null) return 0;
        int clamped = Math.max(0, Math.min(127, level));
        _Player.setVolume(clamped);
        // Reports the clamped level at once, e.g. 200 gives 127, before the player's worker
        // applies it.
        return clamped;
    }


}
