package ca.ls3.softphone.ui

/**
 * The Tasks view's filter chips; declaration order fixes each ordinal and entries order.
 */
enum class Filter { Everyone, Mine, Overdue }
