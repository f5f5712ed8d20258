/*
 * Runnable for ShareCampaignClient whose behaviour is chosen by mode. Mode 0 is a foreground tick
 * that accumulates time, schedules a sync and reposts itself. Any other mode runs an event sync
 * and then releases the client's syncing flag.
 */
package app.billing;

public final class PeriodicRefreshTask implements Runnable {
    public final int mode;
    public final ShareCampaignClient client;

    public PeriodicRefreshTask(ShareCampaignClient shareCampaignClient, int mode) {
        this.mode = mode;
        this.client = shareCampaignClient;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.client.hasConsent()) {
                    this.client.accumulateForeground();
                    this.client.scheduleSync();
                    // The repost check runs under the client's lock. The tick repeats every 30 s
                    // on the main handler only while consent, running and a session all hold;
                    // otherwise the chain stops.
                    synchronized (this.client.lock) {
                        if (this.client.hasConsent() && this.client.running && ShareCampaignClient.hasSession(this.client.loadState())) {
                            this.client.mainHandler.postDelayed(this, 30000L);
                        }
                    }
                }
                break;
            default:
                ShareCampaignClient shareCampaignClient = this.client;
                try {
                    ShareCampaignClient.runEventSync(shareCampaignClient);
                } finally {
                    // Released even if the sync throws, so a later sync can claim the flag.
                    shareCampaignClient.syncing.set(false);
                }
                break;
        }
    }
}
