// Stand-in for the IM SDK plugin's helper; b() is its deferred error answer to a call's result.
package io.openim.flutter_openim_sdk.util;

import unnamed.ResultCallback;

public final class CommonUtil {
    private CommonUtil() {
    }

    public static void b(ResultCallback result, String code, String message, Object details) {
        result.error(code, message, details);
    }
}
