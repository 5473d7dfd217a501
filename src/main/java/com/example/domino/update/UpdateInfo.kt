/*
 * Carries the version code, name and APK byte size parsed by check.
 */
package com.example.domino.update

data class UpdateInfo(val code: Int, val name: String, val size: Long)
