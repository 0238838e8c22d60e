/*
 * Callbacks that KrApiChecker makes while it polls a session, stops on completion or gives up.
 */
package self.milara.krapi;

public interface KrApiCheckerListener {
    public void onComplete();
    public void onNext(KrApiSession session);
    public void onTick(KrApiSession session);
    public void onStopAttempts();
    public void onSessionSuccess();
}
