package ca.ls3.softphone.ui

// The app's top-level tabs.
internal enum class Tab { Keypad, Recents, Chats, Calendar, Meet, Files, Tasks, Network, Settings }
