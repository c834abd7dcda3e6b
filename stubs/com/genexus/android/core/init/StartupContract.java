// Stand-in for the host runtime's startup contract.
package com.genexus.android.core.init;

import android.content.Intent;

public interface StartupContract {
    interface Presenter {
        void onCreate(Intent intent);
        void onNewIntent(Intent intent);
    }
}
