package com.sellalin.brain

import android.webkit.WebView

import unnamed.BaseActivity

/** Hook acquisti: non fa nulla. */
fun installPurchaseBridgeIfSupported(activity: BaseActivity, web: WebView) {
}
