/*
 * Declares an empty class with only an empty companion object.
 */
package app.config2

class ConfigHolder {
    companion object
}
