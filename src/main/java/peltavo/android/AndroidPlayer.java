package peltavo.android;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Basic sound player on top of an Android MediaPlayer */
public class AndroidPlayer implements Player {
    private MediaPlayer _Player;
    private InputStream _Stream;
    private byte[] _Data;
    private int _LoopCount = 0;
    private int _RemainingLoops = 0;
    private int _Volume = 127; // MIDP range 0-127
    private volatile boolean _Prepared = false;
    /**
     * One thread runs all MediaPlayer work in submission order, so start or volume queued after
     * prefetch see its result.
     */
    private final ExecutorService _Executor = Executors.newSingleThreadExecutor();

    public AndroidPlayer(InputStream inputStream) {
        _Stream = inputStream;
    }

    @Override
    public Control getControl(String controlType) {
        // Every call returns a new volume control for this player, whatever type is asked for.
        return new AndroidVolumeControl(this);
    }

    void setVolume(int level) {
        _Executor.execute(() -> {
            // Clamped to MIDP 0..127; 127 maps to 1.0, 64 to about 0.5.
            _Volume = Math.max(0, Math.min(127, level));
            applyVolume();
        });
    }

    private void applyVolume() {
        if (_Player != null) {
            float v = _Volume / 127f;
            // Ignored in MediaPlayer states that refuse setVolume.
            try { _Player.setVolume(v, v); } catch (IllegalStateException ignored) {}
        }
    }

    @Override
    public void prefetch() throws MediaException {
        _Executor.execute(() -> {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = _Stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                // The whole stream is kept in memory until close; the data source serves reads
                // from this array. A prefetch after deallocate finds the stream spent and keeps it.
                if (_Data == null) _Data = buffer.toByteArray();

                // A player from an earlier prefetch without deallocate is released, not lost.
                if (_Player != null) _Player.release();
                _Prepared = false;
                _Player = new MediaPlayer();
                _Player.setDataSource(new MediaDataSource() {
                    @Override
                    public int readAt(long position, byte[] buf, int offset, int size) {
                        // -1 tells MediaPlayer the data has ended.
                        if (position >= _Data.length) return -1;
                        int toRead = (int) Math.min(size, _Data.length - position);
                        System.arraycopy(_Data, (int) position, buf, offset, toRead);
                        return toRead;
                    }

                    @Override
                    public long getSize() {
                        return _Data.length;
                    }

                    @Override
                    public void close() {}
                });

                // Replays while loops remain: with a loop count of 2 the sound plays three times.
                _Player.setOnCompletionListener(mp -> {
 		    if (_RemainingLoops > 0)
    	            {
    	    		_RemainingLoops--;
    	    		mp.seekTo(0);
    	    		mp.start();
		    }
                });

                _Player.prepare(); // safe on background thread
                _Prepared = true;
                applyVolume();
            } catch (Exception e) {}
         });
    }

    @Override
    public void start() throws MediaException {
        _Executor.execute(() -> {
            if (_Player == null || !_Prepared) return;
            // Each start resets the replays to the current loop count.
            _RemainingLoops = _LoopCount;
            _Player.start();
         });
    }

    @Override
    public void stop() throws MediaException {
        _Executor.execute(() -> {
            if (_Player != null && _Prepared && _Player.isPlaying()) {
                // Paused, as a MIDP stop is: start plays on from there.
                _Player.pause();
            }
         });
    }

    @Override
    public void deallocate() {
        _Executor.execute(() -> {
            if (_Player != null) {
               _Player.release();
               _Player = null;
            }
            // Afterwards start does nothing until another prefetch.
            _Prepared = false;
       	});
    }

    @Override
    public void close() {
       _Executor.execute(() -> {
            if (_Player != null) {
               _Player.release();
               _Player = null;
            }
            _Prepared = false;
            _Data = null;
         });
         // Already queued tasks, including the release above, still run after shutdown.
         _Executor.shutdown(); // accept no new tasks
    }

    @Override
    public void setLoopCount(int n) {
        _Executor.execute(() -> _LoopCount = n);
    }

    @Override
    public int getState() {
        // 1 while playing, 0 otherwise. Read once, as the worker may release and clear it
        // meanwhile; a released player counts as not playing.
        MediaPlayer player = _Player;
        try {
            return (player != null && _Prepared && player.isPlaying()) ? 1 : 0;
        } catch (IllegalStateException released) {
            return 0;
        }
    }


}
