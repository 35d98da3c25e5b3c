package uk.co.dorlavex.cameracompanion

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CommunityServer

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppState()).around(rule)
    private val server = CommunityServer()

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun createAccount() {
        feedLocation(51.5070, -0.1280)
        rule.waitForText("Create account", tab = "Reports")
        rule.click("Create account")
        type("Display name", "Ada")
        type("Email", "ada@example.com")
        type("Password", "correct horse battery")
        rule.onAllNodesWithText("Create account")[1].performScrollTo().performClick()
        rule.waitForText("Check your email for a verification code.")
    }

    @Test fun aVerifiedAccountReportsAndConfirmsNearby() {
        createAccount()
        // Leaving the tab before the code is entered keeps the way to verify.
        rule.waitForText("Start driving", tab = "Drive")
        rule.waitForText("Verification code", tab = "Reports")
        type("Verification code", server.log.last().substringAfterLast(": "))
        rule.click("Verify email")
        rule.waitForText("Email verified. You can now send and confirm reports.")
        rule.onNodeWithText("Submit report").assertIsEnabled()
        rule.click("Add profile photo")
        rule.pickFile(File("src/main/res/drawable/mascot_traffic_pig.png"))
        rule.waitForText("Profile photo added.")
        rule.waitForText("Change photo")
        type("Optional note", "Van in the lay-by")
        rule.click("Submit report")
        rule.waitForText("Report submitted.")
        rule.waitForText("Van in the lay-by")
        assertEquals(listOf("Van in the lay-by"), CommunityMapReports.reports.value.map { it.note })
        rule.click("Still there")
        rule.waitForText("1 confirmations · active")
        rule.click("Refresh")
        rule.waitForText("1 useful confirmations")
        rule.click("Sign out")
        rule.waitForText("Welcome back")
    }

    @Test fun theServiceExplainsARefusedSignIn() {
        createAccount()
        rule.click("Sign out")
        rule.click("Sign in")
        rule.waitForText("Welcome back")
        type("Password", "wrong password")
        rule.onAllNodesWithText("Sign in")[1].performScrollTo().performClick()
        rule.waitForText("Email or password is not correct.")
        rule.click("Forgot password")
        rule.waitForText("If that address has an account, a reset link is on its way.")
        assertEquals("password reset notice for ada@example.com", server.log.last())
    }
}
