/*
 * Tests the UCCordova plugin in RecordingActivity against UCGameSdk. start() launches the app,
 * whose start-up initialises the SDK. Calls go in as cordova.exec sends them, and results are
 * compared once the main looper has run, since the SDK's events are delivered there. Hooks on
 * UCGameSdk.defaultSdk() set the outcome of the next init, pay or exit before the call that uses
 * it.
 */
package lantanix.plugins.ucgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenrovia.yhyh.aligames.RecordingActivity;

import cn.gundam.sdk.shell.open.UCOrientation;
import cn.uc.gamesdk.UCGameSdk;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lantanix.plugins.ChannelSDKBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UCCordovaTest {
    private ActivityController<RecordingActivity> controller;
    private RecordingActivity activity;
    private List<String> results;

    /** Starts the app afresh: the SDK init flags are static and outlive an activity. */
    private void start() {
        ReflectionHelpers.setStaticField(ChannelSDKBase.class, "s_SDKInitialized", false);
        ReflectionHelpers.setStaticField(UCCordova.class, "m_Initalized", false);
        controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        activity = controller.get();
        results = activity.results;
    }

    @After
    public void tearDown() {
        // Skips the teardown when the test has already destroyed the activity itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startInitialisesSdkWithGameIdAndOrientation() {
        start();
        // 1001 is the game id that the plugin puts in its init params.
        assertEquals(1001, UCGameSdk.defaultSdk().getGameParams().getGameId());
        assertEquals(UCOrientation.PORTRAIT, UCGameSdk.defaultSdk().getGameParams().getOrientation());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeScreenInitialisesLandscape() {
        start();
        assertEquals(UCOrientation.LANDSCAPE, UCGameSdk.defaultSdk().getGameParams().getOrientation());
    }

    @Test
    public void callsBeforeInitAreReplayedInOrderOnceFailedInitIsRetried() {
        UCGameSdk.defaultSdk().failNextInit();
        start();
        activity.exec("purchase", "cb3", "[{}]");
        activity.exec("init", "cb2", "[]");
        activity.exec("nope", "cb4", "[]");
        idle();
        // This idle delivers the failed init, but the retry is not yet due, so every call is still
        // waiting.
        assertEquals(List.of(), results);

        // After 1000 ms the retried init succeeds, and the waiting calls are answered in the order
        // they were made, init included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("cb3 ERROR [-404,\"arguments error\"]", "cb2 OK keep \"OK\"",
                "cb4 ERROR \"action [nope] not supported\""), results);
    }

    @Test
    public void loginRaisesOnLoginWithSidOnTheKeptEventListener() {
        start();
        activity.exec("setEventListener", "cb1", "[]");
        activity.exec("login", "cb2", "[]");
        idle();
        assertEquals(1, results.size());
        // Login itself answers nothing; onLogin arrives on the listener's kept callback. Only the
        // start of the result is compared, because the sid is a new random UUID each time.
        assertTrue(results.get(0).startsWith("cb1 OK keep [\"onLogin\",{\"sdkName\":\"9game\",\"appid\":\"1001\",\"sid\":\""));
    }

    @Test
    public void failedLoginRaisesOnError401() {
        start();
        activity.exec("setEventListener", "cb1", "[]");
        // Raises SDK event 5 with no login call; the plugin reports the event's message as onError
        // -401.
        UCGameSdk.defaultSdk().raiseEvent(5, "login failed");
        idle();
        assertEquals(List.of("cb1 OK keep [\"onError\",{\"errCode\":\"-401\",\"errMessage\":\"login failed\"}]"), results);
    }

    @Test
    public void accountSwitchRaisesOnLogout() {
        start();
        activity.exec("setEventListener", "cb1", "[]");
        // Event 23 reaches the page as onLogout alone.
        UCGameSdk.defaultSdk().raiseEvent(23, "switch");
        idle();
        assertEquals(List.of("cb1 OK keep [\"onLogout\"]"), results);
    }

    @Test
    public void purchaseWithOrderAnswersOkAndSendsGivenKeysToPay() {
        start();
        UCGameSdk.defaultSdk().createOrderOnNextPay();
        activity.exec("purchase", "cb5", "[{\"amount\":\"6.00\",\"accountId\":\"a1\",\"signType\":\"MD5\","
                + "\"sign\":\"s\",\"cpOrderId\":\"o1\"}]");
        idle();
        assertEquals(List.of("cb5 OK \"OK\""), results);
        // The pay params hold exactly the five keys given, so the plugin neither adds nor drops
        // any.
        assertEquals(Map.of("amount", "6.00", "accountId", "a1", "signType", "MD5", "sign", "s", "cpOrderId", "o1"),
                UCGameSdk.defaultSdk().getPayParams());
    }

    @Test
    public void leavingPayScreenWithoutOrderAnswersUserCanceled() {
        start();
        // No order is created this time, so leaving the pay screen answers -210, user canceled.
        activity.exec("purchase", "cb5", "[{\"amount\":\"6.00\",\"accountId\":\"a1\",\"signType\":\"MD5\",\"sign\":\"s\"}]");
        idle();
        assertEquals(List.of("cb5 ERROR [-210,\"user canceled\"]"), results);
    }

    @Test
    public void exitWherePlayerStaysKeepsPlaying() {
        start();
        UCGameSdk.defaultSdk().stayOnNextExit();
        activity.exec("exit", "cb6", "[]");
        idle();
        // Staying in the game answers nothing and leaves the activity running.
        assertEquals(List.of(), results);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void completeTransactionAnswersNothingAndUnknownActionIsRefused() throws Exception {
        start();
        activity.exec("completeTransaction", "cb7", "[\"t1\"]");
        // Checked with no idle, so completeTransaction sends no result during the call.
        assertEquals(List.of(), results);
        // Called directly, the plugin returns false for an unknown action and still sends an error
        // on the callback.
        assertFalse(activity.execute("nope", "cb8", "[]"));
        assertEquals(List.of("cb8 ERROR \"action [nope] not supported\""), results);
    }

    @Test
    public void destroyUnregistersTheSdkReceiver() {
        start();
        activity.exec("setEventListener", "cb1", "[]");
        controller.pause().stop().destroy();
        UCGameSdk.defaultSdk().raiseEvent(23, "switch");
        idle();
        // Destroying the activity unregistered the receiver, so the later event reaches no
        // listener.
        assertEquals(List.of(), results);
    }
}
