package android.app.content.data

/** The report server's config for the channel: where reports go. */
class ReportConfig {
    var voucher = Voucher()

    class Voucher {
        var host: String? = null
    }
}
