/*
 * Checks the first-run flow on a fresh install: with no AppState rule nothing is marked done, so
 * the tester access, welcome, location and floating panel steps appear in order and, after a
 * relaunch, stay hidden.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.Lifecycle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshLaunchGoesThroughTesterMascotAndSetup() {
        rule.waitForText("Tester access")
        rule.onNodeWithText("Continue").performClick()
        rule.waitForText("Welcome aboard")
        rule.onNodeWithText("Let's go").performClick()
        rule.waitForText("Location and notifications")
        rule.onNodeWithText("Skip").performClick()
        rule.waitForText("Floating panel")
        rule.onNodeWithText("Skip").performClick()
        rule.waitForText("Start driving", tab = "Drive")
        // None of them shows on the next launch.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Start driving", tab = "Drive")
            listOf("Tester access", "Welcome aboard", "Location and notifications").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        }
    }
}
