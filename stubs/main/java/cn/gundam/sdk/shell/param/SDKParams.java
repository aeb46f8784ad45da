package cn.gundam.sdk.shell.param;

import java.util.HashMap;

/** Stand-in for the channel vendor's closed game SDK, which no registry serves. */
public class SDKParams extends HashMap<String, Object> {
}
