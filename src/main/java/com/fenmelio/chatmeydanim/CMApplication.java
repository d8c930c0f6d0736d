/*
 * Sets up the process once at start. It keeps itself as the shared application context, installs
 * the default Calligraphy config and points the QuickBlox SDK at the base URL from the qb_api_url
 * string. It also registers callbacks so each activity switches to the stored language as it is
 * created. UserManager reads the kept instance for its Context, so getInstance returns null until
 * onCreate has run.
 */
package com.fenmelio.chatmeydanim;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fenmelio.chatmeydanim.util.LocaleHelper;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.quickblox.core.QBSettings;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Process setup: Calligraphy, the QuickBlox base URL and the selected language for every screen.
 */
public class CMApplication extends Application {

    private static CMApplication instance;

    public static CMApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code run by the later steps can already use getInstance.
        instance = this;

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().build());

        // Stored in Const as well as given to the SDK; Const notes that a CM session's qbBaseUrl
        // can move it later.
        Const.QB_API_URL = getString(R.string.qb_api_url);
        QBSettings.getInstance().setServerApiDomain(Const.QB_API_URL);

        // Each screen starts in the stored language, before it inflates its layout.
        registerActivityLifecycleCallbacks(new LocaleCallbacks());
    }

    private static class LocaleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // A null default means no language was ever chosen, and the activity then keeps its
            // current locale.
            String language = PrefUtils.getSelectedLanguage(activity, null);
            if (language != null) {
                LocaleHelper.applyLocale(activity, language);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
