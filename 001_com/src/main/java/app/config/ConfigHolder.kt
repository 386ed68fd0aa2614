/*
 * Declares an internal class with only an empty companion object.
 */
package app.config

internal class ConfigHolder {

    companion object
}
