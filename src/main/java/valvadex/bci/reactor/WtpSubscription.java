/*
 * Makes ContextLifter usable as a QueueSubscription that refuses fusion: requestFusion answers
 * NONE, and the queue methods are inert, with poll returning null, size 0, isEmpty true and clear
 * doing nothing.
 */
package valvadex.bci.reactor;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;

interface WtpSubscription<T> extends Subscription, CoreSubscriber<T>, Fuseable.QueueSubscription<T> {

    @Override
    default T poll() {
        return null;
    }

    @Override
    default int requestFusion(int requestedMode) {
        return Fuseable.NONE;
    }

    @Override
    default int size() {
        return 0;
    }

    @Override
    default boolean isEmpty() {
        return true;
    }

    default void clear() {
    }
}
