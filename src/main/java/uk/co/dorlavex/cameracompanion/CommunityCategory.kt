/*
 * Lists community report categories, each with a wire identifier, a display label and a
 * description.
 */
package uk.co.dorlavex.cameracompanion

/**
 * Declaration order sets each entry's ordinal and the order of entries.
 */
enum class CommunityCategory(val wire: String, val label: String, val description: String) {
    MOBILE_CAMERA("mobile_camera", "Mobile camera", "A temporary mobile speed-camera location"),
    POLICE("police", "Police presence", "Police seen; this does not imply speed enforcement"),
    HAZARD("hazard", "Road hazard", "An obstruction or dangerous road condition"),
    COLLISION("collision", "Collision", "A recent collision affecting the road"),
    CLOSURE("closure", "Road closure", "A road that is currently closed");
}
