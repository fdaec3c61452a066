// Stand-in for the kpermissions library (com.fondesa.kpermissions), written from its callers in this project.
package com.fondesa.kpermissions

/**
 * The outcome of one requested permission. A denial carries whether the platform suggests showing
 * a rationale; a denial without one, after a request, means the user chose not to be asked again.
 */
sealed class PermissionStatus {
    abstract val permission: String

    data class Granted(override val permission: String) : PermissionStatus()

    data class Denied(override val permission: String, val shouldShowRationale: Boolean) : PermissionStatus() {
        val isPermanent: Boolean get() = !shouldShowRationale
    }
}

/** True when every status is a grant; an empty list counts as all granted. */
fun List<PermissionStatus>.allGranted(): Boolean = all { it is PermissionStatus.Granted }

/** True when any permission was denied, whatever the kind of denial. */
fun List<PermissionStatus>.anyDenied(): Boolean = any { it is PermissionStatus.Denied }

/** True when any denial came with "don't ask again" (no rationale suggested). */
fun List<PermissionStatus>.anyPermanentlyDenied(): Boolean =
        any { it is PermissionStatus.Denied && it.isPermanent }

/** True when the platform suggests explaining any denied permission before asking again. */
fun List<PermissionStatus>.anyShouldShowRationale(): Boolean =
        any { it is PermissionStatus.Denied && it.shouldShowRationale }
