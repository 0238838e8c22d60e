/*
 * Fetches a JSON list of choices for a KrApiInput from the KrApi server with one asynchronous
 * droidQuery GET. The constructor reads the server settings from resources. run builds the
 * request; on success it stores the "result" array, clears input.withChoicer and notifies the
 * listener, after which getChoices returns the array. If the response cannot be parsed, a toast is
 * shown and the listener is not notified.
 */
package self.milara.krapi;

import android.content.Context;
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

public class KrApiChoicer {

    private Context act;
    public KrApiInput input;
    /**
     * These fields are static, so each new instance overwrites them for every instance.
     */
    private static String base_url;
    private static String version;
    private static String ua;
    private static int timeout;
    private static String err_try_again;

    private JSONArray choices;
    private KrApiChoicerListener choiceListener;

    public KrApiChoicer(Context act, KrApiInput input) {
        this.act = act;
        this.input = input;

        base_url = act.getString(R.string.krapi_base_url);
        version = act.getString(R.string.krapi_version);
        // "{}" in the user-agent resource becomes the device language code, for example "en".
        ua = act.getString(R.string.krapi_user_agent)
                 .replace("{}", Locale.getDefault().getLanguage());
        timeout = act.getResources().getInteger(R.integer.krapi_conn_timeout);
        err_try_again = act.getString(R.string.err_try_again);

    }

    public void run() {

        Function ajaxSuccess = new Function() {
            public void invoke($ droidQuery, Object... params) {
                // droidQuery passes the parsed JSONObject as the first parameter because dataType
                // is "json".
                JSONObject data = (JSONObject) params[0];
                try {
                    _invoke(data);
                }
                catch (KrApiException e) {
                    // A missing or non-array "result" ends here: a short toast, no listener call,
                    // and choices left as they were.
                    droidQuery.toast(e.getMessage(), Toast.LENGTH_SHORT);
                }
            }

            private void _invoke(JSONObject data) throws KrApiException {
                try {
                    choices = data.getJSONArray("result");
                }
                catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }

                input.withChoicer = false;

                // Not null-checked, so setChoiceListener must be called before the response
                // arrives.
                choiceListener.onComplete();
            }

        };

        Headers ajaxHeaders = new Headers()
                .user_agent(ua)
                .if_modified_since(null);

        String url = getUrl();

        AjaxOptions ajaxOptions = new AjaxOptions()
                .url(url)
                .headers(ajaxHeaders)
                .timeout(timeout*1000)
                .context(act)
                .type("GET")
                .dataType("json")
                .success(ajaxSuccess)
                .ifModified(false);
        $.ajax(ajaxOptions);
    }

    private String getUrl() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("http")
                .authority(base_url)
                .appendPath(version)
                .appendPath("get")
                .appendPath("choicer")
                .appendPath("")
                .appendQueryParameter("input_id", input.getInputId());
        return builder.build().toString();
    }

    /**
     * Null until a request has succeeded.
     */
    public JSONArray getChoices() {
        return choices;
    }

    public void setChoiceListener(KrApiChoicerListener listener) {
        this.choiceListener = listener;
    }
}
