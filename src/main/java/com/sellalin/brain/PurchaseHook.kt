package com.sellalin.brain

import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

/** Hook acquisti: non fa nulla. */
fun installPurchaseBridgeIfSupported(activity: AppCompatActivity, web: WebView) {
}
