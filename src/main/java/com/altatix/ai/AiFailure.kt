package com.altatix.ai

/** A model request that could not be made or answered; [code] says which. */
class AiFailure(val code: String, override val message: String) : RuntimeException(message)
