package com.altatix.apidoc.discover

/**
 * One JVM controller-style framework as data: each flavour is one instance of
 * [ControllerDialect.mappings] plus names.
 *
 * @property imports package prefix of the framework's annotations
 * @property controllers class-level annotations that mark a controller
 * @property prefix class-level annotation carrying the route prefix
 * @property mappings method-mapping annotation -> uppercase HTTP method
 * @property generic fallback mapping annotation whose own argument list holds the method
 *   (`@RequestMapping(method = RequestMethod.X)`); `null` when the flavour has none
 * @property bindings parameter-binding annotation -> semantic role
 * @property pathKeys ordered annotation argument keys that hold a path (`path = "..."` vs a bare
 *   `"..."`)
 * @property status method annotation whose argument holds the response status
 * @property wrapper response wrapper type around the body
 */
data class ControllerDialect(
  val framework: String,
  val imports: String,
  val controllers: Set<String>,
  val prefix: String,
  val mappings: Map<String, String>,
  val generic: String?,
  val bindings: Map<String, String>,
  val pathKeys: List<String>,
  val status: String,
  val wrapper: String,
) {
  companion object {
    /** Spring MVC (`org.springframework.*`). */
    val SPRING = ControllerDialect(
      framework = "spring",
      imports = "org.springframework.",
      controllers = setOf("RestController"),
      prefix = "RequestMapping",
      mappings = mapOf(
        "GetMapping" to "GET", "PostMapping" to "POST", "PutMapping" to "PUT",
        "PatchMapping" to "PATCH", "DeleteMapping" to "DELETE",
      ),
      generic = "RequestMapping",
      bindings = mapOf(
        "PathVariable" to "path", "RequestParam" to "query", "RequestHeader" to "header",
        "CookieValue" to "cookie", "RequestBody" to "body",
      ),
      pathKeys = listOf("path"),
      status = "ResponseStatus",
      wrapper = "ResponseEntity",
    )

    /** Micronaut (`io.micronaut.*`) — note `@Body` (not `@RequestBody`). */
    val MICRONAUT = ControllerDialect(
      framework = "micronaut",
      imports = "io.micronaut.",
      controllers = setOf("Controller"),
      prefix = "Controller",
      mappings = mapOf(
        "Get" to "GET", "Post" to "POST", "Put" to "PUT",
        "Patch" to "PATCH", "Delete" to "DELETE",
      ),
      generic = null,
      bindings = mapOf(
        "PathVariable" to "path", "QueryValue" to "query", "Header" to "header",
        "CookieValue" to "cookie", "Body" to "body",
      ),
      pathKeys = listOf("uri", "path"),
      status = "Status",
      wrapper = "HttpResponse",
    )
  }
}
