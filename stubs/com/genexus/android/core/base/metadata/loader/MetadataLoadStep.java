// Stand-in for the host runtime's metadata load step.
package com.genexus.android.core.base.metadata.loader;

public interface MetadataLoadStep {
    void load();
}
