/*
 * Schedules the periodic background update check and posts a notification for a newer version only
 * once for each code, keeping the highest notified code in the "update" preferences.
 */
package com.example.domino.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.domino.notify.AppNotifier
import java.util.concurrent.TimeUnit

object UpdateNotifier {

    private const val PREFS = "update"

    // Поставить фоновую проверку (раз в 6 часов, только с сетью).
    fun schedule(context: Context) {
        val req = PeriodicWorkRequestBuilder<UpdateWorker>(6, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // KEEP leaves an existing "update-check" job untouched, so calling schedule on every start
        // does not restart the 6-hour period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "update-check", ExistingPeriodicWorkPolicy.KEEP, req,
        )
    }

    // Показать уведомление про версию — но только если её ещё не показывали.
    fun notifyOnce(context: Context, info: UpdateInfo) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // For example, after version 12 has been shown, codes up to 12 return early and 13 posts a
        // notice.
        if (prefs.getInt("notified", 0) >= info.code) return
        AppNotifier.post(
            context,
            title = "Вышла новая версия Домино",
            text = "Версия ${info.name}. Откройте игру, чтобы обновить.",
        )
        prefs.edit().putInt("notified", info.code).apply()
    }
}
