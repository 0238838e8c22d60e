/*
 * Manages a search spread across several named pods. createAll sends one GET per pod to get a
 * session id, and each answer adds a KrApiPod to the pods map. A shared counter sets isLoaded once
 * every create request has answered. Callers then poll isComplete, which starts a status check for
 * each pod that has no status and is not already being checked; checkPod fills the pod from the
 * reply or marks it errored. Connection settings and the input live in static fields, so each new
 * instance overwrites them for every instance.
 */
package self.milara.krapi;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

/**
 * "Groups together" information of the user's search of an object 
 * 
 */
public class KrApiSession {
	/**
	 * Static and set in the constructor from resources; ua is the user-agent template with every
	 * "{}" replaced by the default locale's language code.
	 */
	private static String base_url, version, version2, ua, err_try_again;
	/**
	 * Held in seconds and multiplied by 1000 per request, so 10 becomes a 10000 ms timeout.
	 */
	private static int timeout;
	private Context act;
	public static KrApiInput input;
	/**
	 * Keyed by pod name, so a second pod with the same name replaces the first.
	 */
	private Map<String, KrApiPod> pods;
	/**
	 * Raised by both the success and error callbacks of create and compared for equality with
	 * avail_pods.length; nothing resets it.
	 */
	private int podsCount; //number of loaded pods
	/**
	 *  Set when all available pods load results
	 */
	private boolean isLoaded;
	/**
	 * Its order is the order getPods returns, and only pods named here are ever returned.
	 */
	private String [] avail_pods;

	public KrApiSession(Context act, KrApiInput input, KrApiConf kconf) {		
		this.avail_pods = kconf.getAvailPods();
		base_url = act.getString(R.string.krapi_base_url);
		version = act.getString(R.string.krapi_version);
		version2 = act.getString(R.string.krapi_version_2);
		ua = act.getString(R.string.krapi_user_agent).replace("{}", Locale.getDefault().getLanguage());
		timeout = act.getResources().getInteger(R.integer.krapi_conn_timeout);
		this.pods = new HashMap<String, KrApiPod>();
		this.act = act;
		KrApiSession.input = input;
		this.isLoaded = false;
		err_try_again = act.getString(R.string.err_try_again);
	}

	/**
	 * Starts one asynchronous create request per available pod; returns before any finishes, so
	 * isLoaded stays false until every request has answered or failed.
	 */
	public void createAll() {
	    for(String podName: avail_pods) {
	        String url = getCreateSessionUrl(podName);
	        create(podName, url);
	    }
	}
	/**
	 * Create session and set session id
	 * @param podName pod to create the session for
	 * @param url url to fetch new session
	 */
	private void create(final String podName, String url) {
		
		Function ajaxSuccess = new Function() {
			@Override
			public void invoke($ droidQuery, Object... params) {
				//parse session id and commit a pod
				JSONObject data = (JSONObject)params[0];
				try {
					_invoke(data);
				}
				catch(KrApiException e) {
					droidQuery.toast(e.getMessage(), Toast.LENGTH_SHORT);
				}
				
				// Counted even when parsing failed, so isLoaded can turn true with fewer pods than
				// avail_pods; a request that fails at the HTTP level is counted by ajaxError.
				podsCount++;
                // With three pods, the third callback of either kind sets isLoaded.
                if (podsCount == avail_pods.length) {
                    isLoaded = true;
                }

			}
			
			private void _invoke(JSONObject data) throws KrApiException {
				String session_id = null;
				try {
					// Expects {"result":{"session_id":...}}; a missing key becomes the retry
					// message shown as a toast.
					session_id = data.getJSONObject("result").getString("session_id");
				}
				catch(JSONException e) {
					throw new KrApiException(err_try_again);
				}

				if (session_id != null) {
					//pod with the only data
					KrApiPod pod = new KrApiPod(podName, session_id);
					appendPod(pod);
				}
			}
		};

		Function ajaxError = new Function() {
			@Override
			public void invoke($ droidQuery, Object... params) {
				podsCount++;
				if (podsCount == avail_pods.length) {
					isLoaded = true;
				}
			}
		};

		Headers ajaxHeaders = new Headers().user_agent(ua)
				.if_modified_since(null);
		// checkPod uses the same header and option setup.
		AjaxOptions ajaxOptions = new AjaxOptions().url(url).headers(ajaxHeaders)
				.timeout(timeout * 1000).context(act).type("GET")
				.dataType("json").error(ajaxError).success(ajaxSuccess).ifModified(false);
		$.ajax(ajaxOptions);

	}

	private String getCreateSessionUrl(String pod) {
		Uri.Builder builder = new Uri.Builder().scheme("https").authority(base_url)
				.appendPath(version).appendPath("create").appendPath("session")
				.appendPath("").appendQueryParameter("pod", pod)
				.appendQueryParameter("input_id", input.getInputId());
		return builder.build().toString();
	}
	
	public void appendPod(KrApiPod pod) {
		pods.put(pod.getName(), pod);
	}
	
