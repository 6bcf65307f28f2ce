/*
 * Pairs a value with a priority and falls back to DEFAULT when the priority is null.
 */
package unnamed;

public class PriorityItem<E> {
	public final Priority priority;
	public final E obj;

	public PriorityItem(Priority priority, E obj) {
		this.priority = priority == null ? Priority.DEFAULT : priority;
		this.obj = obj;
	}
}
