/*
 * Checks that ReactorTrace.startTx and HookReactive carry a transaction across scheduler threads
 * and end it on completion, error or cancellation. Each test expects startTx to leave the new
 * context bound to the calling thread, so it reads it back with getContext straight after.
 * Elements are mapped to carried(), so the collected list shows which txid each worker thread saw.
 */
package valvadex.bci.reactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.util.context.Context;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

// Pooled threads keep the last context attached, so each check of a thread uses a new scheduler.
class ReactorTraceTest {

    /** The txid the calling thread carries, 0 for none. */
    private static long carried() {
        TraceContext ctx = TraceContextManager.getContext();
        return ctx == null ? 0 : ctx.txid;
    }

    @Test
    void fluxElementsCarryTheTransactionOnTheWorkerAndItEndsOnComplete() {
        Scheduler worker = Schedulers.newSingle("flux-worker");
        Flux<Long> traced = ReactorTrace.startTx(
                Flux.defer(() -> Flux.range(1, 3).publishOn(worker).map(i -> carried())), "/flux");
        // Read on the test thread, which startTx is expected to have bound.
        TraceContext ctx = TraceContextManager.getContext();

        // All three elements are mapped on the worker, and each must carry the started txid.
        assertEquals(Arrays.asList(ctx.txid, ctx.txid, ctx.txid), traced.collectList().block());
        // doFinally runs on the worker after the complete signal reached the blocked caller.
        worker.disposeGracefully().block(Duration.ofSeconds(5));
        // Once the worker drains, the transaction must be gone from the live map.
        assertNull(TraceContextManager.getContext(ctx.txid));
    }

    @Test
    void failingMonoDeliversTheErrorRecordsItAndEndsReportingIt() {
        IllegalStateException boom = new IllegalStateException("boom");
        Mono<Object> traced = ReactorTrace.startTx(Mono.defer(() -> Mono.error(boom)), "/mono");
        TraceContext ctx = TraceContextManager.getContext();
        PrintStream err = System.err;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // Captures standard error, where endTx's report goes through Logger.
        System.setErr(new PrintStream(report, true));
        try {
            // block must rethrow the same instance, not a wrapper.
            assertSame(boom, assertThrows(IllegalStateException.class, traced::block));
        } finally {
            System.setErr(err);
        }

        // The error is recorded on the context as well as delivered.
        assertSame(boom, ctx.error);
        assertNull(TraceContextManager.getContext(ctx.txid));
        assertTrue(report.toString().contains("txid=" + ctx.txid + " url=/mono"), report.toString());
        assertTrue(report.toString().contains("error=java.lang.IllegalStateException: boom"), report.toString());
    }

    @Test
    void disposingATracedEndlessFluxEndsTheTransaction() {
        // Flux.interval never completes, so only cancellation can end this transaction.
        Flux<Long> traced = ReactorTrace.startTx(Flux.defer(() -> Flux.interval(Duration.ofMillis(5))), "/stream");
        TraceContext ctx = TraceContextManager.getContext();
        Disposable subscription = traced.subscribe();
        assertNotNull(TraceContextManager.getContext(ctx.txid));

        subscription.dispose();
        // The end is expected to have happened by the time dispose returns.
        assertNull(TraceContextManager.getContext(ctx.txid));
    }

    @Test
    void attachTxidOfALiveTransactionCarriesItOnTheWorker() {
        HookReactive.hookOperator();
        // Registers the txid as live, which attachTxid needs in order to find it.
        TraceContext ctx = TxTrace.startTx("/attached");
        Scheduler worker = Schedulers.newSingle("attach-worker");
        Flux<Long> flux = HookReactive.attachTxid(Flux.range(1, 2).publishOn(worker).map(i -> carried()), ctx.txid);

        assertEquals(Arrays.asList(ctx.txid, ctx.txid), flux.collectList().block());
        worker.dispose();
    }

    @Test
    void withoutALiveLongTxidTheSubscriberIsLeftUnwrappedAndTheValueDelivered() {
        HookReactive.hookOperator();
        Scheduler worker = Schedulers.newSingle("unwrapped-worker");
        // TxTrace ids start from the clock, so -1 names no live transaction.
        Flux<Long> unknownTxid = HookReactive.attachTxid(Flux.range(1, 1).publishOn(worker).map(i -> carried()), -1L);
        // A String under the key, rather than a long txid.
        Flux<Long> notALong = Flux.range(1, 1).publishOn(worker).map(i -> carried())
                .contextWrite(Context.of("WTP-TXID", "not a long"));

        // 0 means the fresh worker thread saw no context, yet the element still arrives.
        assertEquals(Collections.singletonList(0L), unknownTxid.collectList().block());
        assertEquals(Collections.singletonList(0L), notALong.collectList().block());
        worker.dispose();
    }

    @Test
    void traceSubscriberWithoutATransactionReturnsThePublisher() {
        Flux<Integer> flux = Flux.just(1);
        Mono<Integer> mono = Mono.just(1);

        // With no transaction the same publisher instance comes back, for Flux and Mono alike.
        assertSame(flux, HookReactive.traceSubscriber(flux, null));
        assertSame(mono, HookReactive.traceSubscriber(mono, null));
    }
}
