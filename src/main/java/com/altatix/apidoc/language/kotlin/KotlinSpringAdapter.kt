/*
 * Connects Kotlin projects to the shared Spring controller mappings, which do both the source
 * detection and the endpoint extraction.
 */
package com.altatix.apidoc.language.kotlin

import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.ControllerMappings
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.SourceTree

class KotlinSpringAdapter : FrameworkAdapter {
    override val framework: String = "spring"

    override fun accepts(source: SourceTree): Boolean = ControllerMappings.SPRING.accepts(source, "kotlin")

    /**
     * Passes the same "kotlin" key as accepts, so detection and extraction work on one language.
     */
    override fun extract(project: ApiProject): ApiScan =
        ControllerMappings.SPRING.extract(project, "kotlin")
}
