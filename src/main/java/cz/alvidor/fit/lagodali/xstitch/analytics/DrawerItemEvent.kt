/*
 * Describes a drawer choice as an analytics event named "Drawer", whose bundle carries one string
 * under the shared action key.
 */
package cz.alvidor.fit.lagodali.xstitch.analytics

import android.os.Bundle
import androidx.core.os.bundleOf

class DrawerItemEvent(
    private val action: Action
) : FirebaseEvent(TAG) {

    override fun createBundle(): Bundle {
        return bundleOf(
            KEY_ACTION to action.label
        )
    }

    /**
     * The label text, not the enum constant name, is the value that gets logged.
     */
    enum class Action(val label: String) {
        EMBROIDERY("Embroidery"),
        NEW_PATTERN("New pattern"),
        OPEN_PATTERN("Open pattern"),
        THREAD_GALLERY("Thread gallery"),
        GUIDE("Guide")
    }

    companion object {
        private const val TAG = "Drawer"
    }
}
