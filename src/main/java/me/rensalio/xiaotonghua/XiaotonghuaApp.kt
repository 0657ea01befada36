/*
 * Holds the app-wide AppContainer, built once from this Application.
 */
package me.rensalio.xiaotonghua

import android.app.Application
import me.rensalio.xiaotonghua.di.AppContainer

class XiaotonghuaApp : Application() {
    /**
     * Reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
