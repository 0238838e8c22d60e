/*
 * Sends JSON input to the remote API as an HTTPS GET request built from resource strings and a
 * KrApiConf, then acts on the reply's status. The reply is handled asynchronously: a redirect
 * starts a new KrApiInput on another pod, an error is shown as a toast, OK builds a KrApiSession
 * and hands it to the rendering, and a choice reply runs a KrApiChoicer. setInputListener,
 * setRendering and setChecker must be called before a reply arrives, because the success callback
 * uses those objects directly. Most configuration lives in static fields that every constructor
 * overwrites, so all instances share the values of the latest one built.
 */
package self.milara.krapi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

/**
 * Handles requests to the remote API
 */
public class KrApiInput
{
  /**
   * Static, like the other settings read from resources, so a KrApiInput built for a redirect
   * replaces it for every instance.
   */
  private static String base_url;
  private static String version;
  private KrApiConf conf;
  private Activity act;
  private JSONObject input_data;
  private JSONArray input_data_list;
  private static Boolean choicer;
  /**
   * Sent to the server in the conf parameter, and also decides whether a REDIRECTOR reply is
   * followed or treated as a failure.
   */
  private static Boolean redirector;
  private KrApiChecker krApiChecker;
  private KrApiRendering krApiRendering;
  private KrApiInputListener inputListener;
  /**
   * Seconds; add() multiplies it by 1000 before passing it to AjaxOptions.
   */
  private static int timeout;
  
  private String base_pod;
  private static String lang;
  private static String format;
  private static String graph_format;
  private static String ua;
  private static Boolean use_unicode;
  private static Boolean use_latex;
  /**
   * Set only from an OK or CHOICER reply, so it stays null until one of these is handled.
   */
  private String inputId;
  private static String share_scheme;
  private static String share_host;
  private static String share_path;
  /**
   * ANDed with the conf choicer flag in getAddUrl; the reply handler sets it back to true only
   * when it runs to the end without throwing.
   */
  public Boolean withChoicer;
  /**
   * Overwritten from result.ads in an OK reply; if show_ads parses but use_blurred does not, only
   * this field changes.
   */
  public Boolean showAds = true;
  public Boolean useBlurred = false;
  private static String err_invalid_input;
  private static String err_try_again;
  private static String info_starting;
  
  /**
   * KrApiInput constructor
   */
  public KrApiInput(Activity context, KrApiConf krapi_conf)
  {
    base_url = context.getString(R.string.krapi_base_url);
    version = context.getString(R.string.krapi_version);
    lang = Locale.getDefault().getLanguage();
    format = context.getString(R.string.krapi_format);
    graph_format = context.getString(R.string.krapi_graph_format);
    // The "{}" placeholder in the user agent template becomes the language code, for example "en"
    // for an English locale.
    ua = context.getString(R.string.krapi_user_agent).replace("{}", Locale.getDefault().getLanguage());
    conf = krapi_conf;
    base_pod = conf.getBasePod();
    choicer = conf.withChoicer();
    redirector = conf.withRedirector();
    use_unicode = context.getResources().getBoolean(R.bool.krapi_use_unicode);
    use_latex = context.getResources().getBoolean(R.bool.krapi_use_latex);
    timeout = context.getResources().getInteger(R.integer.krapi_conn_timeout);
    share_scheme = context.getString(R.string.share_scheme);
    share_host = context.getString(R.string.share_host);
    share_path = context.getString(R.string.share_path);
    act = context;
    withChoicer = true;
    // Keeps getShareUri returning null until a request has been dispatched with object input.
    input_data = null;
    err_invalid_input = context.getString(R.string.err_invalid_input);
    err_try_again = context.getString(R.string.err_try_again);
    info_starting = context.getString(R.string.info_starting);
  }
  
  /**
   * Shoot request to API
   * @param inputData - input data as JSONObject
   * @param inputDataList - input data as JSONArray
   */
    public void addIfPossible(
      final JSONObject inputData,
      final JSONArray inputDataList
    ) {
      // Here "added" means the URL was built and the request dispatched, not that the server
      // accepted it; errors in the reply are toasted later by the callback.
      Boolean added = true;

      try {
        add(inputData, inputDataList);
      } catch (KrApiException e) {
        $.with(act).toast(e.getMessage(), Toast.LENGTH_SHORT);
        added = false;
      }

      if (added) {
        // The caller's objects are kept by reference, so updateInputData later changes the
        // caller's JSONObject as well.
        input_data = inputData;
        input_data_list = inputDataList;
        $.with(act).toast(info_starting, Toast.LENGTH_SHORT);
      }
    }
    
