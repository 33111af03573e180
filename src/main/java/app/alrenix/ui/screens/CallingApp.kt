package app.alrenix.ui.screens

/** An installed app that can make calls (a messenger), by package name. */
data class CallingApp(val packageName: String)
