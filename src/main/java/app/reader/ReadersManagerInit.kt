package app.reader

import app.platform.Logger2

// Creates the "ReadersManager" logger on first use.
object ReadersManagerInit : Function0<Logger2> by { Logger2.create("ReadersManager") }
