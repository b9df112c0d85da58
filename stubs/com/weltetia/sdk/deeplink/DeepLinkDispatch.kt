/*
 * Stand-in for the app's deep link router: it starts the activity that takes the link, with the
 * bundle as its extras.
 */
package com.weltetia.sdk.deeplink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object DeepLinkDispatch {

    @JvmStatic
    fun startActivityDirect(context: Context, link: String, bundle: Bundle?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        if (bundle != null) intent.putExtras(bundle)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
