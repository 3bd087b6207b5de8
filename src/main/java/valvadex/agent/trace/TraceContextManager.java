package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {

    private static final Map<Long, TraceContext> live = new ConcurrentHashMap<>();

    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

    public static void attach(TraceContext ctx) {
        local.set(ctx);
    }

    /**
     * The context bound to the calling thread, or null.
     */
    public static TraceContext getContext() {
        return local.get();
    }

    /**
     * The live transaction with this id, or null once it has ended or if it never began.
     */
    public static TraceContext getContext(long txid) {
        return live.get(txid);
    }

    public static void start(TraceContext ctx) {
        live.put(ctx.txid, ctx);
    }

    public static void end(TraceContext ctx) {
        live.remove(ctx.txid);
    }
}
