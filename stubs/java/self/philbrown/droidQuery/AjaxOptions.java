/*
 * Stand-in for droidQuery's AjaxOptions: what one ajax call asks for.
 */
package self.philbrown.droidQuery;

import android.content.Context;

public class AjaxOptions {
    String url;
    Headers headers = new Headers();
    int timeout;
    Context context;
    String type = "GET";
    String dataType = "text";
    Function success;
    Function error;
    boolean ifModified;

    public AjaxOptions url(String url) {
        this.url = url;
        return this;
    }

    public AjaxOptions headers(Headers headers) {
        this.headers = headers;
        return this;
    }

    /** In milliseconds. */
    public AjaxOptions timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public AjaxOptions context(Context context) {
        this.context = context;
        return this;
    }

    public AjaxOptions type(String type) {
        this.type = type;
        return this;
    }

    /** "json" gives the success callback a JSONObject, "image" a Bitmap, else the text. */
    public AjaxOptions dataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    public AjaxOptions success(Function success) {
        this.success = success;
        return this;
    }

    public AjaxOptions error(Function error) {
        this.error = error;
        return this;
    }

    public AjaxOptions ifModified(boolean ifModified) {
        this.ifModified = ifModified;
        return this;
    }
}