    /**
     * Shoot request to API
     * @param inputData - input data as JSONObject
     * @param inputDataList - input data as JSONArray
     * @throws KrApiException
     */
    private void add(
        final JSONObject inputData,
        final JSONArray inputDataList
      )
      throws KrApiException
    {
      final Function ajaxSuccess = new Function()
      {
        @Override
        public void invoke($ droidQuery, Object... params)
        {
          JSONObject data = (JSONObject) params[0];
          
          try
          {
            _invoke(data);
          }
          catch (KrApiException e)
          {
            // Both the server's own error text and err_try_again reach the user through this
            // toast.
            droidQuery.toast(e.getMessage(), Toast.LENGTH_SHORT);
          }
        }
        
        private void _invoke(JSONObject data)
        throws KrApiException
        {
          String remoteStatusString;
          
          try
          {
            remoteStatusString = data.getString("status");
          }
          catch (JSONException e)
          {
            throw new KrApiException(err_try_again);
          }
          
          // Upper-casing with Locale.US keeps the mapping independent of the device locale, so "
          // ok " becomes OK; valueOf accepts only the four constant names.
          KrApiRemoteStatus remoteStatus = KrApiRemoteStatus.valueOf(remoteStatusString.trim().toUpperCase(Locale.US));
          Boolean isError = remoteStatus == KrApiRemoteStatus.ERROR;
          Boolean isOk = remoteStatus == KrApiRemoteStatus.OK;
          Boolean isChoicer = remoteStatus == KrApiRemoteStatus.CHOICER;
          Boolean isRedirector = remoteStatus == KrApiRemoteStatus.REDIRECTOR;
          
          // When the server answers REDIRECTOR but redirects are disabled, none of the other flags
          // is set, and the final else throws err_try_again.
          if (isRedirector && redirector)
          {
            // redirect to another pod
            String toBasePod;
            try { toBasePod = data.getJSONObject("result").getString("base_pod"); }
            catch (JSONException e) { throw new KrApiException(err_try_again); }
            JSONArray toPodsJSONArray;
            try { toPodsJSONArray = data.getJSONObject("result").getJSONArray("pods"); }
            catch (JSONException e) { throw new KrApiException(err_try_again); }
            List<String> toPodsList = new ArrayList<String>();
            for (int i=0; i < toPodsJSONArray.length(); i++)
            {
              try { toPodsList.add(toPodsJSONArray.getString(i)); }
              catch (JSONException e) { throw new KrApiException(err_try_again); }
            }
            // The redirect input may be an object or an array under the same key; whichever one
            // parses is used, and at least one must.
            JSONObject toInputData = null;
            try { toInputData = data.getJSONObject("result").getJSONObject("input_data"); } catch (JSONException e) {}
            JSONArray toInputDataList = null;
            try { toInputDataList = data.getJSONObject("result").getJSONArray("input_data"); } catch (JSONException e) {}
            if (toInputData == null && toInputDataList == null)
            {
              throw new KrApiException(err_try_again);
            }
            String[] toAvailPods = toPodsList.toArray(new String[toPodsList.size()]);
            // The copied conf differs only in base pod and available pods; the new instance shares
            // this one's listener, rendering and checker, while this instance's stored input stays
            // unchanged.
            KrApiConf redirectConf = new KrApiConf(conf);
            redirectConf.setBasePod(toBasePod);
            redirectConf.setAvailPods(toAvailPods);
            KrApiInput redirectInput = new KrApiInput(act, redirectConf);
            redirectInput.setInputListener(inputListener);
            redirectInput.setRendering(krApiRendering);
            redirectInput.setChecker(krApiChecker);
            redirectInput.addIfPossible(toInputData, toInputDataList);
          }
          else
          {
            if (isError)
            {
              // show error message from remote
              String errMsg;
              try { errMsg = data.getString("error"); }
              catch (JSONException e) { throw new KrApiException(err_try_again); }
              // Thrown with the server's message so the catch in invoke shows it as is.
              throw new KrApiException(errMsg);
            }
            else if (isOk)
            {
              try { inputId = data.getJSONObject("result").getString("input_id"); }
              catch (JSONException e) { throw new KrApiException(err_try_again); }
              // The ads block is optional; when it is missing the defaults or the previous values
              // stay.
              try
              {
                showAds = data.getJSONObject("result").getJSONObject("ads").getBoolean("show_ads");
                useBlurred = data.getJSONObject("result").getJSONObject("ads").getBoolean("use_blurred");
              }
              catch (JSONException e) {}
            }
            else
            {
              if (isChoicer)
              {
                // request returned choice
                try { inputId = data.getJSONObject("result").getString("input_id"); }
                catch (JSONException e) { throw new KrApiException(err_try_again); }
              }
              else
              {
                throw new KrApiException(err_try_again);
              }
            }
          }
          
          // Only OK and CHOICER lead to further work here; a followed redirect reaches this point
          // with both false and only resets withChoicer.
          if (isOk)
          {
            // The session uses this instance's conf, not a redirect copy.
            KrApiSession krapiSession = new KrApiSession(act, KrApiInput.this, conf);
            krapiSession.clearPods();
            krapiSession.createAll();
            krApiRendering.createSession(krapiSession, krApiChecker);
            krApiRendering.setCountOnProgressBar();
            inputListener.onAddOk();
          }
          else if (isChoicer)
          {
            // show choicer
            final KrApiChoicer krapiChoicer = new KrApiChoicer(act, KrApiInput.this);
            krapiChoicer.setChoiceListener(new KrApiChoicerListener()
            {
              @Override
              public void onComplete()
              {
                // Choices are shown only after the choicer reports completion, not right after
                // run() is called.
                krApiRendering.showChoices(krapiChoicer, KrApiInput.this);
              }
            });
            krapiChoicer.run();
            inputListener.onChoicer();
          }
          // Makes a caller's withChoicer = false apply to a single request only.
          if (!withChoicer)
          {
            withChoicer = true;
          }
        }
      };
      
      String url;
      try
      {
        // A JSONException while building the conf object is reported to the user as invalid input.
        url = getAddUrl(inputData, inputDataList);
      }
      catch (JSONException e1)
      {
        throw new KrApiException(err_invalid_input);
      }
      Headers ajaxHeaders = new Headers().user_agent(ua).if_modified_since(null);
      AjaxOptions ajaxOptions = new AjaxOptions()
        .url(url)
        .headers(ajaxHeaders)
        .timeout(timeout * 1000)
        .context(act)
        .type("GET")
        .dataType("json")
        .success(ajaxSuccess)
        .ifModified(false);
      
      // Runs asynchronously, so addIfPossible shows its starting toast before any reply is
      // handled.
      $.ajax(ajaxOptions);
    }
  
