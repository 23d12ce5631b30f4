package listeners

/** The geofence failure log: CaseDispatcher.onFailure. */
typealias FailureHandler = app.dispatch.CaseDispatcher
