package com.pelrobex.app.account

/** Loading until the first load, Fresh after a successful one, Stale while cached data is shown after a failure. */
enum class RemoteDataStatus { Loading, Fresh, Stale }
