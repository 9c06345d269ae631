/*
 * Fixed text sizes in sp, minimum target and spacing sizes in dp, and a keyboard height fraction.
 */
package ime.ui

object ElderBaseline {
    const val BODY_SP = 24f
    const val LIST_SP = 28f
    const val READBACK_SP = 32f
    const val MIN_TARGET_DP = 60
    const val MIN_SPACING_DP = 16
    const val KEYBOARD_HEIGHT_FRACTION = 0.55f
}
