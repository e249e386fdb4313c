/*
 * Turns mind-map JSON text into a self-contained HTML page, loads it into an Android WebView, and
 * then drives that page's zoom through small JavaScript snippets. MindMapDataBuilder removes a
 * Markdown code fence and rewrites arbitrary nested JSON objects into the 节点/子节点 shape. It then
 * walks either that shape or a title/nodes shape into a tree of TreeNode with per-branch colors.
 * buildHtml serializes the tree into an inline script that lays out nodes, draws SVG curves and
 * defines the window hooks that zoomIn, zoomOut and resize call. configure is meant to run before
 * loading, and destroy ends the WebView's use.
 */
package com.zenvifen.app

import android.graphics.Color
import android.util.Base64
import android.webkit.WebSettings
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * 无第三方依赖的“思维导图”渲染器：
 * - 解析思维导图 JSON（nodes/title 或 思维导图/节点）
 * - 生成 HTML + SVG 自绘（白底、分层颜色、支持缩放）
 */
object AIRecordMindMapWebRenderer {

    /**
     * JavaScript must stay enabled because the page draws the whole map from its inline script.
     * Native zoom is turned off because zooming is done by the page itself through the pinch
     * handler and the window hooks. The view background uses PAGE_BG, the same white as the page
     * body.
     */
    fun configure(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = false
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.setBackgroundColor(Color.parseColor(PAGE_BG))
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
    }

