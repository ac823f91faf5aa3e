/*
 * Top-level color constants, several of which the theme's color schemes draw on.
 */
package com.norlebex.organizer.ui.theme

import androidx.compose.ui.graphics.Color

// Modern, elegant styling palettes
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

/**
 * Each value is a packed ARGB number, and its leading FF makes the color fully opaque.
 */
val PrimaryIndigo = Color(0xFF6366F1)
val SecondaryTeal = Color(0xFF14B8A6)
val BackgroundDark = Color(0xFF0F172A)
val SurfaceDark = Color(0xFF1E293B)
val CardBorderDark = Color(0xFF334155)

val TextPrimary = Color(0xFFF8FAFC)
val TextSecondary = Color(0xFF94A3B8)

val AccentGreen = Color(0xFF22C55E)
val AccentAmber = Color(0xFFF59E0B)
