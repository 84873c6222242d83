/*
 * Serializable record with a required id; every other field defaults to null, so input may omit
 * it.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SkuDto(
    val id: String,
    val code: String? = null,
    val name: String? = null,
    val unit: String? = null,
    val isWeight: Boolean? = null,
    val imageUrl: String? = null,
    val updatedAt: String? = null,
)
