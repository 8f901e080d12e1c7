package ru.eldario.onlinerussia

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

/**
 * Part of the device harness: DownloadManager's query answers, as on a device, with a snapshot
 * whose numeric columns read with getInt too (Robolectric's cursor reads sizes only with getLong).
 */
@Implements(DownloadManager::class)
class DeviceDownloadManager : ShadowDownloadManager() {

    @Implementation
    override fun query(query: DownloadManager.Query): Cursor {
        val columns = arrayOf(
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
        )
        val snapshot = MatrixCursor(columns)
        super.query(query).use { rows ->
            var more = rows.moveToFirst()
            while (more) {
                snapshot.addRow(arrayOf<Any>(
                    rows.getLong(rows.getColumnIndex(columns[0])), rows.getInt(rows.getColumnIndex(columns[1])),
                    rows.getLong(rows.getColumnIndex(columns[2])), rows.getLong(rows.getColumnIndex(columns[3]))
                ))
                more = rows.moveToNext()
            }
        }
        return snapshot
    }
}
