package app.statemachine

/** Hands out the ids of the frames that the V1 machine (ActionProcessor) sends to the reader. */
interface EffectHandler {
    /** A fresh id for the next frame. */
    fun nextId(): Int

    /** The id the next frame would get, without drawing it. */
    fun getCommandCounter(): Int
}
