package unnamed;

import de.greenrobot.event.EventBus;

/**
 * Immutable public pair of an EventBus and the event given to the constructor.
 */
public final class UnhandledEvent {
    public final EventBus eventBus;
    public final Object originalEvent;

    public UnhandledEvent(EventBus eventBus, Object originalEvent) {
        this.eventBus = eventBus;
        this.originalEvent = originalEvent;
    }
}
