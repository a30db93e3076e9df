/*
 * Names the screens the services area can show, and Web carries the chosen ServiceItem.
 */
package com.calnovik.toolkit

sealed class ServicesRoute {
    data object Home : ServicesRoute()
    data object UserManagement : ServicesRoute()
    data class Web(val item: ServiceItem) : ServicesRoute()
}
