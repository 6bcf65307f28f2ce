/*
 * Synchronized singly linked FIFO of PendingPost entries joined by their next field. head and tail
 * are either both null or both set. enqueue appends and wakes waiting threads; poll removes from
 * the front and returns null when empty.
 */
package unnamed;

final class PendingPostQueue {
    private PendingPost head;
    private PendingPost tail;

    synchronized void enqueue(PendingPost pendingPost) {
        if (pendingPost == null) {
            throw new NullPointerException("null cannot be enqueued");
        }
        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else if (head == null) {
            tail = head = pendingPost;
        } else {
            // A head with no tail breaks the queue's invariant, so it is rejected rather than
            // relinked.
            throw new IllegalStateException("Head present, but no tail");
        }
        // Wakes any thread blocked in pollWithTimeout.
        notifyAll();
    }

    synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return pendingPost;
    }

    synchronized PendingPost pollWithTimeout(int maxMillisToWait) throws InterruptedException {
        // Waits at most once, so the result can still be null after the timeout or an early
        // wakeup.
        if (head == null) {
            wait(maxMillisToWait);
        }
        return poll();
    }

}
