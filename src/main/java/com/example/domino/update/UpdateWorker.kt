package com.example.domino.update

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.domino.SERVER_HOST
import com.example.domino.SERVER_PORT

// Фоновая проверка обновлений. Если на сервере версия новее — показывает уведомление.
// Срабатывает периодически даже когда приложение закрыто.
class UpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        if (SERVER_HOST.isBlank()) return Result.success()
        return try {
            AppUpdate.check(SERVER_HOST, SERVER_PORT)?.let { UpdateNotifier.notifyOnce(applicationContext, it) }
            Result.success()
        } catch (e: Exception) {
            // нет связи — попробуем в следующий раз
            Result.success()
        }
    }
}
