/*
 * Reports a step of PDF generation, saving or sharing as an analytics event named "PDF", with the
 * step's label as its only parameter.
 */
package cz.alvidor.fit.lagodali.xstitch.analytics

import android.os.Bundle
import androidx.core.os.bundleOf

class PDFEvent(
    private val action: Action
) : FirebaseEvent(TAG) {

    /**
     * Uses the same action key as drawer events, so both share one parameter name.
     */
    override fun createBundle(): Bundle {
        return bundleOf(
            KEY_ACTION to action.label
        )
    }

    enum class Action(val label: String) {
        GENERATE_START("Generate start"),
        GENERATE_CANCEL("Generate cancel"),
        SAVE_START("Save start"),
        SAVE_CANCEL("Save cancel"),
        SHARE("Share"),
        READY("Ready")
    }

    companion object {
        private const val TAG = "PDF"
    }
}
