/*
 * Annotation holding column names, kept in binary output but invisible to runtime reflection.
 */
package app.dbschema

/**
 * An empty target list lets it appear only as an annotation argument, such as TableEntity's
 * indices.
 */
@Retention(AnnotationRetention.BINARY)
@Target
annotation class IndexColumns(val value: Array<String>)
