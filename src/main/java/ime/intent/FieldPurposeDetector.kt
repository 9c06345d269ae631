/*
 * Classifies an input field from its inputType bits, its app package and its IME action. detect
 * runs checks in a fixed priority, and the first match wins: password, then the phone, number or
 * datetime class, then the URI and email variations, then the phonetic search rule, then the
 * package lists gated by action or by the multi-line flag. MESSAGE is the fallback. isBrowser
 * reuses the same browser set.
 */
package ime.intent

import ime.context.InputTypeRouter

/**
 * 输入框用途检测。从三件事里凑判断：输入类型位、当前 App 的包名、以及输入框软回车键的动作。
 */
object FieldPurposeDetector {

    /** TYPE_CLASS_TEXT 下的变体位与标志位 */
    const val TYPE_TEXT_VARIATION_URI = 0x00000010
    /**
     * These values equal Android's InputType and EditorInfo constants. Variations are compared
     * whole, because WEB_EMAIL_ADDRESS 0xd0 shares the 0x10 bit with URI, and a bit test would
     * misfile it.
     */
    const val TYPE_TEXT_VARIATION_EMAIL_ADDRESS = 0x00000020
    const val TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS = 0x000000d0
    const val TYPE_TEXT_VARIATION_PHONETIC = 0x000000c0
    const val TYPE_TEXT_FLAG_MULTI_LINE = 0x00020000

    const val IME_ACTION_GO = 2
    const val IME_ACTION_SEARCH = 3

    /** 常见浏览器 */
    private val BROWSERS = setOf(
        "com.android.chrome",
        "com.sec.android.app.sbrowser",          // Samsung
        "",
        "org.mozilla.firefox",
        "org.mozilla.fenix",
        "com.opera.browser",
        "com.opera.mini.native",
        "",
        "",
        "",
        "com.baidu.searchbox",
        "",
        "com.vivo.browser",
        "com.heytap.browser",                 // OPPO/一加
        "",
        "com.brave.browser",
        "com.duckduckgo.mobile.android",
        "com.kiwibrowser.browser",
    )

    /** 地图 App，给 PLACE 用 */
    private val PLACES = setOf(
        "com.autonavi.minimap",                // 高德
        "com.baidu.BaiduMap",
        "com.tencent.map",                    // 腾讯地图
        "com.sdu.didi.psnger",
        "com.dianping.v1",
        "com.sankuai.meituan",
    )

    /**
     * 股票 App，给 STOCK 用。
     */
    val STOCK_APPS = setOf(
        "com.hexin.plat.android",        // 同花顺
        "com.eastmoney.android.berlin",  // 东方财富
        "com.eastmoney.android.newyork", // 东方财富港版
        "",
    )

    /**
     * The set holds no null, so a null package is never a browser.
     */
    fun isBrowser(pkg: String?): Boolean = pkg in BROWSERS

    /** @param imeAction 输入框软回车键的 IME action */
    fun detect(inputType: Int, pkg: String?, imeAction: Int): FieldPurpose {
        // class 位与 variation 位
        val cls = inputType and InputTypeRouter.TYPE_MASK_CLASS
        val variation = inputType and InputTypeRouter.TYPE_MASK_VARIATION

        // 密码先于一切。就算包名是浏览器、action 是搜索，密码框也不听
        if (InputTypeRouter.isPassword(cls, variation)) return FieldPurpose.PASSWORD

        // 3 = 电话类，2 = 数字类，4 = 日期时间类（和数字一样用数字键盘；它的变体位不是下面的文本变体）
        if (cls == InputTypeRouter.TYPE_CLASS_PHONE) return FieldPurpose.PHONE
        if (cls == InputTypeRouter.TYPE_CLASS_NUMBER || cls == InputTypeRouter.TYPE_CLASS_DATETIME) return FieldPurpose.NUMBER

        // URI 变体直接当 WEB
        if (variation == TYPE_TEXT_VARIATION_URI) return FieldPurpose.WEB

        // 邮箱框
        if (variation == TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
            variation == TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
        ) return FieldPurpose.EMAIL

        // The multi-line flag blocks only the STOCK and PLACE package rules; it does not affect
        // the phonetic rule or the browser rule.
        val multiline = (inputType and TYPE_TEXT_FLAG_MULTI_LINE) != 0

        // phonetic variation 加 IME_ACTION_SEARCH 当股票搜索框
        if (variation == TYPE_TEXT_VARIATION_PHONETIC && imeAction == IME_ACTION_SEARCH)
            // This rule needs no package match, so it applies in any app.
            return FieldPurpose.STOCK

        // 股票 App：看包名
        if (pkg in STOCK_APPS && !multiline) return FieldPurpose.STOCK

        // 地图 App：看包名
        if (pkg in PLACES && !multiline) return FieldPurpose.PLACE

        // 浏览器：回车动作是 GO 或 SEARCH
        if (pkg in BROWSERS && (imeAction == IME_ACTION_GO || imeAction == IME_ACTION_SEARCH))
            // A browser field with any other action falls through to MESSAGE.
            return FieldPurpose.WEB

        return FieldPurpose.MESSAGE
    }
}
