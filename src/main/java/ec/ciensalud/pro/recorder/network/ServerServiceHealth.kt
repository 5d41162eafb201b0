/*
 * Reports whether the server answered, its latency, which may be null, and a host label.
 */
package ec.ciensalud.pro.recorder.network

data class ServerServiceHealth(
    val online: Boolean,
    val latencyMs: Long?,
    val hostLabel: String,
)
