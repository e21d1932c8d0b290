/*
 * Turns volume-key presses into decisions by remembering the last key code and timestamp; a repeat
 * of that same key within windowMs unlocks and clears the memory.
 */
package com.talvitia.app

import android.view.KeyEvent

/**
 * 音量ボタンのダブルタップを検出するステートマシン。
 *
 * Android Key イベントの生成には依存しない。テストからも呼び出し可能。
 */
class DoubleTapDetector(private val windowMs: Long = 1500L) {

    private var lastKeyCode: Int = -1
    private var lastTimestamp: Long = Long.MIN_VALUE

    sealed class Decision {
        /** ペア成立。 */
        object Unlock : Decision()
        /** 1 回目のタップ（または窓を外れた継続タップ）。呼び出し側はキーを消費する。 */
        object Consume : Decision()
        /** 音量キー以外。呼び出し側はデフォルト動作に委ねる。 */
        object Ignore : Decision()
    }

    fun onKey(keyCode: Int, timestampMs: Long): Decision {
        val isVolume = keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        if (!isVolume) return Decision.Ignore

        val withinWindow = (timestampMs - lastTimestamp) <= windowMs
        // Only the same key unlocks: UP at 0 ms then DOWN at 500 ms consumes both and restarts the
        // pair from DOWN.
        return if (lastKeyCode == keyCode && withinWindow) {
            // Clearing state makes a third quick press a fresh first tap, not another unlock.
            reset()
            Decision.Unlock
        } else {
            lastKeyCode = keyCode
            lastTimestamp = timestampMs
            Decision.Consume
        }
    }

    private fun reset() {
        lastKeyCode = -1
        lastTimestamp = Long.MIN_VALUE
    }
}
