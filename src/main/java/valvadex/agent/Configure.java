package valvadex.agent;

/**
 * The agent's settings; this module reads none of them.
 */
public class Configure {

    private static final Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }
}
