/*
 * Immutable holder for a single cash register setting, the tss opt-in status, filled by the JSON
 * mapping through the annotated constructor parameter. @Keep stops code shrinking from removing or
 * renaming the class.
 */
package com.zalsavel.android.auth.dto;

import androidx.annotation.Keep;

import app.auth3.OptInStatus;

import json.SerializedName;


import java.util.Objects;

@Keep
public final class CashRegisterSettingsDto {
    @SerializedName("tss")
    private final OptInStatus tss;

    public CashRegisterSettingsDto(@SerializedName("tss") OptInStatus tss) { this.tss = tss; }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal only when they hold the same OptInStatus reference, or both hold
        // null. hashCode hashes the same field, so equal instances hash alike.
        return obj instanceof CashRegisterSettingsDto
                && ((CashRegisterSettingsDto) obj).tss == tss;
    }

    @Override
    public int hashCode() { return Objects.hash(tss); }

    public final OptInStatus getTss() { return tss; }
}
