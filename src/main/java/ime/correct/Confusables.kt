package ime.correct

/**
 * Groups of characters that sound alike and are easily confused in dictation.
 *
 * A character may belong to several groups; [of] returns every other character it shares a
 * group with.
 */
object Confusables {
    /**
     * Groups may overlap or repeat: 元圆 appears twice, and 种 sits in both 种肿 and 重种. A
     * one-character group such as 信 gives that character no alternatives.
     */
    private val GROUPS = listOf(
        "在再载",              // all 'zai'
        "做作坐座",            // all 'zuo'
        "的地得",              // identical when spoken; only semantics tells them apart
        "他她它",              // all 'ta'
        "那哪",                // 'na'
        "以已",                // 'yi'
        "像象向",              // 'xiang'
        "分份",                // fen1/fen4
        "到道",                // dao4
        "有又",                // 'you'
        "是事试式视市室适势",  // all 'shi'
        "十时实食石",
        "其齐奇期",
        "起企",
        "只知之支织",
        "直值职植",
        "至志制治致",
        "义意易异艺议",
        "家加佳",
        "见建件健键间",
        "自字",
        "住注祝著",
        "后候厚",
        "里理礼李",
        "要药",
        "会汇惠",
        "妈马吗嘛",
        "爸吧把八",
        "门们",
        "中钟忠",
        "种肿",
        "心新辛",
        "信",
        "医一依衣",
        "元圆员园原",
        "病并",
        "天添",
        "明名",
        "晚碗",
        "今金斤",
        "进近尽禁",
        "生声升",
        "站战",
        "路录陆露",
        "电店垫",
        "话画化",
        "为位未喂味卫",
        "微威",
        "手首",
        "受售",
        "钱前",
        "块快筷",
        "星兴",
        "行形型",
        "半办伴",
        "下夏",
        "月越阅",
        "儿而",
        "孩还",
        "人仁任",
        "变便遍",
        "头投",
        "脚角",
        "疼腾",
        "压呀鸭",
        "糖堂唐",
        "工公功攻",
        "正证政症",
        "经京精睛",
        "静净境镜",
        "文闻",
        "记计寄季际技",
        "机鸡基积击",
        "节结杰",
        "接街阶",
        "西希息吸",
        "洗喜",
        "带代待袋戴",
        "报抱暴",
        "保宝饱",
        "高糕",
        "书输叔舒",
        "数树术",
        "故顾固",
        "和河合何核",
        "没煤梅",
        "美每",
        "香乡相箱",
        "想响",
        "成城程承乘",
        "张章",
        "长涨掌",
        "连联莲",
        "关观官",
        "管馆",
        "零铃灵",
        "清轻青",
        "情晴",
        "课客刻",
        "可渴",
        "小晓",
        "身深申伸",
        "什神",
        "就旧救",
        "九久酒",
        "先鲜",
        "现线县限",
        "谢泻卸",
        "段断锻",
        "阳杨羊",
        "养氧",
        "付父附复负副富妇",
        "服福幅扶",
        "去趣",
        "力立利例历丽",
        "不部步布",
        "买卖",
        "于与余鱼",
        "元圆",
        "同铜童",
        "反返",
        "度渡",
        "定订",
        "阿啊",
        "吗嘛",
        "像想",
        "尽仅",
        "反饭犯范",
        "重种",
        "发法",
    )

    /**
     * Each character maps to the union of every group it appears in, in first-seen order. 种 gets
     * [种, 肿] from 种肿, then 重种 extends it to [种, 肿, 重], so of('种') returns [肿, 重].
     */
    private val groupOf: Map<Char, List<Char>> = buildMap {
        for (group in GROUPS) {
            val chars = group.toList()
            for (c in chars) {
                // distinct() keeps repeated or overlapping groups from listing a character twice.
                this[c] = (this[c].orEmpty() + chars).distinct()
            }
        }
    }

    // Every character sharing a group with c, without c itself.
    fun of(c: Char): List<Char> = groupOf[c].orEmpty().filterNot { it == c }

    /** The groups themselves. */
    internal fun groups(): List<String> = GROUPS
}
