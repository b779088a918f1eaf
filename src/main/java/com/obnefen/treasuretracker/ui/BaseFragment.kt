package com.obnefen.treasuretracker.ui

import androidx.fragment.app.Fragment
import com.obnefen.treasuretracker.data.models.User

/**
 * Base of the main screen's fragments. The progress dialog and the user come from the hosting
 * BaseActivity.
 */
open class BaseFragment : Fragment() {
    open var TAG: String = ""

    fun showProgressDialog() {
        (activity as? BaseActivity)?.showProgressDialog()
    }

    fun hideProgressDialog() {
        (activity as? BaseActivity)?.hideProgressDialog()
    }

    fun getUser(): User? {
        return (activity as? BaseActivity)?.getUser()
    }
}
