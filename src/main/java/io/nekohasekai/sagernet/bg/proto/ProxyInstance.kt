/*
 * The engine instance the service runs for the selected profile, with the title the notification
 * shows for it.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.ProxyEntity

class ProxyInstance(profile: ProxyEntity) : BoxInstance(profile) {

    var displayProfileName: String = profile.displayName()
}
