/*
 * Holds a service's display text, target URL and an optional token-injection value.
 */
package com.calnovik.toolkit

data class ServiceItem(
    val title: String,
    val subtitle: String,
    val url: String,
    val tokenInjection: String? = null,
)
