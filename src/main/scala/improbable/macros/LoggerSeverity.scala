/*
 * Defines five log severity levels as a Scala Enumeration.
 */
package improbable.macros

object LoggerSeverity extends Enumeration {
  type LogSeverity = Value
  /**
   * Ids follow declaration order, so TRACE (0) compares below ERROR (4).
   */
  val TRACE, DEBUG, INFO, WARN, ERROR = Value
}
