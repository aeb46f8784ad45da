/*
 * Bridges a Cordova script to a channel SDK supplied by a subclass. Until OnSDKInitSuccess sets
 * the static init flag, execute queues every action except setEventListener, then replays them in
 * arrival order. Login, purchase and exit run on the UI thread and call the subclass hooks.
 * Results return either on the purchase call's own callback through a PurchaseSession, or as
 * events on the listener callback stored by setEventListener. The init callback is kept open for
 * pending-transaction messages.
 */
package lantanix.plugins;

import android.os.Handler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChannelSDKBase extends CordovaPlugin {
    public static final int RPC_FAILED_REQUIRE_LOGIN = -401;
    public static final int RPC_FAILED_INVALID_CALL = -404;
    public static final int RPC_FAILED_USER_CANCELED = -210;
    public static final int RPC_FAILED_PAY_SDK_FAILED = -220;
    /**
     * Shares the value -210 with RPC_FAILED_USER_CANCELED; the two reach the script by different
     * routes: a login cancel as an onError event, a purchase cancel on the purchase callback.
     */
    public static final int RPC_FAILED_PAY_USER_CANCELED = -210;

    /**
     * Static, so once set, later plugin instances skip queueing too; nothing resets it.
     */
    private static boolean s_SDKInitialized;

    private CallbackContext m_eventCallbackContext = null;
    private CallbackContext m_rcptCallbackContext = null;
    private Queue<ExecQueueItem> mExecQueue = null;
    /**
     * Starts true and only the base Exit sets it false; the exit action reads it after Exit to
     * decide whether to answer the callback itself.
     */
    private Boolean m_sdkSupportsExit = true;

    public class PurchaseSession {
        private CallbackContext mCallbackContext;

        PurchaseSession(CallbackContext callbackContext) {
            mCallbackContext = callbackContext;
        }

        /**
         * Sends an ERROR result whose payload has two parts, the numeric code and then the text,
         * e.g. (-220, "arguments error").
         */
        public void OnPurchaseFailed(int errCode, String errMessage) {
            PluginResult ipcErrCode = new PluginResult(PluginResult.Status.ERROR, errCode);
            PluginResult ipcErrMsg = new PluginResult(PluginResult.Status.ERROR, errMessage);
            List<PluginResult> array = new ArrayList<PluginResult>(2);
            array.add(ipcErrCode);
            array.add(ipcErrMsg);
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, array);
            mCallbackContext.sendPluginResult(result);
        }

        public void OnPurchaseFailed(String errMessage) {
            OnPurchaseFailed(RPC_FAILED_PAY_SDK_FAILED, errMessage);
        }

        public void OnPurchaseCanceled() {
            OnPurchaseFailed(RPC_FAILED_PAY_USER_CANCELED, "user canceled");
        }

        /**
         * With the callback cleared, the session holds nothing, so it must not be given a further
         * outcome.
         */
        public void OnPurchaseSucceededWaitForServerCallback() {
            mCallbackContext.success("OK");
            mCallbackContext = null;
        }

        public void OnPurchaseSucceeded(PurchaseResult result) {
            JSONObject jsonPurchaseResult = new JSONObject();
            try {
                jsonPurchaseResult.put("transactionIdentifier", result.transactionIdentifier);
                jsonPurchaseResult.put("transactionReceipt", result.transactionReceipt);
            } catch (JSONException e) {
                // The exception is only printed, so the script may receive an object that lacks
                // one of the two keys.
                e.printStackTrace();
            }

            mCallbackContext.success(jsonPurchaseResult);
            mCallbackContext = null;
        }
    }

    public class PurchaseResult {
        public String transactionIdentifier;
        public String transactionReceipt;
    }

    /*
     * private types
     */
    class ExecQueueItem {
        String action;
        JSONArray args;
        CallbackContext callbackContext;
    }

    /**
     * Each result goes out as a separate ERROR-status message with keepCallback set, so the init
     * callback stays open. Nothing is sent before init has stored that callback, and a result that
     * fails to serialize is skipped.
     */
    protected void NotifyPendingTransactions(PurchaseResult[] results) {
        if(m_rcptCallbackContext != null) {
            for (PurchaseResult result : results) {
                try {
                    JSONObject purchaseResult = new JSONObject();
                    purchaseResult.put("transactionIdentifier", result.transactionIdentifier);
                    purchaseResult.put("transactionReceipt", result.transactionReceipt);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, purchaseResult);
                    pluginResult.setKeepCallback(true);
                    m_rcptCallbackContext.sendPluginResult(pluginResult);
                } catch (JSONException e) {
                }
            }
        }
    }

    @Override
    public synchronized boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Handled before the init check, so the listener is in place before queued login results
        // arrive as events.
        if(action.equals("setEventListener")) {
            m_eventCallbackContext = callbackContext;
            return true;
        }

        // calls made before the SDK is initialized are queued and replayed afterwards
        if(!s_SDKInitialized) {
            if(mExecQueue == null) {
                mExecQueue = new ArrayDeque<ExecQueueItem>();
            }

            final ExecQueueItem item = new ExecQueueItem();
            item.action = action;
            item.args = args;
            item.callbackContext = callbackContext;
            mExecQueue.add(item);
            return true;
        }

        switch(action) {
            case "init":
                // The keepCallback OK reply below keeps this callback open for later
                // pending-transaction messages.
                m_rcptCallbackContext = callbackContext;
                this.cordova.getActivity().runOnUiThread(() ->GetPendingTransactions());

                final PluginResult pushSetup = new PluginResult(PluginResult.Status.OK);
                pushSetup.setKeepCallback(true);
                callbackContext.sendPluginResult(pushSetup);
                break;

            case "exit": {
                this.cordova.getActivity().runOnUiThread(() -> {
                    Exit();
                    // Only the base Exit clears the flag, so an SDK with its own exit flow leaves
                    // the callback unanswered here.
                    if(!m_sdkSupportsExit) {
                        callbackContext.success();
                    }
                });
                break;
            }

            case "login": {
                JSONObject options = args.optJSONObject(0);
                // No reply goes on this callback; the outcome arrives as onLogin or onError on the
                // event listener.
                this.cordova.getActivity().runOnUiThread(() -> Login(options));
                break;
            }

            case "purchase":{
                JSONObject options = args.optJSONObject(0);
                this.cordova.getActivity().runOnUiThread(() -> prePurchase(options, callbackContext));
                break;
            }

            case "completeTransaction":
                // Runs on the calling thread; a missing argument throws JSONException out of
                // execute.
                CompleteTransaction(args.getString(0));
                break;

            default:
                callbackContext.error("action [" + action + "] not supported");
                return false;
        }

        return true;
    }

    /**
     * Wraps the callback first, so a JSONException from Purchase becomes a -220 failure with
     * "arguments error".
     */
    private void prePurchase(JSONObject args, CallbackContext cbc) {
        PurchaseSession session = new PurchaseSession(cbc);
        try {
            Purchase(args, session);
        } catch (JSONException e) {
            session.OnPurchaseFailed("arguments error");
        }
    }

    /*
     * protected methods that subclass are meant to override
     */
    protected void CompleteTransaction(String transactionIdentifier) {

    }

    protected void GetPendingTransactions() {

    }

    protected abstract void Login(JSONObject options);

    protected abstract void Purchase(JSONObject args, PurchaseSession session) throws JSONException;

    protected void Exit() {
        m_sdkSupportsExit = false;
    }

    /**
     * Only the first call replays the queue. It shares the instance lock with execute, so no call
     * is queued after the flag is set.
     */
    protected final synchronized void OnSDKInitSuccess() {
        if(s_SDKInitialized) {
            return;
        }

        s_SDKInitialized = true;

        if(mExecQueue != null) {
            InvokeNextQueuedExecItem();
        }
    }

    /**
     * Replays one item per Handler post and posts the next only after the current one finishes,
     * which keeps arrival order. Because the flag is now set, execute runs each action instead of
     * queueing it again. An exception is sent as that item's error and the chain continues; a
     * drained queue is set to null.
     */
    private synchronized void InvokeNextQueuedExecItem() {
        final ExecQueueItem item = mExecQueue.poll();
        if(item == null) {
            mExecQueue = null;
            return;
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(item.action, item.args, item.callbackContext);
                }
                catch(Exception ex) {
                    item.callbackContext.error(ex.getMessage());
                }

                InvokeNextQueuedExecItem();
            }
        });
    }

    protected final void OnPendingTransaction(String transactionIdentifier, String transactionReceipt) {

    }

    protected final void OnLoginFailed(String errMsg) {
        raiseJSError(RPC_FAILED_REQUIRE_LOGIN, errMsg);
    }

    protected final void OnLoginCanceled() {
        raiseJSError(RPC_FAILED_USER_CANCELED, "user canceled");
    }

    protected final void OnLoginSuccess(Map<String, String> params) {
        OnLoginSuccess(params, null, null);
    }

    protected final void OnLogout() {
        raiseJSEvent("onLogout");
    }

    /**
     * Writes the ids into params in place, so the map must be mutable; a null uid or userName
     * leaves that key out.
     */
    protected final void OnLoginSuccess(Map<String, String> params, String uid, String userName) {
        if(uid != null) {
            params.put("LANTANIX_USER_ID", uid);
        }
        if(userName != null) {
            params.put("LANTANIX_USER_NAME", userName);
        }
        raiseJSEvent("onLogin", params);
    }

    protected void raiseJSEvent(String name) {
        raiseJSEvent(name, null);
    }

    /**
     * Sends the event name, plus params as a JSON object when given, with keepCallback so the
     * listener stays open. Events raised before setEventListener are dropped.
     */
    protected void raiseJSEvent(String name, Map<String, String> params) {
        if(m_eventCallbackContext == null) {
            return;
        }

        PluginResult ipcName = new PluginResult(PluginResult.Status.OK, name);
        List<PluginResult> array = new ArrayList<PluginResult>(2);
        array.add(ipcName);
        if(params != null) {
            JSONObject objParams = new JSONObject(params);
            PluginResult ipcParams = new PluginResult(PluginResult.Status.OK, objParams);
            array.add(ipcParams);
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, array);
        result.setKeepCallback(true);
        m_eventCallbackContext.sendPluginResult(result);
    }

    /**
     * The code becomes a decimal string, e.g. -401 becomes "-401".
     */
    protected void raiseJSError(int errCode, String errMessage) {
        Map<String, String> map = new HashMap<String, String>(2);
        map.put("errCode", Integer.toString(errCode));
        map.put("errMessage", errMessage);
        raiseJSEvent("onError", map);
    }
}
