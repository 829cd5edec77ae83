/*
 * Immutable order record with snake_case property names. Only id, service_type, plan_id and status
 * have no default; every other field is nullable and defaults to null, so callers may omit them.
 */
package org.amnezia.awg.backend.api

data class Order(
    val id: String,
    val user_id: String? = null,
    val service_type: String,
    val plan_id: String,
    val duration_days: Int? = null,
    val duration_months: Int? = null,
    val delivery_method: String? = null,
    val contact_details: String? = null,
    val subscriber_first_name: String? = null,
    val subscriber_last_name: String? = null,
    val subscriber_country: String? = null,
    val price: Double? = null,
    val payment_status: String? = null,
    val status: String,
    val created_at: String? = null,
    val updated_at: String? = null
)
