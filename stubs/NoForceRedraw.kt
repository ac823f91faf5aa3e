// Robolectric fix for captureToImage() of Compose ui-test 1.7: its forceRedraw posts to the main
// looper and waits, which never ends under Robolectric, so this shadow makes it a no-op.
package com.norlebex.organizer.stubs

import android.view.View
import androidx.compose.ui.test.TestContext
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.compose.ui.test.android.WindowCapture_androidKt", isInAndroidSdk = false)
class NoForceRedraw {
    companion object {
        @JvmStatic
        @Implementation
        fun forceRedraw(view: View, testContext: TestContext) {}
    }
}
