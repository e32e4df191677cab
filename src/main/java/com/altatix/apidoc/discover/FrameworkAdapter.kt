package com.altatix.apidoc.discover

import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan

/**
 * Detects one family of API frameworks and produces an [ApiScan] from their source.
 */
interface FrameworkAdapter {
  val framework: String

  /** Whether to parse [source]; every file by default. */
  fun accepts(source: SourceTree): Boolean = true

  /**
   * Produces one scan for the whole project, not one per source file.
   */
  fun extract(project: ApiProject): ApiScan
}
