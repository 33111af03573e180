package io.github.gardavel.spake2

/**
 * SPAKE2 peer role. Determines which fixed blinding point, identity bytes,
 * and message/key ordering are used in the protocol transcript.
 */
enum class Spake2Role { ALICE, BOB }
