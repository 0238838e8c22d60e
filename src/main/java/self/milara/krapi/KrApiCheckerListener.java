package self.milara.krapi;

public interface KrApiCheckerListener {
    public void onComplete();
    public void onNext(KrApiSession currEndpoint);
    public void onTick(KrApiSession currEndpoint);
    public void onStopAttempts();
    public void onSessionSuccess();
}