	public void clearPods(){
		// Swaps in a new map but leaves podsCount and isLoaded as they were.
		this.pods = new HashMap<String, KrApiPod>();
	}
	public List<KrApiPod> getPods() {
	    List<KrApiPod> sortedPods = new ArrayList<KrApiPod>();
	    // Walks avail_pods rather than the map so the list follows the configured order; pods
	    // whose create failed are absent.
	    for(String avPod: this.avail_pods) {
	        KrApiPod pod = this.pods.get(avPod);
	        if(pod != null) sortedPods.add(pod);
	    }
		return sortedPods;
	}

	public void checkPod(final KrApiPod pod) {
		// Set before the request so isComplete does not start a second check while this one is
		// pending; both callbacks clear it.
		pod.setProcessed(true);
		
		
		String url = getCheckSessionUrl(pod.getSessionId());
		Function ajaxSuccess = new Function() {
			@Override
			public void invoke($ droidQuery, Object... params) {
				pod.setProcessed(false);
				JSONObject data = (JSONObject)params[0];
				try {
					_invoke(data);
				}
				catch(KrApiException e) {
					droidQuery.toast(e.getMessage(), Toast.LENGTH_SHORT);
				}
			}
			
			private void _invoke(JSONObject data) throws KrApiException {
				String status = null;
				try {
					status = data.getString("status");
				}
				catch(JSONException e) {
					 throw new KrApiException(err_try_again);
				}
				
				Log.d("KrApiSession", "Remote Pod status: " + status);
				if (status.equals(KrApiPod.STATUS_OK)) {
					pod.setStatusOK();
					JSONObject podData = null;
					try {
						// An OK reply must carry result.<podName>; if it is missing, the pod is
						// already marked OK but stays unfilled.
						podData = data.getJSONObject("result")
								.getJSONObject(pod.getName());
					}
					catch(JSONException e) {
						throw new KrApiException(err_try_again);
					}
					
					try {
						pod.fillFromRemoteData(podData);
					} catch (JSONException e) {
						 throw new KrApiException(err_try_again);
					}
				}
				else if (status.equals(KrApiPod.STATUS_ERROR)) {
					// The server's error text ends up as a toast through the catch in invoke.
					pod.setStatusError();
					String errMsg = null;
					try {
						errMsg = data.getString("error");
					}
					catch(JSONException e) {
						 throw new KrApiException(err_try_again);
					}

					throw new KrApiException(errMsg);
				}
				else if (status.equals(KrApiPod.STATUS_PROGRESS)) {
					//waiting...
				}
				else {
					throw new KrApiException("Unknown status: "+status);
				}

			}
		};
		
		Function ajaxError = new Function() {
			@Override
			public void invoke($ droidQuery, Object... params) {
				// A failed request marks the pod errored, unlike a parse failure in the success
				// path, which leaves its status untouched.
				pod.setStatusError();
				pod.setProcessed(false);
				droidQuery.toast(err_try_again, Toast.LENGTH_SHORT);
			}
		};
		
		Headers ajaxHeaders = new Headers().user_agent(ua).if_modified_since(null);
		AjaxOptions ajaxOptions = new AjaxOptions().url(url).context(act)
				.timeout(timeout * 1000).headers(ajaxHeaders).type("GET")
				.dataType("json").error(ajaxError).success(ajaxSuccess).ifModified(false);
		$.ajax(ajaxOptions);

	}

	private String getCheckSessionUrl(String session_id) {
		Uri.Builder builder = new Uri.Builder().scheme("https").authority(base_url)
				.appendPath(version2).appendPath("session").appendPath(session_id)
				.appendPath("");
		return builder.build().toString();
	}

	/**
	 * True as soon as any listed pod reports success; false when no pods are listed.
	 */
	public Boolean isSuccess() {
	    for(KrApiPod pod: getPods()) {
			if (pod.isSuccess()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Acts as both a query and a poll step, since each call starts checks for waiting pods, so
	 * callers repeat it until it returns true. With no pods it returns isLoaded.
	 */
	public boolean isComplete() {
		Boolean complete = true;

		for(KrApiPod pod: getPods()) {
			if (!pod.withStatus() && !pod.isProcessed()) {
				checkPod(pod);
				complete = false;
			}

			// Checked apart from the block above, because a pod whose check is still pending has
			// no status yet either.
			if (!pod.withStatus()) {
				complete = false;
			}
			Log.d("KrApiSession", "Pod '"+pod.getName()+"' with status: " + Boolean.toString(pod.withStatus()));
			Log.d("KrApiSession", "Pod '"+pod.getName()+"' is success: " + Boolean.toString(pod.isSuccess()));
			Log.d("KrApiSession", "Pod '"+pod.getName()+"' is processed: " + Boolean.toString(pod.isProcessed()));
		}
		
		// Keeps the result false while create requests are outstanding, even if every loaded pod
		// already has a status.
		if (!this.isLoaded) {
		    complete = false;
		}

		return complete;
	}

	/**
	 * Progress count of listed pods that have a status, at most avail_pods.length.
	 */
	public int getCompletePodNums() {
		int complete = 0;
		for(KrApiPod pod: getPods()) {
			if (pod.withStatus()) {
				complete++;
			}
		}
		return complete;
	}
}
