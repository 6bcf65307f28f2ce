/*
 * Adapts android.util.Property to Integer values: set() unboxes into the abstract int setValue, so
 * a null value throws.
 */
package unnamed;

public abstract class IntProperty<T> extends android.util.Property<T,Integer> {
	@Override
	public final void set(T object, Integer value) {
		setValue(object, value.intValue());
	}

	public IntProperty(String name) {
		super(Integer.class, name);
	}

	public abstract void setValue(T object, int value);
}
