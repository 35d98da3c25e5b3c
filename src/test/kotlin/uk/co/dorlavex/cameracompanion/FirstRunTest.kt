package uk.co.dorlavex.cameracompanion

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
    }
}
