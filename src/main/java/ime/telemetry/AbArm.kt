package ime.telemetry

/** The A/B arm an install belongs to. */
enum class AbArm { CLOUD, PHONE }
