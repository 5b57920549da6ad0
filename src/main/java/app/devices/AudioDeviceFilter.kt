/*
 * Filters a device list down to the devices whose type is not earpiece, speaker, safe speaker or
 * built-in microphone, keeping their order.
 */
package app.devices

import android.media.AudioDeviceInfo

/**
 * Keeps the audio devices connected to the phone and drops its built-in ones, which are always there.
 */
object AudioDeviceFilter {

    private val BUILT_IN_TYPES = setOf(
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
        AudioDeviceInfo.TYPE_BUILTIN_MIC
    )

    fun filter(devices: List<AudioDeviceInfo>): List<AudioDeviceInfo> =
        devices.filter { it.type !in BUILT_IN_TYPES }
}
