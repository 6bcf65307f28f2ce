package unnamed;

import de.greenrobot.event.EventBus;

/**
 * Immutable public record holding an EventBus, a throwable, and the event and subscriber passed
 * with it to the constructor.
 */
public final class ExceptionEvent {
    public final EventBus eventBus;
    public final Throwable throwable;
    public final Object causingEvent;
    public final Object causingSubscriber;

    public ExceptionEvent(EventBus eventBus, Throwable throwable, Object causingEvent, Object causingSubscriber) {
            this.eventBus = eventBus;
            this.throwable = throwable;
            this.causingEvent = causingEvent;
            this.causingSubscriber = causingSubscriber;
        }
}
