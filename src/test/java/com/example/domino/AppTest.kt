package com.example.domino

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioTrack
import android.provider.Settings
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.example.domino.audio.LoFiMusic
import com.example.domino.net.HostSession
import com.example.domino.net.Line
import com.example.domino.net.freePort
import com.example.domino.net.quiet
import com.example.domino.net.updateDir
import com.example.domino.notify.AppNotifier
import com.example.domino.ui.TableTheme
import com.example.domino.update.AppUpdate
import com.example.domino.update.UpdateWorker
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** Each app job through MainActivity, its screens and a real HostSession on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1000dp")
class AppTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own port and update
     * folder.
     */
    private val port = freePort()
    private val update = updateDir()
    /**
     * Stays null until serve runs; stop closes the host only if it was started.
     */
    private var host: HostSession? = null
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Read from the controller on each access, so it follows a relaunch such as the one in
     * settingsAreKeptAndReachTheHall.
     */
    private val a get() = app.get()

    /**
     * Runs before each test, so the app reads the server address from domino.host and domino.port
     * when it launches; RunApp describes the same properties.
     */
    @Before
    fun pointAtThisMachine() {
        System.setProperty("domino.host", "127.0.0.1")
        System.setProperty("domino.port", port.toString())
    }

    @After
    fun stop() {
        // The guard keeps teardown from throwing UninitializedPropertyAccessException when a test
        // fails before launch assigns app.
        if (::app.isInitialized) app.pause().stop().destroy()
        host?.close()
        Ui.run(300)   // Compose's pending dispatch must run, not be dropped with the looper's queue
    }

    private fun serve(withUpdate: Boolean = true) {
        // With withUpdate false the update folder is passed as null. The data folder is a fresh
        // temp directory on each call, so no server data carries over between tests.
        host = HostSession(port, quiet, if (withUpdate) update else null, Files.createTempDirectory("data").toFile())
    }

    /**
     * app must be assigned before returning, because a reads app.
     */
    private fun launch(): MainActivity { app = Ui.start(); return a }

    /**
     * "Стол 3" showing means the table list has arrived from the server.
     */
    private fun openTables() {
        Ui.click(a, "ЗАПРОСИТЬ ИГРУ НА СЕРВЕР")
        Ui.waitFor(a, "Стол 3")
    }

    @Test
    fun startShowsMenuAndTopBar() {
        serve(); launch()
        Ui.waitFor(a, "Игроков на сервере: 0")
        assertTrue(Ui.texts(a).containsAll(listOf("Сервер работает", "Домино", "версия 1.7.9", "💬 Чат", "🙂 Меню", "Игрок: Игрок · меню")))
        // Sets the error directly in state and runs the looper so the banner appears. Tapping the
        // banner must then dismiss it.
        a.state.error = "Ошибка связи"
        Ui.run()
        Ui.click(a, "Ошибка связи")
        assertFalse(Ui.texts(a).contains("Ошибка связи"))
        Ui.click(a, "🙂 Меню")
        Ui.waitFor(a, "⚙ Профиль и настройки")
    }

    @Test
    fun serverCardPollsAndOpensTheReleasePage() {
        serve(); launch()
        Ui.waitFor(a, "Последний APK: версия 1.8.0")
        Ui.click(a, "Открыть страницу релиза")
        // nextStartedActivity returns the intent that the tap launched, which must point the
        // browser at the APK on this server.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("http://127.0.0.1:$port/Domino.apk", i.dataString)
        Line(port).use { c ->
            c.send("t" to "join", "name" to "Зоя", "id" to "z", "room" to 0); c.next("lobby")
            Ui.waitFor(a, "Игроков на сервере: 1, ждут игроков", 20_000)   // the card polls every 15 s
        }
        // Once the host is closed, the next poll of the card must report the server as not
        // answering.
        host!!.close()
        Ui.waitFor(a, "Сервер не отвечает", 20_000)
    }

    @Test
    fun updateDownloadsAndStartsTheInstaller() {
        serve(); launch()
        Ui.waitFor(a, "Вышла новая версия 1.8.0")
        Ui.click(a, "Скачать и установить")
        Ui.waitFor(a, "Не удалось загрузить обновление: пакет не подписан ключом приложения")   // bytes that are no APK of ours
        val pm = shadowOf(a.packageManager)
        // The installed package and the downloaded file's archive info get the same SigningInfo,
        // so the second attempt gets past the signature check that failed just before.
        val key = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b"))) }
        pm.getInternalMutablePackageInfo(a.packageName).signingInfo = key
        pm.setPackageArchiveInfo(AppUpdate.apkFile(a).path, PackageInfo().apply { packageName = a.packageName; signingInfo = key })
        Ui.click(a, "Скачать и установить")
        // Without permission to install packages, the status asks for it; the intent checked
        // further down opens the unknown-sources settings screen.
        Ui.until(a) { a.state.updateStatus.startsWith("Разрешите установку") }
        assertArrayEquals(File(update, "Domino.apk").readBytes(), AppUpdate.apkFile(a).readBytes())
        val pct = mutableListOf<Int>()
        // A second direct download checks the progress callback. distinct().sorted() equals the
        // list only if the percentages strictly increase: [10, 50, 100] passes, while [10, 10,
        // 100] or [50, 10, 100] fails. The last value must be 100.
        AppUpdate.download("127.0.0.1", port, File(a.cacheDir, "again.apk")) { pct += it }
        assertEquals(pct.distinct().sorted(), pct)
        assertEquals(100, pct.last())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        // With install permission granted, the third tap must clear the pending update and start
        // the installer on a FileProvider content URI.
        pm.setCanRequestPackageInstalls(true)
        Ui.click(a, "Скачать и установить")
        Ui.until(a) { a.state.update == null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("com.example.domino.fileprovider", i.data!!.authority)
    }

    @Test
    fun manualCheckWithNoNewVersionAndWithNoServer() {
        // Without an update folder no newer version is offered, so the manual check reports the
        // installed version as the latest.
        serve(withUpdate = false); launch()
        Ui.waitFor(a, "Сервер работает")
        Ui.click(a, "ПРОВЕРИТЬ ОБНОВЛЕНИЕ")
        Ui.waitFor(a, "Установлена последняя версия (1.7.9)")
        // With the host closed, the same button must report the server as unavailable.
        host!!.close()
        Ui.click(a, "ПРОВЕРИТЬ ОБНОВЛЕНИЕ")
        Ui.waitFor(a, "Сервер недоступен, попробуйте позже")
    }

    @Test
    fun backgroundCheckNotifiesOncePerVersion() {
        serve(); launch()
        val wm = WorkManager.getInstance(a)
        val nm = a.getSystemService(NotificationManager::class.java)!!
        // Enqueues one UpdateWorker run and keeps the looper going until WorkManager reports the
        // run finished.
        fun check() {
            val r = OneTimeWorkRequestBuilder<UpdateWorker>().build()
            wm.enqueue(r)
            Ui.until(a) { wm.getWorkInfoById(r.id).get()?.state?.isFinished == true }
        }
        check()
        val posted = shadowOf(nm).allNotifications
        // The first check must post exactly one notification about the new version.
        assertEquals(1, posted.size)
        assertEquals("Вышла новая версия Домино", shadowOf(posted[0]).contentTitle)
        // After the notification is cancelled, a second check of the same version must not post it
        // again.
        nm.cancelAll()
        check()
        assertEquals(0, shadowOf(nm).allNotifications.size)
        // A notification posted by hand must be gone once the activity pauses and resumes.
        AppNotifier.post(a, "Вышла новая версия Домино", "")
        app.pause().resume()
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun tablesAreListedRefreshedAndLeft() {
        serve(); launch()
        openTables()
        assertTrue(Ui.texts(a).contains("За столом: 0 из 4"))
        Line(port).use { c ->
            c.send("t" to "join", "name" to "Зоя", "id" to "z", "room" to 1); c.next("lobby")
            // The existing comment gives the wait reason; the default 10 s wait covers a 5 s
            // refresh.
            Ui.waitFor(a, "За столом: 1 из 4: Зоя")   // the list refreshes every 5 s
        }
        Ui.click(a, "Назад")
        Ui.waitFor(a, "ЗАПРОСИТЬ ИГРУ НА СЕРВЕР")
        host!!.close()
        // With the host closed, asking for a game must show the not-answering message instead of
        // the tables.
        Ui.click(a, "ЗАПРОСИТЬ ИГРУ НА СЕРВЕР")
        Ui.waitFor(a, "Сервер не отвечает, попробуйте позже")
    }

    @Test
    fun lobbySeatsReadyMarksSpectatorAndLeave() {
        serve(); launch()
        openTables()
        Ui.click(a, "Сесть за стол")
        Ui.waitFor(a, "Ждём второго игрока или играйте с ботом")
        Line(port).use { b ->
            b.send("t" to "join", "name" to "Боря", "id" to "b", "room" to 0, "av" to "🐻")
            Ui.waitFor(a, "🐻 2. Боря — ждёт")
            Ui.click(a, "Готов")
            Ui.waitFor(a, "1. Игрок (вы) — готов")
            // Reads lobby updates until seat 0 shows as ready. The app's player sat first, so it
            // holds seat 0.
            while (!b.next("lobby").getJSONArray("ready").getBoolean(0)) Unit
            Ui.click(a, "Не готов")
            Ui.waitFor(a, "1. Игрок (вы) — ждёт")
        }
        // Closing b's connection frees its seat, so the count drops back to one.
        Ui.waitFor(a, "Игроки (1/4):")
        Ui.click(a, "Выйти в список комнат")
        Ui.waitFor(a, "Столы")
        // Four other players fill table 2, so the list can offer only the spectator entry for it.
        val four = (1..4).map { i -> Line(port).apply { send("t" to "join", "name" to "P$i", "id" to "p$i", "room" to 2); next("lobby") } }
        Ui.waitFor(a, "Войти зрителем")
        Ui.click(a, "Войти зрителем")
        Ui.waitFor(a, "Вы зритель. Стол полон, место освободится после партии.")
        four.forEach { it.close() }
    }

    @Test
    fun refusedJoinShowsTheReason() {
        serve()
        // Another connection takes the default name "Игрок" with a different id, so the app's join
        // must be refused and the screen must stay on MENU.
        Line(port).use { other ->
            other.send("t" to "hall", "name" to "Игрок", "id" to "someone-else"); other.next("chat_history")
            launch()
            openTables()
            Ui.click(a, "Сесть за стол")
            Ui.waitFor(a, "Имя «Игрок» уже занято")
            assertEquals(Screen.MENU, a.state.screen)
        }
    }

    @Test
    fun gameWithTheBotFromOpeningToTheNextRound() {
        serve(); launch()
        // Hints start off, as the settings test shows; turning them on lets the "Левый конец:"
        // text appear and set sawEnds.
        a.toggleHints()
        openTables()
        Ui.click(a, "Сесть за стол")
        Ui.click(a, "Играть с ботом")
        Ui.waitFor(a, "Ваши кости:")
        var sawEnds = false
        Ui.until(a, 120_000) {
            val v = a.state.view!!
            sawEnds = sawEnds || Ui.texts(a).any { it.startsWith("Левый конец:") }
            if (v.status == "PLAYING" && v.turn == v.seat) {
                // Picks the legal move whose tile comes earliest in the hand, so its hand index is
                // also its position among the unlabeled tile controls.
                val m = v.legal.minByOrNull { l -> v.hand.indexOfFirst { it.id == l.id } }
                when {
                    m != null -> {
                        // Waits until the hand's lazy row has laid out enough tile controls,
                        // capped at 14, before tapping by index.
                        Ui.until(a) { Ui.unlabeled(a).size >= minOf(v.hand.size, 14) }
                        Ui.click(a, "", v.hand.indexOfFirst { it.id == m.id })
                        // The button's label depends on the move: opening an empty board, or the L
                        // or R side given by the move.
                        Ui.click(a, if (v.board.isEmpty()) "Открыть костью" else if (m.side == 'L') "Положить слева" else "Положить справа")
                    }
                    // With no legal move the player draws while the boneyard has tiles, and passes
                    // only once it is empty.
                    v.boneyard > 0 -> Ui.click(a, "Взять")
                    else -> Ui.click(a, "Пропустить")
                }
                // A new view object means the server answered the move; without this wait the next
                // pass of the loop could act on the stale view.
                Ui.until(a) { a.state.view !== v }
            }
            // The loop ends once the round stops being PLAYING, for example at ROUND_OVER; the
            // timeout is 120 s.
            v.status != "PLAYING"
        }
        assertTrue(sawEnds)
        // Only a round end, and not the end of the whole game, offers "Следующий раунд", which
        // must lead to round 2.
        if (a.state.view!!.status == "ROUND_OVER") {
            Ui.click(a, "Следующий раунд")
            Ui.until(a) { a.state.view?.round == 2 }
        }
        Ui.click(a, "Покинуть")
        Ui.waitFor(a, "Столы")
    }

    @Test
    fun hallAndTableChatWithUnreadCountsAndTicks() {
        serve()
        val zoya = Line(port).apply { send("t" to "hall", "name" to "Зоя", "id" to "z"); next("chat_history") }
        launch()
        // Waits for the hall connection, then runs one more second so the app is settled before
        // Zoya writes.
        Ui.until(a) { a.hall != null }
        Ui.run(1000)
        zoya.send("t" to "chat", "text" to "Привет всем")
        Ui.waitFor(a, "💬 Чат (1)")
        Ui.click(a, "💬 Чат")
        Ui.waitFor(a, "Привет всем")
        // Opening the chat must report Zoya's message, seq 1, as read back to her.
        assertEquals(1L, zoya.next("chat_read").getLong("seq"))
        Ui.type(a, "Сообщение", "Как дела?")
        Ui.click(a, "Отправить")
        val mine = zoya.next("chat")
        // The app's own message reaches Zoya with the dl flag set to true.
        assertEquals(listOf("Игрок", "Как дела?", true), listOf(mine["from"], mine["text"], mine["dl"]))
        // The app's message is seq 2, after Zoya's seq 1; Zoya marks it read, so the app must show
        // the read tick.
        zoya.send("t" to "read", "scope" to "hall", "seq" to 2)
        Ui.until(a) { a.state.hallReadSeq == 2L }
        assertTrue(Ui.texts(a).any { it.trim() == "✓✓" })   // read: the blue double tick
        Ui.click(a, "◀ Назад")

        openTables()
        Ui.click(a, "Сесть за стол")
        Ui.waitFor(a, "Ждём второго игрока")
        Line(port).use { b ->
            b.send("t" to "join", "name" to "Боря", "id" to "b", "room" to 0); b.next("lobby")
            Ui.click(a, "💬 Чат")
            assertEquals("table", a.state.chatTab)
            Ui.type(a, "Сообщение", "За столом")
            Ui.click(a, "Отправить")
            // b acknowledges the app's table message by the seq it received, which must become the
            // app's tableReadSeq of 1.
            b.send("t" to "read", "scope" to "table", "seq" to b.next("chat").getLong("seq"))
            Ui.until(a) { a.state.tableReadSeq == 1L }
            Ui.click(a, "Общий")
            Ui.waitFor(a, "Как дела?")
            Ui.click(a, "◀ Назад")
        }
        Ui.waitFor(a, "Игроки (1/4):")   // Боря's departure reaches the lobby first
        Ui.click(a, "Выйти в список комнат")
        Ui.waitFor(a, "Столы")
        assertEquals(0L, a.state.tableReadSeq)   // the next table numbers its chat from 1 again
        assertTrue(a.state.tableChat.isEmpty())
        zoya.close()
    }

    @Test
    fun settingsAreKeptAndReachTheHall() {
        serve(); launch()
        Ui.click(a, "🙂 Меню")
        Ui.type(a, "Имя", "Вася")
        Ui.click(a, "🦊")
        Ui.click(a, "🔊 Музыка: вкл")
        Ui.click(a, "🎵 Стиль: Lo-Fi")
        Ui.click(a, "💡 Подсказки: выкл")
        Ui.click(a, "Космос")           // the table
        Ui.click(a, "Трава", -1)         // the app's background
        // Each toggle's label shows the state after the tap: music is now off, the style is now
        // Босса-нова and hints are now on.
        assertTrue(Ui.texts(a).containsAll(listOf("🔇 Музыка: выкл", "🎵 Стиль: Босса-нова", "💡 Подсказки: вкл")))
        Ui.click(a, "Готово")
        Ui.until(a) { a.hall?.name == "Вася" }
        assertEquals("🦊", a.hall!!.avatar)
        // A full destroy and relaunch must restore every setting checked below from storage, not
        // from the old activity.
        app.pause().stop().destroy()
        launch()
        Ui.waitFor(a, "Игрок: Вася · меню")
        assertEquals(listOf("🦊", false, "Босса-нова", true, TableTheme.SPACE, TableTheme.GRASS),
            with(a.state) { listOf(avatar, musicOn, musicStyle, hintsOn, tableTheme, appTheme) })
    }

    @Test
    fun musicIsSynthesizedAndFollowsTheActivity() {
        serve(); launch()
        // Reads LoFiMusic's private track field by reflection, because the test needs the live
        // AudioTrack to check its play state.
        val field = LoFiMusic::class.java.getDeclaredField("track").apply { isAccessible = true }
        fun track() = field.get(LoFiMusic) as AudioTrack?
        Ui.until(a, 60_000) { track()?.playState == AudioTrack.PLAYSTATE_PLAYING }
        app.pause()
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track()!!.playState)
        app.resume()
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track()!!.playState)
        // ShadowAudioTrackShorts counts the samples written. Switching style must bring in a new
        // track that plays and writes more samples.
        val before = ShadowAudioTrackShorts.written
        val old = track()
        a.nextStyle()
        Ui.until(a, 60_000) { track() != null && track() !== old && track()!!.playState == AudioTrack.PLAYSTATE_PLAYING }
        assertTrue(ShadowAudioTrackShorts.written > before)
        assertEquals("Босса-нова", a.state.musicStyle)
    }
}
