// Stand-in for the checked-exception annotation of the nx compiler plug-in: a plain marker.
package coop.plausible.nx

class UncheckedExceptions extends scala.annotation.StaticAnnotation
