/* Stand-in for the tracking SDK's log hook com.oplus.nearx.track.internal.utils.ILogHook, which no registry serves: per level, the host answers true for a message the SDK must not print. */
package com.oplus.nearx.track.internal.utils;

public interface ILogHook {
    boolean v(String tag, String format, Object... obj);

    boolean d(String tag, String format, Object... obj);

    boolean i(String tag, String format, Object... obj);

    boolean w(String tag, String format, Object... obj);

    boolean e(String tag, String format, Object... obj);
}
