package com.brivavan.mobile.android.mediaconsole.framework;

// Stored by ordinal: AppSettings reads a missing "storageSetting" as 1, its MemoryCard default.
public enum StorageLocation {
    /**
     * Reordering these changes the meaning of every stored setting.
     */
    Device, MemoryCard, Other
}
