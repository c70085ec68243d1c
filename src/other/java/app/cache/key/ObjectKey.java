/*
 * Wraps one object as a key: equals and hashCode delegate to that object, and a() feeds its
 * toString text, encoded with d2.b_2.a, into the digest.
 */
package app.cache.key;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import w2.j_2;

/**
 * A basic {@link d2.b_2} object.
 */
public final class ObjectKey implements d2.b_2 {
    private final Object object;

    public ObjectKey(@NonNull Object object) {
        this.object = j_2.d(object);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public void a(@NonNull MessageDigest messageDigest) {
        // Two keys whose objects print the same text add identical digest bytes, even when equals
        // says they differ.
        messageDigest.update(object.toString().getBytes(d2.b_2.a));
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{"
                + "object=" + object
                + '}';
    }
}
