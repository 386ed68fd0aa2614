/*
 * Holds display text given through the constructor, while the properties in the body stay fixed at
 * false or null.
 */
package app.unit

class UnitDescriptor(
    val title: String? = null,
    val subtitle: String? = null,
    val summary: String? = null
) {
    val enabled: Boolean = false
    val names: Array<String>? = null
    val extras: Array<String>? = null
    val source: String? = null
    val target: String? = null
}
