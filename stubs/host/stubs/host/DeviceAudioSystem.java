package stubs.host;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Stand-in for the device's audio hardware under Robolectric, which reports no output sampling
 * rate (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE is then null). This device's primary output runs
 * at 48 kHz, as most do. Registered in robolectric.properties; Robolectric's other audio answers
 * stay.
 */
@Implements(AudioSystem.class)
public class DeviceAudioSystem extends ShadowAudioSystem {

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }
}
