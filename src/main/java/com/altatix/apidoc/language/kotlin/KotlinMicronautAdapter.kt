/*
 * Connects Kotlin projects to the shared Micronaut controller mappings, which do both the source
 * detection and the endpoint extraction.
 */
package com.altatix.apidoc.language.kotlin

import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.ControllerMappings
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.SourceTree

class KotlinMicronautAdapter : FrameworkAdapter {
    override val framework: String = "micronaut"

    override fun accepts(source: SourceTree): Boolean = ControllerMappings.MICRONAUT.accepts(source, "kotlin")

    /**
     * Passes the same "kotlin" key as accepts, so detection and extraction work on one language.
     */
    override fun extract(project: ApiProject): ApiScan =
        ControllerMappings.MICRONAUT.extract(project, "kotlin")
}
