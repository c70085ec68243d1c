/*
 * Provides one shared instance, reachable only through c() because the constructor is private. Its
 * a() adds nothing to the digest, so any hash that includes it is unchanged.
 */
package app.cache.key;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

/**
 * A constant empty {@link d2.b_2}.
 */
public final class EmptySignature implements d2.b_2 {
    private static final EmptySignature b = new EmptySignature();

    /**
     * Obtains the empty signature.
     */
    @NonNull
    public static EmptySignature c() {
        return b;
    }

    private EmptySignature() {
    }

    @Override
    public void a(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
