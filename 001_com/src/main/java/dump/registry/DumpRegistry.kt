/*
 * Keeps one insertion-ordered map from DumpTags to SubRegistry, creating each SubRegistry on first
 * lookup and naming it after the tag. A SubRegistry stores listeners keyed both by DumpTag and by
 * that tag's string form, and register returns itself so calls can chain.
 */
package dump.registry

import com.oplus.rensalia.dump.DumpTags

object DumpRegistry {
    /** tag level */
    val subRegistries = linkedMapOf<DumpTags, SubRegistry>()

    @JvmStatic
    fun subRegistryFor(tag: DumpTags):SubRegistry{
        return subRegistries.getOrPut(tag) { SubRegistry(tag.name) }
    }

    class SubRegistry(
        val name: String,
    ) {
        val tags = linkedMapOf<String, DumpListener?>()
        val listeners = linkedMapOf<DumpTag, DumpListener>()

        fun register(tag: DumpTag, listener: DumpListener): SubRegistry {
            listeners[tag] = listener
            tags[tag.toString()] = listener
            return this
        }

        override fun toString(): String {
            return "SubRegistry($name, tags=${tags.keys})"
        }
    }

}
