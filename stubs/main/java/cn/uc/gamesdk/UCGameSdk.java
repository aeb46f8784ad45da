package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the channel vendor's closed game SDK, a sign-in and billing service that no
 * registry serves. It answers through events, posted to the main looper for every registered
 * receiver's @Subscribe methods. Billing answers unpaid: the player leaves the pay screen with no
 * order, unless a test's own call to createOrderOnNextPay says otherwise.
 */
public class UCGameSdk {
    private static final UCGameSdk DEFAULT = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private boolean failNextInit;
    private ParamInfo gameParams;
    private SDKParams payParams;
    private boolean orderOnNextPay;
    private boolean stayOnNextExit;

    public static UCGameSdk defaultSdk() {
        return DEFAULT;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
        gameParams = (ParamInfo) params.get("gameParams");
        if (failNextInit) {
            failNextInit = false;
            raiseEvent(2, "init failed");
            return;
        }
        initialized = true;
        raiseEvent(1, null);
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        raiseEvent(4, UUID.randomUUID().toString());
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        payParams = params;
        if (orderOnNextPay) {
            orderOnNextPay = false;
            OrderInfo order = new OrderInfo();
            raiseEvent(7, order);
            raiseEvent(8, order);
        } else {
            raiseEvent(8, null);
        }
    }

    public void exit(Activity activity, SDKParams params) {
        raiseEvent(stayOnNextExit ? 16 : 15, null);
        stayOnNextExit = false;
    }

    public ParamInfo getGameParams() {
        return gameParams;
    }

    public SDKParams getPayParams() {
        return payParams;
    }

    /** For a test's own call only: the next init fails (event 2). */
    public void failNextInit() {
        failNextInit = true;
    }

    /** For a test's own call only: the next pay creates an order before the player leaves. */
    public void createOrderOnNextPay() {
        orderOnNextPay = true;
    }

    /** For a test's own call only: the player stays at the next exit. */
    public void stayOnNextExit() {
        stayOnNextExit = true;
    }

    /** Delivers an event later on the main looper, with its one argument where a method takes one. */
    public void raiseEvent(int event, Object arg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SDKEventReceiver receiver : receivers) {
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe == null || subscribe.event() != event) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        if (method.getParameterCount() == 1) {
                            method.invoke(receiver, arg);
                        } else {
                            method.invoke(receiver);
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    private void checkReady(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (!initialized) {
            throw new AliNotInitException("sdk not initialized");
        }
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
    }
}
