package com.obnefen.treasuretracker

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.obnefen.treasuretracker.data.DataBase
import com.pelvidor.app.network.aws.AWSKeys
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import java.time.Duration

/** The backend stand-in, started once per test JVM on a free loopback port; the app's settings point at it. */
object TestBackend {
    val stub: BackendStub by lazy {
        BackendStub.start().also {
            System.setProperty("treasuretracker.api.url", it.url)
            System.setProperty("treasuretracker.s3.url", it.url)
            System.setProperty("treasuretracker.cognito.url", it.url)
            System.setProperty("treasuretracker.photos.url", it.url + AWSKeys.BUCKET_NAME + "/")
        }
    }
}

/** Base of the tests: a fresh database, event bus and sign-in state for each test, with the backend stand-in up. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val backend: BackendStub get() = TestBackend.stub

    @Before
    fun resetApp() {
        TestBackend.stub
        reset()
    }

    @After
    fun closeApp() {
        reset()
    }

    private fun reset() {
        DataBase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
            (field.get(null) as DataBase?)?.close()
            field.set(null, null)
        }
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        FirebaseAuth.getInstance().signOut()
    }

    /** Runs the main looper (Rx answers, coroutines, posted work) until [done] holds, for up to [seconds]. */
    fun idleUntil(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $seconds s")
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of main-looper time pass (delayed posts such as the splash hand-over). */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
