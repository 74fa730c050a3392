/*
 * Defines three press kinds, distinguishing a plain click, a right click and a hold.
 */
package ca.ls3.softphone.desktop

enum class Press { Click, RightClick, Hold }
