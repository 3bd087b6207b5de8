/*
 * Declares the Mono operators used by the tracing helpers on a @Weaving abstract class; concatWith
 * returns a Flux, while contextWrite, doOnError, doFinally and doAfterTerminate return a Mono.
 */
package reactor.core.publisher;

import java.util.function.Consumer;

import org.reactivestreams.Publisher;

import reactor.util.context.ContextView;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class Mono<T> {

    public abstract Flux<T> concatWith(Publisher<? extends T> other);
    public abstract Mono<T> contextWrite(ContextView contextToAppend);
    public abstract Mono<T> doOnError(Consumer<? super Throwable> onError);
    public abstract Mono<T> doFinally(Consumer<SignalType> onFinally);
    public abstract Mono<T> doAfterTerminate(Runnable afterTerminate);
}
