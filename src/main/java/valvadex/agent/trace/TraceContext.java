package valvadex.agent.trace;

/**
 * One transaction.
 */
public class TraceContext {

    public long txid;

    public Thread thread;

    public String url;

    public long startTime;

    /**
     * The error the transaction met, reported when it ends.
     */
    public volatile Throwable error;

    public void handleMethodErrorStack(Throwable throwable) {
        this.error = throwable;
    }
}
