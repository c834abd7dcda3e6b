// Stand-in for the host runtime's prototyping application: a mini app served by a prototyper.
package com.genexus.android.core.superapps;

import com.genexus.android.core.base.services.Services;

public class PrototypingApplication extends MiniApp {
    public PrototypingApplication(String id, int version) { super(id, version); }

    public int getLatestRemoteVersion() { return Services.HttpService.getRemoteMetadataVersion(this, version); }
}
