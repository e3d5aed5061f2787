/*
 * Lists the fields a record must have before creation in each named collection, with one table for
 * the platform side and one for the SCRM side; of picks the table and returns the list.
 */
package com.elrotor.scrm_admin.model

/** 创建时的必填字段，按集合名分为平台与租户（SCRM）两组。 */
object RequiredFields {
    /**
     * An empty list means creation in that collection needs no field, which gives the same result
     * as an unknown name in of.
     */
    val PLATFORM: Map<String, List<String>> = mapOf(
        "customers" to listOf("name"),
        "tenants" to listOf("name"),
        "plans" to listOf("name"),
        "tickets" to listOf("subject"),
        "sensitiveWords" to listOf("word"),
        "messageTemplates" to listOf("name"),
        "apiKeys" to listOf("name", "key"),
        "renewReminders" to emptyList(),
        "exportRequests" to emptyList(),
        "releases" to listOf("version"),
        "roles" to listOf("name"),
        "resourcePosts" to listOf("title"),
        "resourceWhitepapers" to listOf("title"),
        "resourceHelpDocs" to listOf("title"),
        "resourceVideos" to listOf("title"),
        "resourceChangelogs" to listOf("title", "version"),
        "resourceSupportServices" to listOf("title"),
        "resourceFaqs" to listOf("title"),
    )
    /**
     * SCRM names are hyphenated while platform names are camelCase, so a lookup must use the exact
     * spelling of its side.
     */
    val SCRM: Map<String, List<String>> = mapOf(
        "channels" to listOf("name"),
        "leads" to emptyList(),
        "forms" to emptyList(),
        "contacts" to emptyList(),
        "tags" to listOf("name"),
        "scripts" to listOf("name"),
        "broadcasts" to listOf("title"),
        "sops" to listOf("name"),
        "coupons" to listOf("name"),
        "groups" to listOf("name"),
        "materials" to listOf("title"),
        "sessions" to emptyList(),
        "inspections" to emptyList(),
        "sensitive-hits" to emptyList(),
        "staff-accounts" to listOf("name"),
        "webhooks" to listOf("name"),
        "onboarding" to listOf("customer"),
        "automation-rules" to listOf("name"),
        "invites" to listOf("name"),
        "group-replies" to emptyList(),
        "support-tickets" to listOf("customer"),
        "behavior-events" to listOf("event_type"),
    )

    /**
     * An unknown name returns an empty list rather than failing, e.g. of(true, "channels") is
     * empty because channels exists only in SCRM.
     */
    fun of(isPlatform: Boolean, collection: String): List<String> =
        (if (isPlatform) PLATFORM else SCRM)[collection] ?: emptyList()
}
