package ime.app

/**
 * The microphone as the keyboard sees it; [AudioCapture] is the real one, and a test can hand the
 * view another.
 */
interface Capture {
    fun hasPermission(): Boolean

    /** Records until [stop]; [onResult] gets exactly one terminal result, off the main thread. */
    fun start(
        onChunk: ((ByteArray) -> Unit)?,
        onLevel: ((Float) -> Unit)? = null,
        onResult: (AudioCapture.Result) -> Unit,
    )

    fun stop()
}
