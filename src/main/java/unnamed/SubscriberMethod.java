/*
 * Describes one subscriber method: the reflected Method, its ThreadMode and its event type.
 * Equality compares a lazily built string of declaring class, method name and event type name,
 * e.g. class app.Screen, method onEvent and event app.Message give
 * "app.Screen#onEvent(app.Message". hashCode delegates to the Method.
 */
package unnamed;

import java.lang.reflect.Method;

final class SubscriberMethod {
    final Method method;
    final ThreadMode threadMode;
    final Class<?> eventType;
    /** Used for efficient comparison */
    String methodString;

    SubscriberMethod(Method method, ThreadMode threadMode, Class<?> eventType) {
        this.method = method;
        this.threadMode = threadMode;
        this.eventType = eventType;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SubscriberMethod) {
            // Both sides build their strings before comparing, so either may still have a null
            // methodString on entry.
            ensureMethodString();
            SubscriberMethod otherSubscriberMethod = (SubscriberMethod)other;
            otherSubscriberMethod.ensureMethodString();
            return methodString.equals(otherSubscriberMethod.methodString);
        } else {
            return false;
        }
    }

    /**
     * synchronized so two threads comparing at once build the string only once.
     */
    private synchronized void ensureMethodString() {
        if (methodString == null) {
            // Only the relevant parts of the method
            StringBuilder builder = new StringBuilder(64);
            builder.append(method.getDeclaringClass().getName());
            builder.append('#').append(method.getName());
            builder.append('(').append(eventType.getName());
            methodString = builder.toString();
        }
    }

    @Override
    public int hashCode() {
        return method.hashCode();
    }

}
