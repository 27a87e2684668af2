/*
 * Base for analytics events: each gives a name of 1 to 40 characters and its parameters.
 */
package cz.alvidor.fit.lagodali.xstitch.analytics

import android.os.Bundle
import androidx.annotation.Size

/**
 * @param name Name of the event
 */
abstract class FirebaseEvent(
    @param:Size(max = 40, min = 1) val name: String
) {
    /**
     * May return null when an event has no parameters.
     */
    abstract fun createBundle(): Bundle?

    companion object {
        const val KEY_ACTION = "action"
    }
}