  /**
   * Build url for ajax call to API
   * @return String
   * @param inputData
   * @param inputDataList
   * @throws JSONException
   */
  private String getAddUrl(JSONObject inputData, JSONArray inputDataList)
    throws JSONException
  {
    String inputDataString = null;
    // If both arguments are non-null, the object is used and the array is ignored.
    if (inputData != null)
    {
      inputDataString = inputData.toString();
    }
    else if (inputDataList != null)
    {
      inputDataString = inputDataList.toString();
    }
    // For example, withChoicer true with a conf choicer of false sends "choicer": false.
    Boolean withRemoteChoicer = withChoicer && choicer;
    // ISO country code of the SIM provider, sent with the other settings in the conf JSON.
    String country_code = ((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso(); 
    String confDataString = new JSONObject()
      .put("lang", lang)
      .put("format", format)
      .put("graph_format", graph_format)
      .put("img_width", 3)
      .put("choicer", withRemoteChoicer)
      .put("redirector", redirector)
      .put("use_unicode", use_unicode)
      .put("use_latex", use_latex)
      .put("country", country_code)
      .toString();
    
    Uri.Builder builder = new Uri.Builder()
      .scheme("https")
      .authority(base_url)
      .appendPath(version)
      
      .appendPath("add")
      .appendPath("input")
      .appendPath("")
      .appendQueryParameter("pod", base_pod)
      .appendQueryParameter("input", inputDataString)
      .appendQueryParameter("conf", confDataString);
    
    return builder.build().toString();
  }
  
  /**
   * Get uri of input data
   * @return Uri uri
   */
  public Uri getShareUri()
  {
    // Also null when the last accepted request carried only array input, since input_data was then
    // set to null.
    if (input_data == null)
    {
      return null;
    }
    else
    {
      Uri.Builder builder = new Uri.Builder()
        .scheme(share_scheme)
        .authority(share_host)
        .appendPath(share_path);
      
      // Add params to uri
      Iterator<String> keys = input_data.keys();
      // Each key of the stored object becomes one query parameter, in the object's iteration
      // order.
      while(keys.hasNext())
      {
        String key = keys.next();
        String val = null;
        try
        {
          // getString turns numbers and booleans into text, so every value can go into the URI.
          val = input_data.getString(key);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
        builder = builder.appendQueryParameter(key, val);
      }
      return builder.build();
    }
  }
  
  /**
   * Get input id
   * @return String id
   */
  public String getInputId()
  {
    // Null until an OK or CHOICER reply has been handled.
    return inputId;
  }
  
  /**
   * Set input listener
   * @param listen
   */
  public void setInputListener(KrApiInputListener listen)
  {
    inputListener = listen;
  }
  
  /**
   * Set KrApiRendering
   * @param rendering
   */
  public void setRendering(KrApiRendering rendering)
  {
    krApiRendering = rendering;
  }
  
  /**
   * Set KrApiChecker
   * @param checker
   */
  public void setChecker(KrApiChecker checker)
  {
    krApiChecker = checker;
  }
  
  /**
   * Run new request with same input data
   */
  public void repeat()
  {
    // Resends the last accepted input, including any changes made through updateInputData; the
    // redirect instance keeps its own copy instead.
    addIfPossible(this.input_data, this.input_data_list);
  }
  
  /**
   * Update input data
   * @param key Input data name
   * @param val Input data value
   */
  public void updateInputData(String key, String val)
  {
    try{
      // Requires a stored object input; the change is seen by later repeat and getShareUri calls.
      input_data.put(key, val);
    } catch (JSONException e){
      e.printStackTrace();
    }
  }
  
}
