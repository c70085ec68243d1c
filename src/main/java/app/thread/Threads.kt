/*
 * Creates a thread that runs the given block, applies only the settings passed with non-default
 * values, and starts it unless told not to.
 */
package app.thread

inline fun newThread(
    start: Boolean = true,
    daemon: Boolean = false,
    classLoader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    crossinline block: ()->Unit
): Thread {
    val thread = object : Thread() {
        override fun run() {
            block()
        }
    }
    if (daemon)
        thread.isDaemon = true
    // The default of -1, or zero, leaves the priority inherited from the creating thread.
    if (priority > 0)
        thread.priority = priority
    if (name != null)
        thread.name = name
    if (classLoader != null)
        thread.contextClassLoader = classLoader
    if (start)
        thread.start()
    return thread
}
