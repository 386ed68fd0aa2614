/*
 * Mutable field description with a name, class, required flag, default text and a version that
 * starts at 1.
 */
package app.model

class FieldInfo {
    var version: Int = 1
    var name: String? = null
    var type: Class<*>? = null
    var required: Boolean = false
    var defaultValue: String? = null
}
