/*
 * Runs Spring, Micronaut and Ktor controllers in Java and Kotlin through the scanner. It checks
 * path and query parameters, request and response schemas, and statuses. In the Spring Kotlin
 * case, the Jackson naming strategy set in application.yml renames DTO properties to snake case.
 * Each lookup goes through endpoint, so an absent or repeated method and path pair fails there
 * too.
 */
package com.altatix.apidoc.language

import com.altatix.apidoc.endpoint
import com.altatix.apidoc.properties
import com.altatix.apidoc.scan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class JvmAdaptersTest {
    @Test
    fun `a Kotlin Spring controller names its DTO properties by the configured strategy`() {
        val scan = scan(
            "src/main/resources/application.yml" to """
                spring:
                  jackson:
                    property-naming-strategy: SNAKE_CASE
            """,
            "src/main/kotlin/demo/Orders.kt" to """
                package demo
                import org.springframework.web.bind.annotation.*
                data class Order(val orderId: Long, val customerName: String, val status: Status = Status.NEW, val note: String? = null)
                enum class Status { NEW, PAID }
                data class Refund(@JsonProperty(value = "ref") val reference: String, @JsonAlias("total") val amount: Int, val reason: Reason)
                enum class Reason { @JsonAlias("dup") DUPLICATE, FRAUD }
                @RestController
                @RequestMapping("/orders")
                class OrderController {
                    @GetMapping("/{orderId}")
                    fun get(@PathVariable orderId: Long): Order = TODO()
                    @PostMapping
                    fun create(@RequestBody order: Order): Order = order
                    @PostMapping("/refunds")
                    fun refund(@RequestBody refund: Refund): Refund = refund
                }
            """,
        )
        val get = scan.endpoint("GET", "/orders/{orderId}")
        // The Long path variable maps to an integer schema.
        assertEquals(listOf("orderId" to "integer"), get.parameters.map { it.name to it.schema["type"] })
        val order = get.responseSchema!!
        // Under the SNAKE_CASE strategy, orderId and customerName become order_id and
        // customer_name.
        assertEquals(setOf("order_id", "customer_name", "status", "note"), order.properties())
        // status has a default, and note is nullable with a default, so only the two fields
        // without defaults are required.
        assertEquals(listOf("order_id", "customer_name"), order["required"])
        val properties = order["properties"] as Map<*, *>
        // The enum property lists the constants of Status in declaration order.
        assertEquals(listOf("NEW", "PAID"), (properties["status"] as Map<*, *>)["enum"])
        // The nullable String? type sets nullable to true.
        assertEquals(true, (properties["note"] as Map<*, *>)["nullable"])
        val post = scan.endpoint("POST", "/orders")
        assertEquals(order, post.requestSchema)
        // @RequestBody with no arguments makes the body required. The body and the response share
        // the Order schema.
        assertEquals(true, post.requestRequired)
        // A named annotation argument is no default value, and an alias does not rename.
        val refund = scan.endpoint("POST", "/orders/refunds").requestSchema!!
        // None of the three has a default value, so all are required, in declaration order.
        assertEquals(listOf("ref", "amount", "reason"), refund["required"])
        // Enum values are the constant names only; the alias dup on DUPLICATE adds no value.
        assertEquals(listOf("DUPLICATE", "FRAUD"), ((refund["properties"] as Map<*, *>)["reason"] as Map<*, *>)["enum"])
    }

    @Test
    fun `Micronaut controllers in Java and Kotlin`() {
        val scan = scan(
            "src/main/java/demo/BookController.java" to """
                package demo;
                import io.micronaut.http.HttpResponse;
                import io.micronaut.http.annotation.*;
                @Controller("/books")
                public class BookController {
                    @Get("/{isbn}")
                    public Book show(String isbn) { return null; }
                    @Post
                    public HttpResponse<Book> save(@Body Book book) { return HttpResponse.created(book); }
                }
                record Book(String isbn, String title) {}
            """,
            "src/main/kotlin/demo/Shelf.kt" to """
                package demo
                import io.micronaut.http.annotation.*
                data class Shelf(val id: String)
                @Controller("/shelves")
                class ShelfController {
                    @Get("/{id}")
                    fun show(id: String): Shelf = TODO()
                }
            """,
        )
        // isbn has no annotation and is taken as a path parameter by matching the {isbn} template.
        assertEquals(listOf("isbn"), scan.endpoint("GET", "/books/{isbn}").parameters.map { it.name })
        val save = scan.endpoint("POST", "/books")
        // The 201 status is read from the HttpResponse.created call in the method body.
        assertEquals("201", save.status)
        assertEquals(setOf("isbn", "title"), save.requestSchema.properties())
        // In Kotlin, the return type Shelf supplies the response schema.
        assertEquals(setOf("id"), scan.endpoint("GET", "/shelves/{id}").responseSchema.properties())
    }

    @Test
    fun `Ktor routes read their query parameters, bodies and reply statuses`() {
        val scan = scan(
            "src/main/kotlin/demo/Carts.kt" to """
                package demo
                import io.ktor.http.*
                import io.ktor.server.application.*
                import io.ktor.server.request.*
                import io.ktor.server.response.*
                import io.ktor.server.routing.*
                fun Application.carts() {
                    routing {
                        route("/carts") {
                            get("/{id}") {
                                val verbose = call.request.queryParameters["verbose"]
                                call.respond(Cart("1", listOf()))
                            }
                            post {
                                val cart = call.receive<Cart>()
                                call.respond(HttpStatusCode.Created, Cart(cart.id, cart.items))
                            }
                            delete("/{id}") { call.respond(HttpStatusCode.NoContent) }
                        }
                    }
                }
                data class Cart(val id: String, val items: List<String>)
            """,
        )
        val get = scan.endpoint("GET", "/carts/{id}")
        // The path parameter comes first and is required. The queryParameters lookup adds verbose
        // as an optional query parameter.
        assertEquals(listOf("id" to true, "verbose" to false), get.parameters.map { it.name to it.required })
        // The response schema is taken from the Cart constructor call passed to call.respond.
        assertEquals(setOf("id", "items"), get.responseSchema.properties())
        val post = scan.endpoint("POST", "/carts")
        // HttpStatusCode.Created gives 201, and call.receive<Cart>() supplies the request schema.
        assertEquals("201", post.status)
        assertEquals(setOf("id", "items"), post.requestSchema.properties())
        val delete = scan.endpoint("DELETE", "/carts/{id}")
        assertEquals("204", delete.status)
        // Responding with only a status gives 204 and no response schema.
        assertNull(delete.responseSchema)
    }

    @Test
    fun `Spring mapping rules - generic methods, builder statuses, bindings and dynamic paths`() {
        val scan = scan(
            "src/main/java/demo/Legacy.java" to """
                package demo;
                import org.springframework.web.bind.annotation.*;
                import org.springframework.http.*;
                @RestController
                @RequestMapping("/legacy")
                public class Legacy {
                    static final String PATH = "/x";
                    @GetMapping(PATH)
                    public String dynamic() { return ""; }
                    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/both")
                    public String both(@RequestParam(required = false) String q, @RequestParam(defaultValue = "1") int page, @RequestParam String must) { return ""; }
                    @PostMapping("/made")
                    public ResponseEntity<String> made() { return ResponseEntity.status(HttpStatus.CREATED).body("x"); }
                    @PostMapping("/either")
                    public ResponseEntity<String> either(boolean b) { if (b) return ResponseEntity.ok("x"); return ResponseEntity.created(null).build(); }
                }
            """,
            "src/main/kotlin/demo/Search.kt" to """
                package demo
                import org.springframework.web.bind.annotation.*
                @RestController
                class Search {
                    @GetMapping("/search")
                    fun search(@RequestParam term: String?, @RequestParam limit: Int): String = ""
                }
            """,
        )
        val both = scan.endpoints.filter { it.path == "/legacy/both" }
        // One @RequestMapping with two methods yields one endpoint per method, in the order of the
        // method array.
        assertEquals(listOf("GET", "POST"), both.map { it.method })
        // required = false and defaultValue both make a parameter optional, even the primitive int
        // page. A bare @RequestParam is required.
        assertEquals(listOf("q" to false, "page" to false, "must" to true), both.first().parameters.map { it.name to it.required })
        assertEquals("201", scan.endpoint("POST", "/legacy/made").status)
        // ok and created on different branches disagree, so no single status is reported.
        assertNull(scan.endpoint("POST", "/legacy/either").status)
        // With no required argument, Kotlin nullability decides: String? is optional and Int is
        // required.
        assertEquals(listOf("term" to false, "limit" to true), scan.endpoint("GET", "/search").parameters.map { it.name to it.required })
        // @GetMapping(PATH) names a constant rather than a literal, so it raises
        // UNRESOLVED_MAPPING and produces no endpoint.
        assertEquals(listOf("UNRESOLVED_MAPPING"), scan.diagnostics.map { it.code })
        // The five endpoints are GET and POST /legacy/both, /legacy/made, /legacy/either and
        // /search.
        assertEquals(5, scan.endpoints.size)
    }
}
