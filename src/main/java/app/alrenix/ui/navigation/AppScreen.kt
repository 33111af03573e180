/*
 * Names the top-level screens that navigation resolves to, one at a time.
 */
package app.alrenix.ui.navigation

enum class AppScreen {
    Disclaimer,
    Permissions,
    Wizard,
    Home,
    Settings
}
