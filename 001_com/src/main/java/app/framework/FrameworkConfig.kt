/*
 * Framework id and version pair, both defaulting to zero.
 */
package app.framework

data class FrameworkConfig(
    val id: Int = 0,
    val version: Int = 0,
)
