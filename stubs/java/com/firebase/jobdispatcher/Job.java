// Stand-in for firebase-jobdispatcher's Job, which can't be had here.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * A job for a JobService. Only service, tag and extras reach the service; the other settings
 * are carried.
 */
public final class Job implements JobParameters {
    private String service;
    private String tag;
    private Bundle extras;
    private boolean recurring;
    private int lifetime;
    private JobTrigger trigger;
    private boolean replaceCurrent;
    private RetryStrategy retryStrategy;
    private int[] constraints;

    private Job() {
    }

    @Override
    public String getService() {
        return this.service;
    }

    @Override
    public String getTag() {
        return this.tag;
    }

    @Override
    public Bundle getExtras() {
        return this.extras;
    }

    public static final class Builder {
        private final Job job = new Job();

        Builder() {
        }

        public Builder setService(Class<? extends JobService> serviceClass) {
            this.job.service = serviceClass.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.job.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.job.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.job.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.job.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.job.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.job.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.job.extras = extras;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.job.constraints = constraints;
            return this;
        }

        public Job build() {
            return this.job;
        }
    }
}
