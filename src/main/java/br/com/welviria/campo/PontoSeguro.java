/*
 * Reads the device location for a Capacitor call through the platform location service, which the
 * plugin's single method drives. It registers one listener on the enabled providers and seeds the
 * best reading from each provider's cached fix. It then schedules a timer, and the listener and
 * the timer race to call the shared finishing step. One-element arrays hold the best reading, the
 * live flag and the answered flag, which the listener, the timer and the finishing step all share.
 * The answered flag makes sure the call is resolved or rejected only once and that updates and the
 * timer are then cancelled.
 */
package br.com.welviria.campo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lê a localização do aparelho: ativa a coleta em todos os provedores
 * ligados (menos o passivo), parte da última localização conhecida de cada
 * um e fica com a leitura de melhor precisão. Responde assim que uma leitura
 * ao vivo bate a precisão-alvo, ou ao fim da espera com a melhor que tiver,
 * junto de uma nota sobre a qualidade (se bateu a precisão-alvo, se foi
 * simulada, a idade da leitura, etc.).
 */
@CapacitorPlugin(name = "PontoSeguro")
public class PontoSeguro extends Plugin {

    /**
     * Target accuracy in meters, used when the call omits precisaoAlvo; the wait in milliseconds
     * below is likewise the fallback for esperaMs.
     */
    private static final float PRECISAO_ALVO_PADRAO = 20f;
    private static final int ESPERA_PADRAO_MS = 25000;

    @PluginMethod
    public void ler(final PluginCall call) {
        if (!temPermissao()) {
            call.reject("sem permissão de localização");
            return;
        }
        final LocationManager gerente = (LocationManager) getContext()
            .getSystemService(Context.LOCATION_SERVICE);
        if (gerente == null) {
            call.reject("este aparelho não tem serviço de localização");
            return;
        }

        final float precisaoAlvo = call.getFloat("precisaoAlvo", PRECISAO_ALVO_PADRAO);
        final int esperaMs = call.getInt("esperaMs", ESPERA_PADRAO_MS);

        // One-element arrays let the anonymous listener and the timer lambda change state that
        // locals captured by them could not.
        final Location[] melhor = { null };
        // A primeira leitura ao vivo substitui a que veio do cache, mesmo
        // que seja menos precisa; depois disso só entra leitura mais precisa.
        final boolean[] emVivo = { false };
        // Set by the first call to concluir, so whichever comes second, the on-target reading or
        // the timer, does nothing.
        final boolean[] respondido = { false };
        // Runs on the main looper, the same looper the updates are delivered on, so the timer and
        // the listener callbacks run on the same thread.
        final Handler relogio = new Handler(Looper.getMainLooper());

        final LocationListener[] escutador = new LocationListener[1];
        escutador[0] = new LocationListener() {
            @Override
            public synchronized void onLocationChanged(Location loc) {
                if (loc == null) return;
                // Example: cache holds 5 m, the first live fix is 30 m and replaces it because
                // emVivo is still false; a later 40 m is ignored and a 25 m one replaces it.
                if (!emVivo[0] || melhor[0] == null || precisao(loc) < precisao(melhor[0])) {
                    melhor[0] = loc;
                }
                emVivo[0] = true;
                // Zero or missing accuracy never counts; a fix without accuracy ranks as 9999 m.
                // With the 20 m target, a 15 m fix answers at once with no_alvo true.
                if (precisao(loc) > 0 && precisao(loc) <= precisaoAlvo) {
                    concluir(gerente, escutador[0], relogio, melhor, respondido, call, true);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onProviderDisabled(String provider) { }
        };

        try {
            boolean algumaOuvindo = false;
            // Takes the same monitor as the synchronized onLocationChanged, so cache seeding
            // cannot interleave with a live callback.
            synchronized (escutador[0]) {
                for (String provedor : gerente.getProviders(true)) {
                    if (LocationManager.PASSIVE_PROVIDER.equals(provedor)) continue;
                    // Asks for updates at most every second with no minimum distance, delivered on
                    // the main looper.
                    gerente.requestLocationUpdates(provedor, 1000L, 0f, escutador[0], Looper.getMainLooper());
                    algumaOuvindo = true;
                    Location ultima = gerente.getLastKnownLocation(provedor);
                    if (ultima != null && (melhor[0] == null || precisao(ultima) < precisao(melhor[0]))) {
                        melhor[0] = ultima;
                    }
                }
            }
            // Reached when the only enabled provider is the passive one, or none is enabled.
            if (!algumaOuvindo) {
                call.reject("a localização está desligada no aparelho");
                return;
            }
        } catch (SecurityException e) {
            call.reject("permissão de localização negada pelo sistema");
            return;
        }

        // After esperaMs, answers with the best reading so far and no_alvo false; a reading that
        // hits the target first cancels this timer.
        relogio.postDelayed(() -> concluir(gerente, escutador[0], relogio, melhor, respondido, call, false), esperaMs);
    }

    private void concluir(LocationManager gerente, LocationListener escutador,
                          Handler relogio, Location[] melhor, boolean[] respondido,
                          PluginCall call, boolean noAlvo) {
        if (respondido[0]) return;
        respondido[0] = true;
        // Drops the pending timer so it cannot fire after an on-target answer.
        relogio.removeCallbacksAndMessages(null);
        try {
            gerente.removeUpdates(escutador);
        } catch (SecurityException ignorar) { }

        Location loc = melhor[0];
        // Null when no provider had a cached fix and no live fix arrived before the timer.
        if (loc == null) {
            call.reject("não foi possível obter a localização a tempo");
            return;
        }
        JSObject resposta = new JSObject();
        resposta.put("lat", loc.getLatitude());
        resposta.put("lng", loc.getLongitude());
        if (loc.hasAccuracy()) resposta.put("precisao_m", loc.getAccuracy());
        if (loc.hasAltitude()) resposta.put("altitude_m", loc.getAltitude());
        if (loc.hasSpeed()) resposta.put("velocidade_ms", loc.getSpeed());
        resposta.put("provedor", loc.getProvider());
        resposta.put("em", loc.getTime());
        long idadeMs = System.currentTimeMillis() - loc.getTime();
        // Integer seconds, clamped at zero when the fix time is ahead of the device clock; 90,500
        // ms gives 90.
        resposta.put("idade_s", Math.max(0L, idadeMs / 1000L));
        resposta.put("no_alvo", noAlvo);
        // Uses isMock from API 31 (S) on and the older isFromMockProvider below that.
        resposta.put("simulado", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? loc.isMock() : loc.isFromMockProvider());
        call.resolve(resposta);
    }

    private static float precisao(Location loc) {
        // A reading without accuracy gets 9999 so any reading that reports accuracy ranks ahead of
        // it.
        return loc.hasAccuracy() ? loc.getAccuracy() : 9999f;
    }

    private boolean temPermissao() {
        // Either fine or coarse permission is enough to proceed.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
