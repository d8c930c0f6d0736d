// Stub server (stand-in): applies QuickBlox query parameters (field=v, field[op]=v, sort_asc/sort_desc, limit, skip) to JSON items.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class Query {

    private static final List<String> CONTROL_KEYS = Arrays.asList("sort_asc", "sort_desc", "limit", "skip");

    private Query() {
    }

    /**
     * The items that meet every condition, sorted, skipped and limited. A condition on a field
     * that an item lacks fails; an array field meets it when one element does. Reserved keys are
     * not conditions.
     */
    public static List<JsonObject> apply(List<JsonObject> items, Map<String, String> params, String... reservedKeys) {
        List<String> reserved = Arrays.asList(reservedKeys);
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject item : items) {
            if (matches(item, params, reserved)) {
                result.add(item);
            }
        }
        final String sortField = params.containsKey("sort_desc") ? params.get("sort_desc") : params.get("sort_asc");
        if (sortField != null) {
            Comparator<JsonObject> order = new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    List<String> x = values(a.get(sortField));
                    List<String> y = values(b.get(sortField));
                    return x.isEmpty() || y.isEmpty() ? Boolean.compare(!x.isEmpty(), !y.isEmpty())
                            : Query.compare(x.get(0), y.get(0));
                }
            };
            Collections.sort(result, params.containsKey("sort_desc") ? Collections.reverseOrder(order) : order);
        }
        int skip = params.containsKey("skip") ? Integer.parseInt(params.get("skip")) : 0;
        int end = params.containsKey("limit") ? Math.min(result.size(), skip + Integer.parseInt(params.get("limit")))
                : result.size();
        return skip >= end ? new ArrayList<JsonObject>() : new ArrayList<>(result.subList(skip, end));
    }

    private static boolean matches(JsonObject item, Map<String, String> params, List<String> reserved) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            if (reserved.contains(key) || CONTROL_KEYS.contains(key)) {
                continue;
            }
            int bracket = key.indexOf('[');
            boolean hasOp = bracket > 0 && key.endsWith("]");
            String field = hasOp ? key.substring(0, bracket) : key;
            String op = hasOp ? key.substring(bracket + 1, key.length() - 1) : "eq";
            if (!test(values(item.get(field)), op, param.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(List<String> actual, String op, String expected) {
        if (op.equals("ne")) {
            for (String value : actual) {
                if (compare(value, expected) == 0) {
                    return false;
                }
            }
            return true;
        }
        List<String> wanted = op.equals("in") ? (expected.isEmpty() ? Collections.<String>emptyList()
                : Arrays.asList(expected.split(","))) : Collections.singletonList(expected);
        for (String value : actual) {
            for (String other : wanted) {
                int c = compare(value, other);
                boolean ok;
                switch (op) {
                    case "eq":
                    case "in":
                        ok = c == 0;
                        break;
                    case "gt":
                        ok = c > 0;
                        break;
                    case "gte":
                        ok = c >= 0;
                        break;
                    case "lt":
                        ok = c < 0;
                        break;
                    case "lte":
                        ok = c <= 0;
                        break;
                    default:
                        // Operators other than those handled here throw. This includes nin, all
                        // and ctn, which the QuickBlox REST filters accept. A chat request that
                        // uses one gets a 500 error reply from QbChatApi.handle, not a filtered
                        // list.
                        throw new IllegalArgumentException("unknown operator " + op);
                }
                if (ok) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A field's values as text: none when missing or null, the elements of an array. */
    private static List<String> values(JsonElement element) {
        List<String> values = new ArrayList<>();
        if (element == null || element.isJsonNull()) {
            return values;
        }
        for (JsonElement e : element.isJsonArray() ? element.getAsJsonArray() : Collections.singletonList(element)) {
            values.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
        }
        return values;
    }

    /** Numerically when both are numbers, else as text. */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
