package com.pelrera.vorax

/** A power-up lying on [cell]; [spin] is its rotation. */
private class Pickup(val cell: Int, val kind: GameView.Charge, var spin: Float = 0f)
