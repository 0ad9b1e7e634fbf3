package improbable.example

import improbable.macros._
import org.slf4j.LoggerFactory

/** Logs every fourth of ten calls from one site, then an error with its cause. */
object LoggerExtensionsExample {
  private val logger = LoggerFactory.getLogger(getClass)

  def main(args: Array[String]): Unit = {
    for (call <- 1 to 10) logger.infoEvery(4, s"call $call")
    logger.logEvery(1, LoggerSeverity.ERROR, "giving up", new IllegalStateException("cause"))
  }
}
