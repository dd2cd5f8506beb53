/* Stand-in of Folia's scheduler API for the stand-in server (which is not Folia); not the real library. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
