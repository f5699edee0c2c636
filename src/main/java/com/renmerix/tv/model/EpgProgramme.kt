package com.renmerix.tv.model

/**
 * Nothing here checks that stop follows start; description defaults to null.
 */
data class EpgProgramme(
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String? = null,
)
