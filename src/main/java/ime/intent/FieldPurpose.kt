package ime.intent

/**
 * 输入框用途。判不准的时候默认是 MESSAGE，按普通输入处理。
 */
enum class FieldPurpose {
    /** 聊天、备注、邮件正文等普通输入 */
    MESSAGE,

    /** 浏览器地址栏/搜索框 */
    WEB,

    /** 地图类输入框 */
    PLACE,

    /** 电话框 */
    PHONE,

    /** 纯数字框 */
    NUMBER,

    /** 密码框 */
    PASSWORD,

    /** 邮箱框 */
    EMAIL,

    /** 股票搜索框 */
    STOCK,
}
