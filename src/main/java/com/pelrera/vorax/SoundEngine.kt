/*
 * Synthesizes game audio in software: a looping four-chord music pad and a set of short effect
 * clips, all as 16-bit mono PCM at 44.1 kHz. start() renders the music and every effect clip into
 * arrays, opens a streaming track and launches a daemon thread that mixes active voices into it
 * until stop() clears running. play() only queues a Voice over a prerendered clip under lock, so
 * the mixer thread does all the mixing. Music runs on a separate static looping track, replaced by
 * nextTrack() on a background thread, with musicTrack guarded by synchronized(this) and paused or
 * resumed whenever muted changes.
 */
package com.pelrera.vorax

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/**
 * Procedural background music + sound effects, synthesized in software.
 * Music is a seamlessly looping chord pad with a gentle pulse;
 * effects are tiny mixer voices.
 */
class SoundEngine {

    /**
     * Each object is only a key into buffers, so a new cue plays nothing until start() stores a
     * clip for it.
     */
    sealed class Cue {
        object Turn : Cue(); object Claim : Cue(); object BigClaim : Cue()
        object Pickup : Cue(); object Kill : Cue(); object Death : Cue()
        object Victory : Cue(); object Defeat : Cue(); object Blast : Cue()
        object Slice : Cue(); object WaveClear : Cue()
    }

    /**
     * The setter pauses or resumes the music track at once; effects check the flag only when
     * queued, so voices already mixing still finish.
     */
    @Volatile var muted = false
        set(value) { field = value; applyMusicState() }

    private val sampleRate = 44100
    /**
     * Filled once in start() and read by play() without the lock.
     */
    private val buffers = HashMap<Cue, ShortArray>()
    /**
     * Guarded by lock; play() appends and pump() advances and removes.
     */
    private val voices = ArrayList<Voice>()
    private val lock = Any()
    private var running = false
    private var track: AudioTrack? = null
    private var musicTrack: AudioTrack? = null
    /**
     * Index into progressions, advanced modulo its size by nextTrack(), e.g. 9 becomes 0 with ten
     * progressions.
     */
    private var trackIndex = 0

    // Each progression: 4 chords, note frequencies in Hz.
    private val progressions = listOf(
        listOf(
            listOf(110.0, 164.81, 220.0, 329.63),
            listOf(87.31, 130.81, 174.61, 261.63),
            listOf(98.0, 146.83, 196.0, 293.66),
            listOf(110.0, 164.81, 220.0, 261.63)
        ),
        listOf(
            listOf(130.81, 196.0, 261.63, 392.0),
            listOf(110.0, 164.81, 220.0, 329.63),
            listOf(116.54, 174.61, 233.08, 349.23),
            listOf(98.0, 146.83, 196.0, 293.66)
        ),
        listOf(
            listOf(146.83, 220.0, 293.66, 440.0),
            listOf(116.54, 174.61, 233.08, 349.23),
            listOf(130.81, 196.0, 261.63, 392.0),
            listOf(110.0, 164.81, 220.0, 329.63)
        ),
        listOf(
            listOf(98.0, 146.83, 196.0, 293.66),
            listOf(110.0, 123.47, 164.81, 246.94),
            listOf(87.31, 130.81, 174.61, 261.63),
            listOf(98.0, 146.83, 220.0, 293.66)
        ),
        listOf(
            listOf(123.47, 185.0, 246.94, 370.0),
            listOf(110.0, 164.81, 220.0, 329.63),
            listOf(103.83, 155.56, 207.65, 311.13),
            listOf(92.5, 138.59, 185.0, 277.18)
        ),
        listOf(
            listOf(164.81, 246.94, 329.63, 493.88),
            listOf(146.83, 220.0, 293.66, 440.0),
            listOf(130.81, 196.0, 261.63, 392.0),
            listOf(123.47, 185.0, 246.94, 370.0)
        ),
        listOf(
            listOf(87.31, 130.81, 174.61, 261.63),
            listOf(98.0, 146.83, 196.0, 293.66),
            listOf(77.78, 116.54, 155.56, 233.08),
            listOf(87.31, 130.81, 196.0, 261.63)
        ),
        listOf(
            listOf(110.0, 146.83, 220.0, 293.66),
            listOf(98.0, 130.81, 196.0, 261.63),
            listOf(87.31, 116.54, 174.61, 233.08),
            listOf(82.41, 123.47, 164.81, 246.94)
        ),
        listOf(
            listOf(116.54, 174.61, 233.08, 349.23),
            listOf(130.81, 196.0, 261.63, 392.0),
            listOf(103.83, 155.56, 207.65, 311.13),
            listOf(116.54, 174.61, 233.08, 293.66)
        ),
        listOf(
            listOf(92.5, 138.59, 185.0, 277.18),
            listOf(103.83, 155.56, 207.65, 311.13),
            listOf(82.41, 123.47, 164.81, 246.94),
            listOf(92.5, 138.59, 185.0, 233.08)
        )
    )

