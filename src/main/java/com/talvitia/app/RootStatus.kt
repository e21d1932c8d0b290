package com.talvitia.app

/** 主畫面的 Root 狀態：徽章上的字與下方的說明。 */
enum class RootStatus(val display: String, val description: String) {
    NONE("未偵測到 Root", "找不到 su；模擬定位會帶著模擬旗標，部分 app 看得出來。"),
    ROOT_ONLY("已 Root", "找到 su，但沒有 LSPosed，模擬旗標無法隱藏。"),
    ROOT_WITH_LSPOSED("已 Root + LSPosed", "可用 LSPosed 模組隱藏模擬旗標；啟動搖桿後會再檢查一次。"),
    ROOT_MOCK_HIDDEN("模擬定位已隱藏", "注入後讀回的位置已不帶模擬旗標。")
}
