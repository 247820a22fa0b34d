// Stand-in for the Paper/Folia server API, written for this project.
package io.papermc.paper.threadedregions;

/** Present only on Folia; the stand-in shows it to plugins only in Folia mode. */
public final class RegionizedServer {
    private RegionizedServer() {}
}
