/*
 * A SignInFragment that inflates its own wrapper layout in place of the parent's view. It makes
 * the root container consume clicks so that taps do not reach views beneath it. All other behavior
 * comes from SignInFragment.
 */
package com.xd.sdk.account.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.xd.sdk.account.R

/***
 * SignInFragment 的包裹类
 */
class PhoneSignInWrapperFragment : SignInFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): PhoneSignInWrapperFragment {
            return PhoneSignInWrapperFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_phone_sign_in_wrapper, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(view != null){
            // An empty listener makes the container clickable, so it consumes the taps itself.
            view?.findViewById<FrameLayout?>(R.id.fl_root_container)?.let {
                //拦截点击，防止穿透到底层视图
                it.setOnClickListener{}
            }
        }
    }
}
