package self.milara.krapi;

/**
 * Interface for handling input of data to RemoteServer
 */
public interface KrApiInputListener
{
  /**
   * Input data successfully added
   */
  public void onAddOk();
  
  /**
   * Display choicer
   */
  public void onChoicer();
}
