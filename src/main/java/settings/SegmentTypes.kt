/*
 * Lists two segment kinds, each paired with a display hint string.
 */
package settings

enum class SegmentTypes(val hint: String) {
    STATIC("고정형"),
    DYNAMIC("다이나믹")
}
