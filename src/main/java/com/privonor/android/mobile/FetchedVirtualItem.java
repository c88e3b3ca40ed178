package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.util.Locale;
import java.util.Optional;

/**
 * A catalogue item with the locale its prices are shown in: the store's geo locale when it sent
 * one, otherwise the requested locale.
 */
final class FetchedVirtualItem {
    private final VirtualItemsResponse.Item virtualItem;
    private final Locale locale;

    FetchedVirtualItem(@NonNull VirtualItemsResponse.Item virtualItem, @Nullable Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    @NonNull
    VirtualItemsResponse.Item getVirtualItem() {
        return virtualItem;
    }

    @NonNull
    Optional<Locale> getLocale() {
        return Optional.ofNullable(locale);
    }
}
