/*
 * Final class with no members, so it holds no download constants yet.
 */
package com.oplus.rensalia.download.core;

public final class DownloadConsts {
}
