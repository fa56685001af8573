/*
 * Drives PontoSeguro the way the page does. A JSON message posted to the WebView's androidBridge
 * interface starts a ler call, and simulated GPS fixes go through the shadow LocationManager. The
 * reply is read back from the last JavaScript the WebView evaluated. The tests expect a fix within
 * precisaoAlvo to answer at once with the full field set, the best live fix to be sent when
 * esperaMs runs out, and three distinct error messages.
 */
package br.com.welviria.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class PontoSeguroTest extends Aparelho {
    private ShadowLocationManager gerente;
    private Bridge bridge;
    /**
     * Elapsed time in seconds given to the fixes. JUnit makes a new instance for each test, so it
     * restarts at zero, and the first fix gets 1 s.
     */
    private long segundos;

    @Before
    public void abrirApp() {
        gerente = shadowOf(app.getSystemService(LocationManager.class));
        // Each test gets a freshly opened app and its own bridge.
        bridge = abrir().get().getBridge();
    }

    /** Sends what the page sends for PontoSeguro.ler and waits for the plugin's thread to run it. */
    private void ler(String opcoes) throws Exception {
        // Posting straight to the page's interface needs no loaded page. callbackId 1 can be
        // reused because each reply is read before the next call is sent.
        MessageHandler pagina = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        pagina.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"PontoSeguro\","
            + "\"methodName\":\"ler\",\"options\":" + opcoes + "}");
        CountDownLatch feito = new CountDownLatch(1);
        // The countdown is queued on the bridge's thread behind the plugin call, so once it runs
        // the call has been handled. Idling the main looper afterwards runs whatever that call
        // posted back to it.
        bridge.execute(feito::countDown);
        assertTrue(feito.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix, each a second after the last, as the 1 s update interval lets them through. */
    private Location fix(float precisao) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setAccuracy(precisao);
        loc.setTime(System.currentTimeMillis());
        // The pre-increment gives each fix a strictly later elapsed time, one second apart: 1 s, 2
        // s, 3 s and so on.
        loc.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(++segundos));
        return loc;
    }

    private void chega(float... precisoes) {
        for (float p : precisoes) gerente.simulateLocation(fix(p));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page last got, from window.Capacitor.fromNative(...). */
    private JSONObject resposta(String parte) throws Exception {
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The evaluated text has the form window.Capacitor.fromNative({...}). The first '(' and
        // the last ')' bracket the JSON, and parte picks "data" or "error" from it.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject(parte);
    }

    @Test
    public void leituraNoAlvoRespondeNaHora() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ler("{\"precisaoAlvo\":20,\"esperaMs\":25000}");
        chega(8);
        JSONObject dados = resposta("data");
        // All seven fields must be present in the reply, though only precisao_m and no_alvo are
        // checked by value.
        for (String campo : "lat lng precisao_m provedor em idade_s simulado".split(" ")) {
            assertTrue(campo, dados.has(campo));
        }
        assertEquals(8, dados.getDouble("precisao_m"), 0);
        assertTrue(dados.getBoolean("no_alvo"));
    }

    @Test
    public void fimDaEsperaRespondeComAMelhorLeituraAoVivo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This cached 5 m fix is better than every live one. The expected 30 shows that the reply
        // draws only on fixes that arrive during the wait.
        gerente.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5));
        // A 3 m target is met by none of 50, 80, 30 or 40, so the call waits the full 1000 ms and
        // then answers with the smallest, 30.
        ler("{\"precisaoAlvo\":3,\"esperaMs\":1000}");
        chega(50, 80, 30, 40);
        // Advancing the main looper by esperaMs fires the time limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        JSONObject dados = resposta("data");
        assertEquals(30, dados.getDouble("precisao_m"), 0);
        assertFalse(dados.getBoolean("no_alvo"));
    }

    @Test
    public void recusaSemPermissaoSemProvedorESemLeitura() throws Exception {
        // No location permission has been granted yet.
        ler("{}");
        assertEquals("sem permissão de localização", resposta("error").getString("message"));

        // Coarse permission alone gets past the permission check. With only the passive provider
        // on, the plugin still reports location as off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        gerente.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gerente.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        gerente.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        ler("{}");
        assertEquals("a localização está desligada no aparelho", resposta("error").getString("message"));

        gerente.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is back on but no fix is simulated, so after 1000 ms only the time-limit error is
        // left.
        ler("{\"esperaMs\":1000}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("não foi possível obter a localização a tempo", resposta("error").getString("message"));
    }
}
