package ca.ls3.softphone.ui

/**
 * Private to this file; declaration order fixes each ordinal and entries order.
 */
private enum class Filter { Everyone, Mine, Overdue }
