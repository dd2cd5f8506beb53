/* Test only: its presence is how the plug-in tells Folia; the harness hides it unless asked. */
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
