/*
 * A Runnable that carries a priority; running it runs the wrapped Runnable.
 */
package unnamed;

public class PriorityRunnable extends PriorityItem<Runnable> implements Runnable {
	public PriorityRunnable(Priority priority, Runnable obj) {
		super(priority, obj);
	}

	@Override
	public void run() {
		obj.run();
	}
}
