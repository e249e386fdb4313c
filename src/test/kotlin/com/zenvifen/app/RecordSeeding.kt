package com.zenvifen.app

import com.zenvifen.app.data.model.AIRecordItem
import com.zenvifen.app.repository.AIRecordRepository
import com.zenvifen.app.repository.DeviceRepository
import com.zenvifen.app.repository.MarketRepository
import com.zenvifen.app.repository.OrganizeRepository
import kotlinx.coroutines.runBlocking

/**
 * Signs [phone] in, adds the first market agent and binds the device [code] to it, so that
 * `stubServer.uploadTranscript(code, …)` makes records for this user. Returns [code].
 */
fun signInWithDevice(phone: String, code: String): String = runBlocking {
    signIn(phone)
    val app = MarketRepository().fetchMarketList(1, 20, null, null).getOrThrow().first()
    MarketRepository().addByAigcApp(app.idString()).getOrThrow()
    val agent = DeviceRepository().fetchAgentList().getOrThrow().first()
    DeviceRepository().bindDevice(code, agent.resolvedUserConfigId).getOrThrow()
    code
}

/** Uploads each transcript as a recording that is ready at once, oldest first. */
fun uploadRecords(code: String, vararg transcripts: String) {
    stubServer.processingMillis = 0
    transcripts.forEach { stubServer.uploadTranscript(code, it) }
}

/** The signed-in user's records, newest first, as the list reads them. */
fun fetchRecords(keyword: String? = null): List<AIRecordItem> = runBlocking {
    AIRecordRepository().fetchRecords(1, 100, null, keyword, null).getOrThrow()
}

/** Creates a folder for the signed-in user and returns its id. */
fun createFolder(name: String): Int = runBlocking {
    OrganizeRepository().addFolder(name).getOrThrow()
    AIRecordRepository().fetchFolders().getOrThrow().first { it.title == name }.visitUserId!!
}

/** Moves the record with [messageId] into folder [folderId], as MoveToFolderActivity does. */
fun moveToFolder(folderId: Int, messageId: String) = runBlocking {
    AIRecordRepository().rebindVisitUser(folderId, messageId).getOrThrow()
}
