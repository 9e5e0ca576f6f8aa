package cc.galvevo.quiz.parent

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

// 局域网服务发现
class ProvisionDiscoveryListener(private val activity: ProvisionActivity) : NsdManager.DiscoveryListener {
    /**
     * Start, stop and lost callbacks are ignored.
     */
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    override fun onDiscoveryStarted(serviceType: String) {}
    override fun onDiscoveryStopped(serviceType: String) {}
    override fun onServiceLost(info: NsdServiceInfo) {}
    override fun onServiceFound(info: NsdServiceInfo) {
        // Queued rather than resolved here, so resolveNext on h handles one service at a time.
        activity.resolveQueue.add(info)
        activity.h.post { activity.resolveNext() }
    }
}
