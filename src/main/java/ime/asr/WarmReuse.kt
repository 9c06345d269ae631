package ime.asr

/**
 * A stream may be configured only on the very socket that was opened for it,
 * so a socket opened earlier for something else is never configured again.
 */
object WarmReuse {
    /**
     * Identity, not equality: only that same socket object qualifies, and null never does.
     */
    fun mayConfigureNow(socket: Any?, openedSocket: Any?): Boolean =
        socket != null && openedSocket === socket
}
