/*
 * A StreamSubscriber that also offers tryOnNext, which returns a boolean for each item.
 */
package reactive;

import stream.StreamSubscriber;

public interface ConditionalSubscriber<T> extends StreamSubscriber<T> {
    boolean tryOnNext(T t);
}
