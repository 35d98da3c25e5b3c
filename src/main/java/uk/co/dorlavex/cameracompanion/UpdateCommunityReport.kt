/*
 * Confirms or denies a report on the IO dispatcher and swaps the returned copy into the list by
 * id.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun updateCommunityReport(client: CommunityClient, report: CommunityReport, present: Boolean, reports: MutableState<List<CommunityReport>>) {
    // A null result leaves the list untouched.
    val updated = withContext(Dispatchers.IO) { client.confirmReport(report.id, present) } ?: return
    reports.value = reports.value.map { if (it.id == updated.id) updated else it }
}
