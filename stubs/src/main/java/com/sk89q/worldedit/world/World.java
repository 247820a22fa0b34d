// Stand-in for WorldEdit 7's public API (World), written for this project.
package com.sk89q.worldedit.world;

/** A WorldEdit world; the stand-in only knows its name. */
public interface World {

    String getName();
}
