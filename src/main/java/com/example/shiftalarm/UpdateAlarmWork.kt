/*
 * Applies an edited alarm by clearing its existing schedules, writing the change to the repository
 * and, if it is still enabled, scheduling it again on matching days among the next 30. The
 * last_update_alarm sync time is saved only when every step succeeds.
 */
package com.example.shiftalarm

import android.content.Context
import android.util.Log
import java.time.LocalDate

/**
 * 알람 수정 시 기존 예약 취소 후 새로운 설정으로 재설정
 */
internal class UpdateAlarmWork(private val context: Context, private val alarm: CustomAlarm) {
    suspend fun run(): Result<Unit> = try {
        val repository = ShiftRepository(context)
        // The cancel happens before the DB write, so a failed update still leaves the old
        // schedules removed.
        cancelAllCustomAlarmSchedules(context, alarm.id)
        Log.d("AlarmSyncManager", "기존 알람 예약 취소 완료: ID=${alarm.id}")
        repository.updateCustomAlarm(alarm)
        Log.d("AlarmSyncManager", "알람 DB 업데이트 완료: ID=${alarm.id}")
        if (alarm.isEnabled) {
            val today = LocalDate.now(SEOUL_ZONE)
            // i runs from 0 to 29, so the dates span today through today plus 29 days, in Seoul
            // time.
            repeat(30) { i ->
                val date = today.plusDays(i.toLong())
                val team = context.getSharedPreferences("ShiftAlarmPrefs", Context.MODE_PRIVATE).getString("selected_team", "A") ?: "A"
                val factory = context.getSharedPreferences("ShiftAlarmPrefs", Context.MODE_PRIVATE).getString("selected_factory", "Jeonju") ?: "Jeonju"
                var shiftType: String? = repository.getShift(date, team, factory)
                if (shiftType == "교육") {
                    shiftType = ShiftCalculator.getShift(date, team, factory)
                }
                // This uses the same match rule as the other sync paths: "기타" matches every day,
                // and any other type matches only an equal shift.
                if (alarm.shiftType == "기타" || alarm.shiftType == shiftType) {
                    scheduleCustomAlarm(context, date, alarm.id, alarm.shiftType, alarm.time, alarm.soundUri, alarm.snoozeInterval, alarm.snoozeRepeat)
                }
            }
            Log.d("AlarmSyncManager", "알람 재예약 완료: ID=${alarm.id}")
        }
        AlarmSyncManager.saveSyncStatus(context, "last_update_alarm", System.currentTimeMillis())
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("AlarmSyncManager", "알람 수정 동기화 실패", e)
        Result.failure(e)
    }
}
