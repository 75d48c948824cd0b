package com.pelrobex.app.account

/** Thrown on 428 RiskChallengeRequired; the message keeps the code that accountErrorCode passes through. */
class RiskChallengeRequiredException(val challengeId: String, val url: String) :
    IllegalStateException("RiskChallengeRequired")
