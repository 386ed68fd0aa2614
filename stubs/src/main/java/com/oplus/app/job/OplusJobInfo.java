/*
 * Stand-in for the vendor job extension com.oplus.app.job.OplusJobInfo, which no registry serves:
 * its Builder wraps an Android JobInfo.Builder and holds the vendor-only flags; Android's
 * JobScheduler has no such restriction, so the flags change nothing there.
 */
package com.oplus.app.job;

import android.app.job.JobInfo;

public class OplusJobInfo {

    public static class Builder {
        private final JobInfo.Builder builder;
        private boolean requiresChargingRestriction;

        public Builder(JobInfo.Builder builder) {
            this.builder = builder;
        }

        public Builder setRequiresChargingRestriction(boolean requires) {
            requiresChargingRestriction = requires;
            return this;
        }

        public boolean isRequiresChargingRestriction() {
            return requiresChargingRestriction;
        }

        public JobInfo.Builder getBuilder() {
            return builder;
        }
    }
}
