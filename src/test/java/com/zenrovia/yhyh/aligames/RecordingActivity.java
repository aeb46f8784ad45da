/*
 * Runs the real MainActivity but gives it a web view that records each plugin result as text.
 * Tests and Launch can then call the UCCordova plugin and compare what it answered, in the order
 * it answered.
 */
package com.zenrovia.yhyh.aligames;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * The app's MainActivity, whose web view hands each plugin result to the caller instead of the
 * page's JavaScript: "callbackId STATUS [keep] message", a multipart message as a JSON array.
 */
public class RecordingActivity extends MainActivity {
    public final List<String> results = new ArrayList<>();

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // getStatus is the position of the status in PluginResult.Status, so the name is
                // found by index. Messages are JSON, so a string answer appears in quotes, as in
                // cb2 OK keep "OK".
                results.add(callbackId + " " + PluginResult.Status.values()[result.getStatus()]
                        + (result.getKeepCallback() ? " keep " : " ") + message(result));
            }
        };
    }

    private static String message(PluginResult result) {
        // A multipart result, such as an event name with its data, becomes a JSON array of its
        // parts' messages, for example ["onLogin",{...}].
        if (result.getMessageType() != PluginResult.MESSAGE_TYPE_MULTIPART) {
            return result.getMessage();
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
            parts.add(result.getMultipartMessage(i).getMessage());
        }
        return "[" + String.join(",", parts) + "]";
    }

    /** Calls an action of the UCCordova plugin as cordova.exec does, through the plugin manager. */
    public void exec(String action, String callbackId, String args) {
        appView.getPluginManager().exec("UCCordova", action, callbackId, args);
    }

    /** Calls the plugin's execute directly, for its return value. */
    public boolean execute(String action, String callbackId, String args) throws JSONException {
        CordovaPlugin plugin = appView.getPluginManager().getPlugin("UCCordova");
        // Results sent on this CallbackContext still go through the web view's sendPluginResult,
        // so they are recorded as well.
        return plugin.execute(action, args, new CallbackContext(callbackId, appView));
    }
}
