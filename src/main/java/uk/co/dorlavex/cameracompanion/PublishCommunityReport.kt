/*
 * Creates a report at the fix's position on the IO dispatcher, then shows it first in the list and
 * on the map, and clears the note.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun publishCommunityReport(client: CommunityClient, fix: Fix, category: MutableState<CommunityCategory>, note: MutableState<String>, reports: MutableState<List<CommunityReport>>, message: MutableState<String>) {
    val created = withContext(Dispatchers.IO) { client.createReport(category.value, fix.latitude, fix.longitude, note.value) }
    // Filtering by id keeps the new report listed once, at the top.
    reports.value = listOf(created) + reports.value.filterNot { it.id == created.id }
    CommunityMapReports.upsert(created)
    note.value = ""
    message.value = "Report published for nearby drivers"
}
