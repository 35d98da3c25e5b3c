/*
 * Renders a scrollable screen where the user signs in or creates an account, verifies their email,
 * sets a profile photo, submits a report at the current position and marks nearby reports as still
 * there or gone. Network calls go through one CommunityClient kept across recompositions and run
 * on Dispatchers.IO. User actions pass through a local run gate that sets busy and turns
 * exceptions into the status message. Every place that reassigns the report list also passes it to
 * CommunityMapReports.replace. The fix's coordinates drive an automatic reload, and the account's
 * hasAvatar flag drives reloading the profile photo.
 */
package uk.co.dorlavex.cameracompanion

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CommunityScreen(fix: Fix?, driving: Boolean) {
    val context = LocalContext.current
    // The client is remembered with context as the key, so it is rebuilt only when the context
    // changes. Its signedIn and configured flags are read directly on each recomposition.
    val client = remember(context) { CommunityClient(context) }
    val scope = rememberCoroutineScope()
    // Holds the nearby list shown below; after each change the same list is handed to
    // CommunityMapReports so the map and this list agree.
    var reports by remember { mutableStateOf(emptyList<CommunityReport>()) }
    // Null shows the sign-in form; non-null shows ProfileHeader. The verified flag on this value
    // also gates publishing and confirming.
    var account by remember { mutableStateOf<CommunityAccount?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Single status line under the account area; run clears it at the start of every request.
    var message by remember { mutableStateOf<String?>(null) }
    var category by remember { mutableStateOf(CommunityCategory.MOBILE_CAMERA) }
    var note by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var verificationCode by remember { mutableStateOf("") }
    // Switches between the sign-in and sign-up forms; it also changes which client call the main
    // button makes and the input rules that enable it.
    var createAccount by remember { mutableStateOf(false) }
    // Decoded avatar; null makes ProfileHeader draw the display name's initial instead.
    var photo by remember { mutableStateOf<ImageBitmap?>(null) }

    // Runs one community request at a time; failures are shown as the message.
    fun run(block: suspend () -> Unit) {
        // busy is set synchronously before the coroutine starts, so a second tap during the same
        // request is dropped, not queued.
        if (busy) return
        busy = true
        message = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Any exception thrown in block, including the IllegalStateException raised by
                // error(...) in the callers, ends up here; a null exception message falls back to
                // this text.
                message = e.message ?: "Could not reach the community service"
            } finally {
                // Reset in finally so buttons re-enable after success and failure alike.
                busy = false
            }
        }
    }

    fun refresh() {
        // Without a fix this returns before run, so busy and message are left unchanged. Capturing
        // fix as current gives the suspended block a stable non-null value.
        val current = fix ?: return
        run {
            reports = withContext(Dispatchers.IO) {
                client.nearbyReports(latitude = current.latitude, longitude = current.longitude)
            }
            CommunityMapReports.replace(reports)
            // Only re-fetched while the client reports a session. If me() returns null, account
            // becomes null and the sign-in form returns.
            if (client.signedIn) account = withContext(Dispatchers.IO) { client.me()?.let(::toAccount) }
        }
    }

    // Keyed on the coordinates rather than the fix object, so a new fix at the same position does
    // not restart the load, while a change of position cancels the running load and starts
    // another. It bypasses run, so it neither sets busy nor is blocked by it.
    LaunchedEffect(fix?.latitude, fix?.longitude) {
        if (fix == null || !client.configured) return@LaunchedEffect
        // runCatching also catches cancellation; the filter in onFailure stops a cancelled load,
        // from new coordinates or the screen leaving, from showing a message.
        runCatching {
            reports = withContext(Dispatchers.IO) {
                client.nearbyReports(latitude = fix.latitude, longitude = fix.longitude)
            }
            CommunityMapReports.replace(reports)
            if (client.signedIn) account = withContext(Dispatchers.IO) { client.me()?.let(::toAccount) }
        }.onFailure { if (it !is CancellationException) message = it.message }
    }
    // Runs again when hasAvatar changes, including on sign-in, sign-out and the first upload. Null
    // bytes or an image that fails to decode leave photo null, so the initial is shown.
    LaunchedEffect(account?.hasAvatar) {
        photo = if (account?.hasAvatar == true) {
            withContext(Dispatchers.IO) {
                client.avatar()?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
            }
        } else {
            null
        }
    }
    // GetContent opens the system picker; a null uri means the user cancelled, and nothing
    // happens.
    val photoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) run {
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } ?: error("Unable to read the selected photo.")
            val response = withContext(Dispatchers.IO) {
                // The MIME type comes from the content resolver and falls back to image/jpeg when
                // it is unknown.
                client.uploadAvatar(bytes, context.contentResolver.getType(uri) ?: "image/jpeg")
            }
            account = toAccount(response)
            // Decoded from the local bytes so no second download is needed. If hasAvatar just
            // turned true, the effect above still fetches the avatar once more.
            photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            message = "Profile photo added."
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Community", style = MaterialTheme.typography.headlineLarge)
        Text(
            "See what drivers are reporting nearby, confirm what is still there and help keep warnings current.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // One of three states is shown: service not configured, signed out, or signed in.
        if (!client.configured) {
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    "Community reporting is not configured on this build yet.",
                    modifier = Modifier.padding(20.dp),
                )
            }
        } else if (account == null) {
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        if (createAccount) "Join the community" else "Welcome back",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "An account is only needed to publish and confirm reports. Driving and offline camera warnings stay available without one.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = !createAccount,
                            onClick = { createAccount = false },
                            label = { Text("Sign in") },
                        )
                        FilterChip(
                            selected = createAccount,
                            onClick = { createAccount = true },
                            label = { Text("Create account") },
                        )
                    }
                    if (createAccount) {
                        OutlinedTextField(
                            value = displayName,
                            onValueChange = { displayName = it.take(40) },
                            label = { Text("Display name") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.trim() },
                        label = { Text("Email") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Password") },
                        supportingText = if (createAccount) {
                            { Text("Use at least 12 characters") }
                        } else {
                            null
                        },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = {
                            run {
                                // createAccount is read when the tap happens. A null reply from
                                // either call is raised as an error and shown as the message.
                                val signedIn = withContext(Dispatchers.IO) {
                                    if (createAccount) {
                                        client.signup(email, password, displayName)
                                    } else {
                                        client.signIn(email, password)
                                    }
                                }?.let(::toAccount) ?: error("The community service returned no account.")
                                account = signedIn
                                // Chosen only from verified, so any unverified result, from either
                                // call, gets the verification prompt.
                                message = if (!signedIn.verified) {
                                    "Account created. Check your email for a verification code."
                                } else {
                                    "Signed in. You can now publish and confirm community reports."
                                }
                            }
                        },
                        enabled = !busy && email.isNotBlank() && password.isNotBlank() &&
                            (!createAccount || (displayName.length >= 2 && password.length >= 12)),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    ) {
                        Text(
                            when {
                                busy -> "Please wait…"
                                createAccount -> "Create account"
                                else -> "Sign in"
                            },
                        )
                    }
                    if (!createAccount) {
                        TextButton(
                            onClick = {
                                run {
                                    val response = withContext(Dispatchers.IO) {
                                        // The reply is read as a map. A String under "message" is
                                        // shown; otherwise the generic notice is used.
                                        client.requestPasswordReset(email)
                                    }
                                    message = response["message"] as? String
                                        ?: "If an account exists for that address, reset instructions have been sent."
                                }
                            },
                            enabled = !busy && email.isNotBlank(),
                        ) { Text("Forgot password") }
                    }
                }
            }
        } else {
            // The non-null assertion holds because this branch runs only when account is non-null
            // in this composition.
            ProfileHeader(
                account = account!!,
                avatar = photo,
                enabled = !busy,
                onPhoto = { photoLauncher.launch("image/*") },
                onSignOut = {
                    client.signOut()
                    account = null
                    photo = null
                },
            )
        }

        // Shown while the signed-in account is not verified, however it was reached.
        if (account?.verified == false) {
            OutlinedTextField(
                value = verificationCode,
                onValueChange = { verificationCode = it },
                label = { Text("Verification code") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(
                onClick = {
                    run {
                        val updated = withContext(Dispatchers.IO) {
                            client.verifyEmail(verificationCode)?.let(::toAccount)
                        }
                        // A null reply is treated as a lost session: account is cleared and the
                        // form is switched to sign-in mode.
                        if (updated == null) {
                            message = "Session expired. Sign in again, then verify the current email code."
                            createAccount = false
                            account = null
                        } else {
                            account = updated
                            // A non-null reply that is still unverified means the code was
                            // rejected.
                            message = if (updated.verified) {
                                "Email verified. You can now send and confirm reports."
                            } else {
                                "That code was not accepted yet. Open the newest verification email and try again."
                            }
                        }
                    }
                },
                enabled = !busy && verificationCode.isNotBlank(),
            ) { Text("Verify email") }
        }

        message?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        HorizontalDivider()
        Text("Report what is here now", style = MaterialTheme.typography.titleLarge)
        // While driving, the category chips, note, submit button and confirm buttons are all
        // disabled; this text only explains why.
        if (driving) {
            Text(
                "Reporting is available after you stop driving.",
                color = MaterialTheme.colorScheme.primary,
            )
        }
        if (fix == null) {
            Text(
                "Wait for a location fix before reporting.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per category entry, in declaration order; the selected one supplies the
            // description below.
            CommunityCategory.entries.forEach { item ->
                FilterChip(
                    selected = category == item,
                    onClick = { category = item },
                    enabled = !driving,
                    label = { Text(item.label) },
                )
            }
        }
        Text(
            category.description,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = note,
            onValueChange = { note = it.take(240) },
            label = { Text("Optional note") },
            supportingText = { Text("${note.length}/240") },
            enabled = !driving,
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = {
                fix?.let { current ->
                    run {
                        // The create reply is ignored; the list is fetched again afterwards, so a
                        // new or merged report appears from the server's view.
                        withContext(Dispatchers.IO) {
                            client.createReport(
                                category = category,
                                latitude = current.latitude,
                                longitude = current.longitude,
                                note = note,
                            )
                        }
                        // The note is cleared only after createReport returns. If it throws, run
                        // stops here and the typed note is kept.
                        note = ""
                        reports = withContext(Dispatchers.IO) {
                            client.nearbyReports(latitude = current.latitude, longitude = current.longitude)
                        }
                        CommunityMapReports.replace(reports)
                        message = "Report submitted. Thank you for helping other drivers."
                    }
                }
            },
            enabled = !busy && !driving && fix != null && account?.verified == true,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text("Submit report") }
        Text(
            "Reports use your current position, expire automatically and may merge with a nearby matching report. Your identity is not shown on the map.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        HorizontalDivider()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Nearby now", style = MaterialTheme.typography.titleLarge)
            TextButton(
                onClick = { refresh() },
                enabled = !busy && fix != null,
            ) { Text("Refresh") }
        }
        // With no fix the list is never loaded, so the text explains the cause instead of claiming
        // nothing is nearby.
        if (reports.isEmpty()) {
            Text(
                if (fix == null) "A location fix is needed to look nearby." else "No active community reports nearby.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        reports.forEach { report ->
            CommunityReportRow(
                report = report,
                enabled = !busy && account?.verified == true && !driving,
                onConfirm = { present ->
                    run {
                        // Returns the updated report, or null when the service no longer has it.
                        val updated = withContext(Dispatchers.IO) {
                            client.confirmReport(report.id, present)
                        }
                        // A report the service no longer returns is dropped from the list.
                        reports = reports.mapNotNull { if (it.id == report.id) updated else it }
                        CommunityMapReports.replace(reports)
                    }
                },
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shows the avatar or an initial, the display name, verification state and score, with photo and
 * sign-out buttons that share one enabled flag; the caller disables both while a request is
 * running.
 */
@Composable
private fun ProfileHeader(
    account: CommunityAccount,
    avatar: ImageBitmap?,
    enabled: Boolean,
    onPhoto: () -> Unit,
    onSignOut: () -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                if (avatar != null) {
                    Image(
                        bitmap = avatar,
                        contentDescription = "Profile photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(72.dp).clip(CircleShape),
                    )
                } else {
                    Box(
                        Modifier.size(72.dp).clip(CircleShape).background(
                            MaterialTheme.colorScheme.primaryContainer,
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            account.displayName.take(1).uppercase(Locale.ROOT),
                            style = MaterialTheme.typography.headlineLarge,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text(account.displayName, style = MaterialTheme.typography.titleLarge)
                    Text(
                        if (account.verified) "Verified contributor"
                        else "Email verification required",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        "${account.score} useful confirmations",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onPhoto, enabled = enabled) {
                    // The label follows the server's hasAvatar flag, not whether a bitmap was
                    // decoded.
                    Text(if (account.hasAvatar) "Change photo" else "Add profile photo")
                }
                TextButton(onClick = onSignOut, enabled = enabled) { Text("Sign out") }
            }
        }
    }
}

/**
 * Lays out one report with its category, age, optional note, confirmation count and status, plus
 * two buttons that call onConfirm with true for still there and false for gone.
 */
@Composable
private fun CommunityReportRow(
    report: CommunityReport,
    enabled: Boolean,
    onConfirm: (Boolean) -> Unit,
) {
    val minutesOld = runCatching {
        // Age in whole minutes from the ISO-8601 createdAt. A string Instant.parse rejects gives
        // 0, and a future timestamp is clamped to 0.
        ChronoUnit.MINUTES.between(Instant.parse(report.createdAt), Instant.now()).coerceAtLeast(0L)
    }.getOrDefault(0L)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(report.category.label, style = MaterialTheme.typography.titleMedium)
            // Integer division rounds hours down: 59 shows "59 min ago", 60 shows "1 hr ago" and
            // 150 shows "2 hr ago".
            Text(
                if (minutesOld < 60) "$minutesOld min ago" else "${minutesOld / 60} hr ago",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A blank note is not shown at all.
        if (report.note.isNotBlank()) Text(report.note)
        Text(
            "${report.confirmations} confirmations · ${report.status}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons share the caller's enabled rule, which requires a verified account, no
            // request in progress and not driving.
            TextButton(
                onClick = { onConfirm(true) },
                enabled = enabled,
            ) { Text("Still there") }
            TextButton(
                onClick = { onConfirm(false) },
                enabled = enabled,
            ) { Text("Gone") }
        }
        HorizontalDivider()
    }
}
