/* Stand-in for the vendor system wrapper com.oplus.wrapper.util.StatsEvent, which no registry serves: a statsd atom record, built by handing each call on to android.util.StatsEvent. */
package com.oplus.wrapper.util;

public final class StatsEvent {

    private final android.util.StatsEvent event;

    private StatsEvent(android.util.StatsEvent event) {
        this.event = event;
    }

    public static Builder newBuilder() {
        return new Builder(android.util.StatsEvent.newBuilder());
    }

    /** The platform record this wraps. */
    public android.util.StatsEvent getStatsEvent() {
        return event;
    }

    public static final class Builder {
        private final android.util.StatsEvent.Builder builder;

        private Builder(android.util.StatsEvent.Builder builder) {
            this.builder = builder;
        }

        public Builder setAtomId(int atomId) {
            builder.setAtomId(atomId);
            return this;
        }

        public Builder writeInt(int value) {
            builder.writeInt(value);
            return this;
        }

        public Builder writeLong(long value) {
            builder.writeLong(value);
            return this;
        }

        public Builder writeFloat(float value) {
            builder.writeFloat(value);
            return this;
        }

        public Builder writeString(String value) {
            builder.writeString(value);
            return this;
        }

        public Builder usePooledBuffer() {
            builder.usePooledBuffer();
            return this;
        }

        public StatsEvent build() {
            return new StatsEvent(builder.build());
        }
    }
}
