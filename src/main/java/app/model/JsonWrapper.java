/*
 * A lenient reader over a JSONObject: each getter returns an empty string or empty array instead
 * of throwing when a key is missing or has the wrong type, and object arrays come back wrapped so
 * lookups can be chained.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonWrapper {
    public JsonWrapper(JSONObject json) {
        this.json = json;
    }

    public JSONObject json;

    public String getString(String key) {
        try {
            // getString throws on a missing key, and the catch turns that into an empty string.
            String value = this.json.getString(key);
            if (value == null) {
                value = "";
            }
            return value;
        } catch (Exception ex) {
            return "";
        }
    }

    public JsonWrapper[] getObjectArray(String key) {
        try {
            JSONArray array = this.json.getJSONArray(key);
            if (array == null) {
                return new JsonWrapper[0];
            }

            JsonWrapper[] wrapper = new JsonWrapper[array.length()];
            for (int i = 0; i < array.length(); i++) {
                // If any element is not an object, the whole call returns an empty array rather
                // than a partial one.
                wrapper[i] = new JsonWrapper(array.getJSONObject(i));
            }
            return wrapper;
        } catch (Exception ex) {
            return new JsonWrapper[0];
        }
    }

    public String[] getStringArray(String key) {
        try {
            JSONArray array = this.json.getJSONArray(key);
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                // Any failure while reading elements drops the ones read so far and returns an
                // empty array.
                values[i] = array.getString(i);
            }
            return values;
        } catch (Exception ex) {
            return new String[0];
        }
    }
}
