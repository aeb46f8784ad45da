package cn.gundam.sdk.shell.open;

/** Stand-in for the channel vendor's closed game SDK, which no registry serves. */
public enum UCOrientation {
    PORTRAIT, LANDSCAPE
}
