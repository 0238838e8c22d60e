/*
 * Callback that KrApiChoicer makes once the choices have loaded.
 */
package self.milara.krapi;

public interface KrApiChoicerListener {
    public void onComplete();
}