    /**
     * Any Throwable from parsing or building the page is caught, so malformed input still loads a
     * readable error page instead of failing the caller. A null message falls back to the fixed
     * Chinese text.
     */
    fun loadFromChineseMindJson(webView: WebView, jsonUtf8: String) {
        val html = try {
            val tree = MindMapDataBuilder.buildTree(jsonUtf8)
            buildHtml(tree)
        } catch (t: Throwable) {
            buildErrorHtml(t.message ?: "思维导图解析失败")
        }
        // With a null base URL, the page has no origin to load relative resources from. Nothing is
        // needed, because the data, style and script are all inline.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    /**
     * Performs the full parse and tree build and then discards the result, so the cost is the same
     * as rendering the data and only the success or failure is reported.
     */
    fun canParseMindMapPayloadJson(jsonUtf8: String): Boolean = MindMapDataBuilder.canParse(jsonUtf8)

    /**
     * Before the page has loaded, or on the error page, the hook is undefined, so the guarded
     * snippet does nothing.
     */
    fun zoomIn(webView: WebView) {
        webView.evaluateJavascript(ZOOM_IN_JS, null)
    }

    fun zoomOut(webView: WebView) {
        webView.evaluateJavascript(ZOOM_OUT_JS, null)
    }

    /**
     * Runs the page's fit step, which resets zoom so the whole canvas fits the current view size,
     * never above 100%.
     */
    fun resize(webView: WebView) {
        webView.evaluateJavascript(RESIZE_JS, null)
    }

    /**
     * The WebView is stopped and emptied before destroy(). After this call it must not be used
     * again.
     */
    fun destroy(webView: WebView) {
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.clearHistory()
        webView.removeAllViews()
        webView.destroy()
    }

    private object MindMapDataBuilder {
        /**
         * First-level branches take colors from this list by their sibling index modulo 7, and all
         * deeper nodes inherit their branch's color.
         */
        private val palette = listOf(
            "#5FB5FF", "#FF8A4C", "#6AD37A", "#D48BFF", "#FF7BAA", "#6FE0E8", "#F4C453"
        )

        fun canParse(jsonUtf8: String): Boolean = runCatching { buildTree(jsonUtf8) }.isSuccess

        /**
         * Throws org.json's JSONException when the normalized text is not a JSON object, and
         * callers rely on that to detect bad input.
         */
        fun buildTree(jsonUtf8: String): TreeNode {
            val normalized = normalizeRawResultToStandardMindJson(jsonUtf8)
            val obj = JSONObject(normalized)
            // The title/nodes shape takes precedence whenever "nodes" is present; a missing title
            // gives "（无标题）".
            if (obj.has("nodes")) {
                return fromTitleAndNodes(obj)
            }
            return fromChineseRoot(obj)
        }

        /**
         * Leaves the text unchanged when it is not a JSON object (so buildTree's parse fails), or
         * when it already uses a recognised key. Otherwise it converts a plain nested dictionary
         * into the 思维导图/节点/子节点 form.
         */
        private fun normalizeRawResultToStandardMindJson(raw: String): String {
            val trimmed = stripMarkdownFence(raw.trim())
            val root = runCatching { JSONObject(trimmed) }.getOrNull()
            if (root == null) {
                return trimmed
            }

            // A bare top-level 子节点 is also accepted, because fromChineseRoot falls back to reading
            // the object itself as the root.
            if (root.has("nodes") || root.has("思维导图") || root.has("节点") || root.has("子节点")) {
                return trimmed
            }

            val keys = root.keys().asSequence().toList()
            // A single key whose value is an object becomes the root topic. For example,
            // {"Plan":{"b":"x","a":["y"]}} gives root "Plan" with children a (holding leaf y) and
            // b (holding leaf x).
            if (keys.size == 1) {
                val k = keys.first()
                val v = root.opt(k)
                if (v is JSONObject) {
                    return JSONObject()
                        .put(
                            "思维导图",
                            JSONObject().put("节点", k).put("子节点", dictToChildren(v)),
                        ).toString()
                }
            }

            // Multiple keys, or a single key with a non-object value, get a synthetic root titled
            // 思维导图 with every top-level key as a child.
            return JSONObject()
                .put(
                    "思维导图",
                    JSONObject()
                        .put("节点", "思维导图")
                        .put("子节点", dictToChildren(root)),
                ).toString()
        }

        /**
         * Only input that begins with a fence is changed. "```json\n{...}\n```" becomes "{...}".
         * The "json" tag is matched case-insensitively, and the closing fence is removed only when
         * it is present.
         */
        private fun stripMarkdownFence(s: String): String {
            if (!s.startsWith("```")) return s
            var out = s.removePrefix("```").trim()
            if (out.lowercase().startsWith("json")) {
                out = out.drop(4).trim()
            }
            if (out.endsWith("```")) {
                out = out.dropLast(3).trim()
            }
            return out
        }

        /**
         * Entries of "nodes" that are not objects are skipped. The palette index still uses each
         * entry's original array position, so skipped entries still shift the colors.
         */
        private fun fromTitleAndNodes(obj: JSONObject): TreeNode {
            val title = obj.optString("title", "（无标题）")
            val nodes = obj.optJSONArray("nodes") ?: JSONArray()
            val children = mutableListOf<TreeNode>()
            for (i in 0 until nodes.length()) {
                val node = nodes.optJSONObject(i) ?: continue
                children += walkNodeStyle(node, i, null)
            }
            return TreeNode(
                id = "root",
                topic = title,
                root = true,
                color = null,
                children = children,
            )
        }

        private fun walkNodeStyle(obj: JSONObject, index: Int, inheritedColor: String?): TreeNode {
            // When "id" is missing, the id comes from the current nanoTime.
            val id = obj.optString("id", "n_${System.nanoTime()}")
            val topic = obj.optString("text", "")
            // A top-level node has no inherited color, so it picks a palette color by index. Its
            // descendants always receive a non-null color and keep it.
            val color = inheritedColor ?: palette[index % palette.size]
            val children = mutableListOf<TreeNode>()
            val arr = obj.optJSONArray("children") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val child = arr.optJSONObject(i) ?: continue
                children += walkNodeStyle(child, i, color)
            }
            return TreeNode(id = id, topic = topic, root = false, color = color, children = children)
        }

        /**
         * When 思维导图 is present but not an object, an empty object is used, which yields a root
         * titled （无标题） with no children.
         */
        private fun fromChineseRoot(rootObj: JSONObject): TreeNode {
            val root = if (rootObj.has("思维导图")) {
                rootObj.optJSONObject("思维导图") ?: JSONObject()
            } else {
                rootObj
            }
            return walkChinese(
                obj = root,
                id = "root",
                isRoot = true,
                inheritedColor = null,
                siblingIndex = 0,
            )
        }

        /**
         * Ids are built from the path, for example root_0_2 for the third child of the first
         * child, so they are unique within a tree. The root has no color, each first-level node
         * takes a palette color by sibling index, and deeper nodes inherit it.
         */
        private fun walkChinese(
            obj: JSONObject,
            id: String,
            isRoot: Boolean,
            inheritedColor: String?,
            siblingIndex: Int,
        ): TreeNode {
            // Only the root gets the placeholder title. A child without 节点 is drawn with empty
            // text.
            val topic = obj.optString("节点", if (isRoot) "（无标题）" else "")
            val color = if (isRoot) null else (inheritedColor ?: palette[siblingIndex % palette.size])
            val arr = obj.optJSONArray("子节点") ?: JSONArray()
            val children = mutableListOf<TreeNode>()
            for (i in 0 until arr.length()) {
                val child = arr.optJSONObject(i) ?: continue
                children += walkChinese(
                    obj = child,
                    id = "${id}_$i",
                    isRoot = false,
                    inheritedColor = color,
                    siblingIndex = i,
                )
            }
            return TreeNode(
                id = id,
                topic = topic,
                root = isRoot,
                color = color,
                children = children,
            )
        }

        /**
         * Keys are sorted by natural String order so the child order does not depend on the
         * JSONObject's key order. A number, boolean, null or blank string value leaves the key as
         * a childless leaf, while a non-blank string becomes its single trimmed child.
         */
        private fun dictToChildren(dict: JSONObject): JSONArray {
            val out = JSONArray()
            val keys = dict.keys().asSequence().toList().sorted()
            for (k in keys) {
                val v = dict.opt(k)
                val item = JSONObject().put("节点", k)
                when (v) {
                    is JSONObject -> item.put("子节点", dictToChildren(v))
                    is JSONArray -> item.put("子节点", arrayToChildren(v))
                    is String -> if (v.isNotBlank()) {
                        item.put(
                            "子节点",
                            JSONArray().put(JSONObject().put("节点", v.trim())),
                        )
                    }
                }
                out.put(item)
            }
            return out
        }

        /**
         * Array order is kept. Non-blank strings become leaves. Objects are kept only when they
         * have exactly one key, which becomes the topic. Numbers, nested arrays, and empty or
         * multi-key objects are dropped.
         */
        private fun arrayToChildren(array: JSONArray): JSONArray {
            val out = JSONArray()
            for (i in 0 until array.length()) {
                val v = array.opt(i)
                when (v) {
                    is String -> if (v.isNotBlank()) {
                        out.put(JSONObject().put("节点", v.trim()))
                    }
                    is JSONObject -> {
                        val keys = v.keys().asSequence().toList()
                        if (keys.size == 1) {
                            val k = keys.first()
                            val item = JSONObject().put("节点", k)
                            val childVal = v.opt(k)
                            when (childVal) {
                                is JSONObject -> item.put("子节点", dictToChildren(childVal))
                                is JSONArray -> item.put("子节点", arrayToChildren(childVal))
                                is String -> if (childVal.isNotBlank()) {
                                    item.put(
                                        "子节点",
                                        JSONArray().put(JSONObject().put("节点", childVal.trim())),
                                    )
                                }
                            }
                            out.put(item)
                        }
                    }
                }
            }
            return out
        }
    }

