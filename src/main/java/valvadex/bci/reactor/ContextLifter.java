/*
 * Wraps a downstream subscriber and passes each signal through after attaching a fixed
 * TraceContext. It places itself between the upstream Subscription and the downstream subscriber:
 * in onSubscribe it keeps the real subscription and hands itself down. That way requests and
 * cancels from below pass through it too. The Reactor Context is read once from the wrapped
 * subscriber, and scans report the real subscription as parent and the wrapped subscriber as
 * actual.
 */
package valvadex.bci.reactor;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Scannable;
import reactor.util.context.Context;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Wraps a subscriber so that every signal re-attaches the trace context
 * on whichever thread delivers it.
 */
public class ContextLifter<T> implements WtpSubscription<T>, Scannable {

    private final CoreSubscriber<T> coreSubscriber;

    private final Context context;

    private final Scannable scannable;

    private final Publisher publisher;

    private final TraceContext wctx;

    /**
     * Set only in onSubscribe, so request and cancel depend on onSubscribe having run first.
     */
    private Subscription orgSubs;

    public ContextLifter(CoreSubscriber<T> coreSubscriber, Scannable scannable, Publisher publisher, TraceContext wctx) {
        this.coreSubscriber = coreSubscriber;
        // Captured once here, so later context changes on the wrapped subscriber are not seen by
        // currentContext.
        this.context = coreSubscriber.currentContext();
        this.scannable = scannable;
        this.publisher = publisher;
        this.wctx = wctx;
    }

    @Override
    public void onSubscribe(Subscription subs) {
        TraceContextManager.attach(wctx);
        this.orgSubs = subs;
        // Passing this rather than subs sends downstream request and cancel calls through this
        // wrapper.
        coreSubscriber.onSubscribe(this);
    }

    @Override
    public void onNext(T t) {
        TraceContextManager.attach(wctx);
        coreSubscriber.onNext(t);
    }

    @Override
    public void onError(Throwable throwable) {
        TraceContextManager.attach(wctx);
        coreSubscriber.onError(throwable);
    }

    @Override
    public void onComplete() {
        TraceContextManager.attach(wctx);
        coreSubscriber.onComplete();
    }

    @Override
    public void request(long n) {
        // Unlike the other signals, request forwards demand without attaching the trace context.
        this.orgSubs.request(n);
    }

    @Override
    public void cancel() {
        TraceContextManager.attach(wctx);
        orgSubs.cancel();
    }

    @Override
    public Context currentContext() {
        return this.context;
    }

    @Override
    public Object scanUnsafe(Attr key) {
        if (key == Attr.PARENT) {
            return orgSubs;
        }
        if (key == Attr.ACTUAL) {
            return coreSubscriber;
        }
        return null;
    }

}
