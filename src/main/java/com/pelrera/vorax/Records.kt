package com.pelrera.vorax

import android.content.Context

/** Best run and settings, persisted. */
class Records(context: Context) {
    private val prefs = context.getSharedPreferences("vorax", Context.MODE_PRIVATE)

    init { prefs.edit().remove("ladder").apply() }  // drop the old "ladder" entry

    val best: Int get() = prefs.getInt("best", 0)
    val lastDemise: String? get() = prefs.getString("lastDemise", null)

    /** The last table size played, 2–4. */
    var tableSize: Int
        get() = prefs.getInt("tableSize", 2).coerceIn(2, 4)
        set(value) { prefs.edit().putInt("tableSize", value.coerceIn(2, 4)).apply() }

    /** Audio mute, persisted. */
    var audioMuted: Boolean
        get() = prefs.getBoolean("muted", false)
        set(value) { prefs.edit().putBoolean("muted", value).apply() }

    /** Remembers the key of what ended the last run. */
    fun recordDemise(key: String) { prefs.edit().putString("lastDemise", key).apply() }

    /** Store a finished run's best score and kills; always returns 0. */
    fun submit(score: Int, area: Double, kills: Int): Int {
        prefs.edit()
            .putInt("best", maxOf(best, score))
            .putInt("bestKills", maxOf(prefs.getInt("bestKills", 0), kills))
            .apply()
        return 0
    }
}