    /**
     * The running guard makes repeated calls no-ops; the music is rendered on the calling thread
     * before any effect clip is built.
     */
    fun start() {
        if (running) return
        running = true
        startMusic()
        buffers[Cue.Turn] = tone(listOf(880.0 to 0.03), 0.07f, Shape.TRIANGLE)
        buffers[Cue.Claim] = tone(listOf(523.0 to 0.07, 784.0 to 0.09), 0.2f, Shape.SINE)
        buffers[Cue.BigClaim] = tone(listOf(523.0 to 0.07, 659.0 to 0.07, 988.0 to 0.16), 0.26f, Shape.SINE)
        buffers[Cue.Pickup] = tone(listOf(880.0 to 0.05, 1320.0 to 0.08), 0.2f, Shape.TRIANGLE)
        buffers[Cue.Kill] = tone(listOf(180.0 to 0.09, 110.0 to 0.2), 0.3f, Shape.SAW)
        buffers[Cue.Death] = tone(listOf(220.0 to 0.16, 150.0 to 0.2, 90.0 to 0.42), 0.32f, Shape.SAW)
        buffers[Cue.Blast] = boom(0.95f)
        buffers[Cue.Slice] = slice(0.5f)
        buffers[Cue.WaveClear] = fanfare(listOf(listOf(659.0, 988.0) to 0.1, listOf(784.0, 1175.0) to 0.1, listOf(988.0, 1319.0, 1568.0) to 0.3), gain = 0.3f, ring = 1.1)
        buffers[Cue.Victory] = fanfare(listOf(listOf(392.0, 523.0) to 0.13, listOf(523.0, 659.0, 784.0) to 0.13, listOf(659.0, 784.0, 1047.0) to 0.15, listOf(523.0, 659.0, 784.0, 1047.0, 1568.0) to 0.55), gain = 0.42f, ring = 1.5)
        buffers[Cue.Defeat] = tone(listOf(196.0 to 0.2, 185.0 to 0.2, 147.0 to 0.24, 110.0 to 0.3, 98.0 to 0.46), 0.3f, Shape.SAW)

        // Size is in bytes and never below 2048.
        val bufSize = maxOf(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 2048)
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(bufSize)
            .setTransferMode(AudioTrack.MODE_STREAM).build()
            .apply { play() }

        // bufSize / 2 converts bytes to 16-bit samples, so each write in pump() fills about one
        // buffer's worth.
        thread(name = "vorax-audio", isDaemon = true) { pump(bufSize / 2) }
    }

    /**
     * Clearing running first lets the pump loop exit after its current pass, and a music render
     * still in progress will release its new track instead of keeping it.
     */
    fun stop() {
        running = false
        track?.let { runCatching { it.pause() }; runCatching { it.flush() }; runCatching { it.release() } }
        track = null
        synchronized(this) {
            musicTrack?.let { runCatching { it.pause() }; runCatching { it.flush() }; runCatching { it.release() } }
            musicTrack = null
        }
    }

