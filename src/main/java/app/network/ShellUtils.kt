/*
 * Runs shell commands through an interactive sh or su process and captures their exit code, stdout
 * and stderr. exec wraps runCommands for a single command with output collection on. runCommands
 * writes each command and then a final exit to the shell's stdin, reads both output streams until
 * EOF, and then waits for the exit code. The result is returned as a CommandResult, and every
 * stream is closed through closeQuietly whatever the outcome.
 */
package app.network

import java.io.BufferedReader
import java.io.Closeable
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlin.concurrent.thread

object ShellUtils {
    private val lineSeparator = System.getProperty("line.separator")

    /**
     * Runs a single command in `sh` (or `su` when [isRoot]) and collects its output.
     */
    @JvmStatic
    fun exec(command: String, isRoot: Boolean = false): CommandResult {
        return runCommands(arrayOf(command), isRoot, true)
    }

    /**
     * 静默关闭资源
     */
    fun closeQuietly(vararg closeables: Closeable?) {
        for (closeable in closeables) {
            try {
                closeable?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * errorMsg can only be set from inside the class, while exitCode and successMsg stay publicly
     * writable.
     */
    class CommandResult(@JvmField var exitCode: Int, @JvmField var successMsg: String = "", errorMsg: String = "") {
        var errorMsg: String = errorMsg
            private set
    }

    fun runCommands(commands: Array<String?>?, isRoot: Boolean, needResultMsg: Boolean): CommandResult {
        // A null or empty array never starts a process and yields exit code -1 with empty
        // messages.
        if (commands.isNullOrEmpty()) {
            return CommandResult(-1)
        }

        var process: Process? = null
        var os: DataOutputStream? = null
        var successInfo: BufferedReader? = null
        var errorInfo: BufferedReader? = null
        val successMsg = StringBuilder()
        val errorMsg = StringBuilder()
        // Stays -1 whenever an exception occurs before waitFor returns, for example when su is
        // unavailable.
        var exitCode = -1

        try {
            process = Runtime.getRuntime().exec(if (isRoot) "su" else "sh")
            os = DataOutputStream(process.outputStream)

            for (command in commands) {
                // Null entries are skipped, so an array of only nulls still runs a shell that just
                // exits.
                if (command == null) continue
                os.write(command.toByteArray())
                os.writeBytes(lineSeparator)
                os.flush()
            }
            // Without this exit the shell would keep waiting on stdin, and readLines below would
            // never reach end of stream.
            os.writeBytes("exit${lineSeparator}")
            os.flush()

            // Output is read while the process runs, stderr on a thread of its own, so that a full
            // pipe never blocks the command before it exits.
            successInfo = BufferedReader(InputStreamReader(process.inputStream, "UTF-8"))
            errorInfo = BufferedReader(InputStreamReader(process.errorStream, "UTF-8"))
            var errorLines = emptyList<String>()
            val errorThread = errorInfo.let { reader -> thread { errorLines = reader.readLines() } }
            val successLines = successInfo.readLines()
            // Joined before waitFor so that errorLines is fully assigned before it is read.
            errorThread.join()
            exitCode = process.waitFor()
            // The output is always drained to let the process finish; this flag only decides
            // whether the text is kept.
            if (needResultMsg) {
                successMsg.append(successLines.joinToString(lineSeparator))
                errorMsg.append(errorLines.joinToString(lineSeparator))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing the streams and destroying the process also covers the error path.
            closeQuietly(os, successInfo, errorInfo)
            process?.destroy()
        }

        return CommandResult(exitCode, successMsg.toString(), errorMsg.toString())
    }
}
