/*
 * Pairs a camera with its distance in metres.
 */
package uk.co.dorlavex.cameracompanion

data class Candidate(val camera: Camera, val metres: Double)
