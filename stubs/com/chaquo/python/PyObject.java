/*
 * Stand-in for Chaquopy's PyObject: wraps a module's attributes (a map), a list or a plain value of the
 * Python stand-in beside it.
 */
package com.chaquo.python;

import java.util.List;
import java.util.Map;

public final class PyObject {
    private final Object value;

    PyObject(Object value) {
        this.value = value;
    }

    /** A module's attribute, or null when the module has none of that name. */
    public PyObject get(Object key) {
        Object attribute = ((Map<?, ?>) value).get(key.toString());
        return attribute == null ? null : new PyObject(attribute);
    }

    /** Calls a method of the wrapped value; lists know insert(index, item). */
    @SuppressWarnings("unchecked")
    public PyObject callAttr(String name, Object... args) {
        if (value instanceof List && name.equals("insert")) {
            List<Object> list = (List<Object>) value;
            list.add(Math.min(((Number) args[0]).intValue(), list.size()), args[1]);
            return new PyObject(null);
        }
        throw new IllegalStateException("AttributeError: no method '" + name + "'");
    }

    public <T> T toJava(Class<T> type) {
        return type.cast(value);
    }
}
