/*
 * Pairs the validated cameras with the file's date string.
 */
package uk.co.dorlavex.cameracompanion

data class CameraDataset(val cameras: List<Camera>, val date: String)
