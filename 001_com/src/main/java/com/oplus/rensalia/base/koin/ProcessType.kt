package com.oplus.rensalia.base.koin

/**
 * Value an IKoinModule returns from getProcessType.
 */
enum class ProcessType {
  /** Running process type, only for the main process */
  MAIN,

  /** Running process type, only for the other process */
  CHILD,

  /** Running process type, applicable to all processes */
  ALL,
}
