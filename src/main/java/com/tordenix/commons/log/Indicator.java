package com.tordenix.commons.log;

/**
 * The caller's progress indicator, through which the user cancels a running job.
 */
public interface Indicator {
    /**
     * True once the user has cancelled; it does not stop the job by itself.
     */
    boolean isCancelled();
}
