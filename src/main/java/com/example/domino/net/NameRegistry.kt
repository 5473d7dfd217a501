/*
 * Keeps logins unique regardless of case by tying each to a device id, both in memory and in a
 * tab-separated file. The file is loaded once at construction, and on each new binding reserve
 * rewrites it in full. A null file keeps everything in memory only.
 */
package com.example.domino.net

import java.io.File
import java.util.HashMap
import java.util.Locale

/**
 * Персистентный реестр «логин ↔ deviceId» сервера зала.
 * Имя запоминается за устройством и переживает перезапуск сервера:
 * то же устройство под тем же именем — не «занято».
 * Чужое устройство с занятым логином получает отказ.
 * Файл — строки "deviceId\tлогин".
 */
class NameRegistry(private val file: File?) {
    private val idByName = HashMap<String, String>()  // lowercase-логин -> deviceId
    private val nameById = HashMap<String, String>()  // deviceId -> логин

    init {
        file?.takeIf { it.exists() }?.readLines()?.forEach { line ->
            val p = line.split('\t')
            // Lines that do not split into exactly two fields are skipped; a later line for the
            // same id replaces the earlier one.
            if (p.size == 2) bind(p[0], p[1])
        }
    }

    private fun bind(id: String, name: String) {
        // Rebinding frees the old name: d1 as "Bob" renamed to "Alice" drops the "bob" key.
        nameById[id]?.let { idByName.remove(it.lowercase()) }
        nameById[id] = name
        idByName[name.lowercase()] = id
    }

    /** null — логин свободен/наш; иначе текст причины отказа. */
    @Synchronized
    fun reserve(id: String, name: String): String? {
        val owner = idByName[name.lowercase()]
        // The check ignores case, so "BOB" is refused to d2 while d1 holds "Bob".
        if (owner != null && owner != id) return "Имя «$name» уже занято"
        if (id.isBlank()) return null // без идентификатора имя не запоминаем
        // Compared with case, so d1 changing "Bob" to "BOB" rebinds and rewrites the file.
        if (nameById[id] == name) return null
        bind(id, name)
        file?.writeText(nameById.entries.joinToString("\n") { "${it.key}\t${it.value}" })
        return null
    }
}
