/*
 * Immutable settings value made of a multi-process flag, a preload flag and a KVType named
 * migrate. Equality and hashing are based on all three fields.
 */
package com.oplus.okvrw.base;

public final class KVSettings {
    public final boolean multiProcess;
    public final KVType migrate;
    public final boolean preload;

    public KVSettings() {
        // Mask 7 has bit 0 set, so the default instance always comes out as (false, false, null).
        this(false, 7);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KVSettings)) {
            return false;
        }
        KVSettings kVSettings = (KVSettings) obj;
        if (this.multiProcess != kVSettings.multiProcess) {
            return false;
        }
        if (this.preload != kVSettings.preload) {
            return false;
        }
        // Compared by reference; a null migrate only equals another null.
        return this.migrate == kVSettings.migrate;
    }

    @Override
    public final int hashCode() {
        // Uses the standard multiply-by-31 combination. A null migrate adds 0, so two equal
        // instances always hash the same.
        int m2 = ((Boolean.hashCode(this.multiProcess) * 31) + Boolean.hashCode(this.preload)) * 31;
        KVType kVType = this.migrate;
        return m2 + (kVType == null ? 0 : kVType.hashCode());
    }

    @Override
    public final String toString() {
        return "KVSettings(multiProcess=" + this.multiProcess + ", preload=" + this.preload + ", migrate=" + this.migrate + ")";
    }

    /**
     * When bit 0 of mask is set, multiProcess is replaced by false; preload is always false and
     * migrate always null here.
     */
    public KVSettings(boolean multiProcess, int mask) {
        this((mask & 1) != 0 ? false : multiProcess, false, null);
    }

    public KVSettings(boolean multiProcess, boolean preload, KVType migrate) {
        this.multiProcess = multiProcess;
        this.preload = preload;
        this.migrate = migrate;
    }
}
