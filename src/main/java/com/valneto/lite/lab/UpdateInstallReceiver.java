/*
 * Handles the result broadcast of a package-installer session. It ignores other actions and
 * session ids other than the one saved under "install-session", opens the system confirmation
 * screen when the user must approve, and otherwise clears the saved id and toasts the outcome.
 */
package com.valneto.lite.lab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("lite-updates", Context.MODE_PRIVATE);
        String expectedAction = context.getPackageName() + ".UPDATE_RESULT";
        if (!expectedAction.equals(intent.getAction())) return;
        // The defaults differ (-2 vs -1), so a missing extra never matches a missing saved id.
        if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) != prefs.getInt("install-session", -1)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (Exception ignored) { Toast.makeText(context, "Abre RestoPV y vuelve a pulsar Instalar actualización.", Toast.LENGTH_LONG).show(); }
            }
            // The saved id is kept so the final-status broadcast still passes the check above.
            return;
        }
        // After removal a repeated broadcast for this session no longer matches and is ignored.
        prefs.edit().remove("install-session").apply();
        String message = status == PackageInstaller.STATUS_SUCCESS
            ? "RestoPV se actualizó. Abre la aplicación para continuar."
            : status == PackageInstaller.STATUS_FAILURE_ABORTED ? "Instalación cancelada. La versión actual se conserva."
            : "Android no completó la actualización. Abre RestoPV para reintentar.";
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
