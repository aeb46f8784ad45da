package cn.gundam.sdk.shell.exception;

/** Stand-in for the channel vendor's closed game SDK, which no registry serves. */
public class AliLackActivityException extends Exception {
    public AliLackActivityException(String message) {
        super(message);
    }
}
