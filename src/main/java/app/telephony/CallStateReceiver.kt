/*
 * Reports the result of an outgoing call through onResult, as a duration in seconds (or null) and
 * a status string. Each broadcast that finds the phone idle schedules a call-log read 1.5 s later
 * on the main thread, so each such broadcast can lead to its own onResult call. queryCallLog maps
 * the newest outgoing call at or after dialTimeMillis to "completed" or "failed". It uses
 * "no_permission" when the permission is missing and "unknown" when the query fails. phoneNumber
 * appears only in logs.
 */
package app.telephony

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Receives phone state broadcasts and determines call result.
 * When CALL_STATE_IDLE arrives we wait briefly for the call log row to be written,
 * then query it to derive completed/failed/unknown.
 */
class CallStateReceiver(
    private val phoneNumber: String?,
    private val dialTimeMillis: Long?,
    private val onResult: (Long?, String) -> Unit
) : BroadcastReceiver() {

    companion object {
        private const val TAG = "CallStateReceiver"
        /**
         * Delay between seeing the idle state and reading the log; if the row is not yet written
         * by then, the result is "failed", with no wait and retry.
         */
        private const val DELAY_BEFORE_QUERY_MS = 1500L
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "onReceive: context=$context, intentAction=${intent?.action}")
        if (context == null) {
            Log.w(TAG, "onReceive: context is null, ignore")
            return
        }
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // The state is read from TelephonyManager at receive time, not from the intent extras, so
        // ringing or off-hook only logs and returns.
        @Suppress("DEPRECATION")
        val callState = telephonyManager.callState
        Log.d(
            TAG,
            "onReceive: callState=$callState, phoneNumber=$phoneNumber, dialTimeMillis=$dialTimeMillis"
        )

        when (callState) {
            // Back to idle: check call log for duration to determine result.
            // If user answered and then hung up, we want `completed`. If nothing connected, treat as `failed`.
            TelephonyManager.CALL_STATE_IDLE -> {
                // The application context is captured for the delayed task because it outlives
                // this onReceive call.
                val appContext = context.applicationContext
                // Delay a bit for call log to be written, then query
                Log.d(TAG, "CALL_STATE_IDLE: will query call log after ${DELAY_BEFORE_QUERY_MS}ms")
                // Runs on the main looper whatever thread delivered the broadcast, so the provider
                // query happens on the main thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    queryCallLog(appContext)
                }, DELAY_BEFORE_QUERY_MS)
            }
            else -> {
                // CALL_STATE_RINGING (incoming) or CALL_STATE_OFFHOOK; waiting for IDLE
            }
        }
    }

    /**
     * Query call log for the most recent outgoing call since the dial time.
     * If duration > 0 → completed; else → failed.
     */
    private fun queryCallLog(context: Context) {
        // Permission is checked when the delayed task runs, not when the broadcast arrives.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Delayed query: no READ_CALL_LOG permission, return no_permission")
            onResult(null, "no_permission")
            return
        }
        try {
            val selection = StringBuilder()
            val selectionArgs = mutableListOf<String>()
            selection.append("${CallLog.Calls.TYPE}=?")
            selectionArgs.add(CallLog.Calls.OUTGOING_TYPE.toString())

            // With a null or non-positive dial time the only filter is the outgoing type, so the
            // newest outgoing call in the whole log decides the result.
            if (dialTimeMillis != null && dialTimeMillis > 0) {
                selection.append(" AND ${CallLog.Calls.DATE}>=?")
                selectionArgs.add(dialTimeMillis.toString())
            }

            Log.d(
                TAG,
                "Delayed QUERY call log with selection='$selection', args=$selectionArgs"
            )

            // Sorted newest first by DATE, so only the first row matters; NUMBER is fetched but
            // only logged.
            val cursor = context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.DATE
                ),
                selection.toString(),
                selectionArgs.toTypedArray(),
                CallLog.Calls.DATE + " DESC"
            ) ?: return

            cursor.use {
                Log.d(TAG, "Delayed call log cursor received, count=${cursor.count}")
                if (cursor.moveToFirst()) {
                    val durationIdx = cursor.getColumnIndex(CallLog.Calls.DURATION)
                    val numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                    // A missing DURATION column counts as 0 and so gives "failed"; for example, a
                    // row with duration 42 yields onResult(42, "completed").
                    val duration = if (durationIdx >= 0) cursor.getLong(durationIdx) else 0L
                    val number = if (numberIdx >= 0) cursor.getString(numberIdx) else null
                    Log.d(TAG, "Delayed first call log row: number=$number, duration=$duration")
                    if (duration > 0) {
                        Log.d(TAG, "Delayed query: call considered completed, duration=$duration")
                        onResult(duration, "completed")
                    } else {
                        Log.d(
                            TAG,
                            "Delayed query: call considered failed or not connected, duration=$duration"
                        )
                        onResult(null, "failed")
                    }
                } else {
                    Log.d(TAG, "Delayed query: no matching call log row, treat as failed")
                    onResult(null, "failed")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error querying call log in delayed task: ${e.message}", e)
            onResult(null, "unknown")
        }
    }
}
