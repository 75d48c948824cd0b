/*
 * Lifecycle states of the tunnel that TunnelRepository.transition moves between.
 */
package com.pelrobex.app.core

enum class TunnelState {
    Idle,
    PermissionRequired,
    Connecting,
    Connected,
    Reconnecting,
    Disconnecting,
    Blocked,
    Error,
}
