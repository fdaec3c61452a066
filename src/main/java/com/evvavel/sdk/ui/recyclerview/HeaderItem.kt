/*
 * Common sealed base type for the header rows the adapter can show.
 */
package com.evvavel.sdk.ui.recyclerview

internal sealed class HeaderItem
