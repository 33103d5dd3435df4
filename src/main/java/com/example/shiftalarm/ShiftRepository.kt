/*
 * Stores alarms and per-date shift entries in SQLite. Shift lookups check for a stored entry first
 * and fall back to the computed rotation. Alarms are written through one column mapping shared by
 * insert and update, and they are read back by column position.
 */
package com.example.shiftalarm

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate

/**
 * 알람과 근무 일정 저장소 (shift_alarm.db)
 */
class ShiftRepository(context: Context) : SQLiteOpenHelper(context, "shift_alarm.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE custom_alarms (id INTEGER PRIMARY KEY AUTOINCREMENT, shift_type TEXT, time TEXT, is_enabled INTEGER, sound_uri TEXT, snooze_interval INTEGER, snooze_repeat INTEGER)")
        db.execSQL("CREATE TABLE shift_schedule (date TEXT, team TEXT, factory TEXT, shift_type TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * The id is left out. Insert lets AUTOINCREMENT assign it (1 for the first row), and update
     * never changes it.
     */
    private fun values(alarm: CustomAlarm) = ContentValues().apply {
        put("shift_type", alarm.shiftType)
        put("time", alarm.time)
        put("is_enabled", alarm.isEnabled)
        put("sound_uri", alarm.soundUri)
        put("snooze_interval", alarm.snoozeInterval)
        put("snooze_repeat", alarm.snoozeRepeat)
    }

    fun addCustomAlarm(alarm: CustomAlarm): Long = writableDatabase.insertOrThrow("custom_alarms", null, values(alarm))

    fun getAllCustomAlarms(): List<CustomAlarm> =
        readableDatabase.query("custom_alarms", null, null, null, null, null, "id").use { c ->
            generateSequence {
                // Positions follow the table's column order because query passes null columns.
                // is_enabled is stored as 1 or 0 and read back as nonzero.
                if (c.moveToNext()) CustomAlarm(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3) != 0, c.getString(4), c.getInt(5), c.getInt(6)) else null
            }.toList()
        }

    fun updateCustomAlarm(alarm: CustomAlarm) {
        // An id with no matching row updates nothing and raises no error.
        writableDatabase.update("custom_alarms", values(alarm), "id = ?", arrayOf(alarm.id.toString()))
    }

    /**
     * Only the first matching row is used, since the table has no key. Dates match as ISO text
     * such as 2024-01-01.
     */
    fun getShift(date: LocalDate, team: String, factory: String): String? =
        readableDatabase.rawQuery(
            "SELECT shift_type FROM shift_schedule WHERE date = ? AND team = ? AND factory = ?",
            arrayOf(date.toString(), team, factory)
        ).use { if (it.moveToFirst()) it.getString(0) else null } ?: ShiftCalculator.getShift(date, team, factory)
}
