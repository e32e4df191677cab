/*
 * Adapts Micronaut route discovery for Java sources to the framework-adapter contract by handing
 * both the acceptance check and the extraction to the shared MICRONAUT controller mappings.
 */
package com.altatix.apidoc.language.java

import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.ControllerMappings
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.SourceTree

/** Discover Micronaut REST resources in Java sources as a [FrameworkAdapter]. */
class JavaMicronautAdapter : FrameworkAdapter {
    override val framework: String = "micronaut"

    /**
     * Passes "java", the same string as JavaSupport.id.
     */
    override fun accepts(source: SourceTree) = ControllerMappings.MICRONAUT.accepts(source, "java")

    override fun extract(project: ApiProject): ApiScan =
        ControllerMappings.MICRONAUT.extract(project, "java")
}
