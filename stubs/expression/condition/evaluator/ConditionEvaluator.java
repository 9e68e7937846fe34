// Stand-in for the condition evaluator of in-app attribute filters: every attribute the filter names must have the filter's value.
package expression.condition.evaluator;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionEvaluator {

    private final JSONObject filter;
    private final JSONObject attributes;

    public ConditionEvaluator(JSONObject filter, JSONObject attributes) {
        this.filter = filter;
        this.attributes = attributes;
    }

    /**
     * Values are compared as text, so 5 and "5" match.
     */
    public boolean evaluate() throws JSONException {
        Iterator<String> keys = filter.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!attributes.has(key) || !String.valueOf(attributes.get(key)).equals(String.valueOf(filter.get(key)))) {
                return false;
            }
        }
        return true;
    }
}
