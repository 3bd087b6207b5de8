/*
 * Starts an agent transaction for a URL and returns the Flux or Mono wired to it. The global
 * operator hook is installed only when a context was created, and a null context yields the
 * original publisher unchanged.
 */
package valvadex.bci.reactor;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

public class ReactorTrace {

    public static Flux startTx(Flux flux, String url) {
        TraceContext ctx = TxTrace.startTx(url);
        if (ctx != null) {
            try {
                // Exceptions from installing the hook are swallowed here, so tracing setup failing
                // never stops the pipeline from being returned.
                HookReactive.hookOperator();
            } catch (Exception e) {}
        }
        return HookReactive.traceSubscriber(flux, ctx);
    }

    public static Mono startTx(Mono mono, String url) {
        TraceContext ctx = TxTrace.startTx(url);
        if (ctx != null) {
            try {
                HookReactive.hookOperator();
            } catch (Exception e) {}
        }
        return HookReactive.traceSubscriber(mono, ctx);
    }
}
