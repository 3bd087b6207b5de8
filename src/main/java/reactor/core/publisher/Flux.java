/*
 * Declares the Flux operators that the tracing helpers call on an abstract class marked @Weaving:
 * contextWrite with a ContextView or a Context function, doOnError, doFinally and
 * doAfterTerminate.
 */
package reactor.core.publisher;

import java.util.function.Consumer;
import java.util.function.Function;

import reactor.util.context.Context;
import reactor.util.context.ContextView;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class Flux<T> {
    public abstract Flux<T> contextWrite(ContextView contextToAppend);

    public abstract Flux<T> contextWrite(Function<Context, Context> contextModifier);

    public abstract Flux<T> doOnError(Consumer<? super Throwable> onError);

    public abstract Flux<T> doFinally(Consumer<SignalType> onFinally);

    public abstract Flux<T> doAfterTerminate(Runnable afterTerminate);

}
