/*
 * Adapts android.util.Property to Float values: set() forwards to the abstract primitive-float
 * setValue.
 */
package unnamed;

public abstract class FloatProperty<T> extends android.util.Property<T,Float> {
	@Override
	public final void set(T object, Float value) {
		setValue(object, value);
	}

	public FloatProperty(String name) {
		super(Float.class, name);
	}

	public abstract void setValue(T object, float value);
}
