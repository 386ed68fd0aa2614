/*
 * Filter step that turns a CrashEntity into a tracking event. It walks CrashEntity and its
 * superclasses by reflection and copies every JsonField-annotated field into a JSONObject. It
 * passes that object with the preset crash event names to the object obtained for entity.moduleId.
 * It then logs the exception and returns true.
 */
package track.crash

import annotations.JsonField
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.utils.TrackParseUtil
import com.oplus.nearx.track.internal.utils.i_2
import entity.CrashEntity
import filter.BaseFilter
import org.json.JSONObject

class TrackCrashRecorder(sortWeight:Int):BaseFilter<CrashEntity>(sortWeight) {
    override fun process(entity: CrashEntity): Boolean {
        val api = ContextManager.b.a(entity.moduleId)
        val trackParams = JSONObject()
        val allParams: HashMap<String, Any?> = TrackParseUtil.a

        // 收集CrashEntity及其父类（不含Object）中带注解的字段
        var clazz: Class<*> = CrashEntity::class.java
        do {
            for (field in clazz.declaredFields) {
                val annotation = field.getAnnotation(JsonField::class.java)
                annotation?.let {
                    // An annotation with an empty value falls back to the field's own name, e.g.
                    // an annotated field named stack with no value is stored under key "stack".
                    val key = if (annotation.value.isEmpty()) field.name else annotation.value
                    // Without this, reading a private field through get throws
                    // IllegalAccessException.
                    field.setAccessible(true)
                    val value = field.get(entity)
                    trackParams.put(key, value)
                }
            }
            // The loop ends once the superclass is Object, so Object's own fields are never
            // scanned.
            clazz = clazz.superclass as Class<*>
        } while (clazz != Any::class.java)

        api.k("\$preset_event", "\$app_crash", trackParams)

        i_2.a.a("TrackCrash", "recordException----->${entity.exception}", null)
        return true
    }
}
