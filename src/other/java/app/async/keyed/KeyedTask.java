/*
 * Base for tasks that carry a key fixed when they are constructed.
 */
package app.async.keyed;

import async.Task;

public abstract class KeyedTask<K, T> extends Task<T> {
    final K key;

    protected KeyedTask(K key) {
        this.key = key;
    }
}
