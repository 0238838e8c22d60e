/*
 * Stand-in for droidQuery's $ (the app's HTTP library, in no registry): asynchronous HTTP(S)
 * requests with the given headers and timeout, whose success, error and global ajaxError
 * callbacks run on the main thread; "json" bodies are parsed to a JSONObject and "image" bodies
 * decoded to a Bitmap. with(context).toast(...) shows a Toast.
 */
package self.philbrown.droidQuery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class $ {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static Function globalError;

    private final Context context;

    private $(Context context) {
        this.context = context;
    }

    public static $ with(Context context) {
        return new $(context);
    }

    public $ toast(CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
        return this;
    }

    /** Registers the handler called, besides the call's own error callback, for every failed call. */
    public static void ajaxError(Function function) {
        globalError = function;
    }

    public static void ajax(final AjaxOptions options) {
        final Handler main = new Handler(Looper.getMainLooper());
        final $ droidQuery = new $(options.context);
        EXECUTOR.execute(new Runnable() {
            public void run() {
                Object result;
                try {
                    result = parse(options.dataType, fetch(options));
                } catch (final Exception e) {
                    Log.w("droidQuery", options.url, e);
                    final Function global = globalError;
                    main.post(new Runnable() {
                        public void run() {
                            if (options.error != null) {
                                options.error.invoke(droidQuery, e.toString());
                            }
                            if (global != null) {
                                global.invoke(droidQuery, e.toString());
                            }
                        }
                    });
                    return;
                }
                final Object body = result;
                main.post(new Runnable() {
                    public void run() {
                        if (options.success != null) {
                            options.success.invoke(droidQuery, body);
                        }
                    }
                });
            }
        });
    }

    private static byte[] fetch(AjaxOptions options) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(options.url).openConnection();
        try {
            connection.setRequestMethod(options.type);
            connection.setConnectTimeout(options.timeout);
            connection.setReadTimeout(options.timeout);
            connection.setUseCaches(options.ifModified);
            for (Map.Entry<String, String> header : options.headers.map.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + options.url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static Object parse(String dataType, byte[] body) throws Exception {
        if ("json".equals(dataType)) {
            return new JSONObject(new String(body, "UTF-8"));
        }
        if ("image".equals(dataType)) {
            Object bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
            if (bitmap == null) {
                throw new IOException("not an image");
            }
            return bitmap;
        }
        return new String(body, "UTF-8");
    }
}
