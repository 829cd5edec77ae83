/*
 * Single-method sink for request log records; a fun interface, so callers can pass a lambda.
 */
package org.amnezia.awg.backend.session

fun interface SafeRequestLogger {
    fun log(event: SafeRequestLog)
}
