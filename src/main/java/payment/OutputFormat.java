package payment;

/** The format of the tickets a reprint asks for. */
public enum OutputFormat {
    TEXT
}
