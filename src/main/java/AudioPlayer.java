import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI resources (/<id>.mid) while sound is enabled.
 */
public final class AudioPlayer {

    Player player;
    boolean enabled;

    /**
     * Starts resource id, looping loops times more (-1 forever), in place of any sound playing.
     */
    public void play(int id, int loops) {
        if (!enabled) {
            return;
        }
        // Any earlier player is closed first, so only one sound plays at a time. If the player
        // cannot be created, player stays null.
        stop();
        try {
            player = Manager.createPlayer(AudioPlayer.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    /**
     * Turning sound off also stops what is playing.
     */
    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }
}
