/*
 * Callback that receives a pod name and the examples KrApiExamples loaded for it.
 */
package self.milara.krapi;

import org.json.JSONArray;

public interface KrApiExamplesListener {
    public void onComplete(String pod, JSONArray examples);
}
