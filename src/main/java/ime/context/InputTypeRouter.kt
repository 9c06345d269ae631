package ime.context

/**
 * Routes a field to the surface the IME shows for it, decided from the
 * EditorInfo input type alone.
 *
 * Password fields are routed to [Surface.PASSWORD]; number, phone and
 * date/time classes to [Surface.NUMBER_PAD]; everything else to
 * [Surface.VOICE].
 */
public object InputTypeRouter {

    public enum class Surface {
        /** Plain text: dictate. Default. */
        VOICE,

        /** Numeric, phone or date/time field. */
        NUMBER_PAD,

        /** Password field: the microphone must not appear. */
        PASSWORD,
    }

    // TYPE_CLASS_* (lowest 4 bits of EditorInfo.inputType).
    public const val TYPE_CLASS_TEXT: Int = 0x00000001
    public const val TYPE_CLASS_NUMBER: Int = 0x00000002
    public const val TYPE_CLASS_PHONE: Int = 0x00000003
    public const val TYPE_CLASS_DATETIME: Int = 0x00000004

    public const val TYPE_MASK_CLASS: Int = 0x0000000F
    public const val TYPE_MASK_VARIATION: Int = 0x00000FF0

    // Variations that mark a password field.
    public const val TYPE_TEXT_VARIATION_PASSWORD: Int = 0x00000080
    public const val TYPE_TEXT_VARIATION_VISIBLE_PASSWORD: Int = 0x00000090
    public const val TYPE_TEXT_VARIATION_WEB_PASSWORD: Int = 0x000000E0
    public const val TYPE_NUMBER_VARIATION_PASSWORD: Int = 0x00000010

    /** The surface to show for a field of @param inputType. */
    public fun route(inputType: Int): Surface {
        val cls = inputType and TYPE_MASK_CLASS
        // Example: inputType 0x91 splits into class 0x1 and variation 0x90, a visible password
        // text field.
        val variation = inputType and TYPE_MASK_VARIATION
        // Password is decided before the class split, so a numeric password field gets PASSWORD
        // rather than NUMBER_PAD.
        if (isPassword(cls, variation)) return Surface.PASSWORD
        return if (cls == TYPE_CLASS_NUMBER || cls == TYPE_CLASS_PHONE || cls == TYPE_CLASS_DATETIME) {
            Surface.NUMBER_PAD
        } else {
            // Class 0, text and any unknown class are all dictated.
            Surface.VOICE
        }
    }

    /**
     * Whether the microphone is permitted to appear: anywhere but a
     * password field.
     */
    public fun micAllowed(inputType: Int): Boolean =
        route(inputType) != Surface.PASSWORD

    public fun isPassword(cls: Int, variation: Int): Boolean = when (cls) {
        // Exact equality, because variations are enumerated values. A bit test for 0x80 would also
        // accept other values that set that bit.
        TYPE_CLASS_TEXT -> variation == TYPE_TEXT_VARIATION_PASSWORD ||
            variation == TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
            variation == TYPE_TEXT_VARIATION_WEB_PASSWORD
        // The value 0x10 means something else under the text class, which is why the class is
        // matched before the variation.
        TYPE_CLASS_NUMBER -> variation == TYPE_NUMBER_VARIATION_PASSWORD
        else -> false
    }
}
