/*
 * Shows the home screen: onCreate sets Compose content that wraps HomeScreen in the app theme and
 * a background-coloured surface. viewModel() hands out the activity-scoped MainViewModel, which is
 * the same instance the screen tests fetch through ViewModelProvider on the activity.
 */
package com.norlebex.organizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norlebex.organizer.ui.HomeScreen
import com.norlebex.organizer.ui.MainViewModel
import com.norlebex.organizer.ui.theme.NorleBexOrganizerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            NorleBexOrganizerTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    HomeScreen(viewModel<MainViewModel>())
                }
            }
        }
    }
}
