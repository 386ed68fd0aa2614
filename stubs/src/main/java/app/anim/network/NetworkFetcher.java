/*
 * Stand-in for the vendor animation library's network fetcher type app.anim.network.NetworkFetcher,
 * which no registry serves: the type of a fetcher that loads an animation from a URL; the
 * fetchers declare their own fetch method.
 */
package app.anim.network;

public interface NetworkFetcher {
}
