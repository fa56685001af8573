package br.com.welviria.campo;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.concurrent.TimeUnit;

/**
 * Abre a página do app, registra o PontoSeguro, agenda o vigia de recados
 * e avisa a página quando o toque numa notificação pede os recados.
 */
public class MainActivity extends BridgeActivity {
    static final String VIGIA = "recado_vigia";
    static final String ABRIR_RECADOS = "abrirRecados";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(PontoSeguro.class);
        super.onCreate(savedInstanceState);
        RecadoVigia.garantirCanal(this);
        // KEEP leaves an already enqueued vigia alone, so each start does not add another.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(VIGIA, ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(RecadoVigia.class, 15, TimeUnit.MINUTES).build());
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS }, 1);
        if (bridge == null) return;
        // Started by a tap on the notification: the page can only hear the event once it has loaded.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                if (getIntent().getBooleanExtra(ABRIR_RECADOS, false)) {
                    getIntent().removeExtra(ABRIR_RECADOS);
                    bridge.triggerWindowJSEvent(ABRIR_RECADOS);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity also hands the starting intent here, before the page loads; onCreate covers that one.
        if (bridge != null && intent != getIntent() && intent.getBooleanExtra(ABRIR_RECADOS, false)) {
            bridge.triggerWindowJSEvent(ABRIR_RECADOS);
        }
    }
}
