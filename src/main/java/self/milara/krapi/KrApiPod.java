package self.milara.krapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KrApiPod is Object representation of a single remote pod
 */
public class KrApiPod
{
  public static String STATUS_OK = "ok";
  public static String STATUS_ERROR = "error";
  public static String STATUS_PROGRESS = "progress";
  
  private String name;
  private boolean filled = false;
  /**
   * Processed and filled are separate flags, and neither sets the other.
   */
  public boolean isProcessed() {
    return processed;
  }

  private boolean processed = false;
  private String sessionId;
  private String status = null;
  private List<KrApiSubPod> subPods = new ArrayList<KrApiSubPod>();
  private String title = null;
  
  /**
   * Pod constructor
   * @param name Name of pod
   * @param sessionId Id of session
   */
  public KrApiPod(String name, String sessionId)
  {
    this.name = name;
    this.sessionId = sessionId;
  }
  
  /**
   * Get pod title
   * @return String title
   */
  public String getTitle()
  {
    return title;
  }
  
  /**
   * Get subpod list
   * @return list of subpods
   */
  public List<KrApiSubPod> getSubPods()
  {
    return subPods;
  }
  
  /**
   * Check if pod has a status
   * @return boolean
   */
  public boolean withStatus()
  {
    // The status stays null until setStatusOK or setStatusError is called.
    return status != null;
  }
  
  public Boolean isSuccess()
  {
    // This is false both for an error status and for no status at all.
    return status != null && status.equals(STATUS_OK);
  }
  
  /**
   * Get pod session id
   * @return String session id
   */
  public String getSessionId()
  {
    return sessionId;
  }
  
  /**
   * Set pod status to OK
   */
  public void setStatusOK()
  {
    status = STATUS_OK;
  }
  
  /**
   * Set pod status to ERROR
   */
  public void setStatusError()
  {
    status = STATUS_ERROR;
  }
  
  /**
   * Get pod name
   * @return String name
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * Set pod title
   * @param title String Title
   */
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  /**
   * Fill pod from JSON data of remote server
   * @param podData JSONObject podData
   * @throws JSONException
   */
  public void fillFromRemoteData(JSONObject podData)
    throws JSONException
  {
    // Title and subpods are required and throw JSONException if missing. Subpods are appended, so
    // filling twice duplicates them. A failure partway through the array keeps the subpods already
    // added.
    setTitle(podData.getString("title"));
    
    JSONArray subPodsArray = podData.getJSONArray("subpods");
    for (int num = 0; num < subPodsArray.length(); num++)
    {
      JSONObject subPodData = subPodsArray.getJSONObject(num);
      KrApiSubPod subPod = new KrApiSubPod();
      subPod.fillFromRemoteData(subPodData);
      subPods.add(subPod);
    }
  }
  
  /**
   * Set pod as filled
   */
  public void setFilled()
  {
    this.filled = true;
  }
  
  /**
   * Check if pod is filled
   * @return boolean
   */
  public boolean isFilled()
  {
    return this.filled;
  }
  
  public void setProcessed(Boolean processed)
  {
    this.processed = processed;
  }
}
