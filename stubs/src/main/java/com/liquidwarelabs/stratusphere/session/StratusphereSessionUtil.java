/*
 * Stand-in for the sign-in service, which is not rebuilt here: the session is the one
 * configured in the application context, or null when none is configured.
 */
package com.liquidwarelabs.stratusphere.session;

import com.liquidwarelabs.stratusphere.model.session.StratusphereSession;

public class StratusphereSessionUtil {
    private StratusphereSession session;

    public StratusphereSession getSession() {
        return session;
    }

    public void setSession(StratusphereSession session) {
        this.session = session;
    }
}
