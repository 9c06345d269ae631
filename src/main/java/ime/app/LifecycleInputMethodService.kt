package ime.app

import android.inputmethodservice.InputMethodService

/**
 * The base of the keyboard service. The service uses only [InputMethodService]'s own members, so
 * this adds nothing to it.
 */
abstract class LifecycleInputMethodService : InputMethodService()
