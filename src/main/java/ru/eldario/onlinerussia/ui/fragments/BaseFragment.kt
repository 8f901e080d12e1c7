package ru.eldario.onlinerussia.ui.fragments

import androidx.fragment.app.Fragment

/**
 * Base of the install, settings, client and graphics screens
 */
abstract class BaseFragment : Fragment()
