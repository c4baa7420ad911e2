// Stand-in for the Samsung Health SDK (a device service): one record or one aggregate row. A
// property that has no value reads as 0 (numbers) or null; a property the request did not ask
// for cannot be read.
package com.samsung.android.sdk.healthdata;

import java.util.Map;
import java.util.Set;

public class HealthData {
    private final Map<String, Object> values;
    private final Set<String> properties;

    /** properties: the ones the request asked for, or null for all. */
    HealthData(Map<String, Object> values, Set<String> properties) {
        this.values = values;
        this.properties = properties;
    }

    public Object get(String property) {
        if (properties != null && !properties.contains(property)) {
            throw new IllegalArgumentException("property was not requested: " + property);
        }
        return values.get(property);
    }

    private Number number(String property) {
        Object value = get(property);
        return value instanceof Number ? (Number) value : 0;
    }

    public int getInt(String property) {
        return number(property).intValue();
    }

    public long getLong(String property) {
        return number(property).longValue();
    }

    public float getFloat(String property) {
        return number(property).floatValue();
    }

    public double getDouble(String property) {
        return number(property).doubleValue();
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public byte[] getBlob(String property) {
        return (byte[]) get(property);
    }
}
