/*
 * Empty class with an empty companion object that extension members can attach to.
 */
package app.holder

class Holder {
    companion object
}
