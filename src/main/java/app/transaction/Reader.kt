package app.transaction

import card.reader.StateMachine

/**
 * The state machine of the Touch terminal's built-in reader (DatecsTouchReader).
 */
interface Reader : StateMachine
