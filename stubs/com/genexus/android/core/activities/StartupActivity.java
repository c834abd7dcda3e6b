// Stand-in for the host runtime's startup screen.
package com.genexus.android.core.activities;

import android.app.Activity;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.init.RegularStartupContract;
import com.genexus.android.core.init.RegularStartupPresenter;
import com.genexus.android.core.init.StartupContract;

public class StartupActivity extends Activity implements RegularStartupContract.View {
    public StartupContract.Presenter getPresenter(GenexusApplication application, boolean handleDeepLink) {
        return new RegularStartupPresenter(application, this, handleDeepLink);
    }

    @Override
    public void closeStartupScreen() { finish(); }
}
