package app.network

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {
    /** Writes [files] into [zipFile], each under the folder [dirInZip]. */
    fun zip(files: List<File>, zipFile: File, dirInZip: String) {
        zipFile.parentFile?.mkdirs()
        ZipOutputStream(zipFile.outputStream()).use { out ->
            for (file in files) {
                out.putNextEntry(ZipEntry("$dirInZip/${file.name}"))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}
