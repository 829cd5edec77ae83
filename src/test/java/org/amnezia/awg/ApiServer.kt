/*
 * Runs a Python API server for the tests and talks to it over two channels. start launches it and
 * waits for a line containing "listening"; after that a daemon thread copies each stdout line into
 * replies. command writes one line to the process's stdin and expects the reply "ok <line>" within
 * 5 seconds, while register reaches the server over HTTP. startSettings launches a second process
 * the same way, without a reply reader; shutdown hooks destroy both.
 */
package org.amnezia.awg

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in API server (stubs/api-server, through src/test/python/test_api_server.py)
 * on the port of the apiBaseUrl setting that surefire passes, and sends it the tests' commands.
 */
object ApiServer {
    private var process: Process? = null
    private val replies = LinkedBlockingQueue<String>()

    /**
     * Taken from the URL's explicit port; a URL without one yields -1.
     */
    private val port: Int
        get() = URI(System.getProperty("org.amnezia.awg.apiBaseUrl")).port

    @Synchronized
    fun start() {
        // A live process makes start do nothing, so every test may call it.
        if (process?.isAlive == true) return
        val started = ProcessBuilder("python3", "src/test/python/test_api_server.py", "--port", "$port", "--country", "DE")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        process = started
        val output = started.inputStream.bufferedReader()
        // The first line is read here, before the reader thread starts, so the "listening" line
        // never lands in replies.
        check(output.readLine()?.contains("listening") == true) { "the stand-in server did not start" }
        // A daemon thread does not keep the JVM alive; command assumes exactly one stdout line per
        // command sent.
        Thread { output.forEachLine { replies.put(it) } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
    }

    /** Registers an account directly, as another device would. */
    fun register(login: String, password: String) {
        // Plain concatenation: the base URL must end with a slash to reach .../auth/register.
        val connection = URL(System.getProperty("org.amnezia.awg.apiBaseUrl") + "auth/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("""{"login":"$login","password":"$password"}""".toByteArray()) }
        check(connection.responseCode == 200) { "register answered ${connection.responseCode}" }
    }

    /** A test's command (balance, premium, service, revoke); waits for its answer. */
    fun command(line: String) {
        val input = process!!.outputStream
        input.write("$line\n".toByteArray())
        input.flush()
        // poll returns null after 5 seconds, so a silent server fails the check with "null" as the
        // reply.
        val reply = replies.poll(5, TimeUnit.SECONDS)
        check(reply == "ok $line") { "server answered $reply to $line" }
    }

    private var settings: Process? = null

    /** Starts the settings stand-in (stubs/settings-server) behind the last settingsUrls address. */
    @Synchronized
    fun startSettings() {
        if (settings?.isAlive == true) return
        // Uses the port of the last address in the comma-separated list.
        val port = URI(System.getProperty("org.amnezia.awg.settingsUrls").split(',').last()).port
        val started = ProcessBuilder(
            "java", "stubs/settings-server/SettingsServer.java", "--port", "$port",
            "--keystore", "target/stand-in/tls.p12", "--password", "stand-in",
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        settings = started
        check(started.inputStream.bufferedReader().readLine()?.contains("listening") == true) { "the settings stand-in did not start" }
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
    }
}
