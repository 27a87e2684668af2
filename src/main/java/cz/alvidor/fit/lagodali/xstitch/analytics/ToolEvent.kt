/*
 * Reports use of an editing tool as an analytics event named "Tool", together with where it was
 * used, the pattern's width and height and its count of complete stitches. Callers that hold an
 * integer tool id convert it with Tool.from before building the event.
 */
package cz.alvidor.fit.lagodali.xstitch.analytics

import android.os.Bundle
import androidx.core.os.bundleOf
import cz.alvidor.fit.lagodali.xstitch.controllers.Tools
import kotlin.jvm.JvmStatic

class ToolEvent(
    private val origin: Origin,
    private val tool: Tool,
    private val patternWidth: Int,
    private val patternHeight: Int,
    private val completeStitches: Int
) : FirebaseEvent(TAG) {

    /**
     * The three counts go in as Int values and the origin and tool go in as their text labels,
     * each under its own key.
     */
    override fun createBundle(): Bundle {
        return bundleOf(
            KEY_ORIGIN to origin.label,
            KEY_TOOL to tool.label,
            KEY_PATTERN_WIDTH to patternWidth,
            KEY_PATTERN_HEIGHT to patternHeight,
            KEY_COMPLETE_STITCHES to completeStitches
        )
    }

    /**
     * Only these two origins can be reported, and the label is the value that appears in
     * analytics.
     */
    enum class Origin(val label: String) {
        EMBROIDERY("Embroidery"), NEW_PATTERN("New pattern")
    }

    enum class Tool(val label: String) {
        CROSS_BUTTON("Cross button"),
        EYEDROPPER("Eyedropper"),
        CHANGE_CROSS("Change cross"),
        CHANGE_CROSSES("Change crosses");

        companion object {
            @JvmStatic
            fun from(tool: Int): Tool {
                // Maps the integer constants of Tools one to one. Any other value throws
                // IllegalStateException rather than falling back to a default tool.
                return when (tool) {
                    Tools.CROSS_BUTTON -> CROSS_BUTTON
                    Tools.EYEDROPPER -> EYEDROPPER
                    Tools.CHANGE_CROSS -> CHANGE_CROSS
                    Tools.CHANGE_CROSSES -> CHANGE_CROSSES
                    else -> throw IllegalStateException("Unsupported tool: $tool")
                }
            }
        }
    }

    companion object {
        private const val TAG = "Tool"
        private const val KEY_ORIGIN = "origin"
        private const val KEY_TOOL = "tool"
        private const val KEY_PATTERN_WIDTH = "patternWidth"
        private const val KEY_PATTERN_HEIGHT = "patternHeight"
        private const val KEY_COMPLETE_STITCHES = "completeStitches"
    }
}
