/*
 * Exposes the alarm operations as suspend calls. Each hands off to a work object's run and returns
 * a Result instead of throwing, and a helper stores sync timestamps in the ShiftAlarmPrefs
 * preferences.
 */
package com.example.shiftalarm

import android.content.Context

/**
 * 알람 동기화 진입점: 앱의 나머지는 이 객체를 부른다
 */
object AlarmSyncManager {
    data class SyncResult(val totalAlarms: Int, val enabledAlarms: Int, val scheduledCount: Int)

    suspend fun addAlarm(context: Context, alarm: CustomAlarm): Result<Unit> = AddAlarmWork(context, alarm).run()

    suspend fun updateAlarm(context: Context, alarm: CustomAlarm): Result<Unit> = UpdateAlarmWork(context, alarm).run()

    suspend fun syncAllAlarmsWithCheck(context: Context): Result<SyncResult> = SyncAllAlarmsWithCheckWork(context).run()

    fun saveSyncStatus(context: Context, key: String, timeMillis: Long) {
        context.getSharedPreferences("ShiftAlarmPrefs", Context.MODE_PRIVATE).edit().putLong(key, timeMillis).apply()
    }
}
