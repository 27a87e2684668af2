/*
 * Holds one process-wide FirebaseAnalytics instance and forwards events to it by name and bundle.
 */
package cz.alvidor.fit.lagodali.xstitch.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.jvm.JvmStatic

object FirebaseTracker {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    @JvmStatic
    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * Calling this before init throws UninitializedPropertyAccessException, because the lateinit
     * field is still unset.
     */
    @JvmStatic
    fun log(event: FirebaseEvent) {
        firebaseAnalytics.logEvent(event.name, event.createBundle())
    }
}
