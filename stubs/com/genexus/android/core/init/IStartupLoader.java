// Stand-in for the host runtime's startup loader.
package com.genexus.android.core.init;

import com.genexus.android.core.base.metadata.loader.LoadResult;

public interface IStartupLoader {
    LoadResult load();
}
