/*
 * Keeps a process-wide flag for whether screen sharing runs, and setting the flag also answers the
 * start waiting in LinkxScreenService.shareSession.
 */
package unnamed;

import buzz.linkx.linkx_flutter.LinkxScreenService;

public final class ScreenShareState {
    /**
     * The flag is static, so its last value outlives the service; CallTest reads it after
     * destroying the service.
     */
    public static boolean active;

    private ScreenShareState() {
    }

    /**
     * Keeps the flag and answers the pending start with it. The start is cleared first, so it is
     * answered once.
     */
    public static void setActive(boolean active) {
        ScreenShareState.active = active;
        ScreenShareSession session = LinkxScreenService.shareSession;
        // With no session, or one already answered, only the flag is stored.
        ResultCallback result = session == null ? null : session.result;
        if (result != null) {
            session.result = null;
            result.success(active);
        }
    }
}
