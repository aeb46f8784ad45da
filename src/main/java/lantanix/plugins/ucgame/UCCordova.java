/*
 * Connects the UC game SDK to ChannelSDKBase. Plugin start registers an event receiver and begins
 * SDK init, retrying one second after a failure event or a missing-activity exception. The
 * init-success handler sets a static flag and calls OnSDKInitSuccess, so queued script calls run.
 * Login and pay go to the SDK, and the receiver's handlers turn SDK events into script events or
 * answers on the current PurchaseSession. Purchase shares mPurchaseSession and
 * mPurchaseSessionHasOrder with the order and pay-exit handlers.
 */
package lantanix.plugins.ucgame;

import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import lantanix.plugins.ChannelSDKBase;

public class UCCordova extends ChannelSDKBase  {
    private static final String SDK_NAME = "9game";
    private static final String TAG = "UCCordova";
    /**
     * Static, so once it is true, tryInitSDK does nothing for any later instance.
     */
    private static boolean m_Initalized = false;

    private String mAppID = null;
    private PurchaseSession mPurchaseSession = null;
    /**
     * Purchase resets it and the order handler sets it; the pay-exit handler reads it to choose
     * between success and cancel.
     */
    private boolean mPurchaseSessionHasOrder = false;

    private SDKEventReceiver receiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            Log.d(TAG, "Init Success");
            m_Initalized = true;
            OnSDKInitSuccess();
        }

        @Subscribe(event = 2)
        private void onInitFailed(String data) {
            Log.d(TAG, "Init Failed:" + data);
            // A retry follows each failure event after one second, with no limit on attempts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryInitSDK();
                }
            }, 1000);
        }
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            Log.d(TAG, "Login Success, sid: " + sid);
            // appid is the game id read in tryInitSDK, e.g. a preference of 1234 gives "1234".
            Map<String, String> parms = new HashMap<String, String>(2);
            parms.put("sdkName", SDK_NAME);
            parms.put("appid", mAppID);
            parms.put("sid", sid);
            OnLoginSuccess(parms);
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String result) {
            OnLoginFailed(result);
        }

        @Subscribe(event = 15)
        private void onExitSucc() {
            Log.d(TAG, "SDK退出");
            // The process ends here, so the exit call's callback is never answered.
            cordova.getActivity().finish();
            System.exit(0);
        }

        @Subscribe(event = 16)
        private void onExitCanceled() {
            Log.d(TAG, "放弃退出，继续游戏");
        }

        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String info) {
            Log.d(TAG, "侦听到ON_ACCOUNT_SWITCH_REQUEST指令");
            OnLogout();
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo order) {
            mPurchaseSessionHasOrder = true;
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo result) {
            // With an order created, the result is left to the server and the script gets "OK";
            // without one it gets a -210 cancel.
            if(mPurchaseSession != null) {
                if(mPurchaseSessionHasOrder) {
                    mPurchaseSession.OnPurchaseSucceededWaitForServerCallback();
                }
                else {
                    mPurchaseSession.OnPurchaseCanceled();
                }
            }
        }
    };

    @Override
    protected void pluginInitialize() {
        // Registered before init so the init-success and failure events reach the receiver.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        tryInitSDK();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
    }

    private void tryInitSDK() {
        if (!m_Initalized) {
            ParamInfo gameParamInfo = new ParamInfo();
            // A missing ng_gameid preference falls back to 0.
            int gameID = webView.getPreferences().getInteger("ng_gameid", 0);
            gameParamInfo.setGameId(gameID);
            mAppID = String.valueOf(gameID);

            // Any orientation other than portrait, including undefined, is sent as landscape.
            int orientation = cordova.getActivity().getResources().getConfiguration().orientation;
            gameParamInfo.setOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ?
                    UCOrientation.PORTRAIT :
                    UCOrientation.LANDSCAPE);

            SDKParams params = new SDKParams();
            params.put("gameParams", gameParamInfo);

            try {
                UCGameSdk.defaultSdk().initSdk(cordova.getActivity(), params);
            } catch (AliLackActivityException e) {
                e.printStackTrace();
                new Handler().postDelayed(this::tryInitSDK, 1000);
            }
        }
    }

	@Override
    protected void Login(JSONObject options) {
        try {
            UCGameSdk.defaultSdk().login(cordova.getActivity(), null);
        } catch (AliLackActivityException | AliNotInitException e) {
        	// The error reaches the script a second later as an onError event with code -401, not
        	// on the login callback.
        	new Handler().postDelayed(() -> OnLoginFailed(e.getMessage()), 1000);
        }
	}

    @Override
    protected void Purchase(JSONObject options, PurchaseSession session) {
        SDKParams sdkParams = new SDKParams();
        try {
            // These four keys are required; if any is missing, getString throws and the purchase
            // fails with -404. Optional keys below are copied only when present.
            sdkParams.put("amount", options.getString("amount"));
            sdkParams.put("accountId", options.getString("accountId"));
            sdkParams.put("signType", options.getString("signType"));
            sdkParams.put("sign", options.getString("sign"));
            if (options.has("callbackInfo"))
                sdkParams.put("callbackInfo", options.getString("callbackInfo"));
            if (options.has("notifyUrl"))
                sdkParams.put("notifyUrl", options.getString("notifyUrl"));
            if (options.has("cpOrderId"))
                sdkParams.put("cpOrderId", options.getString("cpOrderId"));
        } catch(JSONException e) {
            session.OnPurchaseFailed(RPC_FAILED_INVALID_CALL, "arguments error");
            return;
        }

        try {
            // Set before pay so that handlers fired during or after pay see this session; if pay
            // throws, it is cleared and -220 is reported with the exception's message.
            mPurchaseSessionHasOrder = false;
            mPurchaseSession = session;
            UCGameSdk.defaultSdk().pay(cordova.getActivity(), sdkParams);
        } catch (Exception e) {
            mPurchaseSession = null;
            session.OnPurchaseFailed(e.getMessage());
        }
    }

    /**
     * Calls super only when the SDK's exit throws, so the callback then gets success and the script
     * exits on its own. Otherwise the outcome is event 15, which ends the process, or event 16,
     * which leaves the callback unanswered.
     */
    @Override
    protected void Exit() {
        try {
            UCGameSdk.defaultSdk().exit(cordova.getActivity(), null);
        } catch (Exception e) {
            e.printStackTrace();
            super.Exit();
        }
    }

	@Override
    protected void GetPendingTransactions() {
        
    }
}
