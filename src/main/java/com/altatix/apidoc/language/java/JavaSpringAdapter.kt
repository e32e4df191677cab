/*
 * Adapts Spring route discovery for Java sources to the framework-adapter contract by handing both
 * the acceptance check and the extraction to the shared SPRING controller mappings.
 */
package com.altatix.apidoc.language.java

import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.ControllerMappings
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.SourceTree

/** Discover Spring routes in Java sources as a [FrameworkAdapter]. */
class JavaSpringAdapter : FrameworkAdapter {
    override val framework: String = "spring"

    /**
     * Passes "java", the same string as JavaSupport.id.
     */
    override fun accepts(source: SourceTree) = ControllerMappings.SPRING.accepts(source, "java")

    override fun extract(project: ApiProject): ApiScan =
        ControllerMappings.SPRING.extract(project, "java")
}
