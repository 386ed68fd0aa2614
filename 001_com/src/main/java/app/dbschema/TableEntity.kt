/*
 * Marks a class or file with a table name, added version and indices.
 */
package app.dbschema

@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
annotation class TableEntity(val tableName: String = "", val addedVersion: Int = 1, val indices: Array<IndexColumns> = [])
