/*
 * Computes a team's shift from an eight-day rotation, or returns null for other factories and
 * unknown teams.
 */
package com.example.shiftalarm

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 교대 근무 계산: 전주 공장 A~D조, 2024-01-01부터 8일 주기
 */
object ShiftCalculator {
    private val CYCLE = listOf("주간", "주간", "야간", "야간", "휴무", "휴무", "휴무", "휴무")
    private val TEAMS = listOf("A", "B", "C", "D")
    private val START = LocalDate.of(2024, 1, 1)

    fun getShift(date: LocalDate, team: String, factory: String): String? {
        val t = TEAMS.indexOf(team)
        if (factory != "Jeonju" || t < 0) return null
        // Each team is offset by two days. 2024-01-03 is day 2, so A gets index 2 (야간) and B gets
        // index 4 (휴무). floorMod keeps earlier dates inside 0..7.
        return CYCLE[Math.floorMod(ChronoUnit.DAYS.between(START, date) + 2 * t, 8L).toInt()]
    }
}
