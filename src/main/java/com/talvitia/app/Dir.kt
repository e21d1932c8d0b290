/*
 * Four grid directions, each with unit x/y steps and its reverse.
 */
package com.talvitia.app

enum class Dir(val dx: Int, val dy: Int, val opposite: () -> Dir) {
    UP(0, -1, { Dir.DOWN }),
    DOWN(0, 1, { Dir.UP }),
    LEFT(-1, 0, { Dir.RIGHT }),
    RIGHT(1, 0, { Dir.LEFT })
}
