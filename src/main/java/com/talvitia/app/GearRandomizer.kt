/*
 * Draws a speed from a gear's km/h range, converts it to m/s, and caches it until the gear changes
 * or reseedIntervalMs elapses, so calls within that span share one value.
 */
package com.talvitia.app

import kotlin.random.Random

/**
 * 現在ギアの速度範囲から速度を抽選する。
 *
 * 抽選結果は [reseedIntervalMs] ごとに更新し、それ以外の呼び出しではキャッシュを返す
 * （毎秒ごとにプロパティ列が振動しないようにする）。シードを
 * 受け取ることで決定論テストが可能。
 */
class GearRandomizer(
    seed: Long = System.currentTimeMillis(),
    private val reseedIntervalMs: Long = 3_000L
) {
    private val rng = Random(seed)
    private var cachedGear: Gear? = null
    private var cachedMps: Double = 0.0
    private var lastReseedMs: Long = Long.MIN_VALUE

    fun sampleKmh(gear: Gear): Double {
        val r = gear.rangeKmh
        return rng.nextDouble(r.start, r.endInclusive)
    }

    /**
     * 現在のギアと時刻から速度（m/s）を返す。
     * 再抽選周期を跨がない限り同じ値を保つ。
     */
    fun currentMps(gear: Gear, nowMs: Long): Double {
        // On the first call cachedGear is null, so a sample is drawn.
        if (cachedGear != gear || (nowMs - lastReseedMs) >= reseedIntervalMs) {
            cachedMps = kmhToMps(sampleKmh(gear))
            cachedGear = gear
            lastReseedMs = nowMs
        }
        return cachedMps
    }

    companion object {
        /**
         * For example, 36 km/h gives 36 * 1000 / 3600 = 10 m/s.
         */
        fun kmhToMps(kmh: Double): Double = kmh * 1000.0 / 3600.0
    }
}
