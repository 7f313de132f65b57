package javax.microedition.media;

/**
 * A player could not be made or could not do what was asked.
 */
public class MediaException extends Exception {

    public MediaException() {
        super();
    }

    public MediaException(String message) {
        super(message);
    }
}
