/*
 * Wraps a purchase as its raw JSON text plus a signature string, parses the text once into a
 * JSONObject, and has each getter read one field with an org.json opt default. create builds that
 * JSON from separate values, leaving out null or empty ones, and turns the UUID signature into its
 * string form. createForPrivonor first obtains a purchase token from DecodedPurchaseToken, then
 * calls create, and turns any Error into a BillingResult. Two purchases are equal when both the
 * raw JSON text and the signature match.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase
{
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState
    {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private static final String FIELD_TRACKING_ID = "trackingId";
    private static final String FIELD_PURCHASE_EVENT_ID = "purchaseEventId";

    private final JSONObject json;
    private final String jsonPurchaseInfo;
    private final String signature;

    private Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        this.jsonPurchaseInfo = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * A "productIds" key takes priority over "productId". For
     * {"productIds":["a","b"],"productId":"c"} the result is [a, b]. If "productIds" exists but is
     * not an array, the list is empty and "productId" is ignored.
     */
    private final ArrayList<String> asProductIds()
    {
        final ArrayList<String> result = new ArrayList<>();
        if (json.has("productIds")) {
            final JSONArray jsonArray = json.optJSONArray("productIds");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final String productId = jsonArray.optString(i);
                    result.add(productId);
                }
            }
        } else if (json.has("productId")) {
            final String singleProductId = json.optString("productId");
            result.add(singleProductId);
        }

        return result;
    }

    static Either<Error, Purchase> create(
            String productId,
            UUID signature,
            Long orderId,
            Long originalOrderId,
            String developerPayload,
            String externalTransactionId,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            String trackingId,
            Integer purchaseEventId,
            String purchaseToken
    )
    {
        try {
            // "acknowledged" is always written as false. Long ids are stored as JSON numbers, and
            // getOrderId later reads them back as text, so 42 becomes "42".
            final JSONObject json = new JSONObject().put("acknowledged", false);
            if (!TextUtils.isEmpty(purchaseToken)) {
                json.put("purchaseToken", purchaseToken);
            }
            if (!TextUtils.isEmpty(productId)) {
                json.put("productId", productId);
            }
            if (orderId != null) {
                json.put("orderId", orderId);
            }
            if (originalOrderId != null) {
                json.put("originalOrderId", originalOrderId);
            }
            if (!TextUtils.isEmpty(developerPayload)) {
                json.put("developerPayload", developerPayload);
            }
            if (!TextUtils.isEmpty(externalTransactionId)) {
                json.put("externalTransactionId", externalTransactionId);
            }
            if (!TextUtils.isEmpty(obfuscatedAccountId)) {
                json.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            if (!TextUtils.isEmpty(obfuscatedProfileId)) {
                json.put("obfuscatedProfileId", obfuscatedProfileId);
            }
            if (!TextUtils.isEmpty(trackingId)) {
                json.put(FIELD_TRACKING_ID, trackingId);
            }
            if (purchaseEventId != null) {
                json.put(FIELD_PURCHASE_EVENT_ID, purchaseEventId);
            }

            // The JSON is serialised and then parsed again by the constructor. Any failure,
            // including a null signature, ends in the catch and returns a left value.
            return Either.right(new Purchase(json.toString(), signature.toString()));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to encode a purchase token"));
        }
    }

    static Either<BillingResult, Purchase> createForPrivonor(
            NonEmptyString productId,
            UUID signature,
            Long orderId,
            Long originalOrderId,
            String developerPayload,
            String externalTransactionId,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            String trackingId,
            Integer purchaseEventId
    )
    {
        // Token creation runs first. create runs only when deflate gives a right value, and a left
        // from either step becomes a BillingResult.
        return DecodedPurchaseToken.forPrivonor(
                productId,
                orderId,
                originalOrderId
        ).deflate().flatMapRight(
                purchaseToken -> create(
                        productId.getString(),
                        signature,
                        orderId,
                        originalOrderId,
                        developerPayload,
                        externalTransactionId,
                        obfuscatedAccountId,
                        obfuscatedProfileId,
                        trackingId,
                        purchaseEventId,
                        purchaseToken
                )
        ).mapLeft(Error::toBillingResult);
    }

    /**
     * Makes a name-based UUID from the UTF-8 bytes of "partA:partB", so the same pair always gives
     * the same UUID. For example, 5 and 7 hash the text "5:7". On failure it logs and returns
     * null.
     */
    static UUID generateSignature(long partA, long partB)
    {
        try {
            return UUID.nameUUIDFromBytes(
                    (partA + ":" + partB).getBytes(StandardCharsets.UTF_8)
            );
        } catch (Exception e) {
            Logger.errorD(Error.of(
                    e,
                    "Failed to generate a signature (partA=%d partB=%d)",
                    partA,
                    partB
            ));
        }

        return null;
    }

    @Override
    public boolean equals(Object that)
    {
        if (this == that) {
            return true;
        }
        if (that instanceof Purchase) {
            final Purchase that_ = (Purchase) that;
            // TextUtils.equals compares the strings and also accepts nulls. hashCode uses only the
            // JSON text, which still agrees with this method because equal purchases have equal
            // JSON.
            return TextUtils.equals(
                    this.jsonPurchaseInfo,
                    that_.getOriginalJson()
            ) && TextUtils.equals(
                    this.signature,
                    that_.getSignature()
            );
        }

        return false;
    }

    public AccountIdentifiers getAccountIdentifiers()
    {
        // optString returns "" for a missing key. The method returns null only when both ids are
        // empty, and otherwise maps each empty id to null.
        final String obfuscatedAccountId = json.optString("obfuscatedAccountId");
        final String obfuscatedProfileId = json.optString("obfuscatedProfileId");
        if (!obfuscatedAccountId.isEmpty() || !obfuscatedProfileId.isEmpty()) {
            return new AccountIdentifiers(
                    obfuscatedAccountId.isEmpty() ? null : obfuscatedAccountId,
                    obfuscatedProfileId.isEmpty() ? null : obfuscatedProfileId
            );
        }

        return null;
    }

    public String getDeveloperPayload()
    {
        return json.optString("developerPayload");
    }

    public String getExternalTransactionId()
    {
        // An absent key reads as "". The method returns null unless NonEmptyString.of gives a
        // value for the stored text.
        return NonEmptyString.of(json.optString("externalTransactionId", "")).map(
                NonEmptyString::getString
        ).orElse(null);
    }

    public String getOrderId()
    {
        final String orderId = json.optString("orderId");
        // An absent or empty orderId gives null. isFree relies on this.
        return TextUtils.isEmpty(orderId) ? null : orderId;
    }

    public String getOriginalJson()
    {
        return jsonPurchaseInfo;
    }

    public String getOriginalOrderId()
    {
        final String originalOrderId = json.optString("originalOrderId");
        return TextUtils.isEmpty(originalOrderId) ? null : originalOrderId;
    }

    public String getPackageName()
    {
        return json.optString("packageName");
    }

    public List<String> getProducts()
    {
        return asProductIds();
    }

    Optional<Integer> getPurchaseEventId()
    {
        try {
            // org.json getInt throws when the key is missing or its value cannot be converted, and
            // the catch turns that into an empty Optional.
            return Optional.of(json.getInt(FIELD_PURCHASE_EVENT_ID));
        } catch (Exception e) {
            // Missing or non-integer field
        }
        return Optional.empty();
    }

    public int getPurchaseState()
    {
        // A missing field defaults to 1. Only a stored 4 maps to PENDING, and every other value,
        // such as 0 or 1, maps to PURCHASED, so UNSPECIFIED_STATE is never returned.
        final int state = json.optInt("purchaseState", 1);
        if (state == 4) { // pending
            return PurchaseState.PENDING;
        }
        return PurchaseState.PURCHASED;
    }

    public long getPurchaseTime()
    {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken");
    }

    public int getQuantity()
    {
        // A missing quantity counts as 1.
        return json.optInt("quantity", 1);
    }

    public String getSignature()
    {
        return signature;
    }

    public String getTrackingId()
    {
        final String trackingId = json.optString(FIELD_TRACKING_ID);
        return TextUtils.isEmpty(trackingId) ? null : trackingId;
    }

    @Override
    public int hashCode()
    {
        return jsonPurchaseInfo.hashCode();
    }

    public boolean isAcknowledged()
    {
        return json.optBoolean("acknowledged", false);
    }

    public boolean isAutoRenewing()
    {
        return json.optBoolean("autoRenewing", false);
    }

    public boolean isFree()
    {
        // A purchase counts as free exactly when getOrderId gives null, meaning the order id is
        // missing or empty.
        return (getOrderId() == null);
    }

    @Override
    public String toString()
    {
        return "Purchase. Json: " + jsonPurchaseInfo;
    }
}
