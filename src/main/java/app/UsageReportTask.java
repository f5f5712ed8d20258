/*
 * A Runnable that uploads pending usage counts only while its generation is still current, then
 * releases the activity's usageReportInProgress flag whatever happened.
 */
package app;

import app.billing.UsageReporter;

import com.quasavex.rhino.viewer.MainActivity;

/**
 * Uploads pending anonymous usage counts for the generation it was started in; a consent change
 * in the meantime moves the generation on and the task sends nothing.
 */
public final class UsageReportTask implements Runnable {
    public final MainActivity activity;
    public final long generation;
    public final boolean manual;

    public UsageReportTask(MainActivity activity, long generation, boolean manual) {
        this.activity = activity;
        this.generation = generation;
        this.manual = manual;
    }

    @Override
    public void run() {
        // A runtime failure from the generation check or the upload is dropped, so it never
        // escapes the worker thread.
        try {
            if (activity.isCurrentGeneration(generation)) {
                // A manual report skips the retry and upload waits.
                UsageReporter.sendPendingEvents(activity, manual);
            }
        } catch (RuntimeException ignored) {
        } finally {
            // Cleared on every path so the next report can start.
            activity.usageReportInProgress.set(false);
        }
    }
}
