package com.pelrera.vorax

/**
 * Adresses du relai : le jeu dérive ses chemins de ces hôtes via [hosts].
 */
object ServerConfig {
    /** Hôte public de production. */
    const val productionHost = "game-server.example"

    /** Ports du relai. */
    const val gamePort = 7777
    const val httpPort = 7779

    /** Hôte surchargé ; non persisté. */
    @Volatile var override: String? = null

    /**
     * Liste ordonnée d’hôtes à essayer : hôte surchargé en tête, puis la
     * production, puis les hôtes locaux : l’émulateur (10.0.2.2), une
     * adresse LAN et la machine locale (127.0.0.1).
     */
    val hosts: List<String>
        get() = buildList {
            override?.takeIf { it.isNotEmpty() }?.let { add(it) }
            if (productionHost.isNotEmpty()) add(productionHost)
            addAll(listOf("10.0.2.2", "10.141.192.68", "127.0.0.1"))
        }
}
