package com.pelrera.vorax

import kotlin.math.PI

/**
 * Full turn in radians, precomputed as Float.
 */
private const val TWO_PI = (PI * 2.0).toFloat()
