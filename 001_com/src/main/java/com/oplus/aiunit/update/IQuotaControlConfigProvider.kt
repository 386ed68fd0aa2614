/*
 * Exposes the current quota-control config, which may be null.
 */
package com.oplus.aiunit.update

import com.oplus.rensalia.configuration.data.QuotaControlConfig

interface IQuotaControlConfigProvider {
    val quotaControlConfig: QuotaControlConfig?
}
