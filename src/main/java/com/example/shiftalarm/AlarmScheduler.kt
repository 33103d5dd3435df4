/*
 * Turns an alarm's date and HH:mm time into a Seoul-time AlarmManager alarm clock, and cancels
 * such alarms over a 30-day window from today. Both scheduling and cancelling build the intent
 * through alarmIntent with alarmId as the request code. A cancel therefore finds an alarm only
 * when both its date and its alarmId match the ones used to set it.
 */
package com.example.shiftalarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

val SEOUL_ZONE: ZoneId = ZoneId.of("Asia/Seoul")

// The data URI gives each alarm and date a PendingIntent of its own.
private fun alarmIntent(context: Context, date: LocalDate, alarmId: Int) =
    Intent("com.example.shiftalarm.ALARM", Uri.parse("shiftalarm://alarm/$alarmId/$date")).setPackage(context.packageName)

/**
 * 지정한 날짜의 시각(HH:mm)에 알람 예약, 이미 지난 시각은 제외
 */
fun scheduleCustomAlarm(context: Context, date: LocalDate, alarmId: Int, shiftType: String, time: String, soundUri: String?, snoozeInterval: Int, snoozeRepeat: Int) {
    // Example: 2024-03-05 with "06:45" gives 06:45 Seoul time as epoch millis. LocalTime.parse
    // throws on text such as "7시", and the exception reaches the caller.
    val triggerAt = date.atTime(LocalTime.parse(time)).atZone(SEOUL_ZONE).toInstant().toEpochMilli()
    // A time equal to or before now is dropped with no error, so the caller cannot tell a skipped
    // date from one that was set.
    if (triggerAt <= System.currentTimeMillis()) return
    val intent = alarmIntent(context, date, alarmId).putExtra("alarm_id", alarmId).putExtra("shift_type", shiftType)
        .putExtra("sound_uri", soundUri).putExtra("snooze_interval", snoozeInterval).putExtra("snooze_repeat", snoozeRepeat)
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.setAlarmClock(
        AlarmManager.AlarmClockInfo(triggerAt, null),
        PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    )
}

/**
 * 알람의 예약(오늘부터 30일)을 모두 취소
 */
fun cancelAllCustomAlarmSchedules(context: Context, alarmId: Int) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val today = LocalDate.now(SEOUL_ZONE)
    repeat(30) { i ->
        val intent = alarmIntent(context, today.plusDays(i.toLong()), alarmId)
        // FLAG_NO_CREATE returns null when no matching intent exists, so dates that were never
        // scheduled are passed over instead of created.
        PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let {
            alarmManager.cancel(it)
            it.cancel()
        }
    }
}
