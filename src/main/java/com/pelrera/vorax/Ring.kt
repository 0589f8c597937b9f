package com.pelrera.vorax

/** Anneau animé : rayon de [from] à [to], d'épaisseur [width], pendant [maxLife]. */
class Ring(
    val x: Float,
    val y: Float,
    val color: Int,
    var life: Float,
    val maxLife: Float,
    val from: Float,
    val to: Float,
    val width: Float
)
