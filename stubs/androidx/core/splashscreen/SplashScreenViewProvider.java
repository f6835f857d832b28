// Stands in for androidx.core.splashscreen.SplashScreenViewProvider (androidx core-splashscreen), which no registry
// reachable here serves: it hands on the platform's splash screen view (API 31 and later).
package androidx.core.splashscreen;

import android.view.View;
import android.window.SplashScreenView;

public final class SplashScreenViewProvider {
    private final SplashScreenView view;

    SplashScreenViewProvider(SplashScreenView view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void remove() {
        view.remove();
    }
}
