package valvadex.bci.reactor;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Plays the agent's part: hands each request's publisher to ReactorTrace.startTx, as the woven
 * call does, and subscribes until it ends. The application's work runs on a worker thread.
 */
public class ReactorTraceExample {

    public static void main(String[] args) {
        Scheduler worker = Schedulers.newSingle("app-worker");
        // Assembled on subscribe, as a web framework's dispatch does, so the hook sees every operator.
        Flux<Integer> items = Flux.defer(() -> Flux.range(1, 3).publishOn(worker).doOnNext(i -> show("/items", i)));
        ReactorTrace.startTx(items, "/items").blockLast();

        Mono<String> user = Mono.defer(() -> Mono.just("alice").publishOn(worker).doOnNext(u -> show("/user", u)));
        ReactorTrace.startTx(user, "/user").block();

        Mono<String> order = Mono.defer(() -> Mono.just("order-7").publishOn(worker)
                .doOnNext(o -> show("/order", o))
                .map(o -> {
                    throw new IllegalStateException("order service down");
                }));
        try {
            ReactorTrace.startTx(order, "/order").block();
        } catch (IllegalStateException e) {
            System.out.println("/order failed: " + e.getMessage());
        }
        // Lets the worker finish the last transaction's end before the example exits.
        worker.disposeGracefully().block();
    }

    private static void show(String url, Object element) {
        TraceContext ctx = TraceContextManager.getContext();
        System.out.println(url + " element " + element + " on " + Thread.currentThread().getName()
                + " txid=" + (ctx == null ? "none" : ctx.txid));
    }
}
