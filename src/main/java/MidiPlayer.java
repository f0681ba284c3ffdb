/*
 * Wraps a single looping MIDI Player created from a resource, with calls to start, rewind and
 * release it; media failures are swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
    public Player player;

    /**
     * 创建播放器对象
     *
     * @param midPath 音乐资源路径
     */
    public MidiPlayer(String midPath) {
        // Realizing and prefetching here moves loading work out of start, and setLoopCount(-1)
        // repeats without end. On failure player may be null or only partly prepared.
        try {
            player = Manager.createPlayer("0".getClass().getResourceAsStream(midPath), "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            player.prefetch();
        } catch (Exception ignored) {
        }
    }

    /**
     * 播放音乐
     */
    public final void play() {
        // Nothing plays while the first settingsBytes byte is 0. A null player's failure is caught
        // below.
        if (GameScreen.settingsBytes[0] == 0) {
            return;
        }
        try {
            player.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * 重置进度
     */
    public final void rewind() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0L);
        } catch (MediaException ignored) {
        }
    }

    /**
     * 关闭并释放播放器对象
     */
    public final void close() {
        // Sets player to null afterwards, so a second close fails inside the try and only prints
        // the trace.
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.deallocate();
            player.close();
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
