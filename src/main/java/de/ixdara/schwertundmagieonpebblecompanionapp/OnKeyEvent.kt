/*
 * Function type matching C64KeyboardView's onKeyEvent callback: key, pressed.
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

typealias OnKeyEvent = (C64Key, Boolean) -> Unit
