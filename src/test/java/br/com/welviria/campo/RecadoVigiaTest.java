/*
 * Runs the enqueued vigia against a local ServidorRecados backed by a temporary data file, and
 * checks the notifications it posts. The login is written into Capacitor's preferences the way the
 * page stores it. The pending count is set by rewriting the file before each run, and the test
 * driver marks the period as met so WorkManager runs the worker once.
 */
package br.com.welviria.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

public class RecadoVigiaTest extends Aparelho {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private Path recados;
    private HttpServer servidor;
    private ActivityController<MainActivity> tela;

    @Before
    public void iniciar() throws Exception {
        recados = pasta.newFile().toPath();
        // Port 0 lets the system choose a free port, which entrar reads back. Only tok-ana is
        // accepted; any other token gets a 401.
        servidor = ServidorRecados.iniciar(0, recados, Set.of("tok-ana"));
        // Opening the activity enqueues the vigia, which vigiar then looks up by its unique name.
        tela = abrir();
    }

    @After
    public void parar() {
        // A delay of 0 stops the server at once, so each test's server is closed before the next
        // one starts.
        servidor.stop(0);
    }

    /** Stores the login as the page does: JSON strings in Capacitor's preferences. */
    private void entrar(String token) {
        // Values are stored JSON-encoded. Callers therefore pass the token already in quotes, and
        // the server address is quoted here.
        app.getSharedPreferences(RecadoVigia.PREFS_CAPACITOR, Context.MODE_PRIVATE).edit()
            .putString("vs_token", token)
            .putString("vs_servidor", "\"http://127.0.0.1:" + servidor.getAddress().getPort() + "\"").commit();
    }

    /** Runs the enqueued vigia once and gives what it notified. */
    private List<Notification> vigiar(int pendentes) throws Exception {
        // Writes n tok-ana lines so the server answers n; zero copies leaves an empty file and a
        // count of 0.
        Files.write(recados, Collections.nCopies(pendentes, "tok-ana Passar no escritório"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Clearing first means the returned list holds only what this run posted.
        nm.cancelAll();
        // The test WorkManager runs work on a synchronous executor by default, so the worker has
        // finished when this call returns.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.VIGIA).get().get(0).getId());
        return shadowOf(nm).getAllNotifications();
    }

    private static String texto(List<Notification> avisos) {
        assertEquals(1, avisos.size());
        assertEquals(RecadoVigia.CANAL, avisos.get(0).getChannelId());
        return avisos.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void avisaQuandoAContagemMudaERearmaNoZero() throws Exception {
        entrar("\"tok-ana\"");
        // Expected sequence: 2 notifies; 2 again stays silent; 0 stays silent but re-arms; 2
        // notifies again; then 1 notifies with the singular wording.
        assertEquals("Você tem 2 recados esperando", texto(vigiar(2)));
        assertTrue(vigiar(2).isEmpty());
        assertTrue(vigiar(0).isEmpty());
        assertEquals("Você tem 2 recados esperando", texto(vigiar(2)));
        assertEquals("Você tem 1 recado esperando", texto(vigiar(1)));
    }

    @Test
    public void semTokenOuComTokenRecusadoNaoAvisa() throws Exception {
        // Three cases must stay silent: no token stored, an empty token, and tok-bia, which the
        // server refuses.
        assertTrue(vigiar(2).isEmpty());
        entrar("\"\"");
        assertTrue(vigiar(2).isEmpty());
        entrar("\"tok-bia\"");
        assertTrue(vigiar(2).isEmpty());
    }

    @Test
    public void tocarNoAvisoVoltaAoAppEAvisaAPagina() throws Exception {
        entrar("\"tok-ana\"");
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent.
        Intent toque = shadowOf(vigiar(1).get(0).contentIntent).getSavedIntent();
        // The intent is delivered to the activity that is already open, so onNewIntent must raise
        // the event itself.
        tela.newIntent(toque);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        assertEquals("window.Capacitor.triggerEvent(\"abrirRecados\", \"window\")",
            shadowOf(tela.get().getBridge().getWebView()).getLastEvaluatedJavascript());
    }
}
