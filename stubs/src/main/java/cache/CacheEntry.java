/*
 * Stand-in for the vendor image library's cache record cache.CacheEntry, which no registry serves:
 * the value type of an image memory cache; nothing reads its members.
 */
package cache;

public class CacheEntry {
}
