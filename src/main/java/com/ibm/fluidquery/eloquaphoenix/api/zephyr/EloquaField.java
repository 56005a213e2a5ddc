package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;

import java.sql.Types;
import java.util.HashMap;

/**
 * A column of an Eloqua table, defined by an attribute string
 * ",&lt;type&gt;,&lt;flags&gt;,&lt;apiName&gt;[,key=value]...": the type as ZephyrDataType names it
 * (text(n) sized n), the flag letters n (not null), r (read-only), p (key), I (case-sensitive),
 * a (multi-valued), the name in the API's JSON (empty: the column name), then attributes such as
 * depth, id, query, search, select, true, false and default.
 */
public class EloquaField implements ZephyrField, ColumnMetadata {
    private final String name;
    private final ZephyrDataType type;
    private final String flags;
    private final String apiName;
    private final HashMap<String, String> attributes = new HashMap<>();

    public EloquaField(DefaultTable table, String name, String attrs) {
        this.name = name;
        String[] parts = attrs.split(",", -1);
        this.type = new ZephyrDataType(parts[1]);
        this.flags = parts[2];
        this.apiName = parts[3].isEmpty() ? name : parts[3];
        for (int i = 4; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
                attributes.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
    }

    @Override
    public Object getField() {
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getApiName() {
        return apiName;
    }

    @Override
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public ZephyrDataType getDataType() {
        return type;
    }

    @Override
    public int getSqlType() {
        return type.getSqlType();
    }

    @Override
    public boolean isNullable() {
        return flags.indexOf('n') < 0;
    }

    @Override
    public boolean isUpdatable() {
        return flags.indexOf('r') < 0;
    }

    @Override
    public boolean isMultiValued() {
        return flags.indexOf('a') >= 0;
    }

    @Override
    public int getKeyPosition() {
        return flags.indexOf('p') >= 0 ? 0 : -1;
    }

    @Override
    public Object getValueKey() {
        return name;
    }

    @Override
    public String formatValue(Object value, Session session) {
        return String.valueOf(type.formatValue(value, this, session));
    }

    /** The n of text(n), else null. */
    @Override
    public Integer getDisplaySize() {
        String n = type.getName();
        return n.startsWith("text(") ? Integer.valueOf(n.substring(5, n.length() - 1)) : null;
    }

    /** The n of text(n), the 10 digits of an integer, else null. */
    @Override
    public Integer getPrecision() {
        return type.getSqlType() == Types.INTEGER ? Integer.valueOf(10) : getDisplaySize();
    }
}
