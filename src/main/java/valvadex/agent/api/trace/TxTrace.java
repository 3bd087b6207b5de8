/*
 * Begins and ends traced transactions: startTx builds a context with a fresh id, registers it as
 * live and binds it to the calling thread; endTx removes it from the live map and logs its id,
 * url, elapsed time and error.
 */
package valvadex.agent.api.trace;

import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {

    /**
     * Ids start one past the clock at class load and rise by one per transaction.
     */
    private static final AtomicLong nextTxid = new AtomicLong(System.currentTimeMillis());

    public static TraceContext startTx(String url) {
        TraceContext ctx = new TraceContext();
        ctx.txid = nextTxid.incrementAndGet();
        ctx.url = url;
        ctx.startTime = System.currentTimeMillis();
        TraceContextManager.start(ctx);
        TraceContextManager.attach(ctx);
        return ctx;
    }

    public static void endTx(TraceContext ctx, Throwable thr) {
        TraceContextManager.end(ctx);
        // A throwable passed in overrides the one recorded on the context.
        Throwable error = thr != null ? thr : ctx.error;
        Logger.println("[TX] txid=" + ctx.txid + " url=" + ctx.url
                + " elapsed=" + (System.currentTimeMillis() - ctx.startTime) + "ms"
                + " error=" + (error == null ? "none" : error.toString()), null);
    }
}
