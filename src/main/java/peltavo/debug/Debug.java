package peltavo.debug;

/**
 * Holder for the installed debug overlay. Until one is installed it stays on
 * the no-op overlay and {@link #enabled()} is false.
 */
public final class Debug {

    /**
     * Starts on the no-op, so ui() never returns null and callers can use it without a check.
     */
    private static DebugUi ui = DebugUi.NOOP;
    private static boolean enabled;

    private Debug() {
    }

    /** Installs the overlay; null falls back to the no-op and disables it. */
    public static void install(DebugUi impl) {
        ui = impl != null ? impl : DebugUi.NOOP;
        // The flag follows the argument rather than the resolved ui field.
        enabled = impl != null;
    }

    /** True only when a real overlay is installed. */
    public static boolean enabled() {
        return enabled;
    }

    public static DebugUi ui() {
        return ui;
    }
}
