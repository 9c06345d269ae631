package ime.app

/** Base URL and API key of the backend proxy. */
data class Proxy(val base: String, val key: String)
