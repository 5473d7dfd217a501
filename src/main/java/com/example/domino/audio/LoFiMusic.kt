/*
 * Synthesizes a looping background track in memory and plays it through a single static
 * AudioTrack, without audio files. resume/pause follow the screen's lifecycle, while setEnabled
 * and nextStyle save the on/off flag and style index in SharedPreferences, and all of them go
 * through play(). play() either restarts the existing track or starts one worker thread, which
 * renders PCM with synthesizeLoop outside the lock and then builds the track under the object's
 * monitor. Every public method is @Synchronized on the same object the worker locks, so track,
 * active, enabled, loading and generation are only changed under that monitor.
 */
package com.example.domino.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Фоновая музыка. Аудиофайлы не используются: петля СИНТЕЗИРУЕТСЯ из формул —
 * пад + арпеджио + бас + мягкие ударные, поверх тихий шум и щелчки «пластинки».
 */
object LoFiMusic {

    private const val PREFS = "domino"
    private const val KEY   = "music"
    // Индекс активного стиля. Хранится отдельно от on/off — переключение
    // стилей не сбрасывает выключенную музыку.
    private const val STYLE_KEY = "music_style"
    /**
     * Sample rate in Hz for both synthesis and the AudioTrack; every time in seconds becomes a
     * sample index by multiplying by it, so one second is 22050 mono samples.
     */
    private const val RATE  = 22050

    /**
     * Holds the whole rendered loop; it is null until the first worker finishes, and again after
     * nextStyle releases it.
     */
    private var track: AudioTrack? = null
    /**
     * True between resume() and pause(); the worker checks it before starting playback, so a pause
     * during rendering leaves the new track silent.
     */
    private var active = false
    private var enabled = true
    // Идёт ли сейчас фоновая синтезация PCM — защита от дубля при быстрых
    // resume()-pause()-resume(), пока первый синтез ещё крутится.
    private var loading = false
    // Версия активного трека — после смены стиля в nextStyle() инкрементится,
    // worker после синтеза проверит, актуален ли ещё его результат. Иначе
    // старый медленный синтез мог бы поставить трек уже не того стиля.
    private var generation = 0
    // Закэшированный стиль активной партитуры — читается в play() без
    // повторного SharedPreferences.getInt.
    private var styleIndex = 0

    @Synchronized
    fun resume(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        enabled = p.getBoolean(KEY, true)
        // Clamping keeps a stored index outside 0..3 from indexing past STYLES.
        styleIndex = p.getInt(STYLE_KEY, 0).coerceIn(0, STYLES.size - 1)
        active = true
        // If a track already exists this only resumes it; otherwise it starts rendering.
        if (enabled) play()
    }

    @Synchronized
    fun pause() {
        active = false
        // Pauses rather than releases, so resume() continues the same loop without rendering
        // again.
        track?.pause()
    }

