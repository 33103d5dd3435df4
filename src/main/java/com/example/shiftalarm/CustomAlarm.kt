package com.example.shiftalarm

/**
 * 사용자 알람 (id 0: 아직 저장되지 않은 알람, shiftType "기타": 매일)
 */
data class CustomAlarm(
    val id: Int,
    val shiftType: String,
    val time: String,
    val isEnabled: Boolean,
    val soundUri: String?,
    val snoozeInterval: Int,
    val snoozeRepeat: Int
)
