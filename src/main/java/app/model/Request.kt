/*
 * Request variants: seven payload-free singletons plus Data, the only one carrying a
 * QrcSessionInfo.
 */
package app.model

import app.connection.QrcSessionInfo

sealed class Request {
    object Init : Request()
    object Cancel : Request()
    object Ready : Request()
    object Pending : Request()
    object Timeout : Request()
    object Retry : Request()
    object Empty : Request()
    class Data(val payload: QrcSessionInfo) : Request()
}
