// Stands in for androidx.core.splashscreen.SplashScreen (androidx core-splashscreen), which no registry reachable
// here serves: it works through the platform's splash screen (API 31 and later).
package androidx.core.splashscreen;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public final class SplashScreen {
    public interface KeepOnScreenCondition {
        boolean shouldKeepOnScreen();
    }

    public interface OnExitAnimationListener {
        void onSplashScreenExit(SplashScreenViewProvider splashScreenViewProvider);
    }

    private final Activity activity;

    private SplashScreen(Activity activity) {
        this.activity = activity;
    }

    public static SplashScreen installSplashScreen(Activity activity) {
        return new SplashScreen(activity);
    }

    /** Holds back drawing the content, and so the splash screen stays, while the condition holds. */
    public void setKeepOnScreenCondition(KeepOnScreenCondition condition) {
        View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (condition.shouldKeepOnScreen()) {
                    return false;
                }
                content.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    public void setOnExitAnimationListener(OnExitAnimationListener listener) {
        activity.getSplashScreen().setOnExitAnimationListener(
                view -> listener.onSplashScreenExit(new SplashScreenViewProvider(view)));
    }
}
