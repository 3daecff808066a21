// Stand-in for the engine's variant of Apache Tez's Event, which replaces it: every Tez event is a user-code event of the engine.
package org.apache.tez.runtime.api

abstract class Event extends mr3.api.UserCodeEvent
