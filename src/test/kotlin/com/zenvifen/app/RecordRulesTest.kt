/*
 * Checks record rules directly, with no screen launched. It covers how
 * AIRecordRepository.parseRecords maps server JSON rows to list items, how markdown bodies are
 * flattened to one line, and which mind-map payload shapes AIRecordMindMapWebRenderer accepts and
 * renders into a WebView.
 */
package com.zenvifen.app

import android.util.Base64
import android.webkit.WebView
import com.zenvifen.app.repository.AIRecordRepository
import com.zenvifen.app.util.strippingMarkdownForPlainTextDisplay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the record list and detail rest on: row parsing, list body text, mind-map payloads. */
@RunWith(RobolectricTestRunner::class)
class RecordRulesTest {

    @Test
    fun recordRowsTakeIdsFromTheFirstMessageBodyFromTheLastAndFolderFromTheVisitUser() {
        // The first row's msgList has two messages: the ids come from the first (11) and the body
        // from the last (终稿), and time falls back to updateTime because createTime is empty.
        val rows = AIRecordRepository.parseRecords(
            """{"code":200,"result":{"rows":[
              {"id":7,"sessionId":"s7","title":"周会","visitUserName":"客户A","visitUserId":3,"createTime":"",
               "updateTime":"2026-01-02 10:00:00","msgList":[{"id":11,"message":"初稿"},{"id":12,"message":"终稿"}]},
              {"id":8,"title":null,"visitUserName":null,"content":"正文","createTime":"2026-01-01 09:00:00"}]}}"""
        )
        // Destructuring needs at least two parsed rows.
        val (inFolder, loose) = rows
        assertEquals(listOf("7", "11", "s7", "周会", "终稿"), listOf(inFolder.conversationId, inFolder.messageId, inFolder.sessionId, inFolder.title, inFolder.body))
        assertEquals(listOf("客户A", "2026-01-02 10:00:00"), listOf(inFolder.category, inFolder.time))
        assertTrue(inFolder.hasFolder)
        assertEquals(3, inFolder.visitUserId)
        // The second row has no msgList, so messageId falls back to the row id 8; the null title
        // becomes "", the body comes from content, and the category defaults to 未分类. Without a
        // visitUserId, hasFolder is false.
        assertEquals(listOf("8", "", "正文", "未分类"), listOf(loose.messageId, loose.title, loose.body, loose.category))
        assertFalse(loose.hasFolder)
        // A non-200 code yields an empty list rather than an exception.
        assertTrue(AIRecordRepository.parseRecords("""{"code":500,"message":"失败"}""").isEmpty())
    }

    @Test
    fun listBodyIsMarkdownStrippedToOneLine() {
        // The heading marks, bold markers and link markup are dropped, and the blank line becomes
        // a single space.
        assertEquals("要点 重点 见 链接", "## 要点\n\n**重点** 见 [链接](http://127.0.0.1/x)".strippingMarkdownForPlainTextDisplay())
    }

    @Test
    fun mindMapPayloadsInEveryShapeTheServerSendsParse() {
        val renderer = AIRecordMindMapWebRenderer
        assertTrue(renderer.canParseMindMapPayloadJson("""{"思维导图":{"节点":"周会","子节点":[{"节点":"议程"}]}}"""))
        assertTrue(renderer.canParseMindMapPayloadJson("```json\n{\"计划\":{\"阶段一\":\"调研\"}}\n```"))
        assertFalse(renderer.canParseMindMapPayloadJson("思维导图生成中"))
        // A nodes array without a title keeps its branches under an untitled root.
        val page = WebView(RuntimeEnvironment.getApplication())
        // A nodes array with no root title is accepted and rendered under an untitled root.
        renderer.loadFromChineseMindJson(page, """{"nodes":[{"id":"a","text":"议程","children":[{"id":"b","text":"排期"}]}]}""")
        // The renderer embeds the tree as Base64 inside a decode('…') call in the loaded HTML; the
        // regex extracts it so the tree can be checked.
        val tree = Regex("decode\\('([^']+)'\\)").find(shadowOf(page).lastLoadDataWithBaseURL.data)!!.groupValues[1]
        val json = String(Base64.decode(tree, Base64.DEFAULT))
        assertTrue(json.contains("（无标题）") && json.contains("议程") && json.contains("排期"))
    }
}
