/*
 * Stand-in for the com.liquidwarelabs event bus support: an object that registers its @Subscribe
 * methods on the Guava EventBus it is given.
 */
package com.liquidwarelabs.common.eventbus;

import com.google.common.eventbus.EventBus;
import com.liquidwarelabs.objectbase.AbstractLoggingObject;

public abstract class AbstractEventBusUser extends AbstractLoggingObject {
    private EventBus eventBus;

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        if (this.eventBus != null) {
            this.eventBus.unregister(this);
        }
        this.eventBus = eventBus;
        if (eventBus != null) {
            eventBus.register(this);
        }
    }
}
