/*
 * Starts Bluetooth SCO audio when a Bluetooth SCO device is among the tracked audio devices, and
 * stops it when none is left. It also forwards the system's SCO connected and disconnected
 * broadcasts to the registered ScoListener objects. register() installs both the broadcast
 * receiver and the device callback. release() stops SCO, removes both and clears the listeners.
 * The device set is filled through AudioDeviceFilter and is read and changed only by the two
 * callback methods.
 */
package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import app.devices.AudioDeviceFilter

class BluetoothScoManager(private val context: Context) : BroadcastReceiver() {

    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val intentFilter = IntentFilter()
    /**
     * Lets release() skip unregisterReceiver when register() never ran, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private var receiverRegistered = false

    // Track connected audio devices.
    private var audioDeviceCallback: AudioDeviceCallback? = null
    /**
     * A set, so a device reported twice is held once; whether it holds any TYPE_BLUETOOTH_SCO
     * entry decides whether SCO is started or stopped.
     */
    private val devices = HashSet<AudioDeviceInfo>()
    private val listeners = HashSet<ScoListener>()

    init {
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    }

    fun addListener(listener: ScoListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ScoListener) {
        listeners.remove(listener)
    }

    fun hasListeners(): Boolean = listeners.isNotEmpty()

    /**
     * Start listening for ACTION_SCO_AUDIO_STATE_UPDATED and audio device changes.
     */
    fun register() {
        context.registerReceiver(this, intentFilter)
        receiverRegistered = true

        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                devices.addAll(AudioDeviceFilter.filter(addedDevices.asList()))
                // The search covers the whole set, not just the new batch, and startSco's false
                // result is ignored. Right after registration the system calls this with the
                // devices already connected, so a headset present before register() also starts
                // SCO.
                val btDevice = devices.find { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                if (btDevice != null) {
                    startSco()
                }
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                devices.removeAll(AudioDeviceFilter.filter(removedDevices.asList()).toSet())
                // Stops only when no SCO entry remains: with two SCO devices tracked, removing one
                // leaves SCO running.
                if (!devices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
                    stopSco()
                }
            }
        }
        audioDeviceCallback = callback
        audioManager.registerAudioDeviceCallback(callback, null)
    }

    /**
     * Start Bluetooth SCO if it is available off call; returns false when it is not.
     */
    fun startSco(): Boolean {
        // Returns false without any change when the platform reports SCO unavailable outside a
        // call; a link that is already on still returns true.
        if (!audioManager.isBluetoothScoAvailableOffCall) return false
        if (!audioManager.isBluetoothScoOn) {
            @Suppress("DEPRECATION")
            audioManager.startBluetoothSco()
        }
        return true
    }

    /**
     * Stop Bluetooth SCO.
     */
    fun stopSco() {
        if (audioManager.isBluetoothScoOn) {
            @Suppress("DEPRECATION")
            audioManager.stopBluetoothSco()
        }
    }

    /**
     * Release receiver registration and stop SCO.
     */
    fun release() {
        stopSco()
        audioDeviceCallback?.let {
            audioManager.unregisterAudioDeviceCallback(it)
            audioDeviceCallback = null
        }
        listeners.clear()
        if (receiverRegistered) {
            context.unregisterReceiver(this)
            receiverRegistered = false
        }
    }

    /**
     * Process SCO audio state change intents.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as -1, which matches no branch, so listeners hear nothing.
        when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                for (listener in listeners) {
                    listener.onScoConnected()
                }
            }

            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                for (listener in listeners) {
                    listener.onScoDisconnected()
                }
            }
            // ignore other audio states
        }
    }
}
