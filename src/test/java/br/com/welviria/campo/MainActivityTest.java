package br.com.welviria.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainActivityTest extends Aparelho {
    @Test
    public void iniciarRegistraPluginAgendaVigiaUmaVezEPedePermissoes() throws Exception {
        MainActivity atividade = abrir(new Intent(app, MainActivity.class)).get();
        assertNotNull(atividade.getBridge().getPlugin("PontoSeguro"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(RecadoVigia.CANAL));
        List<String> pedidas = Arrays.asList(shadowOf(atividade).getLastRequestedPermission().requestedPermissions);
        assertTrue(pedidas.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));

        WorkManager trabalho = WorkManager.getInstance(app);
        WorkInfo vigia = trabalho.getWorkInfosForUniqueWork(MainActivity.VIGIA).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, vigia.getState());
        abrir(new Intent(app, MainActivity.class));
        List<WorkInfo> vigias = trabalho.getWorkInfosForUniqueWork(MainActivity.VIGIA).get();
        assertEquals(1, vigias.size());
        assertEquals(vigia.getId(), vigias.get(0).getId());
    }
}
