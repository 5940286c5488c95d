package com.telnotec.agnative

/*
 * Diagnostics: events the app owns (notes at the moments that matter), and
 * an uncaught-crash hook — a freeze is often a thread that died, and a dead
 * thread says exactly where in its last line.
 *
 * Everything goes to BenchLog as one event line; failures to log are ignored.
 */
object Diag {
    @Volatile var log: BenchLog? = null

    fun event(kind: String, detail: String) {
        try { log?.event(kind, detail) } catch (_: Exception) {}
    }

    // Chain in front of the previous handler so its crash handling still
    // runs — we only add our line first.
    fun install() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // Our frames among the first few — the whole stack is mostly
                // library noise, the pointer into our code is what's wanted.
                val ours = e.stackTrace
                    .filter { it.className.startsWith("com.telnotec") }
                    .take(8)
                    .joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
                event("crash", "${e.javaClass.simpleName} on ${t.name}: $ours" +
                    (e.cause?.let { " | cause ${it.javaClass.simpleName}" } ?: ""))
            } catch (_: Exception) {}
            prev?.uncaughtException(t, e)
        }
    }
}
