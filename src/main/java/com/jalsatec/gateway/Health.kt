package com.jalsatec.gateway

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Health {
    fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
