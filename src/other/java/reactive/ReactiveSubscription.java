/*
 * Combines ItemSource with the Reactive Streams Subscription and adds no members.
 */
package reactive;

import org.reactivestreams.Subscription;

public interface ReactiveSubscription<T> extends ItemSource<T>, Subscription {
}
