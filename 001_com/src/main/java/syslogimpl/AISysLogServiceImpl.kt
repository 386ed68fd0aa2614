package syslogimpl

import syslog.AISysLogService

/**
 * The one system log service instance; the AISysLog module hands it out as it stands.
 */
object AISysLogServiceImpl : AISysLogService
