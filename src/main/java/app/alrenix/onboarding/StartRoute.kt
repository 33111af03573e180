/*
 * Picks the start screen from an onboarding status snapshot by testing conditions in order, where
 * the first match wins, and separately decides whether the what's-new card appears.
 */
package app.alrenix.onboarding

import app.alrenix.ui.navigation.AppScreen

/**
 * Decides which screen to show on app start, from the user's current onboarding state.
 *
 * Ordered gates (each unlocks the next):
 * disclaimer -> permissions -> wizard -> home.
 */
object StartRoute {
    /**
     * The connection-from-Home case sits before the permissions check, so a user who left Home
     * only to add a connection returns there even when `isComplete()` would otherwise send them to
     * Permissions.
     */
    fun screenFor(status: OnboardingStatus.Status): AppScreen = when {
        // Not yet accepted the disclaimer -> show it first.
        !status.disclaimerAccepted -> AppScreen.Disclaimer
        // Came from Home to finish only the connection: bring them straight back.
        status.connectionFromHome && status.wizardCompleted && status.isCompleteApartFromConnection() ->
            AppScreen.Home
        // Needs the system permissions.
        !status.isComplete() -> AppScreen.Permissions
        // Needs the wizard.
        !status.wizardCompleted -> AppScreen.Wizard
        // Everything is in place and the wizard is done — straight to Home.
        else -> AppScreen.Home
    }

    /**
     * Whether to surface the one-time "what's new" recorder card. Shown only to a user who
     * has accepted the disclaimer and has not seen it.
     */
    fun showWhatsNew(disclaimerAccepted: Boolean, whatsNewSeen: Boolean): Boolean =
        disclaimerAccepted && !whatsNewSeen
}
