package app.reader

import app.scheduler.Scheduler

// Scheduler shared by all reader transport requests.
object ReadersTransportCacheInit : Function0<Scheduler> by { Scheduler.create("readers-transport") }
