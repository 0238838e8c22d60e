/*
 * Fetches a JSON array of examples for a named pod from the KrApi server with one asynchronous
 * droidQuery GET. The constructor reads the server settings from resources. run sends the request
 * only when a listener is set, and on success passes the pod name and the "result" array to that
 * listener. A bad response shows a toast and sends no notification. setBasePod changes which pod
 * later requests ask for.
 */
package self.milara.krapi;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

public class KrApiExamples {

    private Activity act;
    private String pod_name;
    /**
     * These fields are static, so each new instance rewrites them for every instance.
     */
    private static String base_url;
    private static String version;
    private static String ua;
    private static int timeout;
    private static String err_try_again;

    private JSONArray examples;
    private KrApiExamplesListener examplesListener;

    public KrApiExamples(Activity act, String pod_name) {
        this.act = act;
        this.pod_name = pod_name;

        base_url = act.getString(R.string.krapi_base_url);
        version = act.getString(R.string.krapi_version);
        ua = act.getString(R.string.krapi_user_agent)
                 .replace("{}", Locale.getDefault().getLanguage());
        timeout = act.getResources().getInteger(R.integer.krapi_conn_timeout);

        err_try_again = act.getString(R.string.err_try_again);

    }

    public void setBasePod(String basePod) {
        this.pod_name = basePod;
    }

    public void run() {

        // Without a listener, run returns without sending any request.
        if (examplesListener != null) {
            Function ajaxSuccess = new Function() {
                public void invoke($ droidQuery, Object... params) {
                    JSONObject data = (JSONObject) params[0];
                    try {
                        _invoke(data);
                    } catch (KrApiException e) {
                        droidQuery.toast(e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }

                private void _invoke(JSONObject data) throws KrApiException {
                    try {
                        // A missing or non-array "result" becomes a KrApiException carrying the
                        // resource message, which invoke shows as a toast.
                        examples = data.getJSONArray("result");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }

                    // pod_name is read when the response arrives, so a setBasePod call in between
                    // pairs the new name with the old pod's examples.
                    examplesListener.onComplete(pod_name,examples);

                }
            };

            Headers ajaxHeaders = new Headers()
                    .user_agent(ua)
                    .if_modified_since(null);

            String url = getUrl();

            AjaxOptions ajaxOptions = new AjaxOptions()
                    .url(url)
                    .headers(ajaxHeaders)
                    .timeout(timeout * 1000)
                    .context(act)
                    .type("GET")
                    .dataType("json")
                    .success(ajaxSuccess)
                    .ifModified(false);
            $.ajax(ajaxOptions);
        }
    }

    private String getUrl() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("http")
                .authority(base_url)
                .appendPath(version)
                .appendPath("get")
                .appendPath("examples")
                .appendPath("")
                .appendQueryParameter("pod", pod_name);
        return builder.build().toString();
    }

    public void setExamplesListener(KrApiExamplesListener listener) {
        this.examplesListener = listener;
    }
}
