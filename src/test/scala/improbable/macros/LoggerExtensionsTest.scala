/*
 * Checks the throttled logging methods by capturing real events in an in-memory logback appender.
 * Each captured event is reduced to a "LEVEL message cause" string and compared with the expected
 * sequence. The global counters are keyed by call site, so tests do not disturb each other's
 * counts even though the map is shared.
 */
package improbable.macros

import ch.qos.logback.classic.{Level, Logger => LogbackLogger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import improbable.macros.LoggerSeverity._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._

class LoggerExtensionsTest {
  // The expansions call a logger by this name.
  private val logger = LoggerFactory.getLogger(getClass)
  /**
   * Only works when slf4j is bound to logback; otherwise the cast throws ClassCastException.
   */
  private val logback = logger.asInstanceOf[LogbackLogger]
  private val events = new ListAppender[ILoggingEvent]
  private val cause = new Exception("c")
  // The appender must be started, or logback discards what it is given. TRACE lets every severity
  // through, and turning additivity off keeps the events away from parent appenders.
  events.start()
  logback.setLevel(Level.TRACE)
  logback.setAdditive(false)
  logback.addAppender(events)

  // "LEVEL message cause"
  private def logged = events.list.asScala.map { event =>
    // A logback event's throwable proxy is null when no cause was set, so Option adds the cause
    // text only when there is one.
    s"${event.getLevel} ${event.getMessage}" + Option(event.getThrowableProxy).fold("")(" " + _.getMessage)
  }

  @Test def fixedSeverity(): Unit = {
    // With count 3, calls 1, 4 and 7 are logged.
    for (call <- 1 to 7) logger.warnEvery(3, s"$call")
    logger.errorEvery(1, "e")
    logger.infoEvery(1, "i")
    logger.debugEvery(1, "d")
    logger.traceEvery(1, "t")
    assertEquals(Seq("WARN 1", "WARN 4", "WARN 7", "ERROR e", "INFO i", "DEBUG d", "TRACE t"), logged)
  }

  @Test def fixedSeverityWithCause(): Unit = {
    // With count 2, calls 1 and 3 are logged.
    for (call <- 1 to 3) logger.errorEvery(2, s"$call", cause)
    logger.warnEvery(1, "w", cause)
    logger.infoEvery(1, "i", cause)
    logger.debugEvery(1, "d", cause)
    logger.traceEvery(1, "t", cause)
    assertEquals(Seq("ERROR 1 c", "ERROR 3 c", "WARN w c", "INFO i c", "DEBUG d c", "TRACE t c"), logged)
  }

  @Test def callerGivenSeverity(): Unit = {
    // The expected output relies on values running from TRACE to ERROR.
    for (severity <- LoggerSeverity.values) logger.logEvery(1, severity, "m")
    for (call <- 1 to 3) logger.logEvery(2, WARN, s"$call", cause)
    assertEquals(Seq("TRACE m", "DEBUG m", "INFO m", "WARN m", "ERROR m", "WARN 1 c", "WARN 3 c"), logged)
  }

  /**
   * The two sites keep separate counts, so each logs its own first call even with count 2.
   */
  @Test def eachCallSiteKeepsItsOwnCount(): Unit = {
    logger.infoEvery(2, "first")
    logger.infoEvery(2, "second")
    assertEquals(Seq("INFO first", "INFO second"), logged)
  }

  @Test def severitiesCompareInDeclarationOrder(): Unit =
    assertTrue(TRACE < DEBUG && DEBUG < INFO && INFO < WARN && WARN < ERROR)
}
