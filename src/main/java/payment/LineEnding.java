package payment;

/** The line ending of the tickets a reprint asks for. */
public enum LineEnding {
    LF
}
