/*
 * Holds a copy-on-write list, so iteration sees a snapshot despite concurrent changes.
 */
package shield.auth;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CallbackRegistry {
    public CopyOnWriteArrayList callbacks;
}
