/*
 * Weight value and unit, both kept as strings, empty by default.
 */
package com.evvavel.devices

class HS4Weight {
    var value: String = ""
    var units: String = ""
}