    /**
     * The in-memory tree handed from the builder to the page. The root node has root=true and a
     * null color.
     */
    private data class TreeNode(
        val id: String,
        val topic: String,
        val root: Boolean = false,
        val color: String? = null,
        val children: List<TreeNode> = emptyList(),
    ) {
        /**
         * "children" is always written, even when empty, and "color" only when it is set. The page
         * script inherits the parent's color for nodes without one.
         */
        fun toJson(): JSONObject {
            val obj = JSONObject()
                .put("id", id)
                .put("topic", topic)
                .put("root", root)
            if (!color.isNullOrBlank()) obj.put("color", color)
            val arr = JSONArray()
            children.forEach { arr.put(it.toJson()) }
            return obj.put("children", arr)
        }
    }

    private fun buildHtml(tree: TreeNode): String {
        val json = tree.toJson().toString()
        // NO_WRAP yields a single-line Base64 string with no quotes or backslashes, so it can sit
        // inside the script's single-quoted literal. The page's atob/escape/decodeURIComponent
        // chain turns the UTF-8 bytes back into text.
        val jsonBase64 = Base64.encodeToString(json.toByteArray(charset("UTF-8")), Base64.NO_WRAP)

        // In the script, each node's x is leftPad plus depth times hspace. Each leaf takes a
        // nodeH+vspace slot, and a parent is centered over its leaves. For a root with two leaves
        // and yStart 20, the root y is 20+(68+24-34)/2=49, and the children sit at 20 and 78.
        // Curves run from parent.x+100 to the child. Button zoom moves in 0.1 steps clamped to
        // 0.2–3, pinch zoom keeps the finger midpoint fixed, and fit runs 50 ms after load.
        return """
            <!DOCTYPE html>
            <html>
            <head>
              <meta charset="utf-8">
              <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
              <style>
                html,body{margin:0;padding:0;background:#fff;width:100%;height:100%;overflow:hidden;}
                #host{position:relative;width:100%;height:100%;overflow:auto;-webkit-overflow-scrolling:touch;background:#fff;touch-action:pan-x pan-y;}
                #canvas{position:relative;transform-origin:0 0;}
                .node{position:absolute;min-width:90px;max-width:220px;padding:4px 8px 5px;border-bottom:1.5px solid #dcd6ce;color:#1f2328;font:500 13px/1.45 sans-serif;word-break:break-word}
                .node.root{border-bottom:0;font-size:15px;font-weight:700}
                svg{position:absolute;left:0;top:0;overflow:visible}
              </style>
            </head>
            <body>
              <div id="host"><div id="canvas"></div></div>
              <script>
                (function(){
                  function decode(b64){return decodeURIComponent(escape(atob(b64)));}
                  var root=JSON.parse(decode('$jsonBase64'));
                  var host=document.getElementById('host');
                  var canvas=document.getElementById('canvas');
                  var zoom=1,min=0.2,max=3,step=0.1;
                  var hspace=120,vspace=24,nodeH=34,leftPad=20,rightPad=20;
                  var all=[];
                  function depth(n){if(!n.children||!n.children.length)return 1;var m=1;for(var i=0;i<n.children.length;i++)m=Math.max(m,1+depth(n.children[i]));return m;}
                  function countLeaves(n){if(!n.children||!n.children.length)return 1;var s=0;for(var i=0;i<n.children.length;i++)s+=countLeaves(n.children[i]);return s;}
                  function layout(node,x,yStart){
                    var leaves=countLeaves(node);
                    var yMid=yStart+(leaves*nodeH+(leaves-1)*vspace-nodeH)/2;
                    all.push({node:node,x:x,y:yMid});
                    var y=yStart;
                    if(node.children){for(var i=0;i<node.children.length;i++){var c=node.children[i];layout(c,x+hspace,y);y+=countLeaves(c)*(nodeH+vspace);}}
                  }
                  var leaves=countLeaves(root);layout(root,leftPad,20);
                  var maxDepth=depth(root);
                  var w=leftPad+rightPad+maxDepth*hspace+240;
                  var h=Math.max(200,40+leaves*(nodeH+vspace));
                  canvas.style.width=w+'px';canvas.style.height=h+'px';
                  var svg=document.createElementNS('http://www.w3.org/2000/svg','svg');
                  svg.setAttribute('width',w);svg.setAttribute('height',h);canvas.appendChild(svg);
                  var map={};for(var i=0;i<all.length;i++){map[all[i].node.id]=all[i];}
                  function line(x1,y1,x2,y2,color){
                    var p=document.createElementNS('http://www.w3.org/2000/svg','path');
                    var c1=x1+26,c2=x2-26;
                    p.setAttribute('d','M'+x1+','+y1+' C'+c1+','+y1+' '+c2+','+y2+' '+x2+','+y2);
                    p.setAttribute('stroke',color||'#c5c0b8');p.setAttribute('fill','none');p.setAttribute('stroke-width','1.6');svg.appendChild(p);
                  }
                  function paint(n,parent,color){
                    var cur=map[n.id];
                    var div=document.createElement('div');
                    div.className='node'+(n.root?' root':'');
                    div.textContent=n.topic||'';
                    div.style.left=cur.x+'px';div.style.top=cur.y+'px';
                    canvas.appendChild(div);
                    // iOS 同款：优先当前分支颜色，未命中才继承父颜色。
                    var nextColor=n.color||color||'#c5c0b8';
                    if(parent){line(parent.x+100,parent.y+12,cur.x,cur.y+12,nextColor);}
                    if(n.children){for(var i=0;i<n.children.length;i++){paint(n.children[i],cur,nextColor);}}
                  }
                  paint(root,null,null);
                  function setZoom(z){z=Math.max(min,Math.min(max,z));zoom=z;canvas.style.transform='scale('+zoom+')';}
                  function setZoomAt(z,ax,ay){
                    z=Math.max(min,Math.min(max,z));
                    var old=zoom;
                    if(Math.abs(z-old)<0.0001)return;
                    var contentX=(host.scrollLeft+ax)/old;
                    var contentY=(host.scrollTop+ay)/old;
                    zoom=z;
                    canvas.style.transform='scale('+zoom+')';
                    host.scrollLeft=Math.max(0,contentX*zoom-ax);
                    host.scrollTop=Math.max(0,contentY*zoom-ay);
                  }
                  function fit(){setZoom(1);var sx=host.clientWidth/(w+20),sy=host.clientHeight/(h+20);setZoom(Math.min(1,Math.max(min,Math.min(sx,sy))));}
                  window.__zenvifenZoomIn=function(){setZoom(zoom+step);};
                  window.__zenvifenZoomOut=function(){setZoom(zoom-step);};
                  window.__zenvifenFit=fit;

                  // 双指捏合缩放（参考 iOS：以手指中心为锚点）
                  var pinchActive=false,pinchStartDist=0,pinchStartZoom=1;
                  function dist(t){var dx=t[0].clientX-t[1].clientX;var dy=t[0].clientY-t[1].clientY;return Math.sqrt(dx*dx+dy*dy);}
                  function mid(t){var r=host.getBoundingClientRect();return {x:((t[0].clientX+t[1].clientX)/2)-r.left,y:((t[0].clientY+t[1].clientY)/2)-r.top};}
                  host.addEventListener('touchstart',function(e){
                    if(e.touches&&e.touches.length===2){
                      pinchActive=true;
                      pinchStartDist=dist(e.touches);
                      pinchStartZoom=zoom;
                      e.preventDefault();
                    }
                  },{passive:false});
                  host.addEventListener('touchmove',function(e){
                    if(!(pinchActive&&e.touches&&e.touches.length===2))return;
                    e.preventDefault();
                    var d=dist(e.touches);
                    if(pinchStartDist<=0)return;
                    var target=pinchStartZoom*(d/pinchStartDist);
                    var m=mid(e.touches);
                    setZoomAt(target,m.x,m.y);
                  },{passive:false});
                  function endPinch(){pinchActive=false;pinchStartDist=0;}
                  host.addEventListener('touchend',endPinch);
                  host.addEventListener('touchcancel',endPinch);

                  setTimeout(fit,50);
                })();
              </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Escaping these three characters is enough for the message to be shown as text inside the
     * body.
     */
    private fun buildErrorHtml(message: String): String {
        // "&" must be replaced first. Otherwise the "&" inside the "&lt;" and "&gt;" just produced
        // would be escaped again.
        val msg = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return "<html><body style='padding:16px;background:#fff;'>$msg</body></html>"
    }

    /**
     * Shared by configure and matched by the white background hard-coded in the page styles.
     */
    private const val PAGE_BG = "#FFFFFF"
    /**
     * The hook names in these three snippets must match the window functions defined in
     * buildHtml's script. The try/catch keeps a script error from surfacing to evaluateJavascript.
     */
    private const val ZOOM_IN_JS = "try{window.__zenvifenZoomIn&&window.__zenvifenZoomIn();}catch(e){}"
    private const val ZOOM_OUT_JS = "try{window.__zenvifenZoomOut&&window.__zenvifenZoomOut();}catch(e){}"
    private const val RESIZE_JS = "try{window.__zenvifenFit&&window.__zenvifenFit();}catch(e){}"
}
