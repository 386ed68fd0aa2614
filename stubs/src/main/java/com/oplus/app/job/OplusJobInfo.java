/*
 * Stand-in for the vendor job extension com.oplus.app.job.OplusJobInfo, which no registry serves:
 * its Builder takes an Android JobInfo.Builder to add the vendor-only flags to; Android's
 * JobScheduler has no such restriction, so the flags change nothing there.
 */
package com.oplus.app.job;

import android.app.job.JobInfo;

public class OplusJobInfo {

    public static class Builder {
        public Builder(JobInfo.Builder builder) {
        }

        public Builder setRequiresChargingRestriction(boolean requires) {
            return this;
        }
    }
}
