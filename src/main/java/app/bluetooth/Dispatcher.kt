package app.bluetooth

import java.io.Closeable

/**
 * A reader's link as the scanner hands it to the reader state machines.
 */
interface Dispatcher

/**
 * A connection attempt opened through the scanner (Scanner.connect); closing it ends the attempt.
 */
interface ScanOperation : Closeable
