/*
 * Stand-in for droidQuery's Headers: the request headers of an ajax call.
 */
package self.philbrown.droidQuery;

import java.util.LinkedHashMap;
import java.util.Map;

public class Headers {
    final Map<String, String> map = new LinkedHashMap<String, String>();

    public Headers user_agent(String userAgent) {
        return put("User-Agent", userAgent);
    }

    public Headers if_modified_since(String date) {
        return put("If-Modified-Since", date);
    }

    private Headers put(String name, String value) {
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
        return this;
    }
}
