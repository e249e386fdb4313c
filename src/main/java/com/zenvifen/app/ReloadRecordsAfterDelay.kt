/*
 * Waits 350 ms, then reloads the record list from the start, preferring cached data.
 */
package com.zenvifen.app

import kotlinx.coroutines.delay

/** 延迟后刷新记录列表。 */
internal suspend fun reloadRecordsAfterDelay(fragment: AIRecordFragment) {
    delay(350)
    fragment.loadRecords(reset = true, preferCache = true)
}
