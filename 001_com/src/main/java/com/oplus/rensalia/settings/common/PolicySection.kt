/*
 * Groups the SectionBody entries that make up one policy section, kept in list order.
 */
package com.oplus.rensalia.settings.common

data class PolicySection (
    val bodyList: ArrayList<SectionBody>,
)
