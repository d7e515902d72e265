package world.netrun.mobile

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context

/**
 * The app's device-admin receiver. `dpm set-device-owner world.netrun.mobile/.Owner` makes the app
 * Device Owner, which lets Updater install without user action.
 */
class Owner : DeviceAdminReceiver() {
    companion object {
        fun isOwner(ctx: Context): Boolean =
            ctx.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(ctx.packageName) ?: false
    }
}
