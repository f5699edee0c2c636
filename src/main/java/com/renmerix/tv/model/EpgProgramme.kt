package com.renmerix.tv.model

/**
 * Nothing here checks that stop follows start; desc defaults to null.
 */
data class EpgProgramme(
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String? = null,
)
