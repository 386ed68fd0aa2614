package kotlin.jvm.internal;

/**
 * Equality and hashing depend only on the wrapped class.
 */
public final class g implements a {

    /**
     * The underlying Java class.
     */
    public final Class<?> b;

    /**
     * @param jClass     the Java class to wrap, must not be {@code null}
     * @param moduleName the module name, must not be {@code null}
     */
    public g(Class<?> jClass, String moduleName) {
        // Each check throws NullPointerException naming the parameter and the calling method.
        // moduleName is checked but not stored.
        f.e(jClass, "jClass");
        f.e(moduleName, "moduleName");
        this.b = jClass;
    }

    /**
     * Returns the underlying Java class.
     *
     * @return the Java class
     */
    @Override
    public Class<?> a() {
        return b;
    }

    /**
     * Two instances are considered equal if their wrapped classes are equal.
     *
     * @param other the object to compare with
     * @return {@code true} if equal, otherwise {@code false}
     */
    public boolean equals(Object other) {
        return other instanceof g &&
                f.a(b, ((g) other).b);
    }

    /**
     * Returns the hash code of the wrapped class.
     *
     * @return the hash code of the wrapped class
     */
    public int hashCode() {
        return b.hashCode();
    }

    /**
     * Returns a string representation of the wrapped class.
     *
     * @return a string representation of the wrapped class
     */
    public String toString() {
        return b.toString() + " (Kotlin reflection is not available)";
    }
}
