package app.reader

import app.scheduler.Scheduler

// Scheduler for local operations processing and interactions with readersManager.
object ReadersManagerCacheInit : Function0<Scheduler> by { Scheduler.create("readers-manager") }
