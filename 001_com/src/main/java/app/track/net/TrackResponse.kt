/*
 * Holds the result of a track request, overriding data-class equality so the byte body is compared
 * and hashed by content rather than by array reference.
 */
package app.track.net

/**
 * Response of a track request.
 */
data class TrackResponse(
    val code: Int,
    val message: String,
    val header: Map<String, String>,
    val body: ByteArray,
    val contentLength: Long,
    val configs: Map<String, Any>
){
    /**
     * Success means exactly 200; other 2xx codes such as 204 count as failure.
     */
    fun isSuccess(): Boolean{
        return this.code == 200
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class check means a subclass instance never equals a TrackResponse.
        if (javaClass != other?.javaClass) return false

        other as TrackResponse

        if (code != other.code) return false
        if (message != other.message) return false
        if (header != other.header) return false
        // compare the body by content, not by reference
        if (!body.contentEquals(other.body)) return false
        if (contentLength != other.contentLength) return false
        if (configs != other.configs) return false

        return true
    }

    /**
     * Combines the same six fields as equals with factor 31; using contentHashCode keeps equal
     * responses hashing alike.
     */
    override fun hashCode(): Int {
        var result = code
        result = 31 * result + message.hashCode()
        result = 31 * result + header.hashCode()
        result = 31 * result + body.contentHashCode()
        result = 31 * result + contentLength.hashCode()
        result = 31 * result + configs.hashCode()
        return result
    }
}
