package cc.galvevo.quiz.parent

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * Resolves one service at a time; both outcomes clear resolving and start the next queued one on
 * h.
 */
class ProvisionResolveListener(private val activity: ProvisionActivity) : NsdManager.ResolveListener {
    override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {
        // A failed resolve is dropped, but the queue still moves on.
        activity.h.post { activity.resolving = false; activity.resolveNext() }
    }

    override fun onServiceResolved(si: NsdServiceInfo) {
        activity.h.post {
            activity.resolving = false
            activity.addFound(si)
            activity.resolveNext()
        }
    }
}