    /**
     * The index advances at once, but the old track is released and the new one rendered on a
     * daemon thread, so music is silent for the render time.
     */
    fun nextTrack() {
        trackIndex = (trackIndex + 1) % progressions.size
        thread(name = "vorax-music", isDaemon = true) {
            synchronized(this) {
                runCatching {
                    musicTrack?.apply { pause(); flush(); release() }
                    musicTrack = null
                }
            }
            startMusic()
        }
    }

    /** Renders the current progression once and loops it on its own static
     *  AudioTrack, separate from the effects pump. */
    private fun startMusic() {
        val chords = progressions[trackIndex]
        val seconds = 16.0 // four chords
        // 16 s at 44100 Hz gives 705600 samples, so each bar is 4 s.
        val total = (sampleRate * seconds).toInt()
        val buffer = ShortArray(total)
        val barLength = seconds / chords.size
        for (i in 0 until total) {
            val t = i.toDouble() / sampleRate
            // minOf keeps the last sample from indexing past the fourth chord if rounding reaches
            // t / barLength = 4.
            val chord = chords[minOf(chords.size - 1, (t / barLength).toInt())]
            // Two soft voices per note with a slow swell — a living pad.
            val within = t - (t / barLength).toInt() * barLength
            // Half a sine over each bar, zero at bar edges; for t = 5.0 s, within = 1.0 and swell
            // = sin(PI / 4) ≈ 0.71.
            val swell = sin(PI * (within / barLength).coerceIn(0.0, 1.0))
            var sample = 0.0
            for (f in chord) {
                sample += sin(2.0 * PI * f * t)
                // The copy detuned by 0.4 percent beats against the first, e.g. 110 Hz against
                // 110.44 Hz gives a 0.44 Hz wobble.
                sample += sin(2.0 * PI * f * 1.004 * t) * 0.7
            }
            // Each note contributes at most 1 + 0.7, so dividing by size times 1.7 keeps the sum
            // within -1..1.
            sample /= (chord.size * 1.7)
            // Gentle 7-second pulse under everything.
            val pulse = 0.86 + 0.14 * sin(2.0 * PI * t / 7.0)
            // Blend the loop's ends so it never "jumps".
            val fade = minOf(t, seconds - t) / 1.2
            val envelope = pulse * swell * fade.coerceAtMost(1.0)
            buffer[i] = ((sample * envelope * 0.42 * 32767).toInt().coerceIn(-32767, 32767)).toShort()
        }
        runCatching {
            val audio = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(buffer.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC).build()
            audio.write(buffer, 0, buffer.size)
            // A loop count of -1 repeats the whole buffer indefinitely until the track is paused
            // or released.
            audio.setLoopPoints(0, buffer.size, -1)
            audio.setVolume(1f)
            // A track that another call put in place during the render is released, and none is
            // kept once stop() has run.
            synchronized(this) {
                musicTrack?.release()
                // Any previous track is released, and the new one is kept only while the engine is
                // running.
                if (running) musicTrack = audio else audio.release()
            }
            applyMusicState()
        }
    }

    /**
     * Called from the muted setter and after a new track is installed, so the track state follows
     * the flag; runCatching absorbs errors from a track in a bad state.
     */
    private fun applyMusicState() {
        runCatching {
            // With no track yet, nothing happens; startMusic() applies the flag once it installs
            // one.
            val song = musicTrack ?: return@runCatching
            if (muted) song.pause() else song.play()
        }
    }

    fun play(cue: Cue) {
        if (!running || muted) return
        val pcm = buffers[cue] ?: return
        synchronized(lock) {
            // Removing the oldest voice when more than eight are active caps the list at nine;
            // each Voice shares its clip array but keeps its own cursor.
            if (voices.size > 8) voices.removeAt(0)
            voices.add(Voice(pcm))
        }
    }

