/* Stand-in for the log library's HTTP hook com.oplus.log.uploader.IHttpDelegate, which no registry serves: a marker for the delegate handed to the log builder; it declares no members the program uses. */
package com.oplus.log.uploader;

public interface IHttpDelegate {
}
