package valvadex.agent.api.weaving;

/**
 * Marks a class that is a compile-time shape of a library class; the real class links at run time.
 */
public @interface Weaving {
}
