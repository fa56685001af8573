/*
 * Runs as a WorkManager background job that checks the server's count of pending messages and
 * posts a high-priority notification. It takes the session token and server address from the
 * preferences file that Capacitor storage writes. It then requests the count with a bearer token
 * and compares it with the last count it notified, kept in its own preferences. Every path returns
 * success, so a failed check is not retried; it just waits for the next scheduled run. Tapping the
 * notification opens MainActivity with the abrirRecados extra set.
 */
package br.com.welviria.campo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Vigia discreto: confere se o escritório mandou recado e só mostra
 * notificação quando a contagem mudou desde o último aviso.
 */
public class RecadoVigia extends Worker {
    /**
     * Channel id shared by garantirCanal and the notification builder; both must use it or the
     * notification has no channel on API 26 and later.
     */
    static final String CANAL = "recados";
    static final String PREF_VIGIA = "vigia_recados";
    /**
     * Stored values here are JSON-encoded text and are decoded by lerPref.
     */
    static final String PREFS_CAPACITOR = "CapacitorStorage";

    public RecadoVigia(Context contexto, WorkerParameters params) {
        super(contexto, params);
    }

    private static String lerPref(Context contexto, String chave) {
        SharedPreferences p = contexto.getSharedPreferences(PREFS_CAPACITOR, Context.MODE_PRIVATE);
        String bruto = p.getString(chave, null);
        if (bruto == null) return null;
        try {
            // Wrapping the stored text as a field lets a quoted string or a bare literal parse
            // alike; a stored "\"t1\"" yields t1, while missing, empty or unparseable values yield
            // null.
            JSONObject j = new JSONObject("{\"v\":" + bruto + "}");
            String v = j.optString("v", "");
            return v.isEmpty() ? null : v;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Result doWork() {
        Context contexto = getApplicationContext();
        String token = lerPref(contexto, "vs_token");
        // With no token there is no session, so the job ends quietly.
        if (token == null) return Result.success(); // não logado
        String servidor = lerPref(contexto, "vs_servidor");
        // A missing or empty server setting falls back to the fixed default address.
        if (servidor == null || servidor.isEmpty()) servidor = "https://servidor-campo.example";
        try {
            URL url = new URL(servidor + "/api/campo/recados/pendentes");
            HttpURLConnection h = (HttpURLConnection) url.openConnection();
            h.setConnectTimeout(15000);
            h.setReadTimeout(15000);
            h.setRequestProperty("Authorization", "Bearer " + token);
            // Any status other than 200 counts as nothing to report.
            if (h.getResponseCode() != 200) {
                h.disconnect();
                return Result.success();
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(h.getInputStream()))) {
                String linha;
                while ((linha = br.readLine()) != null) sb.append(linha);
            }
            h.disconnect();
            // A missing recados field counts as zero messages.
            int recados = new JSONObject(sb.toString()).optInt("recados", 0);
            SharedPreferences vigia = contexto.getSharedPreferences(PREF_VIGIA, Context.MODE_PRIVATE);
            int avisado = vigia.getInt("avisado", 0);
            // Example: notified 2, server says 3, so it notifies and stores 3. Another 3 stays
            // silent, and dropping to 2 notifies again since it differs. Zero resets the stored
            // count so a later 3 notifies.
            if (recados > 0 && recados != avisado) {
                avisar(contexto, recados);
                vigia.edit().putInt("avisado", recados).apply();
            } else if (recados == 0 && avisado != 0) {
                // rearma para o próximo recado avisar de novo
                vigia.edit().putInt("avisado", 0).apply();
            }
            return Result.success();
        } catch (Exception e) {
            // Network, timeout and JSON failures are swallowed so the worker is not marked failed.
            return Result.success();
        }
    }

    static void garantirCanal(Context contexto) {
        // Channels exist only from API 26 (O); below that the notification uses the builder's
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as is, so later changes to its name or importance here do
        // not reach installed devices.
        if (nm.getNotificationChannel(CANAL) != null) return;
        NotificationChannel canal = new NotificationChannel(CANAL, "Recados do escritório", NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Aviso quando o escritório manda um recado para você");
        nm.createNotificationChannel(canal);
    }

    private void avisar(Context contexto, int recados) {
        garantirCanal(contexto);
        Intent aberto = new Intent(contexto, MainActivity.class);
        aberto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        aberto.putExtra("abrirRecados", true);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
        // its extras; it is immutable as API 31 requires a mutability flag.
        PendingIntent pi = PendingIntent.getActivity(contexto, 1001, aberto,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(contexto, CANAL)
            .setSmallIcon(contexto.getApplicationInfo().icon)
            .setContentTitle("Recado do escritório")
            .setContentText(recados == 1 ? "Você tem 1 recado esperando" : "Você tem " + recados + " recados esperando")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build();
        NotificationManager nm = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The fixed id makes each new notice replace the previous one instead of stacking.
            nm.notify(2026, n);
        } catch (SecurityException ignorar) {
            // sem permissão de notificação: segue calado
        }
    }
}
