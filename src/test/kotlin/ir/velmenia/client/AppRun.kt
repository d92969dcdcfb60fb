package ir.velmenia.client

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ir.velmenia.client.ui.ClientPortalViewModel
import ir.velmenia.client.ui.OtpStep
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (surefire's name patterns leave it out): the README's start command. Starts the app
 * as Android does, RehabClientApplication then MainActivity from its launcher intent, against the
 * server that `rehab.api.baseUrl` names, lets it settle and writes a PNG of the screen. With
 * `-Drehab.run.phone=09…` it signs in first with the server's dev code.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppRun {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<RehabClientApplication>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val vm = ViewModelProvider(activity)[ClientPortalViewModel::class.java]
        fun settle(ms: Long, until: () -> Boolean = { false }) {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end && !until()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        System.getProperty("rehab.run.phone")?.let { phone ->
            vm.updatePhone(phone)
            vm.requestOtp()
            settle(10_000) { vm.uiState.value.otpStep == OtpStep.CODE }
            vm.updateOtpCode(vm.uiState.value.devCodeHint.orEmpty())
            vm.verifyOtp()
            settle(10_000) { vm.uiState.value.isAuthenticated }
        }
        settle(3_000)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("rehab.run.png", "target/screen.png"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
    }
}
