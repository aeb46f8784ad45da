package cn.gundam.sdk.shell.exception;

/** Stand-in for the channel vendor's closed game SDK, which no registry serves. */
public class AliNotInitException extends Exception {
    public AliNotInitException(String message) {
        super(message);
    }
}
