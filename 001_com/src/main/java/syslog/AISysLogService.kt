package syslog

/**
 * The system log service that the AISysLog module registers.
 */
interface AISysLogService
