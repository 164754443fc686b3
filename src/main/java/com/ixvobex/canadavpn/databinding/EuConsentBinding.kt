/*
 * Inflates eu_consent with no parent and finds its three buttons and its learn-more text once, at
 * construction; MainActivityTest clicks these ids inside the consent dialog. A root other than
 * LinearLayout, or a missing id, makes inflate throw.
 */
package com.ixvobex.canadavpn.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ixvobex.canadavpn.R

/**
 * View binding of eu_consent, as Android's ViewBinding generates it.
 */
class EuConsentBinding private constructor(val root: LinearLayout) {
    val btnEuConsentYes: Button = root.findViewById(R.id.btn_eu_consent_yes)
    val btnEuConsentNo: Button = root.findViewById(R.id.btn_eu_consent_no)
    val btnEuConsentRemoveAds: Button = root.findViewById(R.id.btn_eu_consent_remove_ads)
    val tvEuLearnMore: TextView = root.findViewById(R.id.tv_eu_learn_more)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): EuConsentBinding =
            EuConsentBinding(inflater.inflate(R.layout.eu_consent, null, false) as LinearLayout)
    }
}
