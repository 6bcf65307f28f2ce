/*
 * Singly linked node that holds every value as a PriorityItem, so each value has a priority.
 */
package unnamed;

class PriorityNode<T> {

	private PriorityItem<?> item;
	PriorityNode<T> next;
	private boolean wrapped = false;

	PriorityNode(T value) {
		setValue(value);
	}

	public Priority getPriority() {
		return item.priority;
	}

	@SuppressWarnings("unchecked")
	public T getValue() {
		// A value stored already wrapped comes back as the PriorityItem itself, and a plain value
		// comes back unwrapped.
		return item == null ? null : wrapped ? (T) item : (T) item.obj;
	}

	public void setValue(T value) {
		if (value == null) {
			this.item = null;
		} else if (value instanceof PriorityItem) {
			this.item = (PriorityItem<?>) value;
			wrapped = true;
		} else {
			this.item = new PriorityItem<T>(Priority.DEFAULT, value);
		}
	}

}