    private fun pump(chunk: Int) {
        val out = ShortArray(chunk)
        // Summing into Int avoids 16-bit overflow while several voices overlap; clamping happens
        // only once per chunk.
        val accum = IntArray(chunk)
        while (running) {
            accum.fill(0)
            synchronized(lock) {
                val it = voices.iterator()
                while (it.hasNext()) {
                    val v = it.next()
                    var i = 0
                    // A voice that ends mid-chunk leaves the rest of accum at zero for that voice.
                    while (i < chunk && v.cursor < v.pcm.size) { accum[i] += v.pcm[v.cursor]; v.cursor++; i++ }
                    if (v.cursor >= v.pcm.size) it.remove()
                }
            }
            for (i in 0 until chunk) out[i] = accum[i].coerceIn(-32000, 32000).toShort()
            // In stream mode this write blocks until the track has room, which paces the loop to
            // playback speed.
            track?.write(out, 0, chunk)
        }
    }

    private enum class Shape { SINE, SQUARE, TRIANGLE, SAW }

    /** A concatenation of notes: frequency + duration pairs. */
    private fun tone(notes: List<Pair<Double, Double>>, gain: Float, shape: Shape): ShortArray {
        // Each note's sample count is truncated separately, and the pos + i guard below keeps
        // writes inside total.
        val total = (sampleRate * notes.sumOf { it.second }).toInt()
        val out = ShortArray(total)
        var pos = 0
        for ((freq, dur) in notes) {
            val n = (sampleRate * dur).toInt()
            for (i in 0 until n) {
                val t = i.toDouble() / sampleRate
                // t restarts at each note, so every note begins at phase zero.
                val phase = 2.0 * PI * freq * t
                val sample = when (shape) {
                    Shape.SINE -> sin(phase)
                    Shape.SQUARE -> if (sin(phase) >= 0) 0.7 else -0.7
                    Shape.TRIANGLE -> {
                        val x = (freq * t) % 1.0
                        // x = 0 gives 1, x = 0.5 gives -1, and x near 1 climbs back to 1.
                        4.0 * abs(x - 0.5) - 1.0
                    }
                    Shape.SAW -> 2.0 * ((freq * t) % 1.0) - 1.0
                }
                val f = i.toDouble() / n
                // Attack over the first 6 percent, exponential decay, and a final factor forcing
                // zero at the note end; at f = 0.5 this is exp(-1.7) × (1 - 0.0039) ≈ 0.18.
                val env = minOf(1.0, f / 0.06) * exp(-3.4 * f) * (1.0 - f.pow(8.0))
                if (pos + i < total) out[pos + i] = ((sample * env * gain) * 32767).toInt()
                    .coerceIn(-32767, 32767).toShort()
            }
            pos += n
        }
        return out
    }

    /**
     * Big sound for big moments: a steep pitch-dropping body thump, a
     * filtered noise roar with a slow tail, and an initial crack.
     */
    private fun boom(gain: Float): ShortArray {
        // 1.6 s gives 70560 samples.
        val total = (sampleRate * 1.6).toInt()
        val out = ShortArray(total)
        var phase = 0.0
        var subPhase = 0.0
        var n = 0.0
        for (i in 0 until total) {
            val f = i.toDouble() / total
            // Pitch drops fast from ~140 Hz to ~28 Hz: the body thump.
            val freq = 140.0 * 0.2.pow(f.pow(0.45))
            // Accumulating phase per sample keeps the waveform continuous while the frequency
            // glides.
            phase += 2.0 * PI * freq / sampleRate
            subPhase += 2.0 * PI * (freq * 0.5) / sampleRate
            val body = sin(phase) * 0.9 + sin(subPhase) * 0.5
            // One-pole lowpassed noise for the air roar and distant rumble.
            n += (Math.random() * 2 - 1 - n) * 0.06
            val rumble = n * 2.2 * exp(-2.2 * f)
            // A short crack of bright noise at the very start.
            val crack = (Math.random() * 2 - 1) * (maxOf(0.0, 1.0 - f * 26).pow(2.0)) * 0.7
            // The attack lasts 0.3 percent of the clip, about 5 ms, avoiding a click at the first
            // sample.
            val env = minOf(1.0, f / 0.003) * exp(-2.1 * f)
            val s = (body * env + rumble * 0.6 + crack) * gain * 0.9
            out[i] = (s * 32767).toInt().coerceIn(-32767, 32767).toShort()
        }
        return out
    }

