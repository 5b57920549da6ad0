/*
 * Handles the one-off sent broadcast for a single sendSms call and turns it into the Flutter
 * reply. It shares the completed flag with PhoneCallPlugin's delayed outbox check, so whichever
 * runs first answers and the other does nothing. On its first delivery it unregisters itself
 * through the plugin's application context, checks the sent box, and replies {status: sent} or
 * {status: failed}.
 */
package app.telephony;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * 短信发送结果广播接收器
 */
public final class SmsSentReceiver extends BroadcastReceiver {
    public final String phone;
    public final Ref.BooleanRef completed;
    public final PhoneCallPlugin plugin;
    public final long sendTimeMillis;
    public final String message;
    public final MethodChannel.Result result;

    public SmsSentReceiver(String phone, Ref.BooleanRef completed, PhoneCallPlugin plugin, long sendTimeMillis, String message, MethodChannel.Result result) {
        this.phone = phone;
        this.completed = completed;
        this.plugin = plugin;
        this.sendTimeMillis = sendTimeMillis;
        this.message = message;
        this.result = result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PhoneCallPlugin", "SMS BroadcastReceiver onReceive, resultCode=" + getResultCode() + ", phone=" + phone);

        // 检查是否已经完成过一次结果回调，防止重复响应
        if (completed.element) {
            Log.d("PhoneCallPlugin", "SMS BroadcastReceiver onReceive called after completion, ignore");
            return;
        }
        // Set before any other work, so a repeated broadcast returns at the check above and the
        // pending delayed check skips itself.
        completed.element = true;

        // 取消注册接收器
        try {
            Context pluginContext = plugin.context;
            if (pluginContext == null) {
                Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
            }
            // Goes through the plugin's application context, the same one sendSms used to register
            // this receiver.
            pluginContext.unregisterReceiver(this);
            Log.d("PhoneCallPlugin", "SMS BroadcastReceiver unregistered");
        } catch (Exception e) {
            Log.w("PhoneCallPlugin", "Error unregistering SMS BroadcastReceiver", e);
        }

        // The status reads "sent" when the broadcast reports RESULT_OK or the outbox holds a
        // matching row.
        String status = "failed";
        // Without a delivered context the outbox cannot be queried, and the status stays failed
        // even if the result code was OK.
        if (context != null) {
            try {
                Log.d("PhoneCallPlugin", "Starting SMS provider verification, phone=" + phone
                        + ", sendTime=" + sendTimeMillis + ", messageLength=" + message.length()
                        + ", resultCode=" + getResultCode());
                boolean confirmed = plugin.checkSmsSent(context, phone, message, sendTimeMillis);
                Log.d("PhoneCallPlugin", "SMS provider verification, confirmed=" + confirmed);
                // Either source is enough. For example, a RESULT_OK broadcast without READ_SMS
                // permission gives sent, and so does an error code when a matching outbox row is
                // found.
                status = confirmed || getResultCode() == Activity.RESULT_OK ? "sent" : "failed";
            } catch (Exception e) {
                Log.w("PhoneCallPlugin", "Error verifying SMS in provider", e);
                status = "failed";
            }
        } else {
            Log.w("PhoneCallPlugin", "Cannot verify SMS in provider, context=" + context + ", sdk=" + Build.VERSION.SDK_INT);
            status = "failed";
        }

        Log.d("PhoneCallPlugin", "sendSms complete, final status=" + status);
        result.success(MapsKt.hashMapOf(TuplesKt.to("status", status)));
    }
}
