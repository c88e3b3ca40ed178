/*
 * Stand-in for the maker's store module: the custom key/value parameters attached to a
 * create-order request. The stand-in store reads none of them, so nothing is kept.
 */
package com.privonor.android.store.entity.request.payment;

public final class CustomParameters {

    private CustomParameters() {
    }

    /** A parameter value. */
    public abstract static class Value {
        private Value() {
        }

        public static final class String extends Value {
            public String(java.lang.String value) {
            }
        }
    }

    public static final class Builder {
        public Builder addParam(java.lang.String key, Value value) {
            return this;
        }

        public CustomParameters build() {
            return new CustomParameters();
        }
    }
}
