/*
 * Stand-in for the maker's store module: the custom key/value parameters attached to a
 * create-order request.
 */
package com.privonor.android.store.entity.request.payment;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomParameters {
    private final Map<java.lang.String, Value> params;

    private CustomParameters(Map<java.lang.String, Value> params) {
        this.params = params;
    }

    /** A parameter value. */
    public abstract static class Value {
        private Value() {
        }

        public static final class String extends Value {
            private final java.lang.String value;

            public String(java.lang.String value) {
                this.value = value;
            }
        }
    }

    public static final class Builder {
        private final Map<java.lang.String, Value> params = new LinkedHashMap<>();

        public Builder addParam(java.lang.String key, Value value) {
            params.put(key, value);
            return this;
        }

        public CustomParameters build() {
            return new CustomParameters(new LinkedHashMap<>(params));
        }
    }
}
