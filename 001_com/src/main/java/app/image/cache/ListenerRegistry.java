/*
 * Holds a copy-on-write listener list, which stays null until assigned.
 */
package app.image.cache;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry {
    public CopyOnWriteArrayList listeners;
}
