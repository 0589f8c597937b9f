package com.pelrera.vorax

class Runner(
    val id: Int,
    val isPlayer: Boolean,
    val tint: Int,
    x: Int,
    y: Int,
    var baseSpeed: Float
) {
    var x = x
    var y = y
    var homeX = x
    var homeY = y

    var dx = 0
    var dy = 1
    // File de virages en attente (taille max 2) : le joueur peut saisir son
    // prochain virage avant d'atteindre la cellule suivante.
    private val pendingTurns = ArrayDeque<Pair<Int, Int>>()
    // Le premier virage en attente, ou null s'il n'y en a aucun.
    val nextTurn: Pair<Int, Int>? get() = pendingTurns.firstOrNull()

    var progress = 0f
    var alive = true
    var kills = 0
    var elite = false
    // --- Bonus ramassés en jeu ---
    var boostUntil = 0f
    var boostStacks = 0                         // 1-3 : vitesse ×(1 + 0,5×stacks) tant que boostUntil
    var shieldUntil = 0f
    var slowUntil = 0f
    var buffLabel: String? = null               // pastille de HUD : BOOST/SHIELD/SLOW
    var buffTint = 0
    var buffSpan = 0f                           // durée totale de l'effet (pour la jauge)
    var buffEnds = 0f
    val isShielded: Boolean get() = shieldUntil > 0f
    fun speed(now: Float) = baseSpeed *
        (if (now < boostUntil) 1f + 0.5f * boostStacks.coerceIn(1, 3) else 1f) *
        (if (now < slowUntil) 0.5f else 1f)
    var trailCells = ArrayList<Int>()           // indices de tuiles (avec multiplicité)
    var brain: Brain? = null
    // Position monde lissée, utilisée à la place de l'interpolation si useSmooth.
    var smoothX = 0f
    var smoothY = 0f
    var useSmooth = false

    fun reset(x: Int, y: Int) {
        this.x = x; this.y = y; homeX = x; homeY = y
        dx = 0; dy = 1; pendingTurns.clear(); progress = 0f
        trailCells.clear(); alive = true; elite = false
        boostUntil = 0f; boostStacks = 0; shieldUntil = 0f; slowUntil = 0f
        buffLabel = null; buffSpan = 0f; buffEnds = 0f
        brain?.reset()
    }

    /** Mémorise un virage demandé pour l'appliquer à la cellule. Refuse le même
        cap et le demi-tour par rapport à la dernière saisie (ou au cap courant).
        Limite la file à 2 virages. true si enregistré. */
    fun steer(newDX: Int, newDY: Int): Boolean {
        if (newDX == 0 && newDY == 0) return false
        val reference = pendingTurns.lastOrNull() ?: (dx to dy)
        if (newDX == reference.first && newDY == reference.second) return false
        if (newDX == -reference.first && newDY == -reference.second) return false
        if (pendingTurns.size >= 2) pendingTurns.removeFirst()  // on remplace le plus ancien
        pendingTurns.addLast(newDX to newDY)
        return true
    }

    /** À la cellule, joue le premier virage en attente. */
    fun applyQueuedTurn() {
        val turn = pendingTurns.removeFirstOrNull() ?: return
        dx = turn.first; dy = turn.second
    }

    /** X monde, interpolé entre cases ou lissé. */
    fun worldX(cellSize: Float): Float =
        if (useSmooth) smoothX else (x + 0.5f) * cellSize + dx * cellSize * progress

    /** Y monde, interpolé entre cases ou lissé. */
    fun worldY(cellSize: Float): Float =
        if (useSmooth) smoothY else (y + 0.5f) * cellSize + dy * cellSize * progress
}
