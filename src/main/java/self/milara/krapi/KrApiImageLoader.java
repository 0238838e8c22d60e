/*
 * Downloads one image from the KrApi server's image path as a Bitmap and hands it to a listener.
 * The constructor stores the relative image path and reads the server settings. run sends an
 * asynchronous droidQuery GET with dataType "image", and the success callback passes the decoded
 * Bitmap on.
 */
package self.milara.krapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;

public class KrApiImageLoader {
    /**
     * These fields are static, so each new instance rewrites them for every instance.
     */
    private static String base_url;
    private static String version;
    private String imgUrl;
    private KrApiImageLoaderListener imgLoaderListener;

    public KrApiImageLoader(Context context, String img) {
        this.imgUrl = img;
        base_url = context.getString(R.string.krapi_base_url);
        version = context.getString(R.string.krapi_version);
    }

    public void run() {

        Function ajaxSuccess = new Function() {
            public void invoke($ droidQuery, Object... params) {
                Bitmap imgBitmap = (Bitmap) params[0];
                // Not null-checked, so setImageLoaderListener must be called before the response
                // arrives.
                imgLoaderListener.onComplete(imgBitmap);
            }
        };

        // Unlike the other KrApi requests, this one sets no timeout, headers or context.
        AjaxOptions ajaxOptions = new AjaxOptions()
                .url(getFullImgUrl())
                .type("GET")
                .dataType("image")
                .success(ajaxSuccess)
                .ifModified(false);
        $.ajax(ajaxOptions);
    }

    public void setImageLoaderListener(KrApiImageLoaderListener listen) {
        this.imgLoaderListener = listen;
    }

    public String getFullImgUrl() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("http")
                .authority(base_url)
                .appendPath(version)
                .appendPath("krcore-images")
                .appendPath("");
        return builder.build().toString() + imgUrl;
    }
}
