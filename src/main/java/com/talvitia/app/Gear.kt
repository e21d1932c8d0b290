/*
 * Four gears with km/h ranges; next() cycles G1→G2→G3→G4→G1.
 */
package com.talvitia.app

/** 4 段ギア。各段の速度範囲は km/h の閉区間で表現する。 */
enum class Gear(val rangeKmh: ClosedFloatingPointRange<Double>) {
    G1(10.0..15.0),
    G2(16.0..20.0),
    G3(55.0..60.0),
    G4(115.0..120.0);

    fun next(): Gear {
        val all = Gear.entries
        return all[(ordinal + 1) % all.size]
    }
}
