package ru.eldario.onlinerussia

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun mainActivityShowsInstallScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ccStartInstall)!!.visibility)
    }

    @Test
    fun homeActivityInflates() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.helpFragmentContainer)!!.visibility)
    }
}
