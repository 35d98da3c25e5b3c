/*
 * Holds one release: its version code and name, APK download link and publication text.
 */
package uk.co.dorlavex.cameracompanion

data class AppRelease(val versionCode: Int, val versionName: String, val apkUrl: String, val published: String)
