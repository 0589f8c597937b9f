package com.pelrera.vorax

import android.content.Context
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Pilotage à distance via requête HTTP au relai : autorisations
 * (multijoueur oui/non, nombre de joueurs, version minimale exigée,
 * message d'avis). Tolérant aux erreurs : si aucun serveur ne répond,
 * ou si le JSON est mal formé, l'hôte suivant est essayé.
 */
object RemoteConfig {

    /** État de la récupération de la configuration. */
    enum class State { LOADING, READY, UNREACHABLE }

    /** Multijoueur autorisé (réglage du serveur, à distance). */
    @Volatile var multiplayerEnabled: Boolean = false
        private set
    /** Message préparé du serveur, ou chaîne vide. */
    @Volatile var notice: String = ""
        private set
    /** Nombre de joueurs fourni par le serveur. */
    @Volatile var players: Int = 2
        private set
    /** Version minimale exigée (ex.: "0.5"). Chaîne vide = aucune exigence. */
    @Volatile var minVersion: String = ""
        private set
    /** Lien de mise à jour, pointé par l'avertissement. */
    @Volatile var storeUrl: String = ""
        private set
    @Volatile var updateNotice: String = ""
        private set
    /** L'application installée est-elle antérieure à [minVersion] ? */
    @Volatile var updateRequired: Boolean = false
        private set
    @Volatile var state: State = State.LOADING
        private set

    private var fetchedAt = 0L
    @Volatile var localVersion = ""

    fun installedVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (t: Throwable) { "" }

    /** Compare des versions pointées ("0.5" / "0.5.2"), champ à champ. */
    fun isOlder(version: String, minimum: String): Boolean {
        if (minimum.isEmpty() || version.isEmpty()) return false
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = minimum.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    /** Libellé du bouton multijoueur selon l'état. */
    val multiplayerCaption: String
        get() = when {
            state != State.READY -> L.t("MULTIPLAYER")
            multiplayerEnabled -> L.t("MULTIPLAYER")
            notice.isNotEmpty() -> notice
            else -> L.t("MAINTENANCE")
        }

    /** Le jeu peut-il se lancer ? Tant que la configuration n'est pas prête, oui. */
    val playable: Boolean
        get() = when (state) {
            State.READY -> multiplayerEnabled
            else -> true
        }

    /** Rafraîchit la configuration depuis le relai, en tâche de fond.
        Limité à une fois toutes les 20 s, sauf [force] ou chargement initial. */
    fun refresh(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && state != State.LOADING && now - fetchedAt < 20_000) return
        fetchedAt = now
        thread(name = "vorax-config", isDaemon = true) {
            for (host in ServerConfig.hosts) {
                val raw = fetch("http://$host:${ServerConfig.httpPort}/config") ?: continue
                try {
                    val obj = JSONObject(raw)
                    multiplayerEnabled = obj.optBoolean("multiplayer", true)
                    notice = obj.optString("notice", "")
                    players = obj.optInt("players", 2)
                    minVersion = obj.optString("minVersion", "")
                    storeUrl = obj.optString("storeUrl", "")
                    updateNotice = obj.optString("updateNotice", "")
                    updateRequired = isOlder(localVersion, minVersion)
                    state = State.READY
                    return@thread
                } catch (t: Throwable) { /* réponse inattendue, on essaie l'hôte suivant */ }
            }
            state = State.UNREACHABLE
        }
    }

    private fun fetch(address: String): String? = try {
        val conn = URL(address).openConnection()
        conn.connectTimeout = 2500
        conn.readTimeout = 2500
        conn.useCaches = false
        conn.inputStream.bufferedReader().use { it.readText() }
    } catch (t: Throwable) { null }
}
