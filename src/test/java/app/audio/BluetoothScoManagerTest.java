/*
 * Checks that BluetoothScoManager starts and stops SCO as SCO outputs come and go, passes SCO
 * state broadcasts to its listeners, and does neither after release. Each test feeds the manager
 * device changes through the shadow audio manager and state broadcasts through the main looper.
 * The outcome is read from isBluetoothScoOn and the heard list. The stock shadow keeps no SCO
 * state, so a recording shadow turns start and stop requests into that flag.
 */
package app.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothScoManagerTest.ScoRecordingAudioManager.class)
public class BluetoothScoManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    private final ScoRecordingAudioManager audio = Shadow.extract(audioManager);
    private final BluetoothScoManager manager = new BluetoothScoManager(app);
    /**
     * JUnit builds a new instance for each test, so manager, heard and the shadow's state start
     * fresh every time.
     */
    private final List<String> heard = new ArrayList<>();
    private final ScoListener listener = new ScoListener() {
        @Override
        public void onScoConnected() {
            heard.add("connected");
        }

        @Override
        public void onScoDisconnected() {
            heard.add("disconnected");
        }
    };

    @Test
    public void scoFollowsTheDevicesAndListenersHearTheState() {
        manager.addListener(listener);
        manager.register();
        audio.setIsBluetoothScoAvailableOffCall(true);
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        audio.addOutputDevice(headset, true);
        // Adding an SCO output while SCO is available off call makes the manager call
        // startBluetoothSco, which the shadow records as on.
        assertTrue(audioManager.isBluetoothScoOn());

        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // CONNECTING never reaches the listeners; only connected and disconnected are heard.
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTING);
        scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(List.of("connected", "disconnected"), heard);

        audio.removeOutputDevice(headset, true);
        // Removing the SCO output makes the manager stop SCO.
        assertFalse(audioManager.isBluetoothScoOn());
    }

    @Test
    public void startScoFailsWhenScoIsNotAvailableOffCall() {
        manager.register();
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
        // Off-call availability is left unset, so startSco returns false and no start request
        // reaches the shadow.
        assertFalse(manager.startSco());
        assertFalse(audioManager.isBluetoothScoOn());
    }

    @Test
    public void releaseStopsScoAndStopsListening() {
        manager.addListener(listener);
        manager.register();
        audio.setIsBluetoothScoAvailableOffCall(true);
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
        // The device added above started SCO; release must stop it and drop every listener.
        manager.release();
        assertFalse(audioManager.isBluetoothScoOn());
        assertFalse(manager.hasListeners());

        // After release neither broadcasts nor new devices reach the manager, so heard stays empty
        // and SCO stays off.
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
        assertEquals(List.of(), heard);
        assertFalse(audioManager.isBluetoothScoOn());
        // A second release must not throw.
        manager.release();
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /**
     * Sends the state as the system would, then runs the main looper, where the broadcast is
     * delivered.
     */
    private void scoState(int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(getMainLooper()).idle();
    }

    /** Robolectric's audio manager keeps no SCO state of its own; this one records the requests. */
    @Implements(AudioManager.class)
    public static class ScoRecordingAudioManager extends ShadowAudioManager {
        @Implementation
        protected void startBluetoothSco() {
            // Turns a start request into the shadow's SCO flag, which isBluetoothScoOn reports.
            setBluetoothScoOn(true);
        }

        @Implementation
        protected void stopBluetoothSco() {
            setBluetoothScoOn(false);
        }
    }
}
