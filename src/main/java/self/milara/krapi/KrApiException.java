/*
 * Checked exception whose message the KrApi loaders show to the user as a toast.
 */
package self.milara.krapi;

public class KrApiException extends Exception {
    public KrApiException(String message) {
        super(message);
    }
}
