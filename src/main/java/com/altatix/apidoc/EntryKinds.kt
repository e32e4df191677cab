package com.altatix.apidoc

/** Entry kind names. */
object EntryKinds {
    /**
     * Declared const so it can be used in annotations and when branches.
     */
    const val RPC_SERVES = "rpc-serves"
}
