package unnamed;

/**
 * Four thread modes, one of which each SubscriberMethod stores.
 */
public enum ThreadMode {
    PostThread,
    MainThread,
    BackgroundThread,
    Async
}
