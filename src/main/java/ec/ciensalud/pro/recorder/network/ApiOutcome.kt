/*
 * Represents an API call's result as either a value or one of three failure kinds; failures use
 * Nothing so they fit any ApiOutcome<T>.
 */
package ec.ciensalud.pro.recorder.network

sealed class ApiOutcome<out T> {
    data class Ok<T>(val value: T) : ApiOutcome<T>()
    data class UnauthorizedRevoked(val reason: String) : ApiOutcome<Nothing>()
    data class TransientFailure(val httpStatus: Int?, val message: String) : ApiOutcome<Nothing>()
    data class Conflict(val httpStatus: Int, val errorCode: String) : ApiOutcome<Nothing>()
}