    /**
     * Reads the saved flag instead of the cached field, so the answer is right even before
     * resume() has run.
     */
    @Synchronized
    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    @Synchronized
    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
        enabled = on
        // Turning music off only pauses the track, so the rendered PCM is kept for the next time
        // music is enabled.
        if (on) play() else track?.pause()
    }

    /**
     * Имя сохранённого стиля.
     */
    @Synchronized
    fun styleName(ctx: Context): String {
        val i = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(STYLE_KEY, 0)
        return STYLES[i.coerceIn(0, STYLES.size - 1)].name
    }

    /**
     * Переключить на следующий стиль по кругу и вернуть его имя.
     * Старый AudioTrack останавливается и освобождается, новый синтезируется заново.
     */
    @Synchronized
    fun nextStyle(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Advances from the stored value, not the cached field; with four styles, index 3 wraps to
        // 0.
        val next = (p.getInt(STYLE_KEY, 0) + 1) % STYLES.size
        p.edit().putInt(STYLE_KEY, next).apply()
        styleIndex = next
        // Стоп + релиз текущего track перед пересборкой на другой стиль —
        // PCM записывается в AudioTrack один раз при создании.
        generation++
        track?.let { it.stop(); it.release() }
        // Clearing the reference makes play() skip its resume shortcut and render again. If a
        // render is already running, play() returns early because loading is true, and that worker
        // then sees the bumped generation and calls play() itself.
        track = null
        play()
        return STYLES[next].name
    }

    private fun play() {
        if (!active || !enabled) return
        // The return leaves play() itself, so an existing track is resumed and nothing is
        // rendered.
        track?.let { it.play(); return }
        // Синтез идёт в фоновом потоке; track.play() вызывается уже из него.
        if (loading) return
        // Stays true until the worker finishes, so repeated calls during a render never start a
        // second thread.
        loading = true
        val style = STYLES[styleIndex]
        // Captured so the worker can tell whether nextStyle ran while it was rendering.
        val gen = generation
        thread(name = "lofi") {
            // Rendering happens outside the lock, so the synchronized methods are not blocked
            // while the samples are computed.
            val pcm = synthesizeLoop(style)
            // Here this is the LoFiMusic object, the same monitor the @Synchronized methods use.
            synchronized(this) {
                loading = false
                // Если во время синтезации уже сменили стиль — этот результат
                // устарел, выкидываем и запускаем play() заново.
                if (gen != generation) { play(); return@thread }
                // Buffer size is in bytes, two per 16-bit mono sample; a Lo-Fi loop of 557052
                // samples needs 1114104 bytes in MODE_STATIC.
                val t = AudioTrack(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                    AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                    pcm.size * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE
                )
                t.write(pcm, 0, pcm.size)
                // The loop end is in frames, which equal samples for mono; a count of -1 repeats
                // without end.
                t.setLoopPoints(0, pcm.size, -1)   // зациклить целиком
                t.setVolume(0.45f)                 // фон, не на полную
                track = t
                // Checks the flags again because pause() or setEnabled(false) may have run during
                // rendering.
                if (active && enabled) t.play()
            }
        }
    }

    // ── Синтез ──────────────────────────────────────────────────────────────

    private fun freq(midi: Int): Double = 440.0 * 2.0.pow((midi - 69) / 12.0)

    /**
     * Стиль: прогрессия аккордов (аккорд + бас), темп, ударные и параметры
     * пада и арпеджио.
     */
    private enum class Drums { NONE, LOFI, BOSSA, POP }
    /**
     * Each chords entry pairs a chord's MIDI notes with a bass MIDI note. One entry fills one
     * 4-beat bar, so the length of the list sets the length of the loop.
     */
    private class Style(
        val name: String,
        val bpm: Double,
        val chords: List<Pair<IntArray, Int>>,
        val drums: Drums,
        val arpSteps: Int,
        val arpDecay: Double,
        val padAmp: Double,
        val padDecay: Double
    )

    /**
     * Order matters: the saved index and the cycling in nextStyle refer to positions in this list,
     * and index 0 is the default.
     */
    private val STYLES = listOf(
        // LoFi (по умолчанию) — Cmaj7-Am7-Fmaj7-G7, медленный
        Style("Lo-Fi", 76.0,
            listOf(
                intArrayOf(60, 64, 67, 71) to 36,
                intArrayOf(57, 60, 64, 67) to 33,
                intArrayOf(53, 57, 60, 64) to 41,
                intArrayOf(55, 59, 62, 65) to 43
            ).let { it + it },
            Drums.LOFI, arpSteps = 8, arpDecay = 7.0, padAmp = 0.028, padDecay = 0.9),
        // Босса-нова — Cmaj7-Dm7-G7-Cmaj7-A7-Dm7-G7-Cmaj7
        Style("Босса-нова", 98.0,
            listOf(
                intArrayOf(60, 64, 67, 71) to 36,
                intArrayOf(62, 65, 69, 72) to 38,
                intArrayOf(55, 59, 62, 65) to 43,
                intArrayOf(60, 64, 67, 71) to 36,
                intArrayOf(57, 61, 64, 67) to 33,
                intArrayOf(62, 65, 69, 72) to 38,
                intArrayOf(55, 59, 62, 65) to 43,
                intArrayOf(60, 64, 67, 71) to 36
            ),
            Drums.BOSSA, arpSteps = 8, arpDecay = 6.0, padAmp = 0.022, padDecay = 0.8),
        // Эмбиент — без ударных, медленный протяжный пад
        Style("Эмбиент", 60.0,
            listOf(
                intArrayOf(57, 60, 64) to 33,
                intArrayOf(53, 57, 60) to 41,
                intArrayOf(60, 64, 67) to 36,
                intArrayOf(55, 59, 62) to 43
            ),
            Drums.NONE, arpSteps = 2, arpDecay = 2.5, padAmp = 0.035, padDecay = 0.3),
        // Поп — быстрый темп, ровный бит 4/4
        Style("Поп", 112.0,
            listOf(
                intArrayOf(60, 64, 67) to 36,
                intArrayOf(55, 59, 62) to 43,
                intArrayOf(57, 60, 64) to 33,
                intArrayOf(53, 57, 60) to 41
            ).let { it + it },
            Drums.POP, arpSteps = 8, arpDecay = 5.0, padAmp = 0.02, padDecay = 0.6)
    )

    private fun synthesizeLoop(style: Style): ShortArray {
        // Seconds per beat. At 76 bpm this is about 0.789 s, so a bar is about 3.158 s, and the
        // eight Lo-Fi bars give a 25.26 s loop of 557052 samples after truncation.
        val beat = 60.0 / style.bpm
        val beatsPerBar = 4.0
        val barLen = beatsPerBar * beat
        val loopSec = barLen * style.chords.size
        val total = (loopSec * RATE).toInt()
        val buf = FloatArray(total)
        // The fixed seed makes every render of a given style produce identical samples.
        val rnd = Random(7)

        // Every layer is added into buf, so overlapping sounds sum, and the mix is scaled only at
        // the end.
        style.chords.forEachIndexed { bar, (notes, bassNote) ->
            val b0 = bar * barLen
            // Пад — мягкий фон на весь такт; громкость и спад задаёт стиль.
            notes.forEach { n -> tone(total, buf, b0, barLen, freq(n), style.padAmp, style.padDecay, harm = 0.3) }
            // Арпеджио — поочерёдно обходит аккорд октавой выше, шаг barLen / arpSteps
            val step = barLen / style.arpSteps
            for (e in 0 until style.arpSteps) {
                // With a four-note chord, bar 0 picks indices 0,3,2,1 repeating and bar 1 picks
                // 1,0,3,2. The +12 raises the note an octave, and freq maps MIDI n to
                // 440*2^((n-69)/12), so 72 becomes about 523 Hz.
                val n = notes[(e * 3 + bar) % notes.size] + 12
                // Each note lasts 1.5 steps, so it overlaps the start of the next one.
                tone(total, buf, b0 + e * step, step * 1.5, freq(n), 0.035, style.arpDecay, harm = 0.2)
            }
            // Бас — басовая нота аккорда; рисунок зависит от ударных стиля.
            when (style.drums) {
                Drums.NONE -> tone(total, buf, b0, barLen, freq(bassNote), 0.15, 0.6, harm = 0.1)
                // One bass note per beat, each 0.9 beat long, leaving a short gap before the next.
                Drums.POP  -> for (q in 0 until 4) tone(total, buf, b0 + q * beat, beat * 0.9, freq(bassNote), 0.2, 4.0, harm = 0.1)
                else       -> {
                    // LOFI and BOSSA share this pattern: bass on beats 1 and 3, each 1.5 beats
                    // long.
                    tone(total, buf, b0 + 0 * beat, beat * 1.5, freq(bassNote), 0.22, 3.0, harm = 0.1)
                    tone(total, buf, b0 + 2 * beat, beat * 1.5, freq(bassNote), 0.18, 3.0, harm = 0.1)
                }
            }
            // Ударные. Каждый стиль — свой рисунок.
            when (style.drums) {
                Drums.NONE -> { /* ничего */ }
                Drums.POP -> {
                    // Чёткая 4/4: кик на каждой четверти, снейр на 2 и 4.
                    for (q in 0 until 4) kick(total, buf, b0 + q * beat, if (q % 2 == 0) 0.25 else 0.18)
                    noise(total, buf, rnd, b0 + beat,        0.09, 0.09, decay = 40.0)
                    noise(total, buf, rnd, b0 + 3 * beat,    0.09, 0.09, decay = 40.0)
                    // Хэты восьмыми: тихие, равномерные
                    for (e in 0 until 8) noise(total, buf, rnd, b0 + e * beat / 2, 0.04, 0.025, decay = 90.0)
                }
                Drums.LOFI -> {
                    kick(total, buf, b0 + 0.0 * beat, 0.28)
                    kick(total, buf, b0 + 2.0 * beat, 0.24)
                    kick(total, buf, b0 + 2.5 * beat, 0.08)
                    noise(total, buf, rnd, b0 + 1 * beat, 0.05, 0.05, decay = 90.0)
                    noise(total, buf, rnd, b0 + 3 * beat, 0.05, 0.05, decay = 90.0)
                    for (e in 0 until 8) {
                        // Off-beat eighths are about twice as loud, then scaled by a random
                        // 70–100%, so the hats vary from bar to bar.
                        val amp = if (e % 2 == 1) 0.045 else 0.022
                        noise(total, buf, rnd, b0 + e * beat / 2, 0.06, amp * (0.7 + rnd.nextDouble() * 0.3), decay = 110.0)
                    }
                }
                Drums.BOSSA -> {
                    // Клаве по шестнадцатым долям такта
                    kick(total, buf, b0 + 0.0 * beat, 0.16)
                    for (s in listOf(0, 3, 6, 10, 12)) {
                        // Converts sixteenths to seconds; at 98 bpm the hits fall about 0, 0.46,
                        // 0.92, 1.53 and 1.84 s into the bar.
                        val xo = s * beat / 4
                        noise(total, buf, rnd, b0 + xo, 0.03, 0.05, decay = 160.0)
                    }
                    // Хэты восьмыми, потише
                    for (e in 0 until 8) noise(total, buf, rnd, b0 + e * beat / 2, 0.05, 0.020, decay = 120.0)
                }
            }
        }

        // ── Шум «пластинки» поверх петли ───────────────────────────────────
        // 1) тихий белый шум
        for (i in 0 until total) buf[i] += ((rnd.nextDouble() * 2 - 1) * 0.004).toFloat()
        // 2) щелчки — три на каждую целую секунду петли
        val crackles = total / RATE * 3
        // crackles counts whole seconds of loop by integer division: 557052 / 22050 = 25, so the
        // Lo-Fi loop gets 75 clicks.
        for (c in 0 until crackles) {
            // Starting below total-200 keeps the 40-sample burst inside buf.
            val at = rnd.nextInt(total - 200)
            val amp = rnd.nextDouble() * 0.06
            for (k in 0 until 40) {
                // Falls from 1 to about 0.008 over the 40 samples.
                val decay = exp(-k / 8.0)
                buf[at + k] += (decay * ((rnd.nextDouble() * 2 - 1) * amp)).toFloat()
            }
        }

        // ── Общее сведение ─────────────────────────────────────────────────
        // Однополюсный фильтр нижних частот, затем нормализация к 0.8 и
        // перевод в 16 бит. Фильтр убирает резкость синтеза.
        val cutoff = 2600.0
        // Smoothing coefficient for y += alpha*(x-y), derived from the 2600 Hz cutoff at 22050 Hz;
        // it comes to about 0.523.
        val alpha = 1 - exp(-2 * Math.PI * cutoff / RATE)
        var y = 0.0
        var peak = 0.0
        for (i in 0 until total) {
            y += alpha * (buf[i] - y)
            buf[i] = y.toFloat()
            // The peak is taken after filtering, so normalization applies to the samples actually
            // written.
            peak = max(peak, abs(y))
        }
        // Scales the loudest sample to 0.8 of full range; for example, a peak of 0.4 gives gain 2
        // and a largest value near 26213. A silent buffer keeps gain 1.
        val gain = if (peak > 0) (0.8 / peak) else 1.0
        val pcm = ShortArray(total)
        for (i in 0 until total) {
            // Truncates toward zero; since the peak is scaled to 0.8, every value stays within the
            // Short range.
            val s = (buf[i] * gain * Short.MAX_VALUE).toInt()
            pcm[i] = s.toShort()
        }
        return pcm
    }

    /** Чистый синус + второй обертон; огибающая — мягкая атака и спад. */
    private fun tone(total: Int, buf: FloatArray, at: Double, dur: Double, f: Double, amp: Double, decay: Double, harm: Double = 0.0) {
        val s0 = (at * RATE).toInt()
        val n = (RATE * dur).toInt()
        for (i in 0 until n) {
            val idx = s0 + i
            // Stops at the end of the buffer instead of wrapping, so a sound still ringing at the
            // loop's end is cut off.
            if (idx < 0 || idx >= total) break
            val t = i / RATE.toDouble()
            // The linear ramp reaches full level after 0.008 s, about 176 samples. With the Lo-Fi
            // pad's decay of 0.9, about 6% of the level is left at the end of a 3.16 s bar.
            val env = exp(-decay * t) * min(1.0, t / 0.008)   // 8 мс атака, экспоненц. спад
            // 4πft is the second harmonic at 2f, mixed in at the harm ratio.
            val v = sin(2 * PI * f * t) + harm * sin(4 * PI * f * t)
            buf[idx] += (amp * env * v).toFloat()
        }
    }

    /** Шум с экспоненциальным спадом — для хэтов, снейра и клаве. */
    private fun noise(total: Int, buf: FloatArray, rnd: Random, at: Double, dur: Double, amp: Double, decay: Double) {
        val s0 = (at * RATE).toInt()
        val n = (RATE * dur).toInt()
        for (i in 0 until n) {
            val idx = s0 + i
            if (idx < 0 || idx >= total) break
            val t = i / RATE.toDouble()
            // Uniform noise in −1..1 under an exponential decay; a decay of 90 falls to about 1%
            // after 0.05 s.
            buf[idx] += (amp * exp(-decay * t) * (rnd.nextDouble() * 2 - 1)).toFloat()
        }
    }

    /** Кик — синус с быстро падающей частотой. */
    private fun kick(total: Int, buf: FloatArray, at: Double, amp: Double) {
        val s0 = (at * RATE).toInt()
        val n  = (RATE * 0.35).toInt()
        var phase = 0.0
        for (i in 0 until n) {
            val idx = s0 + i
            if (idx >= total) break
            val t = i / RATE.toDouble()
            // частота падает: 140 → 50 Гц
            val f = 50.0 + 90.0 * exp(-t * 30.0)
            // Phase is summed per sample rather than computed as f*t, so the changing frequency
            // still gives a continuous waveform.
            phase += 2 * PI * f / RATE
            // With a decay of 9, about 4% of the amplitude is left at the 0.35 s end.
            buf[idx] += (amp * exp(-t * 9.0) * sin(phase)).toFloat()
        }
    }
}
