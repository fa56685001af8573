package br.com.welviria.campo;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Gives the tests the device parts Robolectric lacks, as a device would have them, and starts the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public abstract class Aparelho {
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void prepararAparelho() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Robolectric does not start the manifest's providers, so WorkManager's initializer never runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    /** Starts MainActivity as the launcher does. */
    protected ActivityController<MainActivity> abrir() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
    }
}
