import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays bundled sound clips. A clip only starts when its priority is not
 * below that of the clip currently playing.
 */
final class SoundPlayer implements Runnable {

    Player[] players = new Player[24];
    /** Per-clip loop flags. */
    boolean[] looping = new boolean[24];
    /** Priority of the clip now playing, -1 when none. */
    int currentPriority = -1;
    /** Pending clip index consumed by run(). */
    int pendingSlot;

    /**
     * Only .wav, .amr and .mid names are accepted; any other name, or a failure to create the
     * player, leaves the slot unchanged and returns false.
     */
    boolean loadClip(int fileIndex) {
        final String path = MainCanvas.instance.getSoundName(fileIndex);
        InputStream stream = null;
        try {
            String type = null;
            if (path.endsWith(".wav")) {
                type = "audio/x-wav";
            } else if (path.endsWith(".amr")) {
                type = "audio/amr";
            } else if (path.endsWith(".mid")) {
                type = "audio/midi";
            }
            if (type == null) {
                return false;
            }
            stream = getClass().getResourceAsStream(path);
            players[fileIndex] = Manager.createPlayer(stream, type);
            // The player now owns the stream.
            stream = null;
            if (GameConfig.realizeEnabled) {
                players[fileIndex].realize();
            }
            return true;
        } catch (Exception e) {
            try {
                // A stream that no player was made from is closed here.
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception closing) {
            }
            return false;
        }
    }

    public final void stopClip(int fileIndex) {
        VolumeControl volume;
        if (players[fileIndex] == null) {
            return;
        }
        if (GameConfig.volumeEnabled
                && (volume = (VolumeControl) players[fileIndex].getControl("VolumeControl")) != null) {
            volume.setLevel(0);
        }
        try {
            currentPriority = -1;
            players[fileIndex].stop();
            if (GameConfig.deallocateEnabled) {
                players[fileIndex].deallocate();
            }
            if (GameConfig.closeEnabled) {
                players[fileIndex].close();
                // A closed player cannot be restarted, so the slot is cleared and run reloads it
                // when closeEnabled is set.
                players[fileIndex] = null;
            }
        } catch (Exception e) {
        }
    }

    public final void stopAll() {
        for (int i = 0; i < 24; i++) {
            stopClip(i);
        }
    }

    public final void run() {
        VolumeControl volume;
        final int fileIndex = pendingSlot;
        final boolean loop = looping[pendingSlot];
        // A lower-priority clip is skipped. When the canvas is idle, one level less is needed, so
        // a clip one below the current one can still play.
        if (currentPriority > MainCanvas.instance.getSoundFlags(fileIndex)
                + (MainCanvas.instance.isIdle() ? 1 : 0)) {
            return;
        }
        try {
            if (GameConfig.closeEnabled) {
                if (players[fileIndex] != null) {
                    // The player of an earlier play, not yet stopped, is closed before it is
                    // replaced, so it stops and frees its audio.
                    players[fileIndex].close();
                    players[fileIndex] = null;
                }
                loadClip(fileIndex);
            }
            if (players[fileIndex] == null) {
                return;
            }
            if ((volume = (VolumeControl) players[fileIndex].getControl("VolumeControl")) != null) {
                // Reset to full volume first, since stopClip may have muted this player.
                volume.setLevel(100);
            }
            if (GameConfig.volumeEnabled && volume != null) {
                volume.setLevel(GameConfig.volumeLevel);
            }
            if (GameConfig.prefetchEnabled) {
                players[fileIndex].prefetch();
            }
            if (GameConfig.loopForever) {
                // With loopForever set, 500 plays stand in for endless looping; otherwise -1 asks
                // the player to loop without end.
                players[fileIndex].setLoopCount(loop ? 500 : 1);
            } else {
                players[fileIndex].setLoopCount(loop ? -1 : 1);
            }
            players[fileIndex].start();
            // The priority is recorded only once the clip plays.
            currentPriority = MainCanvas.instance.getSoundFlags(fileIndex);
        } catch (Exception e) {
        }
    }
}
