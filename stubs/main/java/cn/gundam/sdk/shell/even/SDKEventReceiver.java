package cn.gundam.sdk.shell.even;

/** Stand-in for the channel vendor's closed game SDK, which no registry serves. */
public abstract class SDKEventReceiver {
}
