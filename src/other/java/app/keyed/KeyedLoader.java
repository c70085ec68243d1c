/*
 * Abstract Loader subclass that holds a key fixed at construction.
 */
package app.keyed;

import tc.Loader;

public abstract class KeyedLoader<K, T> extends Loader<T> {
    final K key;

    protected KeyedLoader(K key) {
        this.key = key;
    }
}
