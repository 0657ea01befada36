@file:JvmName("ParentSettingsKt")

package me.rensalio.xiaotonghua.parent

/**
 * A new day resets used seconds to 0 and records the day; the same day returns this instance
 * unchanged.
 */
fun ParentSettings.withRolledUsage(todayEpochDay: Long): ParentSettings =
    if (usageDayEpoch == todayEpochDay) this else copy(usedSecondsToday = 0L, usageDayEpoch = todayEpochDay)
