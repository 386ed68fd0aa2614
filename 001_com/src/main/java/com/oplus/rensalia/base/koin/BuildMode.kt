package com.oplus.rensalia.base.koin

/**
 * Build Mode
 */
enum class BuildMode {
  /** Build type, only for release */
  RELEASE,

  /** Build type, only for development */
  DEV,
}
