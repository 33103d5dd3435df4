/*
 * Rebuilds every alarm schedule. It cancels all stored alarms, then schedules each enabled one on
 * the matching days among the next 30, using the team and factory read once from preferences. The
 * returned SyncResult holds the total alarm count, the enabled alarm count and the number of
 * scheduled days.
 */
package com.example.shiftalarm

import android.content.Context
import android.util.Log
import java.time.LocalDate

/**
 * 등록된 모든 알람에 대해 향후 30일간 AlarmManager 설정
 */
internal class SyncAllAlarmsWithCheckWork(private val context: Context) {
    suspend fun run(): Result<AlarmSyncManager.SyncResult> = try {
        Log.d("AlarmSyncManager", "전체 알람 동기화 시작")
        val repository = ShiftRepository(context)
        val allAlarms = repository.getAllCustomAlarms()
        // Every alarm is cancelled first, disabled ones included, so disabled alarms end up with
        // nothing scheduled.
        allAlarms.forEach { cancelAllCustomAlarmSchedules(context, it.id) }
        Log.d("AlarmSyncManager", "기존 모든 알람 취소 완료: ${allAlarms.size}개")
        val enabledAlarms = allAlarms.filter { it.isEnabled }
        var syncedCount = 0
        val today = LocalDate.now(SEOUL_ZONE)
        val prefs = context.getSharedPreferences("ShiftAlarmPrefs", Context.MODE_PRIVATE)
        val team = prefs.getString("selected_team", "A") ?: "A"
        val factory = prefs.getString("selected_factory", "Jeonju") ?: "Jeonju"
        enabledAlarms.forEach { alarm ->
            repeat(30) { i ->
                val date = today.plusDays(i.toLong())
                var shiftType: String? = repository.getShift(date, team, factory)
                // For a "교육" entry, the shift from ShiftCalculator is used for matching instead.
                if (shiftType == "교육") {
                    shiftType = ShiftCalculator.getShift(date, team, factory)
                }
                if (alarm.shiftType == "기타" || alarm.shiftType == shiftType) {
                    scheduleCustomAlarm(context, date, alarm.id, alarm.shiftType, alarm.time, alarm.soundUri, alarm.snoozeInterval, alarm.snoozeRepeat)
                    // This counts alarm-day pairs, not alarms. For example, one "기타" alarm plus
                    // one alarm matching on 10 days gives 40.
                    syncedCount++
                }
            }
        }
        Log.d("AlarmSyncManager", "알람 재예약 완료: ${enabledAlarms.size}개 알람, ${syncedCount}개 예약")
        AlarmSyncManager.saveSyncStatus(context, "last_full_sync", System.currentTimeMillis())
        Result.success(AlarmSyncManager.SyncResult(allAlarms.size, enabledAlarms.size, syncedCount))
    } catch (e: Exception) {
        Log.e("AlarmSyncManager", "전체 알람 동기화 실패", e)
        Result.failure(e)
    }
}
