/*
 * Runs the plugin and the audio helpers end to end under Robolectric and prints what each step
 * answers, without asserting anything. It grants the phone permissions and sends the call log and
 * SMS authorities to an in-memory provider. It then attaches PhoneCallPlugin so that every call()
 * reaches the "phone_call" handler. Each plugin call is followed by the device events it waits
 * for: a call log row with an idle phone state, or an outbox row with the SMS sent intent.
 */
package app.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import app.audio.BluetoothScoManager;
import app.audio.ScoListener;
import app.pool.SimpleObjectPool;
import app.telephony.PhoneCallPlugin;
import device.PhoneStoreProvider;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Plays the host: attaches the plugin to a stand-in engine and sends it calls on "phone_call" as
 * the Dart side would, playing the phone and the SMS stack in between; then drives the SCO manager
 * and the object pool. Run with: mvn -Pexample clean test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The plugin stores its channel handler here, and call() delivers to that handler on the same
     * thread, so an answer given at once prints before call() returns.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without CALL_PHONE the plugin starts a dial screen instead of a call, and without
        // READ_CALL_LOG or READ_SMS it cannot learn how a call or message ended.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(PhoneStoreProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneStoreProvider.class, "sms");
        new PhoneCallPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));

        // Answered true at once; the plugin starts ACTION_CALL for tel:5550100, which the next
        // line takes from the shadow.
        call("makeCall", Map.of("phoneNumber", "5550100"));
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("  started: " + started.getAction() + " " + started.getData());
        // An empty number is answered false and starts no activity.
        call("makeCall", Map.of("phoneNumber", ""));

        // Gets no answer yet; its reply prints only after the idle broadcast below, so the log row
        // has to be inserted before that broadcast.
        call("waitForResult", null);
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, "5550100");
        row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        row.put(CallLog.Calls.DURATION, 42);
        // Dated now, which is after the dial above; only outgoing calls since the dial count, so
        // this 42-second row gives completed with duration 42.
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Broadcasts are queued on the main looper, so nothing answers until it runs; 1.5 s of
        // looper time also lets work posted with a delay run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));

        call("sendSms", Map.of("phoneNumber", "5550100", "message", "On my way"));
        ContentValues sms = new ContentValues();
        sms.put("address", "5550100");
        sms.put("body", "On my way");
        sms.put("date", System.currentTimeMillis());
        // The outbox row must exist before the sent intent fires, because without a matching row
        // the plugin answers failed.
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), sms);
        // send() with no code delivers result code 0, not RESULT_OK, so the answer rests on the
        // outbox row inserted above.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send();
        shadowOf(getMainLooper()).idle();
        call("sendSms", Map.of("phoneNumber", "5550100", "message", ""));
        // The plugin handles no hangUp method, so this prints notImplemented.
        call("hangUp", null);

        BluetoothScoManager sco = new BluetoothScoManager(app);
        sco.addListener(new ScoListener() {
            @Override
            public void onScoConnected() {
                System.out.println("SCO listener: connected");
            }

            @Override
            public void onScoDisconnected() {
                System.out.println("SCO listener: disconnected");
            }
        });
        sco.register();
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        // SCO must be usable off call before the SCO output appears, or the manager does not start
        // SCO.
        audio.setIsBluetoothScoAvailableOffCall(true);
        audio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), true);
        // Each state change is a broadcast that the registered manager passes on, so the listener
        // prints connected and then disconnected.
        scoState(app, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        scoState(app, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        // Stops SCO and drops the listener and receivers, so later broadcasts print nothing.
        sco.release();

        SimpleObjectPool pool = new SimpleObjectPool(2);
        pool.release("first");
        pool.release("second");
        // With two strings released, acquire returns the newest first, so this prints second,
        // first, then null once the pool is empty.
        System.out.println("pool gives back: " + pool.acquire() + ", " + pool.acquire() + ", then " + pool.acquire());
    }

    /**
     * Prints the call, then each answer whenever it comes, so the answers to waitForResult and
     * sendSms appear only after the looper runs their broadcasts.
     */
    private void call(String method, Object arguments) {
        System.out.println("phone_call." + method + "(" + arguments + ")");
        messenger.send("phone_call", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("  -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("  -> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("  -> notImplemented");
            }
        });
    }

    /**
     * idle() is needed because the broadcast is only queued; without it the listener would hear
     * nothing before the next step.
     */
    private static void scoState(Application app, int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(getMainLooper()).idle();
    }
}
