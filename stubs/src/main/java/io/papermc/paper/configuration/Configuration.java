// Stand-in for the Paper/Folia server API, written for this project.
package io.papermc.paper.configuration;

/** Present on Paper servers; plugins probe for it to recognise Paper. */
public interface Configuration {
}
