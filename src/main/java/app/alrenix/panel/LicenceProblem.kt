/*
 * Two licence failure kinds: NETWORK and REFUSED.
 */
package app.alrenix.panel

enum class LicenceProblem { NETWORK, REFUSED }
