package handlers

/** A report handler; [kind] tells which report it handles. */
class Handler(val kind: Int)
