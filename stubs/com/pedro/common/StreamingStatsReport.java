// Stand-in for RootEncoder's StreamingStatsReport: how full the send queue is.
package com.pedro.common;

public class StreamingStatsReport {
    private final int queuedPackets;
    private final int queueCapacity;

    public StreamingStatsReport(int queuedPackets, int queueCapacity) {
        this.queuedPackets = queuedPackets;
        this.queueCapacity = queueCapacity;
    }

    /** From 0 (empty) to 1 (full). */
    public float getQueueFill() {
        return queueCapacity <= 0 ? 0f : Math.min(1f, (float) queuedPackets / queueCapacity);
    }
}
