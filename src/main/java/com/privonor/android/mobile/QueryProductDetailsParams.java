package com.privonor.android.mobile;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The products to query. Identical queries (the same product IDs in the same order) share one
 * request, keyed by the params' signature.
 */
public final class QueryProductDetailsParams {
    private final List<Product> productList;
    private final Signature signature;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
        this.signature = new Signature(productList.stream().map(Product::getProductId).collect(Collectors.toList()));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<Product> getProductList() {
        return productList;
    }

    Signature getSignature() {
        return signature;
    }

    public static final class Product {
        private final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getProductId() {
            return productId;
        }

        public static final class Builder {
            private String productId = null;

            private Builder() {
            }

            public Product build() throws IllegalArgumentException {
                if (TextUtils.isEmpty(productId)) {
                    throw new IllegalArgumentException("Product id must be provided");
                }
                return new Product(productId);
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            /**
             * Taken as with Google Play Billing; the Privonor store reads no product type, so it
             * is not kept.
             */
            public Builder setProductType(String productType) {
                return this;
            }
        }
    }

    /**
     * The ordered list of the queried product IDs, compared by value.
     */
    static final class Signature {
        private final List<String> productIds;

        private Signature(List<String> productIds) {
            this.productIds = productIds;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Signature && productIds.equals(((Signature) o).productIds);
        }

        @Override
        public int hashCode() {
            return productIds.hashCode();
        }

        @Override
        public String toString() {
            return "[" + ListUtils.reduceToString(productIds) + "]";
        }
    }

    public static final class Builder {
        private List<Product> productList = null;

        private Builder() {
        }

        public QueryProductDetailsParams build() throws IllegalArgumentException {
            if (productList == null) {
                throw new IllegalArgumentException("Product list must be provided");
            }
            return new QueryProductDetailsParams(productList);
        }

        /**
         * The list is copied, so later changes to the caller's list are not seen.
         */
        public Builder setProductList(List<Product> productList) {
            this.productList = productList != null ? Collections.unmodifiableList(new ArrayList<>(productList)) : null;
            return this;
        }
    }
}
