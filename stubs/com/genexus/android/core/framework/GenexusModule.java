// Stand-in for the host runtime's module interface.
package com.genexus.android.core.framework;

import android.content.Context;

public interface GenexusModule {
    void initialize(Context context);
}
