package com.oplus.rensalia.download.core

/**
 * Request commands a client sends to the download service, by name in
 * "ai::download::key::request_command".
 */
enum class Command {
    DOWNLOAD,
    CANCEL,
    QUERY
}
