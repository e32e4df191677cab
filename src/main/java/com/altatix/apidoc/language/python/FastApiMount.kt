/*
 * Records one include_router link between two router keys and its prefix.
 */
package com.altatix.apidoc.language.python

internal data class FastApiMount(val parent: String, val child: String, val prefix: String?)
