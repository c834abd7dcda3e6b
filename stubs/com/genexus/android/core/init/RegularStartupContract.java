// Stand-in for the host runtime's regular startup contract.
package com.genexus.android.core.init;

public interface RegularStartupContract {
    interface View {
        void closeStartupScreen();
    }
}
