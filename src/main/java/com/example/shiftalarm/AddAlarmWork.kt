/*
 * Stores a new custom alarm and raises the alarm stream to its maximum volume. It then reads the
 * saved row back and, if that row is enabled, schedules it on each of the next 30 days whose shift
 * matches. Success is recorded under the last_add_alarm sync key, and any exception is logged and
 * returned as a failure instead of being thrown.
 */
package com.example.shiftalarm

import android.content.Context
import android.media.AudioManager
import android.util.Log
import java.time.LocalDate

/**
 * 새 알람 추가 시 모든 예약 날짜에 대해 AlarmManager 설정
 */
internal class AddAlarmWork(private val context: Context, private val alarm: CustomAlarm) {
    suspend fun run(): Result<Unit> = try {
        val repository = ShiftRepository(context)
        val insertedId = repository.addCustomAlarm(alarm)
        Log.d("AlarmSyncManager", "알람 DB 추가 완료: ID=$insertedId")
        
        // 알람 볼륨을 최대로 강제 설정
        try {
            // This has its own try so that a volume error is only logged and never stops the
            // scheduling. Flag 0 changes the level without showing any volume UI.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0) 
            Log.d("AlarmSyncManager", "알람 볼륨 최대($maxVol)로 강제 설정 완료")
        } catch (e: Exception) {
            Log.w("AlarmSyncManager", "볼륨 자동 보정 실패", e)
        }

        val today = LocalDate.now(SEOUL_ZONE)
        val allAlarms = repository.getAllCustomAlarms()
        // The alarm is read back by the id that the insert returned, compared as an Int. The
        // return inside run exits the whole function with a failure and skips the sync status.
        val savedAlarm = allAlarms.find { it.id == insertedId.toInt() } ?: run {
            Log.w("AlarmSyncManager", "추가된 알람을 DB에서 찾을 수 없음: ID=$insertedId")
            return Result.failure(Exception("알람을 찾을 수 없습니다"))
        }
        if (savedAlarm.isEnabled) {
            repeat(30) { i ->
                val date = today.plusDays(i.toLong())
                val team = context.getSharedPreferences("ShiftAlarmPrefs", Context.MODE_PRIVATE).getString("selected_team", "A") ?: "A"
                val factory = context.getSharedPreferences("ShiftAlarmPrefs", Context.MODE_PRIVATE).getString("selected_factory", "Jeonju") ?: "Jeonju"
                var shiftType: String? = repository.getShift(date, team, factory)
                if (shiftType == "교육") {
                    shiftType = ShiftCalculator.getShift(date, team, factory)
                }
                // An alarm of type "기타" is scheduled on all 30 days. Any other alarm is scheduled
                // only on days whose resolved shift equals its type, so a null shift matches
                // nothing except "기타".
                if (savedAlarm.shiftType == "기타" || savedAlarm.shiftType == shiftType) {
                    scheduleCustomAlarm(context, date, savedAlarm.id, savedAlarm.shiftType, savedAlarm.time, savedAlarm.soundUri, savedAlarm.snoozeInterval, savedAlarm.snoozeRepeat)
                }
            }
            Log.d("AlarmSyncManager", "알람 AlarmManager 예약 완료: ID=$insertedId")
        }
        AlarmSyncManager.saveSyncStatus(context, "last_add_alarm", System.currentTimeMillis())
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("AlarmSyncManager", "알람 추가 동기화 실패", e)
        Result.failure(e)
    }
}
