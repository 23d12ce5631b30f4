package scheduling

typealias Scheduler = androidx.work.impl.Scheduler
typealias Schedulers = androidx.work.impl.Schedulers
