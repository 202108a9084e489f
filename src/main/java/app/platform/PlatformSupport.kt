package app.platform

/** What the running platform offers; the base drops what it cannot do. */
abstract class PlatformSupport {
    /** Without Throwable.addSuppressed the suppressed exception is dropped. */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {}
}
