/*
 * Ties Reactor pipelines to agent transactions by storing the transaction id under the "WTP-TXID"
 * context key. traceSubscriber adds that key, records errors on the TraceContext and ends the
 * transaction when the pipeline finishes. hookOperator installs a global lift once. At each
 * operator's subscription, the lift reads the key from the subscriber's context, looks up the live
 * TraceContext and wraps the subscriber in a ContextLifter. The wrapped subscriber then
 * re-attaches the trace on whatever thread delivers signals. The key written here must match the
 * one read in the hook.
 */
package valvadex.bci.reactor;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;
import reactor.core.Scannable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.core.publisher.SignalType;
import reactor.util.context.Context;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class HookReactive {

    static Configure configure = Configure.getInstance();

    /**
     * Only writes the id into the context; the hook later finds it under the same key.
     */
    public static <T> Mono<T> attachTxid(Mono<T> out, long txid) {
        return out.contextWrite(Context.of("WTP-TXID", txid));
    }

    public static <T> Flux<T> attachTxid(Flux<T> out, long txid) {
        return out.contextWrite(Context.of("WTP-TXID", txid));
    }

    /**
     * With a null ctx the pipeline is returned untouched. Otherwise contextWrite makes the id
     * visible to upstream subscribers for the hook, and doOnError records the throwable on ctx.
     * doFinally runs on complete, error or cancel and ends the transaction. Any exception while
     * building the chain is logged, and the original mono is returned.
     */
    public static <T> Mono<T> traceSubscriber(Mono<T> mono, TraceContext ctx) {
        try {
            if (ctx == null) {
                return mono;
            }

            return mono.contextWrite(Context.of("WTP-TXID", ctx.txid))
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            ctx.handleMethodErrorStack(throwable);
                        }
                    })
                    .doFinally(new Consumer<SignalType>() {
                        @Override
                        public void accept(SignalType signalType) {
                            TxTrace.endTx(ctx, null);
                        }
                    })
                    .doAfterTerminate(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
        } catch (Throwable e) {
            Logger.println(e.getMessage(), e);
            return mono;
        }
    }

    /**
     * Flux counterpart of the Mono version: null ctx returns flux unchanged, and otherwise errors
     * are recorded and the transaction ends in doFinally on any terminal signal or cancel.
     */
    public static <T> Flux<T> traceSubscriber(Flux<T> flux, TraceContext ctx) {
        try {
            if (ctx == null) {
                return flux;
            }

            return flux.contextWrite(Context.of("WTP-TXID", ctx.txid))
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            ctx.handleMethodErrorStack(throwable);
                        }
                    })
                    .doFinally(new Consumer<SignalType>() {
                        @Override
                        public void accept(SignalType signalType) {
                            TxTrace.endTx(ctx, null);
                        }
                    })
                    .doAfterTerminate(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
        } catch (Throwable e) {
            Logger.println(e.getMessage(), e);
            return flux;
        }
    }

    /**
     * Static guard so the hook is registered at most once per class loader; it is set before
     * registering, so a failed registration is not retried.
     */
    private static boolean isHook = false;

    /**
     * Registers a global operator hook that wraps subscribers carrying a
     * trace id in their context, so the trace follows thread switches.
     */
    public static void hookOperator() {
        if (isHook) {
            return;
        }
        isHook = true;
        try {
            // The hook is registered under the key "bci-reactor", so Reactor keeps one hook per
            // key, and Operators.lift applies the function to each operator's subscriber at
            // subscribe time.
            Hooks.onEachOperator("bci-reactor",
                    Operators.lift(new BiFunction<Scannable, CoreSubscriber<? super Object>, CoreSubscriber<? super Object>>() {
                        @Override
                        public CoreSubscriber<? super Object> apply(Scannable scannable, CoreSubscriber<? super Object> subscriber) {
                            try {
                                // Scalar callable sources are left unwrapped and go to the plain
                                // subscriber.
                                if (scannable instanceof Fuseable.ScalarCallable) {
                                    return subscriber;
                                }

                                Context context = subscriber.currentContext();
                                // A missing key yields null, leaving the subscriber unwrapped, for
                                // example in a pipeline never passed through traceSubscriber or
                                // attachTxid.
                                Long txid = context.getOrDefault("WTP-TXID", null);
                                if (txid == null) {
                                    return subscriber;
                                }

                                // An id with no registered TraceContext is also left unwrapped.
                                TraceContext wctx = TraceContextManager.getContext(txid);
                                if (wctx == null) {
                                    return subscriber;
                                }

                                // Records the subscribing thread on the trace context before
                                // wrapping.
                                wctx.thread = Thread.currentThread();
                                return new ContextLifter<>(subscriber, scannable, null, wctx);
                            } catch (Exception e) {
                                Logger.println(e.getMessage(), e);
                                return subscriber;
                            }
                        }
                    })
            );
        } catch (Throwable e) {
            Logger.println(e.getMessage(), e);
        }
    }
}
