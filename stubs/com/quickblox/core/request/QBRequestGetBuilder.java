// QuickBlox SDK stand-in (client of the stub server): query conditions, applied by the server (stubserver.Query).
package com.quickblox.core.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class QBRequestGetBuilder {

    private final Map<String, String> params = new LinkedHashMap<>();

    public QBRequestGetBuilder eq(String field, Object value) {
        params.put(field, String.valueOf(value));
        return this;
    }

    public QBRequestGetBuilder in(String field, Object... values) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            joined.append(joined.length() == 0 ? "" : ",").append(value);
        }
        params.put(field + "[in]", joined.toString());
        return this;
    }

    public QBRequestGetBuilder gt(String field, Object value) {
        params.put(field + "[gt]", String.valueOf(value));
        return this;
    }

    public QBRequestGetBuilder setPagesLimit(int limit) {
        params.put("limit", String.valueOf(limit));
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        params.put("sort_desc", field);
        return this;
    }

    public Map<String, String> toParams() {
        return new LinkedHashMap<>(params);
    }

    /** The conditions as a URL query ("?a=1&b%5Bin%5D=2,3"), or "" when there are none. */
    public String toQuery() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
