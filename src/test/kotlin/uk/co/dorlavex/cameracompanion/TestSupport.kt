package uk.co.dorlavex.cameracompanion

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

/** Waits, up to 10 s, for a text; first opens a tab by its name when given. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, tab: String? = null) {
    tab?.let { waitUntil(10_000) { onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }; onNodeWithText(it).performClick() }
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}
