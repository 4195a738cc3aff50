// Stand-in for RootEncoder's QueueAwareBitrateAdapter: lowers the bitrate as the send queue fills
// and brings it back toward the maximum as the queue drains.
package com.pedro.library.util;

import com.pedro.common.StreamingStatsReport;

public class QueueAwareBitrateAdapter {
    public interface Listener {
        void onBitrateAdapted(int bitrate);
    }

    private final int maxBitrate;
    private final Listener listener;
    private int bitrate;

    public QueueAwareBitrateAdapter(int maxBitrate, Listener listener) {
        this.maxBitrate = maxBitrate;
        this.listener = listener;
        this.bitrate = maxBitrate;
    }

    public void onStreamingStats(StreamingStatsReport report) {
        float fill = report.getQueueFill();
        int next = bitrate;
        if (fill > 0.5f) {
            next = (int) (bitrate * (1f - fill / 2f));
        } else if (fill < 0.1f) {
            next = Math.min(maxBitrate, bitrate + maxBitrate / 10);
        }
        if (next != bitrate) {
            bitrate = next;
            listener.onBitrateAdapted(bitrate);
        }
    }
}
