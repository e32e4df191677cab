package com.altatix.apidoc.discover

/** HTTP route pieces with one definition per fact, whatever shape the call states them in. */
internal object HttpRoutes {
  /** The verbs the documentation models. */
  val VERBS: Set<String> = setOf("get", "post", "put", "patch", "delete", "head", "options")

  /** `{name}` path placeholders. */
  val PATH_PARAM = Regex("\\{([A-Za-z_]\\w*)}")

  /**
   * Whether [path] models as one endpoint: it needs a leading `/`, and wildcards and regex
   * constraints outside `{name}` placeholders have no OpenAPI shape and are skipped rather than
   * guessed.
   */
  fun supportedPath(path: String): Boolean {
    if (!path.startsWith('/')) return false

    val stripped = PATH_PARAM.replace(path, "")
    return !Regex("""[{}*?()<>\s#]""").containsMatchIn(stripped)
  }
}
