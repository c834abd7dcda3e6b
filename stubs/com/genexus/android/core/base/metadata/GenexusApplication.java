// Stand-in for the host runtime's application: the super app or a mini app.
package com.genexus.android.core.base.metadata;

import com.genexus.android.core.base.serialization.INodeObject;
import com.genexus.android.core.base.services.UrlBuilder;
import com.genexus.android.core.superapps.MiniApp;
import com.genexus.android.core.superapps.security.MiniAppSecurityManager;
import java.util.HashMap;
import java.util.Map;

public class GenexusApplication {
    public String name;
    public String appEntry;
    public String apiUri;
    public UrlBuilder UriMaker;
    public INodeObject mainProperties;
    private final Definition definition = new Definition();
    private final MiniAppSecurityManager securityManager = new MiniAppSecurityManager(this);

    public String getAppEntry() { return appEntry; }
    public String getApiUri() { return apiUri; }
    public Definition getDefinition() { return definition; }
    public MiniAppSecurityManager getSecurityManager() { return securityManager; }
    public MiniApp asMiniApp() { return (MiniApp) this; }

    public static class Definition {
        private boolean loaded;
        private Integer metadataVersion;
        private final Map<String, INodeObject> definitions = new HashMap<>();

        public void setLoaded(boolean loaded) { this.loaded = loaded; }
        public Integer getMetadataVersion() { return metadataVersion; }
        public void setMetadataVersion(Integer version) { metadataVersion = version; }
        public void put(String name, INodeObject definition) { definitions.put(name, definition); }
    }
}
