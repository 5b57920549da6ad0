/*
 * Drives PhoneCallPlugin through "phone_call" as the Dart side would and plays the phone around
 * it. waitForResult is fed call log rows and phone state broadcasts; sendSms is fed outbox rows
 * and the SMS sent intent. Each call collects its replies in its own list, so an empty list means
 * the plugin is still waiting, and a later answer lands in that same list. Tests start with every
 * permission granted and deny permissions or swap providers to reach other branches. The looper
 * runs only on demand, so every broadcast needs an idle before it is checked.
 */
package app.telephony;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import device.PhoneStoreProvider;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallPluginTest {
    /**
     * Its last segment, sent, names the table that insertSms fills and checkSmsSent reads.
     */
    private static final Uri OUTBOX = Uri.parse("content://sms/sent");

    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PhoneCallPlugin plugin = new PhoneCallPlugin();
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);

    /**
     * Runs before every test on a fresh instance with freshly created providers, so each test
     * starts attached, with all permissions and empty tables.
     */
    @Before
    public void attach() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(PhoneStoreProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneStoreProvider.class, "sms");
        plugin.onAttachedToEngine(binding);
    }

    @Test
    public void unknownMethodIsNotImplementedAndDetachForgetsTheWait() {
        // The plugin does not handle hangUp, so it answers notImplemented.
        assertEquals(List.of("notImplemented"), call("hangUp", null));
        call("waitForResult", null);
        // Detaching must clear the channel handler, unregister the pending receiver and forget the
        // waiter; the checks below test each of these.
        plugin.onDetachedFromEngine(binding);
        // With no handler left, the messenger itself answers notImplemented.
        assertEquals(List.of("notImplemented"), call("waitForResult", null));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // Attached again, the plugin no longer holds the earlier waiter.
        plugin.onAttachedToEngine(binding);
        // An empty list shows the wait was accepted; a kept waiter would have produced
        // error:ALREADY_WAITING.
        assertEquals(List.of(), call("waitForResult", null));
    }

    @Test
    public void makeCallCallsWithPermissionAndDialsWithout() {
        // With CALL_PHONE granted the answer is true and the activity is ACTION_CALL for
        // tel:5550100.
        assertEquals(List.of(true), call("makeCall", Map.of("phoneNumber", "5550100")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals(Uri.parse("tel:5550100"), started.getData());

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // Without CALL_PHONE the plugin falls back to ACTION_DIAL and still answers true.
        assertEquals(List.of(true), call("makeCall", Map.of("phoneNumber", "5550100")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        // An empty number answers false and starts nothing.
        assertEquals(List.of(false), call("makeCall", Map.of("phoneNumber", "")));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void waitForResultAnswersCompletedWithTheDuration() {
        call("makeCall", Map.of("phoneNumber", "5550100"));
        List<Object> replies = call("waitForResult", null);
        playCallEnded(42);
        // The duration must be the Long 42L, because Map.equals would fail on an Integer 42.
        assertEquals(List.of(Map.of("status", "completed", "duration", 42L)), replies);
        // The receiver is dropped after answering, so the next wait is accepted.
        assertEquals(List.of(), call("waitForResult", null));
    }

    @Test
    public void waitForResultRefusesWithoutPermissionAndASecondWaiter() {
        List<Object> first = call("waitForResult", null);
        // A second wait while the first is pending is refused with an error, and the first stays
        // unanswered.
        assertEquals(List.of("error:ALREADY_WAITING"), call("waitForResult", null));
        assertEquals(List.of(), first);

        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        // The permission check comes before the waiter check: with the first wait still pending,
        // this one answers no_permission at once.
        assertEquals(List.of(Map.of("status", "no_permission")), call("waitForResult", null));
        // Revoked while waiting: the receiver's own check answers when it queries.
        playCallEnded(42);
        assertEquals(List.of(Map.of("status", "no_permission")), first);
    }

    @Test
    public void waitForResultFailsWithNoRowOrAZeroSecondCall() {
        List<Object> replies = call("waitForResult", null);
        // IDLE with no row in the log answers failed.
        idleAfterPhoneState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(List.of(Map.of("status", "failed")), replies);

        // Accepted because the first waiter was answered and dropped.
        replies = call("waitForResult", null);
        // An outgoing call of 0 seconds also answers failed, not completed.
        playCallEnded(0);
        assertEquals(List.of(Map.of("status", "failed")), replies);
    }

    @Test
    public void waitForResultCountsOnlyOutgoingCallsSinceTheDial() {
        call("makeCall", Map.of("phoneNumber", "5550100"));
        // The plugin records the makeCall time here, and rows dated before it do not count.
        long dialTime = plugin.lastDialedTimeMillis;
        // Outgoing but dated 60000 ms before the dial, so the time bound excludes it.
        insertCall(CallLog.Calls.OUTGOING_TYPE, 30, dialTime - 60_000);
        // Dated at the dial time but incoming, so the type excludes it.
        insertCall(CallLog.Calls.INCOMING_TYPE, 30, dialTime);
        List<Object> replies = call("waitForResult", null);
        idleAfterPhoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        // OFFHOOK does not end the wait; only IDLE answers.
        assertEquals(List.of(), replies);
        idleAfterPhoneState(TelephonyManager.CALL_STATE_IDLE);
        // Neither row qualifies, so the answer is failed, as with an empty log.
        assertEquals(List.of(Map.of("status", "failed")), replies);
    }

    @Test
    public void waitForResultAnswersUnknownWhenTheQueryFails() {
        // Replaces the call log provider for this test only, so the plugin's query throws.
        Robolectric.setupContentProvider(ThrowingProvider.class, CallLog.AUTHORITY);
        List<Object> replies = call("waitForResult", null);
        idleAfterPhoneState(TelephonyManager.CALL_STATE_IDLE);
        // A failing query answers unknown, which keeps it distinct from failed.
        assertEquals(List.of(Map.of("status", "unknown")), replies);
    }

    @Test
    public void sendSmsAnswersSentOnceFromTheBroadcast() throws Exception {
        List<Object> replies = call("sendSms", Map.of("phoneNumber", "5550100", "message", "On my way"));
        insertSms("5550100", "On my way", System.currentTimeMillis());
        // send() with no code delivers result code 0, not RESULT_OK; with a matching outbox row
        // the answer is still sent.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send();
        // The list holds a single reply after 1000 ms, so the broadcast and the delayed outbox
        // check do not both answer.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of(Map.of("status", "sent")), replies);
    }

    @Test
    public void sendSmsOutboxCheckAnswersWhenNoBroadcastComes() throws Exception {
        List<Object> replies = call("sendSms", Map.of("phoneNumber", "5550100", "message", "On my way"));
        insertSms("5550100", "On my way", System.currentTimeMillis());
        // With no broadcast, the outbox check within 1000 ms finds the row and answers sent.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of(Map.of("status", "sent")), replies);
        // A late broadcast does not answer again.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send();
        shadowOf(getMainLooper()).idle();
        // The first answer, from either path, ends the send; the late broadcast adds nothing.
        assertEquals(1, replies.size());
    }

    @Test
    public void sendSmsLeavesAnUnconfirmedOutboxToTheBroadcastResult() throws Exception {
        // Without READ_SMS the outbox cannot confirm the send, so the check leaves the call
        // unanswered.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        List<Object> replies = call("sendSms", Map.of("phoneNumber", "5550100", "message", "On my way"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of(), replies);
        // RESULT_OK answers sent without needing the outbox.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(Map.of("status", "sent")), replies);
    }

    @Test
    public void sendSmsFailsWithoutAMatchingOutboxRowOrArguments() throws Exception {
        List<Object> replies = call("sendSms", Map.of("phoneNumber", "5550100", "message", "On my way"));
        // Code 0 with no matching outbox row answers failed right away.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(Map.of("status", "failed")), replies);
        // A missing message argument answers failed at once.
        assertEquals(List.of(Map.of("status", "failed")), call("sendSms", Map.of("phoneNumber", "5550100")));
    }

    @Test
    public void sendSmsAnswersNoPermissionOnSecurityException() {
        // Only the three-argument registerReceiver is overridden, so the test expects the plugin
        // to register its sent receiver through that overload.
        Context refusing = new ContextWrapper(app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
                throw new SecurityException("refused");
            }
        };
        // A second plugin on the same messenger replaces the first plugin's phone_call handler, so
        // the call below reaches the refusing context.
        new PhoneCallPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(refusing, messenger));
        // The SecurityException is turned into a no_permission answer instead of being thrown.
        assertEquals(List.of(Map.of("status", "no_permission")),
                call("sendSms", Map.of("phoneNumber", "5550100", "message", "On my way")));
    }

    @Test
    public void checkSmsSentNeedsTheSameAddressAndBodySinceTheSend() {
        long sendTime = System.currentTimeMillis();
        insertSms("+15550100", "On my way", sendTime);
        insertSms("5550100", "On my way!", sendTime);
        insertSms("5550100", "On my way", sendTime - 1);
        // Three near misses and no match: address and body must be equal exactly, and a row 1 ms
        // before the send time is too early.
        assertFalse(plugin.checkSmsSent(app, "5550100", "On my way", sendTime));

        insertSms("5550100", "On my way", sendTime);
        // A row dated exactly at the send time matches, so the time bound is inclusive.
        assertTrue(plugin.checkSmsSent(app, "5550100", "On my way", sendTime));
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        // Without READ_SMS the answer is false even though a matching row exists.
        assertFalse(plugin.checkSmsSent(app, "5550100", "On my way", sendTime));
    }

    /**
     * The list is filled by whatever answer comes, now or later, so callers keep it and check it
     * after driving the phone.
     */
    private List<Object> call(String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        messenger.send("phone_call", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replies.add("error:" + errorCode);
            }

            @Override
            public void notImplemented() {
                replies.add("notImplemented");
            }
        });
        return replies;
    }

    private void playCallEnded(int durationSeconds) {
        // Dated now, after any makeCall in the test, and outgoing, so the plugin should find it; a
        // duration of 0 makes it a failed call.
        insertCall(CallLog.Calls.OUTGOING_TYPE, durationSeconds, System.currentTimeMillis());
        idleAfterPhoneState(TelephonyManager.CALL_STATE_IDLE);
    }

    private void idleAfterPhoneState(int callState) {
        // The broadcast below carries no state extra, so OFFHOOK and IDLE can differ only through
        // this shadow state, which must be set first.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(callState);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // 1500 ms of looper time lets work that the receiver posted with a delay run, which a
        // plain idle() would not.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private void insertCall(int type, int durationSeconds, long date) {
        ContentValues row = new ContentValues();
        // Every row gets the same number, so only type, duration and date vary between tests.
        row.put(CallLog.Calls.NUMBER, "5550100");
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DURATION, durationSeconds);
        row.put(CallLog.Calls.DATE, date);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    private void insertSms(String address, String body, long date) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("date", date);
        app.getContentResolver().insert(OUTBOX, row);
    }

    /**
     * Registered over the call log authority in one test so that every query fails.
     */
    public static class ThrowingProvider extends PhoneStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new IllegalStateException("provider gone");
        }
    }
}
