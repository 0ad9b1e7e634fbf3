/*
 * Adds throttled logging to slf4j loggers, so that a message from one call site is logged only on
 * that site's first call and then once every count calls. The public methods are macros whose
 * implementations live in LoggerExtensionsMacros. logEveryInternal does the work at run time,
 * keyed by a call-site id. It keeps one counter per id in a single map shared by every logger and
 * thread.
 */
package improbable

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import org.slf4j.Logger
import org.slf4j.event.Level

import improbable.macros.LoggerSeverity.LogSeverity

package object macros {
  // Imported in here, where this object's own name does not hide it.
  import scala.language.experimental.macros

  // One count per call site id, shared by all loggers and threads.
  private val callCounts = new ConcurrentHashMap[Int, AtomicInteger]

  /** Logs a message only on calls 1, count+1, 2*count+1, ... from each call site. */
  implicit class LoggerExtensions(val logger: Logger) extends AnyVal {
    def errorEvery(count: Int, message: String): Unit = macro LoggerExtensionsMacros.logError
    def warnEvery(count: Int, message: String): Unit = macro LoggerExtensionsMacros.logWarn
    def infoEvery(count: Int, message: String): Unit = macro LoggerExtensionsMacros.logInfo
    def debugEvery(count: Int, message: String): Unit = macro LoggerExtensionsMacros.logDebug
    def traceEvery(count: Int, message: String): Unit = macro LoggerExtensionsMacros.logTrace

    def errorEvery(count: Int, message: String, cause: Throwable): Unit =
      macro LoggerExtensionsMacros.logErrorCause
    def warnEvery(count: Int, message: String, cause: Throwable): Unit =
      macro LoggerExtensionsMacros.logWarnCause
    def infoEvery(count: Int, message: String, cause: Throwable): Unit =
      macro LoggerExtensionsMacros.logInfoCause
    def debugEvery(count: Int, message: String, cause: Throwable): Unit =
      macro LoggerExtensionsMacros.logDebugCause
    def traceEvery(count: Int, message: String, cause: Throwable): Unit =
      macro LoggerExtensionsMacros.logTraceCause

    /**
     * The severity is chosen at run time here, unlike the fixed-level methods above.
     */
    def logEvery(count: Int, severity: LogSeverity, message: String): Unit =
      macro LoggerExtensionsMacros.log
    def logEvery(count: Int, severity: LogSeverity, message: String, cause: Throwable): Unit =
      macro LoggerExtensionsMacros.logCause

    /**
     * Passes a null cause, and the tests show no throwable is then attached to the event.
     */
    def logEveryInternal(count: Int, severity: LogSeverity, message: String, callSiteId: Int): Unit =
      logEveryInternal(count, severity, message, callSiteId, null)

    def logEveryInternal(count: Int, severity: LogSeverity, message: String, callSiteId: Int,
                         cause: Throwable): Unit = {
      // computeIfAbsent makes one counter per id atomically, so threads that reach a new site
      // together share a single count.
      val calls = callCounts.computeIfAbsent(callSiteId, _ => new AtomicInteger)
      // The count starts at 0, so with count 3 the values 0, 3 and 6 pass, which are the 1st, 4th
      // and 7th calls. A count of 0 throws ArithmeticException.
      if (calls.getAndIncrement() % count == 0) {
        // The severities bear slf4j's level names.
        logger.atLevel(Level.valueOf(severity.toString)).setCause(cause).log(message)
      }
    }
  }
}
