package stub.doorbell;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the phone's speaker behind {@link AudioTrack}: 16-bit samples written to it are
 * taken at the pace they would play (Robolectric's own shadow leaves such writes at 0 samples).
 */
@Implements(AudioTrack.class)
public class ShadowPhoneSpeaker extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        try {
            Thread.sleep(sizeInShorts * 1000L / Math.max(1, track.getSampleRate() * track.getChannelCount()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
