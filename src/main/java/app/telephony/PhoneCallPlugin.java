/*
 * Bridges a Flutter method channel named "phone_call" to Android calling and SMS. makeCall starts
 * a call or dialer activity and records the number and the time; a later waitForResult parks its
 * Result and registers a phone-state receiver built from those recorded values, and that
 * receiver's callback answers the parked Result once and unregisters it. sendSms registers a
 * one-off receiver for a per-send action, sends the text, and one second later checks the sent
 * box. The receiver and that check share a flag, so only one of them answers Flutter. Every
 * handled method needs the application context that is stored at attach time.
 */
package app.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class PhoneCallPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel channel;
    public Context context;
    /**
     * Result of a waitForResult call that has not been answered yet, or null when nothing is
     * waiting; while it is set, another waitForResult gets ALREADY_WAITING.
     */
    public MethodChannel.Result pendingResult;
    /**
     * Set by registerCallStateReceiver and reset to null by unregisterCallStateReceiver; a
     * non-null value makes a second registration a no-op.
     */
    public CallStateReceiver callStateReceiver;

    /**
     * Set by makeCall just before it starts the activity, so it keeps the number even when that
     * start then fails; the next CallStateReceiver copies it when it is created.
     */
    public String lastDialedNumber = null;

    /**
     * Wall-clock milliseconds taken in makeCall next to lastDialedNumber, and handed to the
     * CallStateReceiver in the same way.
     */
    public Long lastDialedTimeMillis = null;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // This is the application context rather than an activity, so any activity started from it
        // needs FLAG_ACTIVITY_NEW_TASK (see makeCall).
        this.context = flutterPluginBinding.getApplicationContext();
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "phone_call");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d("PhoneCallPlugin", "onMethodCall: method=" + call.method + ", arguments=" + call.arguments);
        String method = call.method;
        // A null or unrecognised method name falls through the switch to notImplemented at the
        // end.
        if (method != null) {
            switch (method) {
                case "makeCall": {
                    String phoneNumber = call.argument("phoneNumber");
                    Log.d("PhoneCallPlugin", "makeCall invoked, phoneNumber=" + phoneNumber);
                    // A missing or empty number answers false without touching the dialer.
                    if (phoneNumber == null || phoneNumber.length() == 0) {
                        Log.w("PhoneCallPlugin", "makeCall: phoneNumber is null or empty, returning false");
                        result.success(Boolean.FALSE);
                        return;
                    }

                    boolean success = makeCall(phoneNumber);
                    Log.d("PhoneCallPlugin", "makeCall finished, phoneNumber=" + phoneNumber + ", success=" + success);
                    // true means only that the activity was started, not that a call connected.
                    result.success(success);
                    return;
                }
                case "waitForResult": {
                    Log.d("PhoneCallPlugin", "waitForResult invoked, pendingResult=" + (this.pendingResult != null));
                    Context context = this.context;
                    // Throws if the plugin has not been attached yet.
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                    }
                    boolean hasReadLogPermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
                    Log.d("PhoneCallPlugin", "waitForResult: has READ_CALL_LOG permission=" + hasReadLogPermission);
                    // Without call-log permission the reply is {status: no_permission} straight
                    // away and nothing is parked. This check comes before the duplicate check, so
                    // such a caller never sees ALREADY_WAITING.
                    if (!hasReadLogPermission) {
                        Log.w("PhoneCallPlugin", "waitForResult: no READ_CALL_LOG permission, return no_permission");
                        result.success(MapsKt.hashMapOf(TuplesKt.to("status", "no_permission")));
                        return;
                    }
                    if (this.pendingResult != null) {
                        Log.w("PhoneCallPlugin", "waitForResult: pendingResult already exists, return ALREADY_WAITING");
                        result.error("ALREADY_WAITING", "Already waiting for call result", null);
                        return;
                    } else {
                        // The Result is not answered here; the receiver's callback answers it
                        // later. Call makeCall first, because the receiver copies lastDialedNumber
                        // and lastDialedTimeMillis when it is registered.
                        this.pendingResult = result;
                        Log.d("PhoneCallPlugin", "waitForResult: pendingResult set, registering CallStateReceiver");
                        registerCallStateReceiver();
                        return;
                    }
                }
                case "sendSms": {
                    String phoneNumber = call.argument("phoneNumber");
                    String message = call.argument("message");
                    Log.d("PhoneCallPlugin", "sendSms method invoked from onMethodCall, phoneNumber=" + phoneNumber + ", messageLength=" + (message != null ? message.length() : null));
                    // Both the number and the text must be non-empty; otherwise the reply is
                    // {status: failed}.
                    if (phoneNumber == null || phoneNumber.length() == 0 || message == null || message.length() == 0) {
                        Log.w("PhoneCallPlugin", "sendSms: invalid args, phoneNumber or message is null/empty");
                        result.success(MapsKt.hashMapOf(TuplesKt.to("status", "failed")));
                        return;
                    }
                    // sendSms answers result itself, either right away on an error or later from
                    // the broadcast or the delayed check.
                    sendSms(phoneNumber, message, result);
                    return;
                }
            }
        }
        Log.w("PhoneCallPlugin", "onMethodCall: method not implemented -> " + call.method);
        result.notImplemented();
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
        }
        // Removing the handler stops new calls. The receiver is then torn down and the parked
        // Result is dropped.
        methodChannel.setMethodCallHandler(null);
        unregisterCallStateReceiver();
        this.pendingResult = null;
    }

    public final boolean makeCall(String phoneNumber) {
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
        }
        boolean hasCallPermission = ContextCompat.checkSelfPermission(context, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED;
        // With CALL_PHONE the call is placed directly. Without it, ACTION_DIAL only opens the
        // dialer with the number filled in, and the returned boolean looks the same in both cases.
        String action = hasCallPermission ? "android.intent.action.CALL" : "android.intent.action.DIAL";
        // For example, "12345" becomes the URI tel:12345.
        Intent intent = new Intent(action, Uri.parse("tel:" + phoneNumber));
        // Required because the context is not an activity; without this flag startActivity throws
        // and the method returns false.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;
        try {
            Log.d("PhoneCallPlugin", "makeCall(): preparing to start activity, phone=" + phoneNumber + ", hasCallPermission=" + hasCallPermission + ", action=" + action);
            // Remembered for the CallStateReceiver created by waitForResult.
            lastDialedNumber = phoneNumber;
            lastDialedTimeMillis = System.currentTimeMillis();
            Context context2 = this.context;
            if (context2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
            }
            context2.startActivity(intent);
            success = true;
            Log.d("PhoneCallPlugin", "makeCall(): startActivity success, phone=" + phoneNumber + ", dialTime=" + lastDialedTimeMillis);
        } catch (Exception e) {
            Log.e("PhoneCallPlugin", "makeCall(): startActivity failed, phone=" + phoneNumber + ", error=" + e.getMessage(), e);
        }
        return success;
    }

    public final void registerCallStateReceiver() {
        // If a receiver already exists it is kept, together with the number and time it captured.
        if (this.callStateReceiver != null) {
            Log.d("PhoneCallPlugin", "registerCallStateReceiver: already registered, ignore");
            return;
        }
        Log.d("PhoneCallPlugin", "registerCallStateReceiver: creating new CallStateReceiver, lastDialedNumber=" + this.lastDialedNumber + ", lastDialedTimeMillis=" + this.lastDialedTimeMillis);
        this.callStateReceiver = new CallStateReceiver(this.lastDialedNumber, this.lastDialedTimeMillis, new Function2<Long, String, Unit>() {
            public final void onStatus(Long durationSeconds, String status) {
                // Taking the Result and clearing the field before replying means a later callback
                // finds null and sends nothing, so Flutter gets at most one reply.
                MethodChannel.Result result = PhoneCallPlugin.this.pendingResult;
                PhoneCallPlugin.this.pendingResult = null;
                Log.d("PhoneCallPlugin", "CallStateReceiver callback: durationSeconds=" + durationSeconds + ", status=" + status + ", hasResult=" + (result != null));
                if (result != null) {
                    Map<String, Object> reply = MapsKt.hashMapOf(TuplesKt.to("status", status));
                    // duration is added only when it is non-null, so the reply is either {status,
                    // duration} or just {status}.
                    if (durationSeconds != null) {
                        reply.put("duration", durationSeconds);
                    }
                    Log.d("PhoneCallPlugin", "CallStateReceiver callback: sending result to Flutter -> " + reply);
                    result.success(reply);
                }
                // Unregistering afterwards lets a later waitForResult register a fresh receiver
                // that carries the newer dialed number.
                PhoneCallPlugin.this.unregisterCallStateReceiver();
            }

            @Override
            public Unit invoke(Long durationSeconds, String status) {
                onStatus(durationSeconds, status);
                return Unit.INSTANCE;
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
        }
        context.registerReceiver(this.callStateReceiver, intentFilter);
    }

    public final void sendSms(String phoneNumber, String message, final MethodChannel.Result result) {
        try {
            Log.d("PhoneCallPlugin", "sendSms start, sdk=" + Build.VERSION.SDK_INT + ", phone=" + phoneNumber + ", messageLength=" + message.length());
            SmsManager smsManager = SmsManager.getDefault();
            // The time suffix gives each send its own action. With request code 0 and
            // FLAG_UPDATE_CURRENT, the action is what keeps one send's PendingIntent apart from
            // another's.
            String SENT = "com.example.phone_call.SMS_SENT_" + System.currentTimeMillis();
            Intent sentIntent = new Intent(SENT);
            Context context = this.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
            }
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // checkSmsSent accepts only outbox rows dated at or after this moment.
            final long sendTimeMs = System.currentTimeMillis();
            Log.d("PhoneCallPlugin", "SMS sendTimeMillis=" + sendTimeMs);

            // Shared by the receiver and the delayed check, and whichever sets it first answers
            // result. The receiver has no handler and the check is posted to the main looper, so
            // both run on the main thread and the test-and-set cannot interleave.
            final Ref.BooleanRef completed = new Ref.BooleanRef();

            SmsSentReceiver sentReceiver = new SmsSentReceiver(phoneNumber, completed, this, sendTimeMs, message, result);

            // Helper lambda to start verification based on SMS provider
            Runnable startVerification = () -> {
                if (completed.element) {
                    Log.d("PhoneCallPlugin", "短信发送快速校验：已在其他路径完成结果回调，跳过快速校验");
                    return;
                }
                try {
                    Log.d("PhoneCallPlugin", "短信发送后" + 1000L + "ms，开始通过发件箱做快速校验，phone=" + phoneNumber + ", sendTime=" + sendTimeMs);
                    Context context2 = this.context;
                    if (context2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                    }
                    boolean success = checkSmsSent(context2, phoneNumber, message, sendTimeMs);
                    Log.d("PhoneCallPlugin", "短信发送快速校验结果: confirmed=" + success);
                    // If the message is not confirmed, the check returns quietly and leaves the
                    // answer to the sent broadcast.
                    if (!success) {
                        return;
                    }

                    // The flag is set only once the outbox confirms the message. If that check
                    // throws or finds no row, the flag stays false and the broadcast answers.
                    completed.element = true;
                    try {
                        Context context3 = this.context;
                        if (context3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                        }
                        // Unregistering here keeps the later sent broadcast away; if it still
                        // arrives, the completed flag makes the receiver return at once.
                        context3.unregisterReceiver(sentReceiver);
                    } catch (Exception re) {
                        Log.w("PhoneCallPlugin", "短信发送快速校验后反注册广播接收器失败", re);
                    }

                    Log.d("PhoneCallPlugin", "短信发送快速校验在发件箱中确认成功，直接返回 sent");
                    result.success(MapsKt.hashMapOf(TuplesKt.to("status", "sent")));
                } catch (Exception e) {
                    Log.w("PhoneCallPlugin", "短信发送快速校验发件箱时出现异常，等待后续广播或超时兜底", e);
                }
            };

            Log.d("PhoneCallPlugin", "Registering SMS BroadcastReceiver for action=" + SENT + ", phone=" + phoneNumber);
            // From API 33 the export flag is passed explicitly, as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Context context2 = this.context;
                if (context2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                }
                context2.registerReceiver(sentReceiver, new IntentFilter(SENT), Context.RECEIVER_NOT_EXPORTED);
            } else {
                Context context3 = this.context;
                if (context3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                }
                context3.registerReceiver(sentReceiver, new IntentFilter(SENT));
            }

            Log.d("PhoneCallPlugin", "SMS BroadcastReceiver registered, sending SMS via SmsManager, phone=" + phoneNumber);
            try {
                // Only a sent PendingIntent is passed, with no delivery intent, so the answer
                // reflects sending and never delivery to the recipient.
                smsManager.sendTextMessage(phoneNumber, null, message, sentPI, null);
            } catch (RuntimeException e) {
                // No sent broadcast follows a send that threw, so its receiver goes now.
                context.unregisterReceiver(sentReceiver);
                throw e;
            }
            Log.d("PhoneCallPlugin", "sendTextMessage invoked, phone=" + phoneNumber + ", sendTimeMillis=" + sendTimeMs);

            // The outbox is checked 1000 ms after sending, so a message it already holds is
            // answered before a late sent broadcast.
            new Handler(Looper.getMainLooper()).postDelayed(startVerification, 1000L);
        } catch (SecurityException e) {
            // A missing SEND_SMS permission surfaces as a SecurityException and answers {status:
            // no_permission}; any other failure answers {status: unknown}. In both cases no
            // delayed check has been posted.
            Log.e("PhoneCallPlugin", "SecurityException when sending SMS: " + e.getMessage(), e);
            result.success(MapsKt.hashMapOf(TuplesKt.to("status", "no_permission")));
        } catch (Exception e) {
            Log.e("PhoneCallPlugin", "Unexpected error when sending SMS", e);
            result.success(MapsKt.hashMapOf(TuplesKt.to("status", "unknown")));
        }
    }

    public final void unregisterCallStateReceiver() {
        // With no receiver registered this only resets the field. If unregistering fails, the
        // failure is logged and the field is cleared anyway.
        CallStateReceiver receiver = this.callStateReceiver;
        if (receiver != null) {
            try {
                Context context = this.context;
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                }
                context.unregisterReceiver(receiver);
                Log.d("PhoneCallPlugin", "unregisterCallStateReceiver: receiver unregistered");
            } catch (Exception ignored) {
                Log.w("PhoneCallPlugin", "unregisterCallStateReceiver: failed to unregister receiver");
            }
        }
        this.callStateReceiver = null;
    }

    /**
     * Returns true only when the sent box holds a row with exactly this address and body, dated at
     * or after sendTimeMillis. A missing READ_SMS permission, a null cursor or any exception
     * returns false.
     */
    public final boolean checkSmsSent(Context context, String phone, String message, long sendTimeMillis) {
        try {
            Log.d("PhoneCallPlugin", "开始查询短信发件箱确认是否发送成功，phone=" + phone + ", sendTime=" + sendTimeMillis + ", messageLength=" + message.length());
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
                Log.w("PhoneCallPlugin", "没有 READ_SMS 权限，无法从发件箱校验短信是否发送成功，直接视为未确认");
                return false;
            }
            // The filter keeps rows for this exact address with date >= sendTimeMillis, newest
            // first. For example, with sendTimeMillis 10000 a row dated 10450 passes and a row
            // dated 9990 does not.
            Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://sms/sent"),
                new String[]{"address", "body", "date"},
                "address = ? AND date >= ?",
                new String[]{phone, String.valueOf(sendTimeMillis)},
                "date DESC"
            );
            if (cursor == null) {
                Log.w("PhoneCallPlugin", "查询短信发件箱返回空 cursor，无法确认短信是否发送成功");
                return false;
            }

            // try-with-resources closes the cursor on every return path, including the catches.
            try (Cursor cursor2 = cursor) {
                int addressIndex = cursor2.getColumnIndex("address");
                int bodyIndex = cursor2.getColumnIndex("body");
                int dateIndex = cursor2.getColumnIndex("date");
                Log.d("PhoneCallPlugin", "开始遍历短信发件箱记录，列索引 address=" + addressIndex + ", body=" + bodyIndex + ", date=" + dateIndex);
                while (cursor2.moveToNext()) {
                    // A column missing from the cursor has index -1 and reads as null, or 0 for
                    // date, so that row cannot match.
                    String address = addressIndex >= 0 ? cursor2.getString(addressIndex) : null;
                    String body = bodyIndex >= 0 ? cursor2.getString(bodyIndex) : null;
                    long date = dateIndex >= 0 ? cursor2.getLong(dateIndex) : 0L;
                    Log.d("PhoneCallPlugin", "检查发件箱短信记录: address=" + address + ", date=" + date + ", bodyLength=" + (body != null ? body.length() : null) + ", sendTime=" + sendTimeMillis);
                    // Address and body must equal the inputs exactly; a number stored in another
                    // format, or a body that differs in any character, is not a match.
                    if (address != null && address.length() != 0 && address.equals(phone) && body != null && body.length() != 0 && body.equals(message)) {
                        Log.d("PhoneCallPlugin", "在发件箱中找到与本次发送完全匹配的短信，视为发送成功");
                        return true;
                    }
                }
                Log.d("PhoneCallPlugin", "发件箱中未找到与本次发送匹配的短信记录，视为未确认发送成功");

                return false;
            } catch (SecurityException e) {
                Log.w("PhoneCallPlugin", "读取短信发件箱时触发 SecurityException，可能没有 READ_SMS 权限", e);
                return false;
            } catch (Exception e) {
                Log.w("PhoneCallPlugin", "查询短信发件箱出现未知异常，视为无法确认发送成功", e);
                return false;
            }
        } catch (SecurityException e) {
            Log.w("PhoneCallPlugin", "读取短信发件箱时触发 SecurityException，可能没有 READ_SMS 权限", e);
            return false;
        } catch (Exception e) {
            Log.w("PhoneCallPlugin", "查询短信发件箱出现未知异常，视为无法确认发送成功", e);
            return false;
        }
    }
}
