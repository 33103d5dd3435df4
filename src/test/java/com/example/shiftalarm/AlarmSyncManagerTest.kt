/*
 * Checks under Robolectric that adding, updating and syncing alarms store them, write a timestamp
 * to preferences, and leave exactly the expected alarm dates in the shadow AlarmManager. It also
 * pins down the rotation, stored-entry lookup and scheduling rules those jobs rely on. Expected
 * dates are worked out from ShiftCalculator over the same 30-day Seoul window. Scheduled dates are
 * read back per alarm through the alarm_id extra.
 */
package com.example.shiftalarm

import android.app.AlarmManager
import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AlarmSyncManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val repository = ShiftRepository(context)
    private val prefs = context.getSharedPreferences("ShiftAlarmPrefs", Context.MODE_PRIVATE)
    private val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * Today and the next 29 dates, the same span the cancel routine walks.
     */
    private val days = (0..29L).map { LocalDate.now(SEOUL_ZONE).plusDays(it) }

    /**
     * Uses only the computed rotation, so stored schedule rows are not reflected here.
     */
    private fun shiftDays(shift: String, team: String) = days.filter { ShiftCalculator.getShift(it, team, "Jeonju") == shift }

    // Today is left out: its time may already be past.
    private fun scheduledDates(alarmId: Int) = alarmManager.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.getIntExtra("alarm_id", 0) == alarmId }
        .map { Instant.ofEpochMilli(it.triggerAtMs).atZone(SEOUL_ZONE).toLocalDate() }
        .filter { it > days[0] }.sorted()

    private fun alarm(shiftType: String = "기타", time: String = "07:30", isEnabled: Boolean = true, id: Int = 0) =
        CustomAlarm(id, shiftType, time, isEnabled, null, 5, 3)

    @Test
    fun addStoresRaisesVolumeAndSchedules() = runBlocking {
        val audio = context.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        assertTrue(AlarmSyncManager.addAlarm(context, alarm()).isSuccess)
        assertEquals(listOf(alarm(id = 1)), repository.getAllCustomAlarms())
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        // A daily alarm is expected on every date of the window after today.
        assertEquals(days.drop(1), scheduledDates(1))
        assertTrue(prefs.contains("last_add_alarm"))
    }

    @Test
    fun updateStoresAndReschedules() = runBlocking {
        AlarmSyncManager.addAlarm(context, alarm())
        assertTrue(AlarmSyncManager.updateAlarm(context, alarm("주간", id = 1)).isSuccess)
        assertEquals(listOf(alarm("주간", id = 1)), repository.getAllCustomAlarms())
        // No selected_team is stored in this test, so the expected days are those of team A.
        assertEquals(shiftDays("주간", "A") - days[0], scheduledDates(1))
        assertTrue(prefs.contains("last_update_alarm"))
    }

    @Test
    fun syncReschedulesEnabledAlarmsOfTheSelectedTeam() = runBlocking {
        prefs.edit().putString("selected_team", "C").commit()
        repository.addCustomAlarm(alarm())
        repository.addCustomAlarm(alarm("야간"))
        repository.addCustomAlarm(alarm(isEnabled = false))
        // Gives the disabled alarm (id 3) a schedule beforehand, so the sync must clear it.
        scheduleCustomAlarm(context, days[1], 3, "기타", "07:30", null, 5, 3)
        val result = AlarmSyncManager.syncAllAlarmsWithCheck(context).getOrThrow()
        // Three alarms, two of them enabled. The count expects 30 for the daily alarm, today
        // included, plus each night day of team C.
        assertEquals(AlarmSyncManager.SyncResult(3, 2, 30 + shiftDays("야간", "C").size), result)
        assertEquals(shiftDays("야간", "C") - days[0], scheduledDates(2))
        assertEquals(listOf<LocalDate>(), scheduledDates(3))
        assertTrue(prefs.contains("last_full_sync"))
    }

    // The rules that the jobs rest on.

    @Test
    fun trainingDayMatchesTheRotationShift() = runBlocking {
        // The stored entry would make the repository report 교육 for this date. The alarm typed with
        // the rotation's shift must still fire on it.
        repository.writableDatabase.execSQL("INSERT INTO shift_schedule VALUES (?, 'A', 'Jeonju', '교육')", arrayOf(days[1].toString()))
        AlarmSyncManager.addAlarm(context, alarm(ShiftCalculator.getShift(days[1], "A", "Jeonju")!!))
        assertEquals(days[1], scheduledDates(1).first())
    }

    @Test
    fun disabledAlarmGetsNoSchedulesAndDisablingClearsOnlyItsOwn() = runBlocking {
        AlarmSyncManager.addAlarm(context, alarm(isEnabled = false))
        AlarmSyncManager.addAlarm(context, alarm())
        AlarmSyncManager.addAlarm(context, alarm())
        // Ids are 1, 2 and 3 in insertion order, and only alarm 3's dates may go.
        AlarmSyncManager.updateAlarm(context, alarm(isEnabled = false, id = 3))
        assertEquals(listOf<LocalDate>(), scheduledDates(1) + scheduledDates(3))
        assertEquals(days.drop(1), scheduledDates(2))
    }

    @Test
    fun badTimeGivesFailure() = runBlocking {
        // "7시" does not parse as HH:mm. Both the add and the later sync are expected to report
        // failure rather than throw.
        assertTrue(AlarmSyncManager.addAlarm(context, alarm(time = "7시")).isFailure)
        assertTrue(AlarmSyncManager.syncAllAlarmsWithCheck(context).isFailure)
    }

    @Test
    fun rotationOffsetsTheTeamsAndStoredEntriesComeFirst() {
        val dates = listOf(LocalDate.of(2023, 12, 31), LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 3), LocalDate.of(2024, 1, 9))
        // 2023-12-31 is day -1. floorMod gives 7 (휴무) for A, and B's offset of 2 gives 1 (주간).
        // 2024-01-09 is day 8, which wraps back to index 0 for A.
        assertEquals(listOf("휴무", "주간", "야간", "주간"), dates.map { ShiftCalculator.getShift(it, "A", "Jeonju") })
        assertEquals(listOf("주간", "야간", "휴무", "야간"), dates.map { ShiftCalculator.getShift(it, "B", "Jeonju") })
        assertNull(ShiftCalculator.getShift(dates[1], "E", "Jeonju"))
        repository.writableDatabase.execSQL("INSERT INTO shift_schedule VALUES ('2024-01-01', 'A', 'Jeonju', '교육')")
        // A takes the stored 교육 row. B has no row and falls back to its rotation shift.
        assertEquals(listOf("교육", "야간"), listOf("A", "B").map { repository.getShift(dates[1], it, "Jeonju") })
    }

    @Test
    fun scheduleSetsTheSeoulTimeAndExtrasButNoPastTime() {
        // Yesterday's time is already past and adds nothing, hence single below.
        scheduleCustomAlarm(context, days[0].minusDays(1), 7, "기타", "23:59", null, 5, 3)
        scheduleCustomAlarm(context, days[1], 7, "주간", "06:45", "content://sound", 5, 3)
        val alarm = alarmManager.scheduledAlarms.single()
        // 06:45 must be read as Seoul local time.
        assertEquals(days[1].atTime(6, 45).atZone(SEOUL_ZONE).toInstant().toEpochMilli(), alarm.triggerAtMs)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(
            listOf(7, "주간", "content://sound", 5, 3),
            listOf(intent.getIntExtra("alarm_id", 0), intent.getStringExtra("shift_type"), intent.getStringExtra("sound_uri"), intent.getIntExtra("snooze_interval", 0), intent.getIntExtra("snooze_repeat", 0))
        )
    }
}
