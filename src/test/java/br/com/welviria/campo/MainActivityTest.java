/*
 * Starts the app and checks three things onCreate must do: register the PontoSeguro plugin, create
 * the RecadoVigia channel, and ask for fine location, coarse location and notification permission
 * in that order. It then starts the app a second time and checks that the unique vigia is still
 * the one first enqueued.
 */
package br.com.welviria.campo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;

public class MainActivityTest extends Aparelho {
    @Test
    public void iniciarRegistraPluginAgendaVigiaUmaVezEPedePermissoes() throws Exception {
        MainActivity atividade = abrir().get();
        assertNotNull(atividade.getBridge().getPlugin("PontoSeguro"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(RecadoVigia.CANAL));
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS }, shadowOf(atividade).getLastRequestedPermission().requestedPermissions);

        // The vigia's WorkInfo is captured before the second start, so the comparison after it can
        // show that KEEP left the first request in place.
        WorkInfo vigia = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.VIGIA).get().get(0);
        abrir();
        // The list must still equal that single entry, so no second request joined the unique work
        // and the first was not swapped for another.
        assertEquals(List.of(vigia), WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.VIGIA).get());
    }
}
