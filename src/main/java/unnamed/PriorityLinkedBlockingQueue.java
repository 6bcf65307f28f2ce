package unnamed;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Work queue of PriorityExecutor: unbounded (offer never refuses), ordered by Priority (UI_TOP
 * first), first in first out within one priority. Values are kept in PriorityNodes, so a plain
 * Runnable counts as DEFAULT and a PriorityRunnable keeps its own priority.
 */
public class PriorityLinkedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	/** Sentinel; the queue's first node is head.next. */
	private final PriorityNode<E> head = new PriorityNode<E>(null);
	private int count;

	@Override
	public boolean offer(E e) {
		if (e == null) {
			throw new NullPointerException();
		}
		PriorityNode<E> node = new PriorityNode<E>(e);
		int level = node.getPriority().ordinal();
		lock.lock();
		try {
			// After the last node of the same or a higher priority.
			PriorityNode<E> p = head;
			while (p.next != null && p.next.getPriority().ordinal() <= level) {
				p = p.next;
			}
			node.next = p.next;
			p.next = node;
			count++;
			notEmpty.signal();
		} finally {
			lock.unlock();
		}
		return true;
	}

	@Override
	public void put(E e) {
		offer(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) {
		return offer(e);
	}

	/** Call with the lock held and count > 0. */
	private E dequeue() {
		PriorityNode<E> first = head.next;
		head.next = first.next;
		count--;
		return first.getValue();
	}

	@Override
	public E take() throws InterruptedException {
		lock.lockInterruptibly();
		try {
			while (count == 0) {
				notEmpty.await();
			}
			return dequeue();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		lock.lockInterruptibly();
		try {
			while (count == 0) {
				if (nanos <= 0) {
					return null;
				}
				nanos = notEmpty.awaitNanos(nanos);
			}
			return dequeue();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E poll() {
		lock.lock();
		try {
			return count == 0 ? null : dequeue();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E peek() {
		lock.lock();
		try {
			return count == 0 ? null : head.next.getValue();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int size() {
		lock.lock();
		try {
			return count;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int drainTo(Collection<? super E> c) {
		return drainTo(c, Integer.MAX_VALUE);
	}

	@Override
	public int drainTo(Collection<? super E> c, int maxElements) {
		lock.lock();
		try {
			int n = 0;
			while (n < maxElements && count > 0) {
				c.add(dequeue());
				n++;
			}
			return n;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {
		if (o == null) {
			return false;
		}
		lock.lock();
		try {
			for (PriorityNode<E> p = head; p.next != null; p = p.next) {
				if (o.equals(p.next.getValue())) {
					p.next = p.next.next;
					count--;
					return true;
				}
			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	/** Iterates over a snapshot taken when it is created; its remove() removes from the queue. */
	@Override
	public Iterator<E> iterator() {
		final List<E> snapshot = new ArrayList<E>();
		lock.lock();
		try {
			for (PriorityNode<E> p = head.next; p != null; p = p.next) {
				snapshot.add(p.getValue());
			}
		} finally {
			lock.unlock();
		}
		return new Iterator<E>() {
			private int index;

			@Override
			public boolean hasNext() {
				return index < snapshot.size();
			}

			@Override
			public E next() {
				return snapshot.get(index++);
			}

			@Override
			public void remove() {
				PriorityLinkedBlockingQueue.this.remove(snapshot.get(index - 1));
			}
		};
	}
}
