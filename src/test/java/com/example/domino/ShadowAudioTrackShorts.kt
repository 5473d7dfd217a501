package com.example.domino

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Host stand-in: Robolectric 4.18.1 takes 8-bit and float writes into an AudioTrack but not 16-bit
 * ones (write(short[]) writes nothing), so a static track stays uninitialized. This completes the
 * host the way the device does: the samples are accepted and counted.
 */
@Implements(AudioTrack::class)
class ShadowAudioTrackShorts : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        written += size
        return size
    }

    companion object {
        /** Samples handed to AudioTrack so far. */
        @Volatile @JvmStatic var written = 0L
    }
}
