/*
 * Thread-safe last-in-first-out stack of ints: every method synchronizes on the instance, and pop
 * hands back the most recently pushed value.
 */
package unnamed;

import java.util.ArrayList;

/**
 * 记录待加载页码的栈，pop 在空时返回 -1。
 */
public class IndexStack {
	private final ArrayList<Integer> items = new ArrayList<Integer>();

	public synchronized void push(int index) {
		items.add(index);
	}

	public synchronized int pop() {
		if (items.isEmpty()) {
			return -1;
		}
		// The int argument removes by position, taking the last element.
		return items.remove(items.size() - 1);
	}

	public synchronized void clear() {
		items.clear();
	}

	public synchronized String printAll() {
		return items.toString();
	}
}