    /** Short metallic swish with a clean sine ping. */
    private fun slice(gain: Float): ShortArray {
        // 0.22 s gives 9702 samples.
        val total = (sampleRate * 0.22).toInt()
        val out = ShortArray(total)
        var hp = 0.0
        var last = 0.0
        var phase = 0.0
        for (i in 0 until total) {
            val f = i.toDouble() / total
            val white = Math.random() * 2 - 1
            // Differencing successive noise samples removes low frequencies; the 0.82 factor makes
            // the running sum decay.
            hp = (hp + white - last) * 0.82 // crude highpass = airy swish
            last = white
            // At f = 1 the ping ends at 700 Hz.
            val freq = 2600.0 * (700.0 / 2600.0).pow(f) // bright ping dropping like a sigh
            phase += 2.0 * PI * freq / sampleRate
            val ping = sin(phase) * 0.35 * exp(-9.0 * f)
            val env = minOf(1.0, f / 0.002) * exp(-11.0 * f)
            val s = (hp * 0.8 + ping) * env * gain
            out[i] = (s * 32767).toInt().coerceIn(-32767, 32767).toShort()
        }
        return out
    }

    /** Chord stinger for wave-clear and victory: each chord rings on past its slot. */
    private fun fanfare(chords: List<Pair<List<Double>, Double>>, gain: Float, ring: Double = 1.5): ShortArray {
        // The clip runs the summed slot durations plus one ring time; for the wave-clear cue 0.5 +
        // 1.1 = 1.6 s.
        val total = (sampleRate * (chords.sumOf { it.second } + ring)).toInt()
        val mix = DoubleArray(total)
        var start = 0.0
        for ((notes, dur) in chords) {
            val s = (start * sampleRate).toInt()
            // Each chord sounds for its slot plus ring, overlapping the chords after it; notes
            // past total are cut by the break below.
            val full = (sampleRate * (dur + ring)).toInt()
            for (note in notes) {
                for (i in 0 until full) {
                    if (s + i >= total) break
                    val t = i.toDouble() / sampleRate
                    // Triangle with a light second harmonic.
                    val p = note * t
                    val tri = 4.0 * abs((p - floor(p)) - 0.5) - 1.0
                    val sample = tri + sin(2.0 * PI * p * 2.0) * 0.25
                    val f = i.toDouble() / full
                    val env = minOf(1.0, f / 0.02) * exp(-2.1 * f)
                    // Dividing by the chord size keeps wide chords from being louder than narrow
                    // ones.
                    mix[s + i] += sample * env / notes.size
                }
            }
            start += dur
        }
        val peak = mix.fold(0.0) { acc, v -> maxOf(acc, abs(v)) }
        // Only mixes peaking above 0.95 are scaled down to 0.95; quieter ones keep their level.
        val norm = if (peak > 0.95) 0.95 / peak else 1.0
        return ShortArray(total) { i -> (mix[i] * norm * gain * 32767).toInt().coerceIn(-32767, 32767).toShort() }
    }

    /**
     * cursor is the next sample to mix and is changed only by pump() under lock.
     */
    private class Voice(val pcm: ShortArray, var cursor: Int = 0)
}
