/*
 * Network control whose constructor is protected and whose request has an empty url.
 */
package com.oplus.nearx.track.internal.upload.net.control

import app.track.net.TrackRequest

internal class DefaultNetworkControl protected constructor() : BaseNetworkControl(TrackRequest(""))
