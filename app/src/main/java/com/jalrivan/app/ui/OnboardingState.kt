package com.jalrivan.app.ui

/** Onboarding state machine. Drives the appropriate screen. */
sealed class OnboardingState {
    /** Initial state. */
    object Idle : OnboardingState()

    /** The user can now claim a `@username`. */
    object ReadyForUsername : OnboardingState()

    /** Username registration is in flight. */
    object RegisteringUsername : OnboardingState()

    /** Shows the seed phrase [words] to the user. */
    data class ShowSeedPhrase(val words: List<String>) : OnboardingState()

    /** Onboarding finished. */
    object Complete : OnboardingState()

    /** Something went wrong. */
    data class Error(val message: String) : OnboardingState()
}
