/*
 * Holds one Session and one ApiClient for the process, created together on the first init call;
 * later calls change nothing.
 */
package com.elrotor.scrm_admin.core

import android.content.Context

/** 进程级单例入口。 */
object App {
    lateinit var session: Session
        private set
    lateinit var api: ApiClient
        private set

    fun init(ctx: Context) {
        if (!::session.isInitialized) {
            session = Session(ctx.applicationContext)
            api = ApiClient(session)
        }
    }
}
