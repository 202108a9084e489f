/*
 * Collects the log files whose names carry one of the last few calendar dates and packs them into
 * a single zip archive. zipRecentLogs lists the logger's directory and keeps the files that
 * isRecentLogFile accepts. isRecentLogFile compares each name against the date strings built by
 * getRecentDateStrings. The kept files are written to a fixed AppLogs.zip in the app directory
 * through ZipUtils. A missing directory or any exception yields an empty path instead of a thrown
 * error.
 */
package app.network

import core.AppContextHolder
import logging.Logger
import logging.Logger.d
import logging.Logger.e
import files.PathUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object LogUtils {

    /**
     * sdf string match day date yyyyMMdd
     * @param filename file name
     * @param days days
     * @return true in days
     */
    fun isRecentLogFile(filename: String,days: Int): Boolean {
        // Empty names and non-positive day counts are rejected before any formatting. With days 3,
        // a name is accepted if it contains today's, yesterday's or the previous day's yyyyMMdd
        // string anywhere in it, not only at a fixed position.
        if (filename.isEmpty() || days < 1) {
            return false
        }
        val recentDays = getRecentDateStrings(days)
        for (day in recentDays) {
            if (filename.contains(day)) {
                return true
            }
        }
        return false
    }

    /**
     * get recent date strings
     *
     * @param days days
     * @param sdf simple date format string
     * @return day string list
     */
    fun getRecentDateStrings(days: Int, sdf: String = "yyyyMMdd"): List<String> {
        if (days < 1) {
            return emptyList()
        }
        val dateStrings = mutableListOf<String>()
        val df = SimpleDateFormat(sdf, Locale.getDefault())

        // A fresh Calendar per iteration keeps each offset relative to now, so i of 0, 1 and 2
        // yield today, yesterday and the day before, newest first. Calendar.add rolls correctly
        // across month and year boundaries.
        for (i in 0 until days) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -i)
            val dateString = df.format(calendar.time)
            dateStrings.add(dateString)
        }
        return dateStrings
    }

    fun zipRecentLogs(): String {
        try {
            File(Logger.getLogDir()).apply {
                if (exists() && isDirectory){

                    // When listFiles returns null the list simply stays empty.
                    val logList = mutableListOf<File>().also {  list ->
                        listFiles()?.forEach { file ->
                            file.name.apply {
                                if (isRecentLogFile(this,3)) {
                                    list.add(file)
                                }
                            }
                        }
                    }

                    d("DoUtils", "getLast3DayLogs: $logList")
                    val zipFile = File("${PathUtils.getDirectory(AppContextHolder.context).absolutePath}/AppLogs.zip")
                    // Any archive left from an earlier call is deleted before ZipUtils writes to
                    // the same path.
                    if (zipFile.exists()) {
                        zipFile.delete()
                    }
                    ZipUtils.zip(logList, zipFile, "log")
                    return zipFile.absolutePath
                } else {
                    return ""
                }
            }
        } catch (e: Exception) {
            e("DoUtils", "getLast3DayLogs: ", e)
            return ""
        }
    }
}
