package peltavo.debug;

/**
 * A debug overlay, reached through {@link Debug}.
 */
public interface DebugUi {

    /** No-op used when no debug overlay is installed. */
    DebugUi NOOP = new DebugUi() {
        // Every method is empty, so callers can invoke them at any time.
        @Override
        public void init() {
        }

        @Override
        public void render() {
        }

        @Override
        public void dispose() {
        }
    };

    void init();

    void render();

    void dispose();
}
