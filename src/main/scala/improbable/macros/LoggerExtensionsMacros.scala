/*
 * Compile-time macro implementations that rewrite each logging call into a direct call to
 * `logger.logEveryInternal`. They pass along the count, severity, message and optional cause
 * trees, plus an integer literal that identifies the call site. Every public entry point funnels
 * into `logImpl`, which picks the argument list based on whether a cause tree was given.
 */
package improbable.macros

import scala.reflect.macros.whitebox.Context

/**
  * Contains the macro implementations for the logging methods.
  */
object LoggerExtensionsMacros {

  /**
   * Each fixed-severity variant reifies its `LoggerSeverity` constant into a tree. It passes a
   * Scala `null` cause so that `logImpl` emits the call without a cause argument.
   */
  def logError(c: Context)(count: c.Tree, message: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.ERROR).tree, message, cause = null)
  }
  def logWarn(c: Context)(count: c.Tree, message: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.WARN).tree, message, cause = null)
  }
  def logInfo(c: Context)(count: c.Tree, message: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.INFO).tree, message, cause = null)
  }
  def logDebug(c: Context)(count: c.Tree, message: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.DEBUG).tree, message, cause = null)
  }
  def logTrace(c: Context)(count: c.Tree, message: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.TRACE).tree, message, cause = null)
  }

  /**
   * Variants with a cause forward the caller's cause expression unchanged, which selects the
   * five-argument call.
   */
  def logErrorCause(c: Context)(count: c.Tree, message: c.Tree, cause: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.ERROR).tree, message, cause)
  }
  def logWarnCause(c: Context)(count: c.Tree, message: c.Tree, cause: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.WARN).tree, message, cause)
  }
  def logInfoCause(c: Context)(count: c.Tree, message: c.Tree, cause: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.INFO).tree, message, cause)
  }
  def logDebugCause(c: Context)(count: c.Tree, message: c.Tree, cause: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.DEBUG).tree, message, cause)
  }
  def logTraceCause(c: Context)(count: c.Tree, message: c.Tree, cause: c.Tree): c.Tree = {
    import c.universe._
    logImpl(c)(count, reify(LoggerSeverity.TRACE).tree, message, cause)
  }

  /**
   * Here the severity is whatever expression the caller wrote, spliced as-is instead of a fixed
   * constant.
   */
  def log(c: Context)(count: c.Tree, severity: c.Tree, message: c.Tree): c.Tree =
    logImpl(c)(count, severity, message, cause = null)

  def logCause(c: Context)(count: c.Tree,
                           severity: c.Tree,
                           message: c.Tree,
                           cause: c.Tree): c.Tree = logImpl(c)(count, severity, message, cause)

  private def logImpl(c: Context)
                     (count: c.Tree,
                      severity: c.Tree,
                      message: c.Tree,
                      cause: c.Tree): c.Tree = {
    import c.universe._

    // `null` is a compile-time marker for "no cause", not a runtime value. The unqualified
    // `logger` binds to whatever is in scope where the macro expands.
    if (cause == null) {
      q"logger.logEveryInternal($count, $severity, $message, ${getCallSiteId(c)})"
    } else {
      q"logger.logEveryInternal($count, $severity, $message, ${getCallSiteId(c)}, $cause)"
    }
  }

  // Identifies the call site by hashing its source file and line.
  private def getCallSiteId(c: Context): c.Expr[Int] = {
    import c.universe._
    val line = c.enclosingPosition.line
    val path = c.enclosingPosition.source.file.file.toURI
    // The id is the `String.hashCode` of, say, "file:/a/B.scala::42", baked in as a constant.
    // Calls on the same line share one id.
    c.Expr[Int](Literal(Constant(s"$path::$line".hashCode)))
  }
}
