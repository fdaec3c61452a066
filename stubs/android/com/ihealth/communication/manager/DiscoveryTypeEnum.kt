// Stand-in for the iHealth SDK (com.ihealth.communication), written from its callers in com.evvavel.devices.
package com.ihealth.communication.manager

/** Device families discovery can look for; the simulation knows the HS4 scale only. */
enum class DiscoveryTypeEnum(val deviceType: String) {
    HS4("HS4"),
}
