package ca.ls3.support

/** The user's theme preference. */
enum class ThemeChoice { System, Light, Dark }
