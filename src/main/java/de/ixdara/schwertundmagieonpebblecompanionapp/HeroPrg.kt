/*
 * One hero from a disk image: name, stats offset, stat values.
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

internal class HeroPrg(val name: String, val sectorOff: Int, val values: IntArray)
