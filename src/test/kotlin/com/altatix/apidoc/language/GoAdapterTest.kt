/*
 * Runs Go sources written for gin, net/http ServeMux, chi and echo through the scanner and checks
 * the routes, statuses and struct schemas it derives. Group and Route prefixes must be prepended,
 * and colon parameters rewritten as braces. http.Status constants must become numeric codes, and
 * struct fields are named and made optional by their json tags.
 */
package com.altatix.apidoc.language

import com.altatix.apidoc.endpoint
import com.altatix.apidoc.properties
import com.altatix.apidoc.scan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GoAdapterTest {
    @Test
    fun `gin routes with a group prefix, a bound body and struct schemas`() {
        val scan = scan(
            "cmd/api/main.go" to """
                package main

                import (
                	"net/http"

                	"github.com/gin-gonic/gin"
                )

                type User struct {
                	ID   string `json:"id"`
                	Name string `json:"name,omitempty"`
                }

                func main() {
                	r := gin.Default()
                	api := r.Group("/api")
                	api.GET("/users/:id", getUser)
                	api.POST("/users", func(c *gin.Context) {
                		var u User
                		if err := c.ShouldBindJSON(&u); err != nil {
                			return
                		}
                		c.JSON(http.StatusCreated, u)
                	})
                	r.Run()
                }

                func getUser(c *gin.Context) {
                	c.JSON(http.StatusOK, User{ID: c.Param("id")})
                }
            """,
        )
        // The Group prefix /api is prepended and :id becomes {id}. The named handler getUser,
        // declared after main, still supplies the 200 status and the User response.
        val get = scan.endpoint("GET", "/api/users/{id}")
        assertEquals("200", get.status)
        assertEquals(setOf("id", "name"), get.responseSchema.properties())
        // Only id is required, because the omitempty option on name makes that field optional.
        assertEquals(listOf("id"), get.responseSchema!!["required"])
        val post = scan.endpoint("POST", "/api/users")
        assertEquals("201", post.status)
        // The POST body comes from ShouldBindJSON(&u), where u is a User, so its schema equals the
        // GET response schema.
        assertEquals(get.responseSchema, post.requestSchema)
    }

    @Test
    fun `net http patterns, chi routes, echo groups and routers handed in`() {
        val scan = scan(
            "mux/main.go" to """
                package main

                import "net/http"

                func main() {
                	mux := http.NewServeMux()
                	mux.HandleFunc("GET /items/{id}", getItem)
                	http.HandleFunc("POST /items", createItem)
                	http.HandleFunc("/legacy", legacy)
                }
            """,
            "chi/main.go" to """
                package main

                import "github.com/go-chi/chi/v5"

                func main() {
                	r := chi.NewRouter()
                	r.Route("/v1", func(r chi.Router) {
                		r.Get("/ping", ping)
                	})
                	admin := r.With(auth)
                	admin.Delete("/users/{id}", remove)
                }
            """,
            "echo/main.go" to """
                package main

                import "github.com/labstack/echo/v4"

                func main() {
                	e := echo.New()
                	g := e.Group("/admin")
                	g.PUT("/users/:id", update)
                }

                func mount(g *echo.Group) {
                	g.GET("/hello", hello)
                }
            """,
        )
        // Routes follow file order, then source order. The ServeMux pattern carries its method
        // before the path, and /legacy has none, so it yields no endpoint. chi's Route nests /v1
        // while r.With(auth) adds no prefix, and echo's Group adds /admin.
        assertEquals(
            listOf("GET /items/{id}", "POST /items", "GET /v1/ping", "DELETE /users/{id}", "PUT /admin/users/{id}", "GET /hello"),
            scan.endpoints.map { "${it.method} ${it.path}" },
        )
        // mount receives an echo.Group whose prefix depends on its caller, so /hello stays at the
        // root and its last unresolved note says so.
        assertEquals(listOf("Router parameter may be mounted under an unresolved caller prefix"), scan.endpoint("GET", "/hello").unresolved.takeLast(1))
        // The method-less /legacy raises the only diagnostic. The caller-dependent prefix is noted
        // on the endpoint instead.
        assertEquals(listOf("UNRESOLVED_METHOD"), scan.diagnostics.map { it.code })
    }

    @Test
    fun `json tags name, drop, relax and stringify struct fields`() {
        val scan = scan(
            "main.go" to """
                package main

                import "github.com/gin-gonic/gin"

                type Account struct {
                	Owner    string `json:"owner"`
                	Secret   string `json:"-"`
                	Nickname string `json:"nick,omitempty"`
                	Balance  int64  `json:"balance,string"`
                	Tags     []string
                	internal string
                }

                func main() {
                	r := gin.Default()
                	r.GET("/account", func(c *gin.Context) { c.JSON(200, Account{}) })
                }
            """,
        )
        val account = scan.endpoint("GET", "/account").responseSchema!!
        val properties = account["properties"] as Map<*, *>
        // Secret is dropped by "-" and Nickname is renamed nick. The untagged exported Tags keeps
        // its Go name, and the lowercase internal is left out.
        assertEquals(setOf("owner", "nick", "balance", "Tags"), properties.keys)
        // The string option turns an int64 into a plain string schema with no other keys.
        assertEquals(mapOf("type" to "string"), properties["balance"])
        // Only the omitempty field nick is optional. The list keeps field declaration order.
        assertEquals(listOf("owner", "balance", "Tags"), account["required"])
    }
}
