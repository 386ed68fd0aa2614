package compat

/**
 * The gallery packages whose meta-data say whether local fill light is supported; the view model
 * asks the first one installed. The files name no gallery package, so the list is empty and the
 * fill-light row stays hidden.
 */
object FillLightCompat {
    val galleryPackages: List<String> = emptyList()
}
