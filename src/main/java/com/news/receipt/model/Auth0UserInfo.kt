/*
 * Holds a user profile as immutable values, with every top-level property nullable so any may be
 * absent, plus a list of linked identities.
 */
package com.news.receipt.model

data class Auth0UserInfo(
    val birthYear: String?,
    val blocked: Boolean?,
    val blocked_for: List<Any>?,
    val country: String?,
    val defaultPicture: String?,
    val displayName: String?,
    val firstName: String?,
    val gender: String?,
    val identities: List<Identity>?,
    val isSocial: Boolean?,
    val lastName: String?,
    val optIn: Boolean?,
    val postcode: String?,
    val site: String?,
    val thinkId: String?,
    val title: String?,
    val userId: String?,
    val username: String?
) {
    /**
     * Unlike the outer properties, all four identity fields are non-null.
     */
    data class Identity(
        val connection: String,
        val isSocial: Boolean,
        val provider: String,
        val user_id: String
    )
}
