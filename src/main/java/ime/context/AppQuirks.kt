package ime.context

/**
 * App-specific adaptations for apps whose fields defeat the generic
 * input-type signals.
 */
public object AppQuirks {

    /**
     * Browser packages whose reported input-type variation cannot be
     * trusted on its own.
     */
    private val VARIATION_UNRELIABLE: Set<String> = setOf(
        "org.mozilla.firefox",
        "org.mozilla.fenix",
        "org.mozilla.firefox_beta",
        "org.mozilla.fennec_fdroid",
        "org.mozilla.focus",
        "org.mozilla.klar",
        "org.ironfoxoss.ironfox",
        "org.torproject.torbrowser",
        "net.waterfox.android.release",
        "io.github.forkmaintainers.iceraven",
    )

    /** Whether @param pkg publishes a variation we cannot trust. */
    public fun variationUnreliable(pkg: String?): Boolean = pkg in VARIATION_UNRELIABLE

    /**
     * Whether the microphone may be shown for this field, with per-app
     * adaptations applied over [InputTypeRouter]. For
     * variation-unreliable packages the microphone is offered only when
     * the field reports some variation.
     */
    public fun micAllowed(inputType: Int, pkg: String?): Boolean {
        // The generic password check runs first, so no package in the list can enable the
        // microphone in a password field.
        if (!InputTypeRouter.micAllowed(inputType)) return false
        if (!variationUnreliable(pkg)) return true
        // For these packages a zero variation is not taken as plain text, so the microphone stays
        // hidden until the field reports one.
        val v = inputType and InputTypeRouter.TYPE_MASK_VARIATION
        return v != 0
    }
}
