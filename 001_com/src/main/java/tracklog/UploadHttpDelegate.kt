/*
 * Empty class body; it adds nothing beyond what IHttpDelegate provides.
 */
package tracklog

import com.oplus.log.uploader.IHttpDelegate

class UploadHttpDelegate : IHttpDelegate
