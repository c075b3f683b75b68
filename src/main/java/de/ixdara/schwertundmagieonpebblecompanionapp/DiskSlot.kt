package de.ixdara.schwertundmagieonpebblecompanionapp

internal data class DiskSlot(
    val episode: Int,
    val part: Char,
    val btnId: Int,
    val label: String,
    // Disk image name derived from episode number and disk side
    val fileName: String = "SCHWUM$episode$part.D64"
)
