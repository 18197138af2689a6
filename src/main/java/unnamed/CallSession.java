/*
 * Holds, by ticket, the results of call start requests still waiting; CallHelper.updateTicket
 * removes each one as it answers it.
 */
package unnamed;

import java.util.HashMap;

/**
 * Dart's pending call start requests, by ticket, until LinkxCallService answers them.
 */
public final class CallSession {
    public final HashMap<Long, ResultCallback> pending = new HashMap<>();
}
