// Stand-in for Fabric Loader's ModContainer: an installed mod.
package net.fabricmc.loader.api;

public interface ModContainer {
    interface Metadata {
        String getId();

        String getName();
    }

    Metadata getMetadata();
}
