/*
 * Callbacks through which BluetoothScoManager reports SCO audio connecting and disconnecting.
 */
package app.audio

/**
 * Told by BluetoothScoManager when the SCO audio connection comes up or goes down.
 */
interface ScoListener {
    fun onScoConnected()

    fun onScoDisconnected()
}
