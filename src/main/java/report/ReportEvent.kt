package report

import android.app.content.data.ReportData
import android.app.content.net.log.ReportLogManager

fun reportEvent(eventType: String, message: String) {
    ReportLogManager.getInstance().sendReportLogs(ReportData(eventType, message))
}
