/*
 * Holds the details for opening a target from a scan: package, version, activity, widgets,
 * parameters, scheme URL, and an optional URL and parameter list. params and schemeUrl are fixed
 * at construction, while the other fields can be reassigned.
 */
package com.oplus.scanengine.common.data

class QRouter(
    var type: Int,
    var packageName: String,
    var appVersion: Int,
    var activityName: String,
    var widgets: String,
    val params: String,
    val schemeUrl: String,
    var paramsArray: List<String>? = null,
    var url: String? = null
) {
    /**
     * String fields are printed in quotes, but url and paramsArray are not, and they print null
     * when absent.
     */
    override fun toString(): String {
        return StringBuilder("QRouter(type=")
            .append(this.type)
            .append(", packageName='")
            .append(this.packageName)
            .append("', appVersion=")
            .append(this.appVersion)
            .append(", activityName='")
            .append(this.activityName)
            .append("', widgets='")
            .append(this.widgets)
            .append("', params='")
            .append(this.params)
            .append("', schemeUrl='")
            .append(this.schemeUrl)
            .append("', url=")
            .append(this.url)
            .append(", paramsArray=")
            .append(this.paramsArray)
            .append(')')
            .toString()
    }
}
