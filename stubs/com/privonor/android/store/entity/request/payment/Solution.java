/*
 * Stand-in for the maker's store module: the payment solution of a create-order request; only the
 * buy-button solution exists here.
 */
package com.privonor.android.store.entity.request.payment;

public abstract class Solution {
    private Solution() {
    }

    public static final class BuyButton extends Solution {
        public static final BuyButton INSTANCE = new BuyButton();

        private BuyButton() {
        }
    }
}
