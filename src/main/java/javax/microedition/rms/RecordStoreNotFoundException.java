package javax.microedition.rms;

/**
 * The named record store was never created.
 */
public class RecordStoreNotFoundException extends RecordStoreException {

    public RecordStoreNotFoundException() {
        super();
    }

    public RecordStoreNotFoundException(String message) {
        super(message);
    }
}
