package dump.registry

/**
 * Marker for the tags a dump request is routed by (see DumpTags and DebugTag).
 */
interface DumpTag
